/*
 * Shows one image asset of an overlay through AssetView's rendering and, when fading is on, fades
 * the view in from transparent over 250 ms the first time a bitmap is posted. The overlay and
 * article are kept for the IOverlayView accessors and for toString.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.AbstractRenderer;
import pridanix.mirum.content.AssetView;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.image.RefCountedBitmap;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;

/**
 * Shows one rendition (thumbnail, image or PDF viewport) of an image overlay. With fading, the
 * image fades in when its first render arrives.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {

    private static final long FADE_DURATION_MS = 250;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final Overlay _overlay;
    private final boolean _useFade;
    private boolean _hasFadedIn = false;

    public ImageOverlayView(CollectionContext context, CollectionElement collectionElement, Article article, Overlay overlay,
                            Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, float renditionScale,
                            SignalFactory signalFactory, boolean useFade) {
        // renditionScale is passed through to AssetView; the factor after it is fixed at 1.0.
        super(context, asset, renderer, contentType, renditionScale, 1.0f, signalFactory);
        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _useFade = useFade;
        setContentDescription(overlay.contentDescriptionForAutomation);
    }

    @Override
    protected synchronized void postBitmap(RefCountedBitmap contentBitmap) {
        super.postBitmap(contentBitmap);
        // _hasFadedIn limits the fade to once per view, so later bitmaps replace the shown one
        // without fading. Alpha is set to 0 just before animating so the first bitmap does not
        // flash fully opaque.
        if (_useFade && !_hasFadedIn) {
            _hasFadedIn = true;
            setAlpha(0.0f);
            animate().alpha(1.0f).setDuration(FADE_DURATION_MS).start();
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public String toString() {
        // Names the collection element's content element when there is one, otherwise the article.
        return getClass().getSimpleName() + "[" + _overlay.id + " in " + (_collectionElement != null ? _collectionElement.getContentElement().getName() : _article.getName()) + "]";
    }
}
