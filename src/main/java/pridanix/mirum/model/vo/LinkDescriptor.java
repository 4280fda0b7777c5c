package pridanix.mirum.model.vo;

import java.util.Map;

public class LinkDescriptor 
{	
	public String   href            = null;		// The url of the item	
	public String   name        = null;		// Link name
	public DownSamplesLinkDescriptor downSamplesDescriptor = null;
	/**
	 * Values are typed Object, so each read needs a cast.
	 */
	public Map<String, Object> otherData = null;
}
