// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.auth;

/**
 * A failed sign-in or sign-out.
 */
public class AdobeAuthException extends Exception {
    public AdobeAuthException(String message) {
        super(message);
    }
}
