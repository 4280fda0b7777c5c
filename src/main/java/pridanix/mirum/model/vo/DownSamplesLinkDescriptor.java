/*
 * Maps Integer keys to String values for down samples; the map is null until assigned.
 */
package pridanix.mirum.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor 
{
	public Map<Integer, String> downSamples = null;
}
