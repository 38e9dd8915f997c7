/*
 * Links two phones through the Nearby Connections API from Google Play services, using
 * point-to-point strategy and a shared service ID. host() advertises and discover() collects up to
 * 32 endpoints. Either side's connection is held as pending while the user compares the
 * authentication digits through listener.confirm. After both sides accept, onConnectionResult
 * stops advertising and discovery and hands a NearbyLink to the listener. Byte payloads from that
 * endpoint flow through payloads into the link, and close() stops every endpoint and ends the
 * link.
 */
package com.norbelio.app.nearby;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class GoogleNearbyTransport implements Transport {
  /**
   * Advertising and discovery must use the same service ID, or the phones do not see each other.
   */
  private static final String SERVICE="com.norbelio.app.nearby.v1";
  /**
   * pending holds the single endpoint being negotiated; only one is allowed at a time.
   */
  private final Listener listener; private final String alias; private final ConnectionsClient client; private final Map<String,String> peers=new HashMap<>(); private String pending; private volatile boolean closed; private NearbyLink link;
  /**
   * Throws IllegalStateException when Play services are unavailable, so the caller must catch it
   * and offer another transport.
   */
  public GoogleNearbyTransport(Activity activity,Listener listener,String alias){this.listener=listener;this.alias=alias;if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)!=ConnectionResult.SUCCESS)throw new IllegalStateException("Google Play services unavailable. Try Bluetooth or Wi-Fi.");client=Nearby.getConnectionsClient(activity);}
  /**
   * Rejects any second endpoint while one is pending. The accept callback checks closed again
   * because the user may answer after shutdown, and declining clears pending so another phone can
   * be tried.
   */
  private final ConnectionLifecycleCallback lifecycle=new ConnectionLifecycleCallback(){public void onConnectionInitiated(String id,ConnectionInfo info){if(closed||(pending!=null&&!pending.equals(id))){client.rejectConnection(id);return;}pending=id;listener.confirm(info.getEndpointName(),info.getAuthenticationDigits(),()->{if(closed) client.rejectConnection(id); else client.acceptConnection(id,payloads).addOnFailureListener(e->listener.status("Google Nearby connection acceptance failed."));},()->{client.rejectConnection(id);pending=null;});}
    // On success both searches stop, leaving one point-to-point link; a failure clears pending for
    // a new attempt.
    public void onConnectionResult(String id,ConnectionResolution r){if(closed){client.disconnectFromEndpoint(id);return;}if(!r.getStatus().isSuccess()){pending=null;listener.status("Google Nearby connection rejected or failed.");return;}client.stopAdvertising();client.stopDiscovery();link=new NearbyLink(id);listener.connected(link);}
    public void onDisconnected(String id){if(link!=null&&link.id.equals(id)){link.ended();link=null;}pending=null;listener.disconnected();}};
  /**
   * Only byte payloads from the linked endpoint are delivered. A frame shorter than 2 or longer
   * than 8192 bytes shuts the whole transport down.
   */
  private final PayloadCallback payloads=new PayloadCallback(){public void onPayloadReceived(String id,Payload p){if(!closed&&link!=null&&link.id.equals(id)&&p.getType()==Payload.Type.BYTES){byte[] b=p.asBytes();if(b==null||b.length>8192||b.length<2){close();listener.status("Invalid nearby frame. Connection stopped.");return;}link.packet(b);}}public void onPayloadTransferUpdate(String id,PayloadTransferUpdate u){if(!closed&&u.getStatus()==PayloadTransferUpdate.Status.FAILURE)listener.status("Nearby transfer failed. Check the connection before resending.");}};
  public void host(){client.startAdvertising(alias,SERVICE,lifecycle,new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()).addOnSuccessListener(v->listener.status("Hosting Google Nearby. Other phone: Google Nearby / Find.")).addOnFailureListener(e->listener.status("Google Nearby advertising failed. Check Bluetooth, Wi-Fi and permissions."));}
  public void discover(){client.startDiscovery(SERVICE,new EndpointDiscoveryCallback(){public void onEndpointFound(String id,DiscoveredEndpointInfo i){if(!closed&&peers.size()<32){peers.put(id,i.getEndpointName());listener.peer(id,i.getEndpointName());}}public void onEndpointLost(String id){peers.remove(id);listener.lost(id);}},new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()).addOnFailureListener(e->listener.status("Google Nearby discovery failed. Check permissions and radios."));listener.status("Finding Google Nearby phones…");}
  /**
   * Ignored when closed, when a negotiation is already pending, or for an ID that discovery never
   * reported.
   */
  public void connect(String id){if(closed||pending!=null||!peers.containsKey(id))return;pending=id;client.requestConnection(alias,id,lifecycle).addOnFailureListener(e->{pending=null;listener.status("Google Nearby connection request failed.");});}
  /**
   * Marks closed before stopping so callbacks that arrive later disconnect or reject instead of
   * linking.
   */
  public void close(){closed=true; client.stopAdvertising();client.stopDiscovery();client.stopAllEndpoints(); if(link!=null)link.ended(); peers.clear();pending=null;}
  /**
   * Holds up to 2 packets that arrive before receive() is called; a third disconnects the
   * endpoint, since close() here is the link's own. receive() drains the queue in order and then
   * passes on an end that already happened. send() throws once the transport or link has ended,
   * while an asynchronous send failure is only reported as status. authenticated() returns true
   * for every link; a successful link has already passed the accept step in onConnectionInitiated.
   */
  private final class NearbyLink implements Link { final String id; Receiver receiver; boolean ended; final ArrayDeque<byte[]> queued=new ArrayDeque<>(); NearbyLink(String id){this.id=id;} public synchronized void receive(Receiver rec){receiver=rec; while(!queued.isEmpty())receiver.packet(queued.removeFirst()); if(ended)receiver.ended();} synchronized void packet(byte[] b){ if(ended)return; if(receiver!=null)receiver.packet(b); else if(queued.size()<2)queued.addLast(b); else close(); } synchronized void ended(){ended=true;queued.clear();if(receiver!=null)receiver.ended();} public void send(byte[] f) throws IOException { if(closed||ended) throw new IOException("Nearby connection closed"); client.sendPayload(id,Payload.fromBytes(f)).addOnFailureListener(e->listener.status("Nearby send failed. Reconnect before resending.")); } public void close(){client.disconnectFromEndpoint(id); ended();} public boolean authenticated(){return true;}}
}
