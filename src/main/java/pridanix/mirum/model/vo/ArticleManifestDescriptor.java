/*
 * Describes an article manifest with versions, a modification date, index and overlay links, and
 * resources; the final resources map starts empty and is filled in place.
 */
package pridanix.mirum.model.vo;

import pridanix.mirum.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class ArticleManifestDescriptor extends EntityDescriptor
{

	public Version formatVersion         = null;
	public Version targetViewerVersion   = null;
	public Date    dateModified          = null;
	public String  indexType             = null;
	public String  indexHRef             = null;
	public String  overlaysHRef          = null;
	public final HashMap <String, Resource> resources
												= new HashMap<String, Resource> ();
	public Resource[]      sharedResources         = null;

	public boolean isHtmlIndexType()
	{
		// Calling equals on the literal keeps a null indexType from throwing; null returns false.
		return ("text/html".equals (indexType));
	}
}
