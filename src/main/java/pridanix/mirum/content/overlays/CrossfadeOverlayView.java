package pridanix.mirum.content.overlays;

import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.content.CrossfadeView;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;

import android.content.Context;

/**
 * An image overlay shown as a crossfade from its thumbnail to the image, with a sharp viewport
 * rendition on top for PDF images.
 */
public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final Overlay _overlay;

    /**
     * @param thumbnail the thumbnail layer, or null
     * @param viewport  the viewport layer, or null
     */
    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, ImageOverlayView thumbnail, IOverlayView full,
                                ImageOverlayView viewport, SignalFactory signalFactory, CollectionElement collectionElement,
                                Article article, Overlay overlay, int crossfadeDurationMs) {
        super(context, contentType, thumbnail, full, viewport, signalFactory, crossfadeDurationMs);
        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _overlay.id + " in " + (_collectionElement != null ? _collectionElement.getContentElement().getName() : _article.getName()) + "]";
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
