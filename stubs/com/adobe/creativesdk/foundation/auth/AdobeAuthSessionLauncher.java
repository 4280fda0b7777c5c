// Stand-in for the sign-in SDK (com.adobe.creativesdk.foundation, not served here): a plain stand-in, not the SDK; it signs no one in by itself.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/**
 * Where a sign-in is started from: the activity and the request code its result comes back with.
 */
public class AdobeAuthSessionLauncher {

    private final Activity _activity;
    private final int _requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode) {
        _activity = activity;
        _requestCode = requestCode;
    }

    public Activity getActivity() {
        return _activity;
    }

    public int getRequestCode() {
        return _requestCode;
    }

    public static class Builder {
        private Activity _activity = null;
        private int _requestCode = 0;

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
