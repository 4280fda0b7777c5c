/*
 * Adds a tap action string, null until set, to the shared content fields.
 */
package pridanix.mirum.model.vo;

public class BannerDescriptor extends ContentDescriptor
{
	public String tapAction = null;
}
