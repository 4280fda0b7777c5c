package pridanix.mirum.articlemodel.parser;

/**
 * Represents an asset with properties that are used to describe the entry to a contentstack feed.
 */
public class ContentStackAsset {

    /**
     * All three renditions start null and are filled by whoever builds the entry.
     */
    public AssetRendition content;
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
}
