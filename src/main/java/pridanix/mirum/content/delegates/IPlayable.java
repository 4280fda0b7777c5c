package pridanix.mirum.content.delegates;

import pridanix.mirum.content.IPlayableContent;

/**
 * Play controls of media content.
 */
public interface IPlayable
{
    enum PlayState
    {
        STOPPED,
        PLAYING,
        PAUSED
    }

    interface OnPlayStateChangedListener
    {
        void onPlayStateChange(IPlayableContent playable, PlayState state);
    }

    void play();

    void pause();

    /**
     * Stops playback and goes back to the start.
     */
    void reset();

    /**
     * Frees the player; a later play() prepares it again.
     */
    void release();

    PlayState getPlayState();

    /**
     * @param listener the single listener, or null to remove it
     */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
}
