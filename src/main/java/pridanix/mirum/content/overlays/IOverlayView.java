package pridanix.mirum.content.overlays;

import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.content.IContent;
import pridanix.mirum.model.Article;

/**
 * Content that shows one overlay of an article.
 */
public interface IOverlayView extends IContent
{
    /**
     * @return the overlay this view shows
     */
    Overlay getData();

    /**
     * @return the article the overlay belongs to
     */
    Article getArticle();
}
