/*
 * Extends Cordova's chrome client and takes over two WebView callbacks, console messages and
 * alerts. Each console message is claimed as handled once it is logged. While alerts are off, each
 * alert is confirmed and claimed as handled, so no dialog appears.
 */
package pridanix.mirum.webview;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebChromeClient;

/**
 * Routes WebView console messages to DpsLog and confirms JS alerts
 * without showing them unless alerts are enabled.
 */
public class DpsSystemWebChromeClient extends SystemWebChromeClient {

    /**
     * While false, alerts are confirmed silently; when true, onJsAlert returns false, so the
     * WebView shows its own dialog.
     */
    private boolean _jsAlertsEnabled = false;

    public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Each message is logged as its text followed by an indented source and line, e.g. "x is
        // undefined\n    at file.js:12".
        String formatString = "%s\n    at %s:%s";
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, formatString,
                    consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, formatString,
                    consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, formatString,
                    consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            // Levels other than error, log and warning, such as tip and debug, fall through to
            // debug logging.
            DpsLog.d(DpsLogCategory.WEBVIEW, formatString,
                    consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // Returning true tells the WebView that the client has handled the message.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        // Unless alerts are enabled, the alert is confirmed without being shown
        if (!_jsAlertsEnabled) {
            result.confirm();
        }
        return !_jsAlertsEnabled;
    }
}
