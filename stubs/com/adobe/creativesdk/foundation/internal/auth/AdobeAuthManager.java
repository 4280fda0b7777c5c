// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the signed-in state: the user profile and (in the IMS service) the access token. There is
 * no sign-in service behind it, so only {@link #signIn} - called by whatever performed a sign-in,
 * such as a host or a test - makes a user signed in; nothing here grants access by itself.
 * Session helpers and logout observers are told of every change.
 */
public class AdobeAuthManager {

    private static final AdobeAuthManager SHARED = new AdobeAuthManager();

    private AdobeAuthUserProfile _userProfile = null;
    private final List<IAdobeAuthLogoutObserver> _logoutClients = new CopyOnWriteArrayList<IAdobeAuthLogoutObserver>();
    private final List<AdobeAuthSessionHelper.IAdobeAuthStatusCallback> _statusCallbacks =
            new CopyOnWriteArrayList<AdobeAuthSessionHelper.IAdobeAuthStatusCallback>();

    public static AdobeAuthManager sharedAuthManager() {
        return SHARED;
    }

    public synchronized boolean isAuthenticated() {
        return _userProfile != null && AdobeAuthIdentityManagementService.getSharedInstance().getAccessToken() != null;
    }

    /**
     * @return the signed-in user, or null.
     */
    public synchronized AdobeAuthUserProfile getUserProfile() {
        return _userProfile;
    }

    /**
     * Records a completed sign-in and reports it as logged in.
     *
     * @param userProfile the user the sign-in service signed in
     * @param accessToken the IMS access token it issued
     */
    public void signIn(AdobeAuthUserProfile userProfile, String accessToken) {
        synchronized (this) {
            _userProfile = userProfile;
            AdobeAuthIdentityManagementService.getSharedInstance().setAccessToken(accessToken);
        }
        report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
    }

    /**
     * Forgets the sign-in, then tells the logout observers and reports logged out.
     */
    public void logout() {
        synchronized (this) {
            _userProfile = null;
            AdobeAuthIdentityManagementService.getSharedInstance().setAccessToken(null);
        }
        for (IAdobeAuthLogoutObserver client : _logoutClients) {
            client.onSuccess();
        }
        report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }

    public void registerLogoutClient(IAdobeAuthLogoutObserver client) {
        if (!_logoutClients.contains(client)) {
            _logoutClients.add(client);
        }
    }

    public void unregisterLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.remove(client);
    }

    public void addStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        if (!_statusCallbacks.contains(callback)) {
            _statusCallbacks.add(callback);
        }
    }

    public void removeStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        _statusCallbacks.remove(callback);
    }

    /**
     * Tells every registered session helper of a status.
     */
    public void report(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException exception) {
        for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : _statusCallbacks) {
            callback.call(status, exception);
        }
    }
}
