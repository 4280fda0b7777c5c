package pridanix.mirum.model.vo;

import pridanix.mirum.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor
{

	/**
	 * Starts false while the other Boolean flags start null, so isSearch can be unboxed on a new
	 * instance without a NullPointerException.
	 */
	public Boolean isSearch        	= false;
	public String  searchKeyword   		= null;
	public String openTo = null;
    public Boolean allowDownload = null;
	public Boolean isIssue = null;
	public Integer maxSize = null;
	public Boolean horizontalNavigation = null;

	public String readingPosition = null;

	public ElementsDescriptor               elements = null;
	public LayoutDescriptor   				layout = null;
	public List<CardTemplateDescriptor>     cardTemplates = null;
	
    /**
     * Null until assigned rather than an empty map.
     */
    public HashMap<String, String> restrictedCollectionMap = null;

	/**
	 * Visibility response used to decide whether a content filter can be
	 * applied to this collection.
	 */
	public ContentVisibilityResponse contentVisibilityResponse;

	public boolean isFilterable() {
		// Filterable only when a visibility response is present.
		return contentVisibilityResponse != null;
	}

}
