package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lets testers of a development build set the developer switches without the test screen: a
 * backdoor.properties file in the app's external files folder, e.g. "DisableCardPrefetch=true",
 * is copied into the preferences when loaded. Distribution builds ignore the file, and switches
 * that open a security gate cannot be set this way.
 */
@Singleton
public class BackdoorUtils {

    private static final String BACKDOOR_FILE = "backdoor.properties";
    private static final String[] SWITCHES = {"DisableCardPrefetch", "EnablePdfHyperlinkOutliner", "SkipCollectionBrowsePage"};

    private final Context _context;
    private final PreferencesService _preferencesService;

    @Inject
    public BackdoorUtils(Context context, PreferencesService preferencesService) {
        _context = context;
        _preferencesService = preferencesService;
    }

    /**
     * Reads the backdoor file, if there is one, into the preferences.
     */
    public void loadBackdoorFile() {
        File dir = _context.getExternalFilesDir(null);
        File file = dir == null ? null : new File(dir, BACKDOOR_FILE);
        if (file == null || !file.isFile() || !ConfigurationUtils.isDevelopmentBuild(_context)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.BACKDOOR, e, "Could not read %s", file);
            return;
        }
        for (String key : SWITCHES) {
            String value = properties.getProperty(key);
            if (value != null) {
                _preferencesService.setBoolean(key, Boolean.parseBoolean(value.trim()));
                DpsLog.i(DpsLogCategory.BACKDOOR, "%s set to %s", key, value.trim());
            }
        }
    }
}
