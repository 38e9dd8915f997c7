/*
 * Carries the nearby chat over a Wi-Fi Aware data path, using SocketTransport's listen,
 * connectSocket, server and closed. Both roles first attach to Wi-Fi Aware. host then publishes
 * SERVICE with the alias as service info, and discover subscribes to it and passes each publisher
 * it hears to the listener. connect messages the chosen publisher and requests a data path with no
 * port. On that first message the publisher opens a listening socket and requests the path with
 * its port, and the port reaches the subscriber in the network's transport info so it can dial
 * once. close releases the network requests and both sessions.
 */
package com.norbelio.app.nearby;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.aware.AttachCallback;
import android.net.wifi.aware.DiscoverySession;
import android.net.wifi.aware.DiscoverySessionCallback;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.PublishDiscoverySession;
import android.net.wifi.aware.SubscribeConfig;
import android.net.wifi.aware.SubscribeDiscoverySession;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.aware.WifiAwareNetworkInfo;
import android.net.wifi.aware.WifiAwareNetworkSpecifier;
import android.net.wifi.aware.WifiAwareSession;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Chat transport over a Wi-Fi Aware data path. The publisher listens on a free port for the one
 * subscriber that messages it; the subscriber connects to the address and port of the data path.
 */
public final class AwareTransport extends SocketTransport {
  private static final String SERVICE = "norbelio-chat";
  /**
   * Both phones share this passphrase for the data path, as the other channels share fixed ids.
   * Android takes a port only on a secured path.
   */
  private static final String PASSPHRASE = "NorbeLio nearby chat v1";
  private final WifiAwareManager manager; private final ConnectivityManager connectivity; private final String alias;
  /**
   * Attach and discovery callbacks are delivered on the main looper through this handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Keyed by the decimal hash code of each PeerHandle, the same id given to the listener and later
   * passed back to connect.
   */
  private final Map<String, PeerHandle> peers = new HashMap<>();
  /**
   * Every network callback ever registered is kept, so close can unregister each of them.
   */
  private final List<ConnectivityManager.NetworkCallback> requests = new ArrayList<>();
  /**
   * dialing goes true on the first dial and is never reset here, so later capability changes do
   * not open a second socket.
   */
  private WifiAwareSession session; private DiscoverySession discovery; private boolean dialing;

  public AwareTransport(Activity activity, Listener listener, String alias) {
    super(activity, listener);
    manager = (WifiAwareManager) activity.getSystemService(Context.WIFI_AWARE_SERVICE);
    connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.alias = alias;
  }

  private void attach(Consumer<WifiAwareSession> then) {
    // Without a manager, or when Wi-Fi Aware is unavailable, the only result is a status line, and
    // then is never called.
    if (manager == null || !manager.isAvailable()) { listener.status("Wi-Fi Aware is unavailable. Turn on Wi-Fi and location, or use another channel."); return; }
    manager.attach(new AttachCallback() {
      // An attach that completes after close is closed at once instead of being kept.
      @Override public void onAttached(WifiAwareSession attached) { if (closed) { attached.close(); return; } session = attached; then.accept(attached); }
      @Override public void onAttachFailed() { listener.status("Wi-Fi Aware could not start. Stop and retry."); }
    }, handler);
  }

  @Override public void host() {
    attach(attached -> attached.publish(new PublishConfig.Builder().setServiceName(SERVICE)
        .setServiceSpecificInfo(alias.getBytes(StandardCharsets.UTF_8)).build(), new DiscoverySessionCallback() {
      @Override public void onPublishStarted(PublishDiscoverySession published) {
        discovery = published; listener.status("Hosting Wi-Fi Aware. Other phone: Wi-Fi Aware / Find."); }
      // The first subscriber that messages this phone gets a listening socket and a data path.
      @Override public void onMessageReceived(PeerHandle peer, byte[] message) {
        // After the first accepted message server is set, so later messages are ignored. A message
        // that arrives before publishing has started is dropped as well.
        if (closed || server != null || discovery == null) return;
        // The port that listen returns goes into the request, which makes this phone the listening
        // side of the path.
        try { request(peer, listen(0)); listener.status("Wi-Fi Aware phone found. Opening the data path…"); }
        catch (Exception e) { listener.status("Wi-Fi Aware socket unavailable. Stop and retry."); }
      }
      @Override public void onSessionTerminated() { if (!closed) listener.status("Wi-Fi Aware hosting ended. Stop and retry."); }
    }, handler));
  }

  @Override public void discover() {
    attach(attached -> attached.subscribe(new SubscribeConfig.Builder().setServiceName(SERVICE).build(), new DiscoverySessionCallback() {
      @Override public void onSubscribeStarted(SubscribeDiscoverySession subscribed) {
        discovery = subscribed; listener.status("Finding Wi-Fi Aware phones…"); }
      /** At most 32 publishers are listed; a known one is always refreshed. */
      @Override public void onServiceDiscovered(PeerHandle peer, byte[] info, List<byte[]> filter) {
        // The same PeerHandle gives the same hash code, so rediscovery updates the existing entry.
        String id = Integer.toString(peer.hashCode());
        // A new peer past 32 is ignored, while a peer already listed is always stored again and
        // reported again.
        if (closed || (peers.size() >= 32 && !peers.containsKey(id))) return;
        peers.put(id, peer);
        // Missing or empty service info is shown with a generic label; otherwise the publisher's
        // alias is decoded as UTF-8.
        listener.peer(id, info == null || info.length == 0 ? "Wi-Fi Aware phone" : new String(info, StandardCharsets.UTF_8));
      }
      @Override public void onServiceLost(PeerHandle peer, int reason) {
        // Only a peer that is still listed produces a lost call.
        String id = Integer.toString(peer.hashCode()); if (peers.remove(id) != null) listener.lost(id); }
      @Override public void onSessionTerminated() { if (!closed) listener.status("Wi-Fi Aware discovery ended. Stop and retry."); }
    }, handler));
  }

  @Override public void connect(String id) {
    PeerHandle peer = peers.get(id); if (peer == null || closed || discovery == null) return;
    // The message body is the alias, but the host reacts only to a message arriving, never to its
    // contents. It is sent under message id 1.
    discovery.sendMessage(peer, 1, alias.getBytes(StandardCharsets.UTF_8));
    // Port 0 makes this the dialing side, which waits for the publisher's port in
    // onCapabilitiesChanged.
    request(peer, 0);
    listener.status("Connecting Wi-Fi Aware…");
  }

  /** A port above 0 makes this phone the listening side of the data path. */
  private void request(PeerHandle peer, int port) {
    WifiAwareNetworkSpecifier.Builder specifier = new WifiAwareNetworkSpecifier.Builder(discovery, peer).setPskPassphrase(PASSPHRASE);
    // Protocol 6 is TCP. A port is set only on the listening side.
    if (port > 0) specifier.setPort(port).setTransportProtocol(6);
    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
      @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Only the dialing side acts, and only while not closed, not already dialing, and holding
        // Wi-Fi Aware transport info.
        if (port > 0 || closed || dialing || !(capabilities.getTransportInfo() instanceof WifiAwareNetworkInfo)) return;
        WifiAwareNetworkInfo info = (WifiAwareNetworkInfo) capabilities.getTransportInfo();
        // The callback can fire before the peer's address and port are known, so it waits for a
        // later change.
        if (info.getPeerIpv6Addr() == null || info.getPort() < 1) return;
        // The flag is set before connecting, so a capability change during the connect does not
        // dial again.
        dialing = true; connectSocket(info.getPeerIpv6Addr(), info.getPort(), network);
      }
      // When no data path can be set up, only a status line is shown.
      @Override public void onUnavailable() { if (!closed) listener.status("Wi-Fi Aware data path unavailable. Stop and retry."); }
    };
    requests.add(callback);
    connectivity.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
        .setNetworkSpecifier(specifier.build()).build(), callback);
  }

  @Override public void close() {
    super.close();
    // An unregister that throws is skipped so that the rest of the callbacks, both sessions and
    // the peer list are still released.
    for (ConnectivityManager.NetworkCallback callback : requests) try { connectivity.unregisterNetworkCallback(callback); } catch (Exception ignored) { }
    requests.clear();
    if (discovery != null) discovery.close();
    if (session != null) session.close();
    peers.clear();
  }
}
