// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

import android.content.Context;

/**
 * Start-up of the sign-in SDK.
 */
public final class AdobeCSDKFoundation {

    private AdobeCSDKFoundation() {
    }

    /**
     * Keeps the application context for the SDK, unless one was set before.
     */
    public static void initializeCSDKFoundation(Context context) {
        final AdobeCommonApplicationContextHolder holder = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder();
        if (holder.getApplicationContext() == null) {
            holder.setApplicationContext(context);
        }
    }
}
