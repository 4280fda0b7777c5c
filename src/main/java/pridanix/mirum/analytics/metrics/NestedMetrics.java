/*
 * Records the name and title of a nested collection under "dps.nest.", taken from a
 * CollectionElement whose content is a Collection.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {


    public void setMetrics(CollectionElement collectionElement) {
        // Clearing before validating means null or non-Collection input always leaves the map
        // empty.
        clearMetrics();
        ContentElement content = null;
        if (collectionElement != null) {
            content = collectionElement.getContentElement();
        }
        if (content instanceof Collection) {
            Collection collection = (Collection) content;
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }


    @Override
    public String getPrefix() {
        return "dps.nest.";
    }

}
