// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

/**
 * Holds the application context the sign-in SDK works in.
 */
public class AdobeCommonApplicationContextHolder {

    private static final AdobeCommonApplicationContextHolder SHARED = new AdobeCommonApplicationContextHolder();

    private Context _applicationContext = null;

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder() {
        return SHARED;
    }

    public synchronized void setApplicationContext(Context context) {
        _applicationContext = context.getApplicationContext();
    }

    public synchronized Context getApplicationContext() {
        return _applicationContext;
    }
}
