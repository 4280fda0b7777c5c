/*
 * Collects a JSON manifest's versions, named resources, shared resources and the article link for
 * each shared resource. The three collections are final and start empty. Resource defines no
 * equals or hashCode, so articleSharedResources matches its keys by identity.
 */
package pridanix.mirum.model.vo;

import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor{
	
	public Version formatVersion          = null; 
	public Version targetViewerVersion    = null; 
	public final HashMap <String, Resource> resources 
										 = new HashMap<String, Resource> ();
	
	public final List <Resource> sharedResources
			  							 = new ArrayList <Resource>();
	
	public final Map <Resource, ArticleSharedResource> articleSharedResources
									= new HashMap <Resource, ArticleSharedResource>();


}
