package pridanix.mirum.content;

import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;

import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the content views of collection tiles.
 */
@Singleton
public class ContentFactory {

    @Inject SignalFactory _signalFactory;

    @Inject
    public ContentFactory() {
    }

    /**
     * Creates the web view of an HTML article. A named anchor the article was opened at is taken
     * (and reset), so the first load goes to it.
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext context, CollectionElement collectionElement, Uri uri, boolean migrated) {
        ContentElement contentElement = collectionElement.getContentElement();
        String namedAnchor = contentElement instanceof Article ? ((Article) contentElement).getAndResetNamedAnchor() : null;
        return new HtmlAssetView(context, collectionElement, uri, LoadPriority.ContentType.TILE_FOREGROUND, namedAnchor, _signalFactory, migrated);
    }
}
