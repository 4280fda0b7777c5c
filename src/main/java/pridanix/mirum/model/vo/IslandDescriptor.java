/*
 * Holds a top and left Integer and a card type string, each null until set.
 */
package pridanix.mirum.model.vo;

public class IslandDescriptor
{
	public Integer top      = null;
	public Integer left     = null;
	public String cardType = null;
}
