/*
 * Connects two phones over Wi-Fi Direct and then a TCP socket on a fixed port, using listen and
 * connect helpers from SocketTransport. The receiver registered in the constructor keeps the peer
 * map in step with the system's peer list and, on connection changes, calls connectionInfo().
 * connectionInfo() only acts once host() or a successful connect() has set involved, and only once
 * per transport because connecting stays set. It then makes the group owner listen and the other
 * phone connect to the owner's address.
 */
package com.norbelio.app.nearby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DirectTransport extends SocketTransport {
  /**
   * Both phones use this fixed port, so the client can reach the group owner's listener without
   * exchanging it.
   */
  private static final int PORT = 43891;
  private final WifiP2pManager manager; private final WifiP2pManager.Channel channel;
  /**
   * involved marks that this transport created or joined a group; connecting blocks a second
   * socket setup when more connection broadcasts arrive.
   */
  private final Map<String,WifiP2pDevice> peers = new HashMap<>(); private boolean connecting, involved;
  /**
   * Reconciles peers against each fresh list: with A and B stored and a list of B and C, C is
   * added and reported and A is removed and reported lost. New addresses beyond 32 are skipped,
   * but known ones still refresh.
   */
  private final BroadcastReceiver receiver=new BroadcastReceiver(){public void onReceive(Context c,Intent i){if(closed)return; if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(i.getAction()))manager.requestPeers(channel,list->{Set<String> seen=new HashSet<>(); for(WifiP2pDevice d:list.getDeviceList()){if(peers.size()>=32&&!peers.containsKey(d.deviceAddress))continue;seen.add(d.deviceAddress);peers.put(d.deviceAddress,d);listener.peer(d.deviceAddress,d.deviceName==null?"Wi-Fi phone":d.deviceName);}for(String address:new ArrayList<>(peers.keySet()))if(!seen.contains(address)){peers.remove(address);listener.lost(address);}});if(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(i.getAction()))connectionInfo();}};
  /**
   * Registration happens at construction, so peer and connection broadcasts reach the receiver
   * before host() or discover() is called.
   */
  public DirectTransport(Activity activity,Listener listener){super(activity,listener);manager=(WifiP2pManager)activity.getSystemService(Context.WIFI_P2P_SERVICE);channel=manager.initialize(activity,activity.getMainLooper(),()->listener.status("Wi-Fi Direct service disconnected."));IntentFilter f=new IntentFilter();f.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);f.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);if(Build.VERSION.SDK_INT>=33)activity.registerReceiver(receiver,f,Context.RECEIVER_EXPORTED);else activity.registerReceiver(receiver,f);} 
  /**
   * Waits until a group is formed and the owner's address is known. The group owner listens on
   * PORT while the client connects to the owner's address.
   */
  private void connectionInfo(){if(!involved||closed)return;manager.requestConnectionInfo(channel,info->{if(closed||connecting||!info.groupFormed||info.groupOwnerAddress==null)return;connecting=true;try{if(info.isGroupOwner){listen(PORT);listener.status("Wi-Fi Direct group ready. Waiting for the other phone…");}else connectSocket(info.groupOwnerAddress,PORT,null);}catch(Exception e){listener.status("Wi-Fi Direct socket unavailable. Stop and retry.");}});}
  /**
   * Builds a listener that reports the given success text, or a failure text with the reason code.
   */
  private WifiP2pManager.ActionListener action(String success){return new WifiP2pManager.ActionListener(){public void onSuccess(){listener.status(success);}public void onFailure(int r){listener.status("Wi-Fi Direct unavailable or busy ("+r+"). Enable Wi-Fi/location as required, then retry.");}};}
  public void host(){manager.createGroup(channel,new WifiP2pManager.ActionListener(){public void onSuccess(){involved=true;listener.status("Hosting Wi-Fi Direct. Other phone: Find and select this phone.");connectionInfo();}public void onFailure(int r){listener.status("Wi-Fi Direct busy. Stop the existing group before hosting.");}});}
  public void discover(){manager.discoverPeers(channel,action("Finding Wi-Fi Direct phones. Select the phone running NorbeLio Host."));}
  public void connect(String address){WifiP2pDevice d=peers.get(address);if(d==null||closed)return;WifiP2pConfig c=new WifiP2pConfig();c.deviceAddress=address;manager.connect(channel,c,new WifiP2pManager.ActionListener(){public void onSuccess(){involved=true;listener.status("Connecting Wi-Fi Direct…");connectionInfo();}public void onFailure(int r){listener.status("Wi-Fi Direct connection unavailable. Stop and retry.");}});}
  /**
   * Group teardown runs only when involved, so a phone that only searched leaves any existing
   * group alone.
   */
  public void close(){super.close();try{activity.unregisterReceiver(receiver);}catch(Exception ignored){}try{manager.stopPeerDiscovery(channel,null);if(involved){manager.cancelConnect(channel,null);manager.removeGroup(channel,null);}channel.close();}catch(Exception ignored){}peers.clear();}
}
