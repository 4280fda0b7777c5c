package pridanix.mirum.articlemodel;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** An audio clip with play and pause buttons drawn from assets. */
public class AudioOverlay extends BindableOverlay {

    public Uri uri;
    /** Path relative to the article root, or the remote URL. */
    public String source;
    /** Frames of the play button (the first one when not animated). */
    public final List<Asset> playAssets = new ArrayList<Asset>();
    public final List<Asset> pauseAssets = new ArrayList<Asset>();
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    /** Keep playing when the reader leaves the article. */
    public boolean playInBackground = false;

    public AudioOverlay(String id) {
        super(id);
    }
}
