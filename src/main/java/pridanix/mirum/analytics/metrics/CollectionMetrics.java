/*
 * Records collection analytics under "dps.col.", plus subscriber entries under unprefixed
 * "dps.subscriber." keys taken from the collection's entitlement. A CollectionElement is unwrapped
 * to its Collection and given a type before the shared setMetrics fills name, title, type,
 * subscriber data and layout name. Search collections take a separate path built from the search
 * term alone. An open count can be added afterward under a fixed key.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.Entitlement;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {


    public enum CollectionType {

        /**
         * Each constant renders as its lowercase string through toString, but setData stores the
         * enum object itself.
         */
        STATIC("static"),DYNAMIC("dynamic"),MENU("menu"),HOME("home"),SEARCH("search");

        private final String _value;

        CollectionType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public CollectionMetrics() {}

    public CollectionMetrics(CollectionElement collectionElement) {

        setMetrics(collectionElement);
    }

    public void setMetrics(CollectionElement collectionElement) {

        ContentElement content = null;
        if (collectionElement != null ) {
            content = (ContentElement) collectionElement.getContentElement();
        }
        if (content instanceof Collection) {
            // An element with no parent collection is treated as the home collection; one that has
            // a parent is recorded as static.
            CollectionType type = (collectionElement.getCollection() == null ? CollectionType.HOME : CollectionType.STATIC);

            setMetrics((Collection) content,type);
        } else {
            // Unlike some sibling classes, this path clears first, so unusable input leaves no
            // stale collection data.
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    /**
     * Expects a non-null collection, since its name is read without a check.
     */
    public void setMetrics(Collection col,CollectionType collectionType) {

        clearMetrics();
        setData("name", col.getName());
        setData("title", col.getTitle());
        setData("type", collectionType);
        Entitlement entitlement = col.getEntitlement();
        if (entitlement != null) {
            if (entitlement.getSubscriberId() != null) {
                // Written straight into the map, bypassing getPrefix, so the key stays
                // "dps.subscriber.id" and is not prefixed with "dps.col.".
                _metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
            }
            if (entitlement.getSubscriberType() != null) {
                _metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
            }
        }
        if (col.getLayout() != null) {
            setData("layoutName", col.getLayout().getName());
        } else {
            setData("layoutName", null);
        }
    }

    public void setSearchCollectionMetrics(String searchTerm) {

        clearMetrics();
        // Name and title both become, for example, "Search Collection for news" for the term
        // "news"; no layout or subscriber entries are set on this path.
        setData("name", "Search Collection for " + searchTerm);
        setData("title", "Search Collection for " + searchTerm);
        setData("type", CollectionType.SEARCH);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    public String getCollectionName() {
        String name = null;
        try {
            // Reads the same key that setData("name") writes; when it is absent, get returns null
            // and the caught NullPointerException makes the result null.
            name = _metrics.get("dps.col.name").toString();
        } catch (NullPointerException ignored){}
        return name;
    }

    @Override
    public String getPrefix() {
        return "dps.col.";
    }

    public void setCollectionOpenCount(int count) {
        // Negative counts remove the entry; for example, 3 stores Integer 3 under "dps.col.count",
        // while -1 deletes that key.
        if (count < 0) {
            _metrics.remove("dps.col.count");
        } else {
            _metrics.put("dps.col.count", Integer.valueOf(count));
        }
    }
}
