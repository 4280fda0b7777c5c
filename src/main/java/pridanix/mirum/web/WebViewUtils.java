package pridanix.mirum.web;

import pridanix.mirum.utils.ConfigurationUtils;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The settings every web view of the app shares.
 */
@Singleton
public class WebViewUtils {

    private final Context _context;

    @Inject
    public WebViewUtils(Context context) {
        _context = context;
    }

    /**
     * Enables what article HTML and sign-in pages rely on (JavaScript, DOM storage, media that
     * starts without a tap). Development builds also allow remote debugging of web views.
     */
    public void applyViewerConfig(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (ConfigurationUtils.isDevelopmentBuild(_context)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
