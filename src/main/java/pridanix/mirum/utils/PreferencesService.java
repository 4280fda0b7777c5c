package pridanix.mirum.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads and writes the app's default SharedPreferences: the user's choices (analytics and push
 * opt-in), the preflight selection ("PreflightPublication", "PreflightOrientation",
 * "PreflightAccountInfo") and the developer switches ("EnableExtensibility", "DisableCardPrefetch",
 * "EnablePdfHyperlinkOutliner", "SkipCollectionBrowsePage"). Writing null removes a key.
 */
@Singleton
public class PreferencesService {

    public static final String ANALYTICS_USAGE_TRACKING_STATUS = "AnalyticsUsageTrackingStatus";
    public static final String PUSH_ENABLED_STATUS = "PushEnabledStatus";

    private final SharedPreferences _preferences;

    @Inject
    public PreferencesService(Context context) {
        _preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the stored string, or null when the key is unset
     */
    public String getString(String key) {
        return _preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        if (value == null) {
            _preferences.edit().remove(key).apply();
        } else {
            _preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * @return the stored flag, or null when the key is unset
     */
    public Boolean getBoolean(String key) {
        return _preferences.contains(key) ? _preferences.getBoolean(key, false) : null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return _preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, Boolean value) {
        if (value == null) {
            _preferences.edit().remove(key).apply();
        } else {
            _preferences.edit().putBoolean(key, value).apply();
        }
    }
}
