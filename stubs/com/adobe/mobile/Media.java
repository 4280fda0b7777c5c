// Stand-in for the analytics SDK (com.adobe.mobile, not served here): a plain stand-in that records what it is told and sends nothing.
package com.adobe.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Video tracking. Keeps each opened video by name with its last play position and whether it is
 * playing, and tells the video's callback (if one was given) of every change.
 */
public final class Media {

    /**
     * Told of each play or stop of an opened video.
     */
    public interface MediaCallback {
        void call(MediaSettings settings, double offset, boolean playing);
    }

    private static final class Session {
        final MediaSettings settings;
        final MediaCallback callback;
        double offset = 0;
        boolean playing = false;

        Session(MediaSettings settings, MediaCallback callback) {
            this.settings = settings;
            this.callback = callback;
        }
    }

    private static final Map<String, Session> _sessions = new HashMap<String, Session>();

    private Media() {
    }

    /**
     * @param name       the video's name
     * @param length     its length in seconds
     * @param playerName the player's name
     * @param playerID   the player's id
     */
    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        return new MediaSettings(name, length, playerName, playerID);
    }

    public static synchronized void open(MediaSettings settings, MediaCallback callback) {
        _sessions.put(settings.name, new Session(settings, callback));
    }

    /**
     * @param offset the play position in seconds
     */
    public static synchronized void play(String name, double offset) {
        update(name, offset, true);
    }

    public static synchronized void stop(String name, double offset) {
        update(name, offset, false);
    }

    public static synchronized void close(String name) {
        _sessions.remove(name);
    }

    private static void update(String name, double offset, boolean playing) {
        final Session session = _sessions.get(name);
        if (session != null) {
            session.offset = offset;
            session.playing = playing;
            if (session.callback != null) {
                session.callback.call(session.settings, offset, playing);
            }
        }
    }
}
