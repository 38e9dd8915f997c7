// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.common;

/** Result codes of the Google Play services availability check. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
