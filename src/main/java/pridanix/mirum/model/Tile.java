/*
 * Holds one tile's data: its index, content asset, dimensions, bounds rectangle and browse and
 * scrubber thumbnails, each set once by the constructor.
 */
package pridanix.mirum.model;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.Overlay;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {

    public final Asset content;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    public final Dimension dimensions;
    public final int index;
    /**
     * Starts empty and is not filled by the constructor; callers add overlays to this list after
     * creating the tile.
     */
    public final List<Overlay> overlays = new ArrayList<Overlay>();
    public final Rect bounds;

    public Tile(int index, Asset content, Dimension dimensions, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
        this.index = index;
        this.content = content;
        this.dimensions = dimensions;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
