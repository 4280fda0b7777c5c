package pridanix.mirum.model.vo;

import java.util.List;

/**
 * Wrapper around a list of {@link ContentDescriptor}s.
 *
 */
public class ElementsDescriptor extends EntityDescriptor {

	/**
	 * Set separately; nothing here ties it to elements.size().
	 */
	public Integer totalNumberOfItems = null;
	public List<ContentDescriptor> elements = null;

	public ElementsDescriptor() {
	}
}
