package pridanix.mirum.webview;

import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.articlemodel.WebviewOverlay;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.content.overlays.web.WebOverlayView;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.UriUtils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Decides which gestures a web view consumes. A view that is not yet visible takes taps so they
 * can load its content.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener (DpsAbstractWebView dpsWebView) {
        super();
        _dpsWebView = dpsWebView;
    }

    /**
     * No view gives false, a hidden view gives true, and a visible view gives true only when user
     * interaction is enabled.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Consume the event if we have a view that is either not visible or accepts user interaction.
        return _dpsWebView.getView() != null && (_dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A tap on a view that is not visible yet loads its content.
        boolean consume = false;

        if (_dpsWebView.getView() != null &&
            _dpsWebView.getVisibility() != View.VISIBLE) {
            // Track http and file urls of web overlays whose content was loaded.
            if (_dpsWebView.loadContent()) {
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay webOverlay  = ((WebOverlayView)_dpsWebView).getArticleOverlay();

                    if (UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri)) {
                        ((WebOverlayView)_dpsWebView).getTracker().trackUrlClick(webOverlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                    }
                }
            }
            // Visible views never consume a single tap here, even with interaction enabled.
            consume = true;
        }
        return consume;
    }

    /**
     * Logs the scroll and allows it unchanged.
     */
    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollDelta.x, scrollDelta.y);
        return scrollDelta;
    }
}
