/*
 * Shows the sign-in screen and routes the user once Adobe authentication settles. The sign-in
 * button jumps straight to the drawer when a session already exists, or else starts the SDK login
 * flow, whose result returns through onActivityResult. In preflight mode an AdobeAuthSessionHelper
 * is created in onCreate, each lifecycle callback is forwarded to it, and it reports status
 * changes to _statusCallback. That callback drops pinned collections when a different account
 * signs in. On sign-out it clears stored accounts and the PreflightPublication preference, which
 * the drawer activity checks on resume before jumping to the collection view.
 */
package pridanix.mirum.preflightview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.utils.ExternalIntentHandler;
import pridanix.mirum.utils.PreferencesService;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity {

    @Inject
    PreferencesService _preferenceService;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreflightModel _preflightModel;
    @Inject
    PinManager _pinManager;

    /**
     * Shared SDK instance, used both to check for an existing session and to read the signed-in
     * user's Adobe ID.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();


    /**
     * Stays null outside preflight mode, which is why every lifecycle override checks it before
     * forwarding.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;
    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus authStatus, AdobeAuthException authException) {
            if (authStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");
                String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
                String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();
                // Pins are dropped when no account ID was saved or it differs from the current
                // one: saved A with current B unpins everything, while saved A with current A
                // keeps the pins.
                if (savedAccountID == null || !savedAccountID.equals(currentAccountID)) {
                    _pinManager.unpinAllCollections();
                }
                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            } else if (authStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                // With the preference set to null, the drawer's onResume no longer redirects to
                // the collection view after the next sign-in.
                _preflightModel.clearAccounts();
                _preferenceService.setString("PreflightPublication", null);
            } else if (authStatus ==  AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            } else if (authStatus ==  AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };


    public PreflightLoginActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Lets the layout draw under a translucent status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_preflight_login);

        final View learnMoreButton = findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The learn-more URL comes from resources and is handed to the external intent
                // handler rather than opened here.
                PreflightLoginActivity.this._externalIntentHandler.handleUri(
                        Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });
        
        final View signInButton = findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreflightSignInPressed();
            }
        });

        // Without the helper no status callback arrives, so leaving this screen depends only on
        // the sign-in button's authenticated check.
        if (MainApplication.isPreflight()) {
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");
        if (_uxAuthManager.isAuthenticated()) {
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            // Request code 2002 tags the login result, and onActivityResult passes it on to the
            // session helper when one exists.
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
                    .withActivity(this)
                    .withRequestCode(2002).build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_authSessionHelper != null) {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_authSessionHelper != null) {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStop();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_authSessionHelper != null) {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result before the superclass handles it.
        if (_authSessionHelper != null) {
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
