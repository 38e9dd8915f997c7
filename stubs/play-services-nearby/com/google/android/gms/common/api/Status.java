// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.common.api;

/** Outcome of an operation; code 0 means success. */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status(" + statusCode + ")";
    }
}
