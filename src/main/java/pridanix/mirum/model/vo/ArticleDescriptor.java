/*
 * Holds an article's parsed content on top of the shared content fields: pages, tiles, layout
 * policy, format version, assets, overlays, dimensions, text, orientation and root directory.
 * Boxed fields start null, meaning unset.
 */
package pridanix.mirum.model.vo;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.LayoutType;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.parser.ContentStackAsset;
import pridanix.mirum.model.Tile;
import pridanix.mirum.model.enums.Orientation;
import pridanix.mirum.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Default serialization keeps only the fields declared here. Inherited fields come from
 * superclasses that are not Serializable, so they come back as their initializers set them.
 */
public class ArticleDescriptor extends ContentDescriptor implements Serializable {

	public Boolean hideFromBrowsePage = null;
	public String accessState = null;
	public Boolean includeInHome = null;

	public Boolean isFitToScreen = null;

	public Integer pages = null;
	public List<Tile> tiles = null;
	public LayoutType layoutPolicy = null;
	public Boolean isSmoothscrolling = null;
	public Version formatVersion = null;
	public List<ContentStackAsset> assets = null;
	public List<Overlay> overlays = null;
	public Dimension dimensions = null;
	public Boolean isParsed = false;
	public String articleText = null;
	public Orientation orientation = null;
	public Boolean isLegacyFolioFormat = null;
	public File root = null;
	public Boolean isMigrated = null;
	public Boolean isTrustedContent = null;
	public Boolean isServedFromPhoneGap = null;

}
