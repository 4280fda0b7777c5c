package pridanix.mirum.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {
	/**
	 * No initializer, so it is null until set and unboxing it unchecked throws
	 * NullPointerException. The primitive isSideloaded defaults to false.
	 */
	public Boolean isShell;
	public String selfHref = null; // Self
	public String entityId = null; // id
	public String name = null; // Content Name.
	public String version = null; // version
	public Date published = null; // The date the entity was published
	public Date created = null; // The date the entity was created
	public Date modified = null; // The date the entity was modified
	public String publicationId = null; // The id of the publication that contains the content
	public String url = null;

	public String sortValue = null;

	public Map<String, LinkDescriptor> links = null;
	
	public boolean isSideloaded = false;
}
