package pridanix.mirum.content;

import pridanix.mirum.content.delegates.IPlayable;

/**
 * Identifies Playable content
 */
public interface IPlayableContent {

    /**
     * This is helpful so that media controllers may display, configure and listen to changes in the media status.
     *
     * @return The media delegate which manages state of this content.
     */
    IPlayable getPlayDelegate();
}
