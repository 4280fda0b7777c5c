package pridanix.mirum.articlemodel;

import android.net.Uri;

/** A video played in its bounds or full screen. */
public class VideoOverlay extends BindableOverlay {

    public Uri uri;
    /** Path relative to the article root, or the remote URL. */
    public String source;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean showControls = true;
    public boolean playFullscreen = false;

    public VideoOverlay(String id) {
        super(id);
    }
}
