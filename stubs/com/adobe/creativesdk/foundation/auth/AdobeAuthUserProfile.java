// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.auth;

/**
 * The signed-in user, as the sign-in gave it.
 */
public class AdobeAuthUserProfile {

    private final String _adobeID;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String adobeID, String displayName, String email) {
        _adobeID = adobeID;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID() {
        return _adobeID;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }
}
