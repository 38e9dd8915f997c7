/*
 * Finds and links phones on a shared Wi-Fi network or hotspot through DNS-SD service discovery,
 * then leaves the TCP work to SocketTransport. host() opens a server socket on a port the system
 * picks and advertises it under an "LF-" name. discover() stores each advertised "LF-" service in
 * the peers map and reports it to the listener. connect() resolves a stored entry to an address
 * and port, accepts it only if the address is local, and dials it over a Wi-Fi network when one is
 * found. connect() can only reach names that discovery has stored, and close() shuts the socket
 * side down before the NSD registrations.
 */
package com.norbelio.app.nearby;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/** Same-network/hotspot discovery. */
public final class LanTransport extends SocketTransport {
    private final NsdManager manager;
    private final String alias;
    /**
     * Keyed by advertised service name, which is also the peer id handed to the listener and later
     * passed back into connect().
     */
    private final Map<String, NsdServiceInfo> peers = new HashMap<>();
    /**
     * Kept so close() can unregister the advertisement; null if host() never got this far.
     */
    private NsdManager.RegistrationListener registration;
    /**
     * Held so close() and a later discover() can stop this listener.
     */
    private NsdManager.DiscoveryListener discovery;
    /**
     * Created on the first discover(); close() checks for null because discovery may never have
     * run.
     */
    private WifiManager.MulticastLock multicast;

    public LanTransport(Activity activity, Listener listener, String alias) {
        super(activity, listener);
        // The NSD manager comes from the activity, while discover() takes the Wi-Fi manager from
        // the application context.
        manager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        this.alias = alias;
    }

    @Override
    public void host() {
        try {
            // Port 0 lets the system choose a free port, and the bound port is the one advertised,
            // so peers learn it only by resolving the service.
            int port = listen(0);
            NsdServiceInfo info = new NsdServiceInfo();
            // discover() keeps only names with this prefix; alias "A1" is advertised as "LF-A1".
            info.setServiceName("LF-" + alias);
            info.setServiceType("_norbelio._tcp.");
            info.setPort(port);
            registration = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                    listener.status("Hosting local Wi-Fi chat. Other phone: join this Wi-Fi/hotspot, then Find.");
                }

                @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    listener.status("Local discovery advertisement failed. Stop and retry.");
                }

                @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) { }
                @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
            };
            // Registration finishes asynchronously, so success or failure shows up in the listener
            // above rather than here.
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (Exception e) {
            listener.status("Local Wi-Fi hosting unavailable. Connect to Wi-Fi or create a hotspot in Settings.");
        }
    }

    @Override
    public void discover() {
        try {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // One lock serves every discover(). Not reference counted, so the single release() in
            // close() frees it however many times discover() acquired it.
            if (multicast == null) multicast = wifi.createMulticastLock("norbelio-discovery");
            multicast.setReferenceCounted(false);
            multicast.acquire();
            // An earlier discovery is stopped, so only the newest listener runs.
            try { if (discovery != null) manager.stopServiceDiscovery(discovery); } catch (Exception ignored) { }
            discovery = new NsdManager.DiscoveryListener() {
                @Override public void onDiscoveryStarted(String serviceType) {
                    listener.status("Finding NorbeLio on this Wi-Fi/hotspot…");
                }

                @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
                    // Finds are ignored after close and for names without the prefix. Once 32
                    // entries are held, any further find is dropped, even one for a name already
                    // stored, until onServiceLost frees room.
                    if (!closed && serviceInfo.getServiceName().startsWith("LF-") && peers.size() < 32) {
                        peers.put(serviceInfo.getServiceName(), serviceInfo);
                        // The service name is passed as both the id and the display name.
                        listener.peer(serviceInfo.getServiceName(), serviceInfo.getServiceName());
                    }
                }

                @Override public void onServiceLost(NsdServiceInfo serviceInfo) {
                    // Runs even after close and for names that were never stored; remove() on an
                    // absent key does nothing.
                    peers.remove(serviceInfo.getServiceName());
                    listener.lost(serviceInfo.getServiceName());
                }

                @Override public void onDiscoveryStopped(String serviceType) { }
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    listener.status("Local discovery failed. Some hotspots isolate clients or block discovery.");
                }
                @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
            };
            // Must use the same service type that host() registers under, or the two phones never
            // see each other.
            manager.discoverServices("_norbelio._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (Exception e) {
            listener.status("Local Wi-Fi discovery unavailable.");
        }
    }

    @Override
    public void connect(String id) {
        // Unknown ids and calls after close return without any status message.
        NsdServiceInfo info = peers.get(id);
        if (info == null || closed) return;
        manager.resolveService(info, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                listener.status("Could not resolve phone. Refresh discovery.");
            }

            @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (closed) return;
                InetAddress address = serviceInfo.getHost();
                if (address == null || (!address.isSiteLocalAddress() && !address.isLinkLocalAddress())
                        || serviceInfo.getPort() < 1) {
                    listener.status("Rejected a non-local endpoint.");
                    return;
                }
                // Takes the first network that reports a Wi-Fi transport. If there is none, null
                // makes connectSocket() fall back to a plain Socket.
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network foundWifi = null;
                for (Network candidate : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        foundWifi = candidate;
                        break;
                    }
                }
                connectSocket(address, serviceInfo.getPort(), foundWifi);
            }
        });
    }

    @Override
    public void close() {
        // Runs first so the closed flag is set before the NSD teardown, and callbacks that arrive
        // late see it.
        super.close();
        try { if (discovery != null) manager.stopServiceDiscovery(discovery); } catch (Exception ignored) { }
        try { if (registration != null) manager.unregisterService(registration); } catch (Exception ignored) { }
        // The lock is released only while it is held; a lock that was never created or acquired is
        // skipped.
        if (multicast != null && multicast.isHeld()) multicast.release();
        peers.clear();
    }
}
