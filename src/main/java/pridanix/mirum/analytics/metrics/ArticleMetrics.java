/*
 * Records an article's name, title and author under the "dps.article." prefix. Entries can be set
 * at construction or reset later through setMetrics.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {

    /**
     * Starts with no entries until setMetrics is called.
     */
    public ArticleMetrics() {}

    public ArticleMetrics(Article article) {
        setMetrics(article);
    }

    public void setMetrics(ContentElement content) {

        initializeWithContentElement(content);
    }

    private void initializeWithContentElement(ContentElement content) {
        // Non-Article input, null included, only logs, so the previous article's entries stay in
        // place.
        if (content instanceof Article) {

            clearMetrics();
            Article article = (Article) content;
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.article.";
    }
}
