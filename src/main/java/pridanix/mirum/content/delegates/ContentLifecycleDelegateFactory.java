/*
 * Creates the lifecycle delegates for two kinds of web content, plain HTML assets and web
 * overlays. Each is a private subclass that adds web view work on top of the base state
 * transitions. Coming into view dispatches an appear if the page has already loaded, and every
 * move away from view dispatches a disappear. Leaving the window dispatches a disappear, resets
 * the state, unloads the page and releases the web view. A page that finishes loading later is
 * handled by onPageFinished, which posts to the UI thread and dispatches the appear only if the
 * content is still in view at that moment.
 */
package pridanix.mirum.content.delegates;

import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.HtmlAssetView;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.content.overlays.OverlayLifecycleDelegate;
import pridanix.mirum.content.overlays.web.WebOverlayView;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.webview.DpsAbstractWebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the lifecycle delegates of web content. Both load the page once the content comes near,
 * tell the page when it appears and disappears, and free the web view when it leaves the window.
 */
@Singleton
public class ContentLifecycleDelegateFactory
{
    @Inject
    public ContentLifecycleDelegateFactory()
    {
    }

    /**
     * The same HtmlAssetView is passed in as both the content and its web view, because the
     * delegate's constructor takes a DpsAbstractWebView.
     */
    public IContentLifecycle createHtmlAssetLifecycleDelegate(final HtmlAssetView view, LoadPriority.ContentType contentType,
                                                              SignalFactory signalFactory, final ThreadUtils threadUtils)
    {
        return new HtmlLifecycleDelegate(view, contentType, signalFactory, threadUtils);
    }

    /**
     * @param autoStartDelay delay of the auto start in milliseconds
     */
    public IContentLifecycle createWebOverlayLifecycleDelegate(final WebOverlayView view, boolean autoStart, int autoStartDelay,
                                                               CollectionContext context, BackgroundExecutor executor,
                                                               SignalFactory signalFactory, final ThreadUtils threadUtils)
    {
        return new WebOverlayLifecycleDelegate(view, autoStart, autoStartDelay, context, executor, signalFactory, threadUtils);
    }

    /**
     * Loads on both near and in view, so content that enters view without passing near still gets
     * its page. The web view therefore receives loadContent again on each of these transitions.
     */
    private static class HtmlLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle
    {
        private final DpsAbstractWebView _webView;
        private final ThreadUtils _threadUtils;

        HtmlLifecycleDelegate(DpsAbstractWebView webView, LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils)
        {
            super(webView, contentType, signalFactory);
            _webView = webView;
            _threadUtils = threadUtils;
        }

        @Override
        public void onInView()
        {
            super.onInView();
            // Loading comes before the hasLoadCompleted check. If the page already loaded while
            // near, the appear fires here; otherwise onPageFinished fires it once loading ends.
            _webView.loadContent();
            if (_webView.hasLoadCompleted())
            {
                _webView.dispatchOnAppear();
            }
        }

        @Override
        public void onNear(int subPriority, WindowLocation location)
        {
            super.onNear(subPriority, location);
            _webView.loadContent();
            // A move from view back to near dispatches a disappear. The guard in disappear skips
            // pages that never loaded or have no view.
            disappear();
        }

        @Override
        public void onFar(int subPriority, WindowLocation location)
        {
            super.onFar(subPriority, location);
            disappear();
        }

        @Override
        public void onOutside()
        {
            super.onOutside();
            disappear();
        }

        @Override
        public void onExitFar()
        {
            // Disappear runs before the state change and before unloadContent, while the page is
            // still loaded and still has its view.
            disappear();
            super.onExitFar();
            _webView.unloadContent();
            _webView.releaseWebView();
        }

        @Override
        public void onPageFinished()
        {
            // The page may finish after the content came into view; it appears then.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The state is read when the runnable runs on the UI thread, not when the page
                    // finished. Content that left view in between therefore gets no appear.
                    if (_state == LifecycleState.IN_VIEW && _webView.getView() != null)
                    {
                        _webView.dispatchOnAppear();
                    }
                }
            });
        }

        private void disappear()
        {
            // Runs on every move away from view, so a loaded page can receive several disappears;
            // for example, NEAR, then FAR, then OUTSIDE dispatches three.
            if (_webView.hasLoadCompleted() && _webView.getView() != null)
            {
                _webView.dispatchOnDisappear();
            }
        }
    }

    /**
     * A web overlay loads when near. With auto start it is loaded, and shown, once in view and
     * focused, after the delay.
     */
    private static class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle
    {
        private final WebOverlayView _webView;
        private final ThreadUtils _threadUtils;
        /**
         * Kept here as well as passed to the superclass, because it decides whether transitions
         * load the page or onAutoStart does.
         */
        private final boolean _autoStart;

        WebOverlayLifecycleDelegate(WebOverlayView webView, boolean autoStart, int autoStartDelay, CollectionContext context,
                                    BackgroundExecutor executor, SignalFactory signalFactory, ThreadUtils threadUtils)
        {
            super(webView, context.getOverlayBindingActionService(), autoStart, autoStartDelay, context, executor, signalFactory);
            _webView = webView;
            _threadUtils = threadUtils;
            _autoStart = autoStart;
        }

        @Override
        public void onInView()
        {
            super.onInView();
            // With auto start, coming into view or near does not load the page; only onAutoStart
            // does.
            if (!_autoStart)
            {
                _webView.loadContent();
            }
            if (_webView.hasLoadCompleted())
            {
                _webView.dispatchOnAppear();
            }
        }

        @Override
        public void onAutoStart()
        {
            // Posts the load to the UI thread without checking the state again when it runs.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _webView.loadContent();
                }
            });
        }

        @Override
        public void onNear(int subPriority, WindowLocation location)
        {
            super.onNear(subPriority, location);
            if (!_autoStart)
            {
                _webView.loadContent();
            }
            disappear();
        }

        @Override
        public void onFar(int subPriority, WindowLocation location)
        {
            super.onFar(subPriority, location);
            disappear();
        }

        @Override
        public void onOutside()
        {
            super.onOutside();
            disappear();
        }

        @Override
        public void onUnfocus()
        {
            super.onUnfocus();
            // An auto-started overlay starts over the next time it is shown.
            if (_autoStart)
            {
                // Disappear comes before unloading, while the page is still loaded. With auto
                // start, the next time the overlay is in view it needs onAutoStart to load the
                // page again, because onInView does not load it.
                disappear();
                _webView.unloadContent();
            }
        }

        @Override
        public void onExitFar()
        {
            disappear();
            super.onExitFar();
            // Unloads every web overlay here, whether or not it uses auto start.
            _webView.unloadContent();
            _webView.releaseWebView();
        }

        @Override
        public void onPageFinished()
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_state == LifecycleState.IN_VIEW && _webView.getView() != null)
                    {
                        _webView.dispatchOnAppear();
                    }
                }
            });
        }

        private void disappear()
        {
            if (_webView.hasLoadCompleted() && _webView.getView() != null)
            {
                _webView.dispatchOnDisappear();
            }
        }
    }
}
