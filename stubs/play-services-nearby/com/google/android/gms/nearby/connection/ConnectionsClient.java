// Stand-in for Google Play services' Nearby Connections, written for this app's offline
// tests and start. It links endpoints inside one process; no radio is used.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One endpoint. Clients in the same process find and connect to each other through a
 * process-wide registry of advertisers and discoverers, the way two phones would over the air.
 * State changes happen during the call; every callback and Task listener is posted to the main
 * looper. A client never hears about its own disconnects, only the other side does.
 */
public final class ConnectionsClient {
    private static final Object LOCK = new Object();
    private static final List<ConnectionsClient> ADVERTISING = new ArrayList<>();
    private static final List<ConnectionsClient> DISCOVERING = new ArrayList<>();
    private static final Status CONNECTED = new Status(0);
    private static final Status NOT_CONNECTED = new Status(1);
    private static int lastId;

    private final String id;
    private String advertisedName;
    private String advertisedService;
    private ConnectionLifecycleCallback advertisingLifecycle;
    private String discoveredService;
    private EndpointDiscoveryCallback discovery;
    /** Pending and established connections, by the other endpoint's id. */
    private final Map<String, Link> links = new HashMap<>();

    /** One side of a connection. The side is accepted once it has a payload callback. */
    private static final class Link {
        final ConnectionsClient other;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean connected;

        Link(ConnectionsClient other, ConnectionLifecycleCallback lifecycle) {
            this.other = other;
            this.lifecycle = lifecycle;
        }
    }

    public ConnectionsClient() {
        synchronized (LOCK) {
            id = String.format(Locale.ROOT, "E%03d", ++lastId);
        }
    }

    /**
     * Forgets every advertiser and discoverer, for use between tests. Clients from before keep
     * their own links with each other but are no longer found.
     */
    public static void reset() {
        synchronized (LOCK) {
            for (ConnectionsClient c : ADVERTISING) c.advertisingLifecycle = null;
            for (ConnectionsClient c : DISCOVERING) c.discovery = null;
            ADVERTISING.clear();
            DISCOVERING.clear();
        }
    }

    public Task<Void> startAdvertising(String name, String serviceId,
            ConnectionLifecycleCallback lifecycle, AdvertisingOptions options) {
        synchronized (LOCK) {
            if (ADVERTISING.contains(this)) return fail("Already advertising");
            advertisedName = name;
            advertisedService = serviceId;
            advertisingLifecycle = lifecycle;
            ADVERTISING.add(this);
            for (ConnectionsClient d : DISCOVERING) {
                if (d != this && d.discoveredService.equals(serviceId)) d.found(this);
            }
            return Task.succeeded(null);
        }
    }

    public void stopAdvertising() {
        synchronized (LOCK) {
            if (!ADVERTISING.remove(this)) return;
            advertisingLifecycle = null;
            for (ConnectionsClient d : DISCOVERING) {
                if (d != this && d.discoveredService.equals(advertisedService)) d.lost(id);
            }
        }
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback,
            DiscoveryOptions options) {
        synchronized (LOCK) {
            if (DISCOVERING.contains(this)) return fail("Already discovering");
            discoveredService = serviceId;
            discovery = callback;
            DISCOVERING.add(this);
            for (ConnectionsClient a : ADVERTISING) {
                if (a != this && a.advertisedService.equals(serviceId)) found(a);
            }
            return Task.succeeded(null);
        }
    }

    public void stopDiscovery() {
        synchronized (LOCK) {
            DISCOVERING.remove(this);
            discovery = null;
        }
    }

    /** Asks an advertising endpoint to connect; both sides then get onConnectionInitiated. */
    public Task<Void> requestConnection(String name, String endpointId,
            ConnectionLifecycleCallback lifecycle) {
        synchronized (LOCK) {
            ConnectionsClient target = null;
            for (ConnectionsClient a : ADVERTISING) {
                if (a.id.equals(endpointId)) target = a;
            }
            if (target == null || target == this) return fail("Endpoint not advertising: " + endpointId);
            if (links.containsKey(endpointId)) return fail("Already connecting to " + endpointId);
            ConnectionLifecycleCallback theirs = target.advertisingLifecycle;
            links.put(endpointId, new Link(target, lifecycle));
            target.links.put(id, new Link(this, theirs));
            String digits = digits(id, endpointId);
            ConnectionInfo toMe = new ConnectionInfo(target.advertisedName, digits);
            ConnectionInfo toThem = new ConnectionInfo(name, digits);
            post(() -> lifecycle.onConnectionInitiated(endpointId, toMe));
            post(() -> theirs.onConnectionInitiated(id, toThem));
            return Task.succeeded(null);
        }
    }

    /** Accepts this side; once both sides accepted, both get a successful onConnectionResult. */
    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloads) {
        synchronized (LOCK) {
            Link mine = links.get(endpointId);
            if (mine == null || mine.payloads != null) return fail("No pending connection: " + endpointId);
            mine.payloads = payloads;
            Link theirs = mine.other.links.get(id);
            if (theirs.payloads != null) {
                mine.connected = true;
                theirs.connected = true;
                resolve(mine, endpointId, theirs, CONNECTED);
            }
            return Task.succeeded(null);
        }
    }

    /** Rejects a pending connection; both sides get a failed onConnectionResult. */
    public Task<Void> rejectConnection(String endpointId) {
        synchronized (LOCK) {
            Link mine = links.get(endpointId);
            if (mine == null || mine.connected) return fail("No pending connection: " + endpointId);
            links.remove(endpointId);
            Link theirs = mine.other.links.remove(id);
            resolve(mine, endpointId, theirs, NOT_CONNECTED);
            return Task.succeeded(null);
        }
    }

    /** Delivers a copy of the bytes to the other side and reports success to both sides. */
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (LOCK) {
            Link mine = links.get(endpointId);
            if (mine == null || !mine.connected) return fail("Not connected: " + endpointId);
            PayloadCallback ours = mine.payloads;
            PayloadCallback theirs = mine.other.links.get(id).payloads;
            Payload copy = Payload.fromBytes(payload.asBytes().clone());
            post(() -> {
                theirs.onPayloadReceived(id, copy);
                theirs.onPayloadTransferUpdate(id, new PayloadTransferUpdate(PayloadTransferUpdate.Status.SUCCESS));
            });
            post(() -> ours.onPayloadTransferUpdate(endpointId,
                    new PayloadTransferUpdate(PayloadTransferUpdate.Status.SUCCESS)));
            return Task.succeeded(null);
        }
    }

    /**
     * Ends a connection. The other side gets onDisconnected, or a failed onConnectionResult if the
     * connection was still pending.
     */
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (LOCK) {
            Link mine = links.remove(endpointId);
            if (mine == null) return;
            Link theirs = mine.other.links.remove(id);
            if (mine.connected) {
                post(() -> theirs.lifecycle.onDisconnected(id));
            } else {
                ConnectionResolution failed = new ConnectionResolution(NOT_CONNECTED);
                post(() -> theirs.lifecycle.onConnectionResult(id, failed));
            }
        }
    }

    /** Stops advertising and discovery and ends every connection. */
    public void stopAllEndpoints() {
        synchronized (LOCK) {
            stopAdvertising();
            stopDiscovery();
            for (String other : new ArrayList<>(links.keySet())) disconnectFromEndpoint(other);
        }
    }

    private void resolve(Link mine, String endpointId, Link theirs, Status status) {
        ConnectionResolution resolution = new ConnectionResolution(status);
        post(() -> mine.lifecycle.onConnectionResult(endpointId, resolution));
        post(() -> theirs.lifecycle.onConnectionResult(id, resolution));
    }

    /** Reports an advertiser to this discoverer, unless discovery stopped before delivery. */
    private void found(ConnectionsClient advertiser) {
        String endpointId = advertiser.id;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedName);
        EndpointDiscoveryCallback callback = discovery;
        post(() -> {
            if (stillDiscovering(callback)) callback.onEndpointFound(endpointId, info);
        });
    }

    private void lost(String endpointId) {
        EndpointDiscoveryCallback callback = discovery;
        post(() -> {
            if (stillDiscovering(callback)) callback.onEndpointLost(endpointId);
        });
    }

    private boolean stillDiscovering(EndpointDiscoveryCallback callback) {
        synchronized (LOCK) {
            return discovery == callback;
        }
    }

    /** The same 4 digits for both sides, derived from the pair of endpoint ids. */
    private static String digits(String a, String b) {
        String pair = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        return String.format(Locale.ROOT, "%04d", Math.floorMod(pair.hashCode() * 31 + 7, 10000));
    }

    private static Task<Void> fail(String message) {
        return Task.failed(new Exception(message));
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
