// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.nearby;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

/** Entry point. Every client it returns is a separate endpoint with its own id. */
public final class Nearby {
    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Activity activity) {
        return new ConnectionsClient();
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient();
    }
}
