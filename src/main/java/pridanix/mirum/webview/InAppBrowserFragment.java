package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.ExternalIntentHandler;
import pridanix.mirum.web.WebViewUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * The page shown by InAppBrowserActivity: a web view loading the "url" extra of the activity's
 * intent. When the intent names an article ("articleId"), links relative to it resolve through its
 * shared resources. The fragment is retained across configuration changes and keeps the browsing
 * state of the web view it rebuilds.
 */
public class InAppBrowserFragment extends Fragment {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    WebViewClientFactory _webViewClientFactory;

    private WebView _webView = null;
    private ContentElement _contentElement = null;
    private String _url = null;

    /**
     * Saved when the view is destroyed, so a rebuilt web view continues where the last one was.
     */
    private Bundle _webViewState = null;

    // ---------------------------------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------------------------------

    /**
     * The activity and the framework create this fragment through the no-argument constructor, so
     * it injects itself.
     */
    public InAppBrowserFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // ---------------------------------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getActivity().getIntent();
        _url = intent.getStringExtra("url");
        final String articleId = intent.getStringExtra("articleId");
        if (articleId != null) {
            try {
                _contentElement = ContentElement.queryById(articleId, "Article");
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot load article %s for the in-app browser", articleId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _webView = new WebView(getActivity());
        _webViewUtils.applyViewerConfig(_webView);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient(_contentElement));

        // Files the web view cannot show (documents, archives, media) go to an outside app.
        _webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                        long contentLength) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "In-app browser hands off %s (%s)", url, mimeType);
                _externalIntentHandler.handleUri(Uri.parse(url));
            }
        });

        // Back steps through the browsing history before it leaves the browser.
        _webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && _webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        _webView.goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        if (_webViewState != null) {
            _webView.restoreState(_webViewState);
            _webViewState = null;
        } else if (_url != null) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "In-app browser loads %s", _url);
            _webView.loadUrl(_url);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "In-app browser started without a url");
        }
        return _webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        _webView.onResume();
    }

    @Override
    public void onPause() {
        _webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        _webViewState = new Bundle();
        _webView.saveState(_webViewState);
        _webView.destroy();
        _webView = null;
        super.onDestroyView();
    }
}
