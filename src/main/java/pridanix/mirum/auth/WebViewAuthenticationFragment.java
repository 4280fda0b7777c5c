package pridanix.mirum.auth;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.web.WebViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Provides an webview for authenticating an AEM user.
 */
public class WebViewAuthenticationFragment extends DialogFragment {
    @Inject
    EntitlementService _entitlementService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    BackgroundExecutor _executor;

    /** UI elements */
    protected WebView _webViewAuth = null;
    private TextView _closeButton = null;
    private LinearLayout _view = null;

    /**
     * Constructs a new authentication dialog, and injects dependencies.
     */
    public WebViewAuthenticationFragment() {
        // Injection runs in the constructor so the services are set before onCreateView reads
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);
        setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

        _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);
        _webViewUtils.applyViewerConfig(_webViewAuth);
        _webViewAuth.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For the auth redirect this calls finishAuthentication and returns false, leaving
                // the request to the WebView's default handling. Any other URL is loaded
                // explicitly into this view, and true is returned so the WebView does not load it
                // a second time.
                boolean forwardChanges = true;

                // This is a substring test, so the marker may appear anywhere in the URL, not only
                // as its scheme.
                if (url.contains("aemm://auth")) {
                    finishAuthentication(url);
                    forwardChanges = false;
                } else {
                    view.loadUrl(url);
                }

                return forwardChanges;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        // Loading starts only after the client is installed, so redirects from the first page also
        // reach shouldOverrideUrlLoading.
        _webViewAuth.loadUrl(buildAuthenticationUrl());

        _closeButton = (TextView) _view.findViewById(R.id.auth_close);
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        return _view;
    }

    /**
     * Process the redirect URL from the website, possibly giving a response
     * to the user.
     */
    private void finishAuthentication(String redirectUrl) {
        _webViewAuth.setVisibility(View.INVISIBLE);

        Uri uri = Uri.parse(redirectUrl);
        String errorCode = uri.getQueryParameter("errorCode");
        String requestId = uri.getQueryParameter("requestId");

        if (!Strings.isNullOrEmpty(errorCode)) {
            String errorMessage = uri.getQueryParameter("errorMessage");

            if ("user_cancelled".equals(errorCode)) {
                DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
            } else {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.authenticationWebError).setPositiveButton(R.string.alert_ok, null).create().show();
                if ("error".equals(errorCode)) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
                } else {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
                }
            }
        } else {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
        }

        // The dialog closes on every outcome, before the refresh is queued.
        dismissAllowingStateLoss();

        // The refresh runs through the executor for success, cancel and error alike.
        // Non-entitlement data is cleared first. An IOException from refreshProjectInfo is logged
        // and not rethrown.
        _executor.execute(new Runnable() {
            /**
             * Re-load everything entitlement-related
             */
            @Override
            public void run() {
                _entitlementService.clearNonEntitlements();

                try {
                    _entitlementService.refreshProjectInfo();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
                }
            }
        });
    }

    /**
     * Injects values into URL to setup auth.
     */
    protected String buildAuthenticationUrl() {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("uuid", _analyticsTracker.getDeviceId());
        vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
        vars.put("bundleId", _entitlementService.getBundleId());
        // This value is itself a URI template naming the same three query parameters that
        // finishAuthentication reads. expandTemplates combines the four values with the base URL.
        vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");

        return _httpUtils.expandTemplates(_entitlementService.getWebAuthenticationBaseURL(), vars);
    }

    /**
     * Shows the authentication view as a floating modal.
     */
    public static void showAuthenticationDialog(Activity activity) {
        // A null activity, or a null fragment manager, makes the call do nothing.
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        if (fragmentManager != null) {
            // The tag check keeps a second dialog from stacking. executePendingTransactions
            // commits the show at once, so an immediate repeat call already finds the tag.
            if (fragmentManager.findFragmentByTag("WebViewAuthenticationFragment") == null) {
                WebViewAuthenticationFragment view = new WebViewAuthenticationFragment();
                view.show(fragmentManager, "WebViewAuthenticationFragment");
                fragmentManager.executePendingTransactions();
            }
        }
    }
}
