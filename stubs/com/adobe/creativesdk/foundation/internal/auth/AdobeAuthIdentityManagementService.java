// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.internal.auth;

/**
 * Keeps the chosen IMS environment and the access token of the current sign-in.
 */
public class AdobeAuthIdentityManagementService {

    private static final AdobeAuthIdentityManagementService SHARED = new AdobeAuthIdentityManagementService();

    private AdobeAuthIMSEnvironment _environment = AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS;
    private String _accessToken = null;

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return SHARED;
    }

    public synchronized void setEnvironment(AdobeAuthIMSEnvironment environment) {
        _environment = environment;
    }

    /**
     * @return the token of the current sign-in, or null when no one is signed in.
     */
    public synchronized String getAccessToken() {
        return _accessToken;
    }

    synchronized void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }
}
