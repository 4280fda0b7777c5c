// Stand-in for the analytics SDK (com.adobe.mobile, not served here): a plain stand-in that records what it is told and sends nothing.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Analytics configuration. The privacy status is kept in the app's private preferences once a
 * context is set (so an opt-out survives a restart), and in memory before that; the other settings
 * are kept in memory.
 */
public final class Config {

    private static final String KEY_PRIVACY_STATUS = "privacyStatus";

    private static Context _context = null;
    private static MobilePrivacyStatus _privacyStatus = null;
    private static int _smallIconResourceId = 0;
    private static boolean _debugLogging = false;
    private static String _pushIdentifier = null;
    private static Activity _lifecycleActivity = null;

    private Config() {
    }

    public static synchronized void setContext(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * The icon of notifications the SDK would show; the stand-in shows none.
     */
    public static synchronized void setSmallIconResourceId(int resourceId) {
        _smallIconResourceId = resourceId;
    }

    /**
     * @return the stored choice; UNKNOWN until one is set.
     */
    public static synchronized MobilePrivacyStatus getPrivacyStatus() {
        if (_privacyStatus == null) {
            final SharedPreferences preferences = preferences();
            final String stored = preferences != null ? preferences.getString(KEY_PRIVACY_STATUS, null) : null;
            _privacyStatus = stored != null ? MobilePrivacyStatus.valueOf(stored)
                    : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
        }
        return _privacyStatus;
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        synchronized (Config.class) {
            _privacyStatus = status;
            final SharedPreferences preferences = preferences();
            if (preferences != null) {
                preferences.edit().putString(KEY_PRIVACY_STATUS, status.name()).apply();
            }
        }
        // Outside the lock: Analytics takes its own lock first and then reads the status.
        Analytics.privacyStatusChanged(status);
    }

    public static synchronized void setDebugLogging(Boolean debugLogging) {
        _debugLogging = debugLogging;
    }

    /**
     * The push token the marketing cloud would address messages to.
     */
    public static synchronized void setPushIdentifier(String registrationId) {
        _pushIdentifier = registrationId;
    }

    /**
     * The app never sets a user identifier, so there is none.
     */
    public static String getUserIdentifier() {
        return null;
    }

    /**
     * Marks the start (or return) of a usage session on the given activity.
     */
    public static synchronized void collectLifecycleData(Activity activity) {
        _lifecycleActivity = activity;
    }

    /**
     * Marks that the app left the foreground; the session's activity is let go.
     */
    public static synchronized void pauseCollectingLifecycleData() {
        _lifecycleActivity = null;
    }

    /**
     * The analytics preferences, or null while no context is set.
     */
    static synchronized SharedPreferences preferences() {
        return _context != null ? _context.getSharedPreferences("analytics_stand_in", Context.MODE_PRIVATE) : null;
    }
}
