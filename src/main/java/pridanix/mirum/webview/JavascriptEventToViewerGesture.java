package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.gesture.DpsGestureDetector;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    @Inject
    DpsGestureDetector _centralGestureDetector;

    private final DpsSystemWebView _webView;

    public JavascriptEventToViewerGesture(DpsSystemWebView webView) {
        final MainApplication app = MainApplication.getApplication();
        app.getApplicationGraph().inject(this);

        _webView = webView;
    }

    @Override
    public void onJSEvent(final String eventType, final int x, final int y, final int rawX, final int rawY, final boolean consumed) {
        if (!_webView.isViewerNavigationEnabled()) {
            return;
        }
        if ("touchstart".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
        }

        // Handle 'touchmove' happening.
        if ("touchmove".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

            // If we consumed the event, let's make sure the WebView handles it properly
            if (consumed || canScroll(x, y, rawX, rawY)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // If it was NOT consumed, we need to cancel the current webview touch event and send the event to the central gesture detector.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final MotionEvent lastDown = _webView.retrieveLatestDownEventForConsumption();
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            // Force the swipe to hit the central gesture detector by booting off any current contestant for handling the gesture:
                            _webView.setGestureTarget(GestureTarget.CENTRAL);
                            // Immediately dispatch the original 'touchDown' event
                            if (lastDown != null) {
                                lastDown.setLocation(lastDown.getRawX(), lastDown.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        lastDown.hashCode(), lastDown.getAction(), lastDown.getX(), lastDown.getY(), lastDown.getRawX(), lastDown.getRawY());
                                _centralGestureDetector.onTouchEvent(lastDown);
                                lastDown.recycle();
                            }
                            // Then dispatch a move.
                            MotionEvent event = MotionEvent.obtain(0, 0, 2, _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                            _centralGestureDetector.onTouchEvent(event);
                            // Copy the event for cancellation purposes...
                            final MotionEvent cancelEvent = MotionEvent.obtain(event);
                            // and use it to cancel the original event.
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                            event.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            // Handle 'touchend'. Posted so it runs after the pending moves have been handled.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        // We just have to swap the 'UP' event action here to a 'CANCEL' event
                        final MotionEvent eventUp = _webView.retrieveLatestUpEventForConsumption();
                        if (eventUp != null) {
                            eventUp.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    eventUp.hashCode(), eventUp.getAction(), eventUp.getX(), eventUp.getY(), eventUp.getRawX(), eventUp.getRawY());
                            _centralGestureDetector.onTouchEvent(eventUp);
                        }
                    } else {
                        // Dispatch exactly what happened to the central gesture detector, which either will or will not handle it.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // First dispatch the last down, so central gets a chance to grab the pointer.
                                final MotionEvent lastDown = _webView.retrieveLatestDownEventForConsumption();
                                if (lastDown != null) {
                                    _centralGestureDetector.onTouchEvent(lastDown);
                                    lastDown.recycle();
                                }
                                // Then dispatch the up event.
                                final MotionEvent eventUp = _webView.retrieveLatestUpEventForConsumption();
                                if (eventUp != null) {
                                    _centralGestureDetector.onTouchEvent(eventUp);
                                    eventUp.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canScroll(int scrollX, int scrollY, int x, int y) {
        // A mostly horizontal movement checks the X offset, otherwise the Y offset is checked.
        final int absolute = x != 0 ? Math.abs(y / x) : Integer.MAX_VALUE;
        return (absolute < 1 && _webView.isOffsetX() && scrollX > 0 && x > 0) || (absolute >= 1 && _webView.isOffsetY() && scrollY > 0 && y > 0);
    }
}
