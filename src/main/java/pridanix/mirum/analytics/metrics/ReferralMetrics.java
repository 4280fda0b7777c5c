/*
 * Keeps the referral context for navigation under "dps.ref.": the kind of entity reached, its name
 * and title, and the gesture used. A search term cached through setSerchTerm is used when the
 * element sits in a search collection. The override of clearMetrics removes only the four keys
 * this class writes, so other entries in the map survive a reset.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;

import javax.inject.Singleton;

/**
 * As a javax.inject singleton, one instance and its cached search term are shared by everything
 * that injects it.
 */
@Singleton
public class ReferralMetrics extends AnalyticsMetrics {


    public enum GestureType {
        CLICK("click"),SWIPE("swipe"),UP("up"),BACK("back"),NAVTO("navto"),SCROLL("scroll"),SEARCH("search");

        private final String _value;

        GestureType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public enum EntityType {
        COLLECTION("collection"),ARTICLE("article");

        private final String _value;

        EntityType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    /**
     * Read only when a referral comes from a search collection; it keeps its value until
     * setSerchTerm is called again.
     */
    private String _cachedSearchTerm = null;

    public ReferralMetrics() {


    }

    public void setMetrics(CollectionElement collectionElement,GestureType gestureType) {
        clearMetrics();
        if (collectionElement != null) {

            ContentElement contentElement = collectionElement.getContentElement();
            if (contentElement instanceof Collection) {
                Collection collection = collectionElement.getCollection();
                // The search check looks at the parent collection, while the surrounding
                // instanceof test looks at the content element itself.
                if (collection != null && collection.isSearch()) {
                    // For the cached term "tax", name and title become "Search Collection for
                    // tax"; no type is set, and the early return skips the general assignments
                    // below.
                    String title = "Search Collection for " + _cachedSearchTerm;
                    setData("name", title);
                    setData("title", title);
                    setData("gesture", gestureType);
                    return;
                } else {
                    setData("type", EntityType.COLLECTION);
                }
            } else if (contentElement instanceof Article) {
                setData("type", EntityType.ARTICLE);
            }

            // Any content that is neither a Collection nor an Article reaches here with no type
            // set, but it still gets a name, title and gesture.
            setData("name", contentElement.getName());
            setData("title", contentElement.getTitle());
            setData("gesture", gestureType);


        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }

    public void setSerchTerm(String term) {

        _cachedSearchTerm = term;
    }


    @Override
    protected void clearMetrics() {
        // Clearing through setData with null removes only these four prefixed keys instead of
        // emptying the whole map as the base method does.
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }

    @Override
    public String getPrefix() {
        return "dps.ref.";
    }
}
