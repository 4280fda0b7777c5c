/*
 * Adds titles, abstracts, keywords, product ids, department and category, authorship, ad details,
 * a share link and an availability date to the entity fields; every field starts null.
 */
package pridanix.mirum.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is the base entity that represents common elements of
 * content such as articles, collections and banners.
 * 
 *
 */
public abstract class ContentDescriptor extends EntityDescriptor
{
	public String                  title        = null;
	public String				   shortTitle	= null;
	public String                  longAbstract = null;
	public String                  shortAbstract= null;
	public ArrayList<String>       keywords     = null;
	public List<String>            productIds   = null;
	public String                  department  	= null;
	public String                  category 	= null;

	// other
	public String                  author      = null;
	public String                  authorUrl   = null;
	public Boolean                 isAd        = null;
	public String                  adType      = null;
	public String 				   adCategory  = null;
	public String 				   advertiser  = null;
	public String                  importance  = null;

	public String                  socialShareUrl = null;
	
	/**
	 * Hides EntityDescriptor.sortValue rather than reusing it, so code that sees the object as an
	 * EntityDescriptor reads and writes a separate value.
	 */
	public String 				   sortValue   = null;

	public Date                    availabilityDate = null;
}
