package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.articlemodel.Dimension;

/**
 * Data class for an asset to use in a carousel + other overlay types that may specify assets to
 * use.
 */
class OverlayAsset {
    public String id;
    /**
     * type defaults to RASTER when none is given; the other fields stay null.
     */
    public AssetType type = AssetType.RASTER;
    public String source;
    public Dimension size;
    public String tag;
}
