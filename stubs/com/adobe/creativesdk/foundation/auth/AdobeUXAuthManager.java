// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

/**
 * The app-facing sign-in entry. It has no sign-in page: a login attempt succeeds only when a
 * sign-in has already been recorded (AdobeAuthManager.signIn), and fails otherwise.
 */
public class AdobeUXAuthManager {

    private static final AdobeUXAuthManager SHARED = new AdobeUXAuthManager();

    public static AdobeUXAuthManager getSharedAuthManager() {
        return SHARED;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    /**
     * Reports the attempt's outcome to the session helpers: logged in if a sign-in is recorded,
     * otherwise a failed attempt.
     */
    public void login(AdobeAuthSessionLauncher launcher) {
        final AdobeAuthManager manager = AdobeAuthManager.sharedAuthManager();
        if (manager.isAuthenticated()) {
            manager.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
        } else {
            manager.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed,
                    new AdobeAuthException("No sign-in service is available to this stand-in"));
        }
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
