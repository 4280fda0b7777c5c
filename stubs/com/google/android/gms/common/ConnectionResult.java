// Stand-in for Google Play services (com.google.android.gms, not served here): a plain stand-in, not the library.
package com.google.android.gms.common;

/**
 * Result codes of the availability check.
 */
public final class ConnectionResult {
    /** The services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
