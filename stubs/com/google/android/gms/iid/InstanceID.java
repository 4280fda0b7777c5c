// Stand-in for Google Play services instance ids (com.google.android.gms, not served here): a plain stand-in, not the library.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands out registration tokens. A token is made once per sender and scope and kept in the app's
 * private preferences, so the same token comes back until the app's data is cleared. No server
 * knows these tokens: messages reach the app only as GcmListenerService describes.
 */
public class InstanceID {

    private static InstanceID _instance = null;

    private final SharedPreferences _tokens;

    private InstanceID(Context context) {
        _tokens = context.getApplicationContext().getSharedPreferences("gms_instance_id_tokens", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (_instance == null) {
            _instance = new InstanceID(context);
        }
        return _instance;
    }

    /**
     * @param authorizedEntity the sender id the token is for
     * @param scope            the use of the token, e.g. "GCM"
     * @param extras           options; the stand-in uses none
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        final String key = authorizedEntity + "|" + scope;
        String token = _tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            _tokens.edit().putString(key, token).apply();
        }
        return token;
    }
}
