// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.auth;

/**
 * The app's client credentials for the sign-in service, provided by the application class.
 */
public interface IAdobeAuthClientCredentials {
    String getClientID();

    String getClientSecret();
}
