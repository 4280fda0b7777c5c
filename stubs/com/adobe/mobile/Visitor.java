// Stand-in for the analytics SDK (com.adobe.mobile, not served here): a plain stand-in that records what it is told and sends nothing.
package com.adobe.mobile;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The visitor identity. The stand-in makes the marketing cloud id itself on first request and
 * keeps it in the analytics preferences once a context is set.
 */
public final class Visitor {

    private static final String KEY_MARKETING_CLOUD_ID = "marketingCloudId";

    private static String _marketingCloudId = null;

    private Visitor() {
    }

    public static synchronized String getMarketingCloudId() {
        final SharedPreferences preferences = Config.preferences();
        if (_marketingCloudId == null && preferences != null) {
            _marketingCloudId = preferences.getString(KEY_MARKETING_CLOUD_ID, null);
        }
        if (_marketingCloudId == null) {
            _marketingCloudId = UUID.randomUUID().toString().replace("-", "");
            if (preferences != null) {
                preferences.edit().putString(KEY_MARKETING_CLOUD_ID, _marketingCloudId).apply();
            }
        }
        return _marketingCloudId;
    }
}
