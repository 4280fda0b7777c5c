// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import android.content.Intent;
import android.os.Bundle;

/**
 * Follows the sign-in state for one screen and reports it through the screen's callback. Created
 * with the screen and fed its lifecycle: it listens from onCreate to onDestroy, reports only while
 * the screen is shown (a change while hidden is reported when it is shown again), reports the
 * current state when the screen is first shown, and reports the outcome after an activity result.
 */
public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus authStatus, AdobeAuthException authException);
    }

    private final IAdobeAuthStatusCallback _callback;
    private boolean _shown = false;
    private AdobeAuthStatus _lastReported = null;
    private AdobeAuthStatus _pending = null;
    private AdobeAuthException _pendingException = null;

    private final IAdobeAuthStatusCallback _listener = new IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthStatus authStatus, AdobeAuthException authException) {
            deliver(authStatus, authException);
        }
    };

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        AdobeAuthManager.sharedAuthManager().addStatusCallback(_listener);
    }

    public void onStart() {
        show();
    }

    public void onResume() {
        show();
    }

    public void onPause() {
        _shown = false;
    }

    public void onStop() {
        _shown = false;
    }

    public void onDestroy() {
        AdobeAuthManager.sharedAuthManager().removeStatusCallback(_listener);
    }

    /**
     * A sign-in screen returned: report where the sign-in now stands.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        deliver(currentStatus(), null);
    }

    private void show() {
        _shown = true;
        if (_pending != null) {
            final AdobeAuthStatus status = _pending;
            _pending = null;
            deliver(status, _pendingException);
        } else if (_lastReported == null) {
            deliver(currentStatus(), null);
        }
    }

    private static AdobeAuthStatus currentStatus() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated()
                ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut;
    }

    /**
     * Failed attempts are always reported; a logged-in or logged-out state only when it differs
     * from the last one reported.
     */
    private synchronized void deliver(AdobeAuthStatus status, AdobeAuthException exception) {
        if (!_shown) {
            _pending = status;
            _pendingException = exception;
            return;
        }
        final boolean isState = status == AdobeAuthStatus.AdobeAuthLoggedIn || status == AdobeAuthStatus.AdobeAuthLoggedOut;
        if (isState && status == _lastReported) {
            return;
        }
        if (isState) {
            _lastReported = status;
        }
        _callback.call(status, exception);
    }
}
