package pridanix.mirum.articlemodel;

import pridanix.mirum.model.Tile;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** An interactive element placed over the pages of a fixed-layout article. */
public abstract class Overlay {

    public final String id;
    /** Position and size, in article coordinates for top-level overlays, else relative to the parent. */
    public Rect bounds;
    public String contentDescriptionForAutomation;
    /** The tiles (pages) a top-level overlay lies on. */
    public final List<Tile> tiles = new ArrayList<Tile>();

    public Overlay(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
