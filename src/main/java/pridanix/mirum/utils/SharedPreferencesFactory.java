package pridanix.mirum.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out named SharedPreferences files, so classes that need one can be given another source
 * (e.g. in tests).
 */
@Singleton
public class SharedPreferencesFactory {

    private final Context _context;

    @Inject
    public SharedPreferencesFactory(Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @param name the file name, e.g. "ConfigurationPrefs"
     * @param mode a Context.MODE_* value
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return _context.getSharedPreferences(name, mode);
    }
}
