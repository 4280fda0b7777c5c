// Stand-in for Google Play services GCM message delivery (com.google.android.gms, not served here): a plain stand-in, not the library.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's push message service. A message is delivered by starting the service with an
 * Intent whose extras are the message's data; the extra "from" names the sender. A message sent to
 * a topic ("from" starts with "/topics/") arrives only if the app subscribed to that topic through
 * GcmPubSub. Messages are handed to {@link #onMessageReceived} one at a time, in the order they
 * arrive, on a worker thread; the service stops once the last one is handled.
 */
public abstract class GcmListenerService extends Service {

    private final ExecutorService _worker = Executors.newSingleThreadExecutor();

    /**
     * Called on the worker thread for each delivered message.
     *
     * @param from the sender of the message
     * @param data the message's data, without "from"
     */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = (intent != null && intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        final boolean deliver = from == null || !from.startsWith("/topics/")
                || GcmPubSub.getInstance(this).isSubscribed(from);

        _worker.execute(new Runnable() {
            @Override
            public void run() {
                if (deliver) {
                    onMessageReceived(from, data);
                }
                // Stops only if no later start request came in meanwhile.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        _worker.shutdown();
        super.onDestroy();
    }

    /**
     * Messages arrive through start requests only.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
