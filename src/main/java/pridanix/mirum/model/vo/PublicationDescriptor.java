/*
 * Describes a publication: its title, product ids, top-level collections by string key, and its
 * sharing and search switches.
 */
package pridanix.mirum.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor
{
		
	public String  title        = null;
	public List<String>
		           productIds   = null;
	/**
	 * Starts as an empty map, unlike the null fields, so entries can be put without a null check.
	 */
	public HashMap<String, CollectionDescriptor>
				   topLevelContent = new HashMap<String, CollectionDescriptor> ();
	
	public Boolean socialSharingEnabled = null;

	public Boolean searchEnabled = null;
	public Boolean searchPreflightEnabled = null;
	public Boolean searchProductionEnabled = null;

}
