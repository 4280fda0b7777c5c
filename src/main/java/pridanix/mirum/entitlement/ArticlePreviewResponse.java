/*
 * Holds article preview entitlement fields, defaulting to disabled, zero counts and no period;
 * consumedPreviews starts as an empty set rather than null, so callers can add to it directly.
 */
package pridanix.mirum.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse
{
    public boolean enabled;
    public String period;
    public int threshold;
    public long nextPeriodStart;
    public int remainingPreviews;
    public Set<String> consumedPreviews;

    public ArticlePreviewResponse()
    {
        enabled = false;
        period = null;
        threshold = 0;
        nextPeriodStart = 0;
        remainingPreviews = 0;
        consumedPreviews = new HashSet<String>();
    }
}
