// Stand-in for Google Play services GCM topics (com.google.android.gms, not served here): a plain stand-in, not the library.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Topic subscriptions. There is no push server to tell: the stand-in keeps the subscribed topics
 * in the app's private preferences, and GcmListenerService delivers topic messages only for them.
 */
public class GcmPubSub {

    private static final String KEY_TOPICS = "topics";

    private static GcmPubSub _instance = null;

    private final SharedPreferences _preferences;

    private GcmPubSub(Context context) {
        _preferences = context.getApplicationContext().getSharedPreferences("gms_topic_subscriptions", Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (_instance == null) {
            _instance = new GcmPubSub(context);
        }
        return _instance;
    }

    /**
     * @param registrationToken the token from InstanceID
     * @param topic             a topic name such as "/topics/global"
     * @param extras            options; the stand-in uses none
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        final Set<String> topics = new HashSet<String>(_preferences.getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.add(topic);
        _preferences.edit().putStringSet(KEY_TOPICS, topics).apply();
    }

    synchronized boolean isSubscribed(String topic) {
        return _preferences.getStringSet(KEY_TOPICS, new HashSet<String>()).contains(topic);
    }
}
