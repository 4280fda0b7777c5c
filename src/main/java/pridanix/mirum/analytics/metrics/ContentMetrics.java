/*
 * Records editorial details of an article under "dps.cont.": department, access state, hidden
 * flag, short title and importance. Callers pass either a CollectionElement, which is unwrapped to
 * its content, or a content element directly; both reach the same private initializer.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics {

    public void setMetrics(CollectionElement collectionElement) {

        // Stays null for a null element, which makes the initializer take its logging branch.
        ContentElement contentElement = null;
        if (collectionElement != null) {
            contentElement = collectionElement.getContentElement();
        }

        initializeWithContentElement(contentElement);
    }

    public void setMetrics(ContentElement content) {

        initializeWithContentElement(content);
    }

    private void initializeWithContentElement(ContentElement content) {
        // Only an Article clears and refills the entries; other content leaves the previous
        // entries untouched.
        if (content instanceof Article) {

            Article article = (Article) content;
            clearMetrics();
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            // Stores whatever hideFromBrowsePage returns; null is dropped by setData.
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.cont.";
    }
}
