// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.nearby.connection;

/** Progress of one payload; here every sent payload is reported as a success. */
public final class PayloadTransferUpdate {
    public interface Status {
        int SUCCESS = 1;
        int FAILURE = 2;
    }

    private final int status;

    public PayloadTransferUpdate(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
