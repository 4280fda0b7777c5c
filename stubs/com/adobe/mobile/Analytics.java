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
 * they come, once the user opted in. While the choice is unknown, hits are held and recorded at
 * the opt-in, or dropped at an opt-out; after an opt-out nothing is recorded. The first recorded
 * hit creates the analytics tracking identifier.
 */
public final class Analytics {

    private static final String KEY_TRACKING_IDENTIFIER = "trackingIdentifier";

    private static final List<Map.Entry<String, Map<String, Object>>> _states =
            new ArrayList<Map.Entry<String, Map<String, Object>>>();
    private static final List<Map.Entry<String, Map<String, Object>>> _actions =
            new ArrayList<Map.Entry<String, Map<String, Object>>>();
    private static final List<Runnable> _held = new ArrayList<Runnable>();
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

    /**
     * Called by Config when the privacy status is set: records the held hits at an opt-in, drops
     * them at an opt-out.
     */
    static synchronized void privacyStatusChanged(MobilePrivacyStatus status) {
        if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN) {
            return;
        }
        final List<Runnable> held = new ArrayList<Runnable>(_held);
        _held.clear();
        if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN) {
            for (Runnable hit : held) {
                hit.run();
            }
        }
    }

    private static synchronized void record(final List<Map.Entry<String, Map<String, Object>>> hits, final String name,
                                            final Map<String, Object> contextData) {
        final MobilePrivacyStatus status = Config.getPrivacyStatus();
        if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            return;
        }
        if (status == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN) {
            final Map<String, Object> data = contextData != null ? new HashMap<String, Object>(contextData) : null;
            _held.add(new Runnable() {
                @Override
                public void run() {
                    record(hits, name, data);
                }
            });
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
