package pridanix.mirum.content;

import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.collectionview.view.CollectionDrawerLayout;
import pridanix.mirum.content.delegates.ContentLifecycleDelegateFactory;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ArticleScrollPosition;
import pridanix.mirum.model.ScrollPosition;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.CalledFromWrongThreadException;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.webview.DpsAbstractWebView;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import javax.inject.Inject;

/**
 * Web view for one HTML article in a collection tile. It saves its vertical scroll position on the
 * tile's CollectionElement and restores it from there.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    @Inject
    ThreadUtils _threadUtils;

    private boolean _forceRejectGesture = false;
    private final LoadPriority.ContentType _contentType;
    private final CollectionElement _collectionElement;

    /**
     * Ctr
     *
     * @param collectionContext (required) Context proxy through which we can access things like
     *                          VirtualRenderView container and collection data model
     * @param collectionElement (required) The tile model (mirum). The article in that tile is gonna be loaded
     * @param uri               (required) uri of the content to load. A null uri throws an IllegalArgumentException.
     */
    public HtmlAssetView(CollectionContext collectionContext,
                         CollectionElement collectionElement,
                         Uri uri,
                         LoadPriority.ContentType contentType,
                         String namedAnchor,
                         SignalFactory signalFactory,
                         boolean migrated)
    {
        // A null collectionElement fails here with a NullPointerException, before the uri check
        // below can run.
        super(collectionContext, collectionElement, collectionElement.getContentElement(), "HTMLArticle", migrated);

        if (uri == null)
        {
            throw new IllegalArgumentException("Uri is null");
        }

        _contentType = contentType;
        _namedAnchor.set(namedAnchor);

        _uri = uri;

        // Scale to fit
        _scaleContentToFit = true;

        // We don't want a transparent background.
        _useTransparentBackground = false;

        // We do want touches!
        _userInteractionEnabled = true;

        // This reads both injected fields inside the constructor, so they must already be set by
        // the time this line runs.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory, _threadUtils);

        // ==== Fields ====
        _collectionElement = collectionElement;

        // ==== Init ====

        postConstructInitialize();

        getView().setContentDescription(collectionElement.getContentElement().getTitle());

        // Only scroll to the previous scroll location if no named anchor was requested
        if (_namedAnchor.get() == null)
        {
            // A requested anchor takes precedence, so the saved position is restored only when
            // there is no anchor.
            scrollToLastSavedPosition();
        }
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor)
    {
        // WebView calls must come from the UI thread. Any other thread fails fast here instead of
        // inside WebView.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // Escape the anchor so it cannot break out of the JavaScript string literal
        String escapedAnchor = namedAnchor == null ? null : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"");
        String javascript = "window.location.hash=\"" + escapedAnchor + "\";";

        // Before API 19 the hash is set directly through a javascript: URL. From 19 on, the anchor
        // is stored and the content is reloaded, so the anchor is applied on the next load.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            loadUrl("javascript:" + javascript);
        }
        else
        {
            _namedAnchor.set(namedAnchor);
            reloadContent();
        }
    }

    /**
     * Callback for screen location change
     * @param l new scrollX
     * @param t new scrollY
     * @param oldl old scrollX
     * @param oldt old scrollY
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // Callbacks that report no movement are ignored, so the saved position is not rewritten
        // needlessly.
        if (l != oldl || t != oldt)
        {
            if (_hasLoadRequested && _collectionElement != null)
            {
                // Converts view pixels to unscaled content pixels, e.g. t=300 at scale 1.5 gives
                // 200. The result is truncated to an int on the next line.
                float pixelOffset = (float) t / getWebViewClient().getScaleFactor();
                ScrollPosition scrollPosition = new ArticleScrollPosition((int) pixelOffset, getWebViewClient().getInitialScaleFactor());
                _collectionElement.setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);

                DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
            }
        }
    }

    @Override
    public boolean rejectOnTouchEvent(MotionEvent motionEvent)
    {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Only ACTION_DOWN decides. A gesture that starts within the drawer's swipe threshold
            // from the left edge is rejected until the next ACTION_DOWN, so the drawer can take
            // the swipe.
            if (motionEvent.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD)
            {
                _forceRejectGesture = true;
            }
            else
            {
                _forceRejectGesture = false;
            }
        }
        return _forceRejectGesture;
    }

    /**
     * Directs the webview to scroll to the data stored at CollectionElement.getScrollPosition()
     */
    public void scrollToLastSavedPosition()
    {
        // The saved position must be null or an ArticleScrollPosition; any other ScrollPosition
        // type fails this cast.
        final ArticleScrollPosition scrollPosition = (ArticleScrollPosition)_collectionElement.getScrollPosition();

        if (scrollPosition != null)
        {
            if (scrollPosition.isPercentage())
            {
                final WebView webView = (WebView)getView();

                // A percentage needs the page height, which is only known once the page has run.
                // The result arrives asynchronously, and a height of 0 leaves the position
                // untouched.
                webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", value, _collectionElement.getContentElement().getName());
                        Integer scrollHeight = Integer.parseInt(value);
                        if (scrollHeight > 0)
                        {
                            // The fraction is a percentage, e.g. 25 with scrollHeight 2000 gives
                            // 0.25 * 2000 = 500 pixels.
                            double decimalOffset = scrollPosition.getFractionOffset() / 100.0;
                            int pixelOffset = (int) Math.round((scrollHeight) * decimalOffset);

                            // We need to store the pixel position since issuing the "scrollTo" method already in raw webSpace coordinates
                            ArticleScrollPosition articleScrollPosition = new ArticleScrollPosition(pixelOffset, getWebViewClient().getScaleFactor());
                            _collectionElement.setScrollPosition(articleScrollPosition, new NavigationController.ScrollDescriptor(HtmlAssetView.this, false), false);

                            // Re-reads the position just stored. It now holds a pixel offset, so
                            // the pixel branch performs the scroll.
                            scrollToLastSavedPosition();
                        }
                    }
                });
            }
            else
            {
                float scaleFactor;
                int pixelOffset = scrollPosition.getPixelOffset();

                // Determine the position in canvasSpace based on the saved scale factor.
                scaleFactor = scrollPosition.getScaleFactor();

                // A NaN scale falls back to 1.0, so the stored offset is used unscaled.
                if (Float.isNaN(scaleFactor))
                    scaleFactor = 1.0f;

                // Back to view pixels, e.g. offset 200 at scale 1.5 gives 300 (truncated).
                int scrollYPixelPosition = (int)(pixelOffset * scaleFactor);
                DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", scrollYPixelPosition, scaleFactor, pixelOffset);

                scrollTo(0, scrollYPixelPosition);
            }
        }
    }

}
