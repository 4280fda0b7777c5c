// Stand-in for the analytics SDK (com.adobe.mobile, not served here): a plain stand-in that records what it is told and sends nothing.
package com.adobe.mobile;

import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Records tracked states (screens) and actions (events) with a copy of their data, in the order
 * they come, unless the user opted out. The first recorded hit creates the analytics tracking
 * identifier.
 */
public final class Analytics {

    private static final String KEY_TRACKING_IDENTIFIER = "trackingIdentifier";

    private static final List<Map.Entry<String, Map<String, Object>>> _states =
            new ArrayList<Map.Entry<String, Map<String, Object>>>();
    private static final List<Map.Entry<String, Map<String, Object>>> _actions =
            new ArrayList<Map.Entry<String, Map<String, Object>>>();
    private static String _trackingIdentifier = null;

    private Analytics() {
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        record(_states, state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        record(_actions, action, contextData);
    }

    /**
     * @return the identifier created with the first recorded hit, or null before any.
     */
    public static synchronized String getTrackingIdentifier() {
        if (_trackingIdentifier == null) {
            final SharedPreferences preferences = Config.preferences();
            if (preferences != null) {
                _trackingIdentifier = preferences.getString(KEY_TRACKING_IDENTIFIER, null);
            }
        }
        return _trackingIdentifier;
    }

    /**
     * The recorded states, oldest first: name and data.
     */
    public static synchronized List<Map.Entry<String, Map<String, Object>>> getTrackedStates() {
        return Collections.unmodifiableList(new ArrayList<Map.Entry<String, Map<String, Object>>>(_states));
    }

    /**
     * The recorded actions, oldest first: name and data.
     */
    public static synchronized List<Map.Entry<String, Map<String, Object>>> getTrackedActions() {
        return Collections.unmodifiableList(new ArrayList<Map.Entry<String, Map<String, Object>>>(_actions));
    }

    private static synchronized void record(List<Map.Entry<String, Map<String, Object>>> hits, String name,
                                            Map<String, Object> contextData) {
        if (Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            return;
        }
        if (getTrackingIdentifier() == null) {
            _trackingIdentifier = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            final SharedPreferences preferences = Config.preferences();
            if (preferences != null) {
                preferences.edit().putString(KEY_TRACKING_IDENTIFIER, _trackingIdentifier).apply();
            }
        }
        final Map<String, Object> data = contextData != null ? new HashMap<String, Object>(contextData)
                : new HashMap<String, Object>();
        hits.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(name, data));
    }
}
