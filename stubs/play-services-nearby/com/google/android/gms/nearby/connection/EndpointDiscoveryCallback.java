// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.nearby.connection;

/** Discovery events; called on the main thread while discovery runs. */
public abstract class EndpointDiscoveryCallback {
    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}
