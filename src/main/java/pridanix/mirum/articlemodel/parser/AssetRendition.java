package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.articlemodel.Asset;

/** One rendition (page content, browse thumbnail or scrubber thumbnail) of a content stack entry. */
public class AssetRendition {

    public final AssetType type;
    public final Asset asset;

    AssetRendition(AssetType type, Asset asset) {
        this.type = type;
        this.asset = asset;
    }
}
