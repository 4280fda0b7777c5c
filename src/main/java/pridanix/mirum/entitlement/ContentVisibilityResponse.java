/*
 * Holds content visibility entitlement data; duration starts at -1, while hash and
 * contentVisibilityMap start at null until a caller fills them.
 */
package pridanix.mirum.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse extends EntitlementResponse
{
    public long timestamp;
    public long duration;
    public String hash;
    public HashMap<String, Boolean> contentVisibilityMap;

    public ContentVisibilityResponse()
    {
        timestamp = 0;
        duration = -1;
        hash = null;
        contentVisibilityMap = null;
    }
}
