/*
 * Runs a two-phone Bluetooth link in one of two modes picked at construction: classic RFCOMM, or
 * LE with an L2CAP channel whose PSM the host advertises. host() opens a server socket and waits
 * for one client on the single io thread. discover() fills the peer maps from a scan or from
 * classic discovery and reports each phone through the listener. connect() opens a socket to a
 * chosen peer on that same thread. Both sides end in linked(), which hands a StreamLink to the
 * listener; close() sets the shared closed flag and releases every resource.
 */
package com.norbelio.app.nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BluetoothTransport implements Transport {
  /**
   * One UUID serves as the RFCOMM service record ID and as the LE service-data key, so hosting and
   * finding phones only see each other when both use it.
   */
  private static final UUID SERVICE = UUID.fromString("79434ec2-5693-4c27-a648-828a1a3bc75d");
  /**
   * The single-thread executor runs the blocking accept and connect calls off the caller's thread,
   * one at a time.
   */
  private final Activity activity; private final Listener listener; private final boolean ble; private final BluetoothAdapter adapter; private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Both maps are keyed by device address; psms holds the advertised L2CAP PSM in LE mode and 0
   * for classic peers. closed is volatile because the io thread reads it after a blocking call
   * returns.
   */
  private final Map<String,BluetoothDevice> peers = new HashMap<>(); private final Map<String,Integer> psms = new HashMap<>(); private boolean registered; private BluetoothServerSocket server; private BluetoothSocket socket; private Link link; private volatile boolean closed;
  public BluetoothTransport(Activity activity, Listener listener, boolean ble){this.activity=activity;this.listener=listener;this.ble=ble;adapter=((BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();}
  /**
   * Classic discovery results carry no PSM, so they are stored with 0 and later connected over
   * RFCOMM.
   */
  private final BroadcastReceiver recv=new BroadcastReceiver(){public void onReceive(Context c,Intent i){if(BluetoothDevice.ACTION_FOUND.equals(i.getAction())){BluetoothDevice d=i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); if(d!=null)add(d,0);}}};
  /**
   * Caps the list at 32 addresses, but an address already present is still refreshed when full:
   * with 32 stored, a re-reported known phone updates its device and PSM and is announced again,
   * while a 33rd new one is dropped. Devices without a name get a fixed label.
   */
  private void add(BluetoothDevice d,int psm){ if(!closed&&(peers.size()<32||peers.containsKey(d.getAddress()))){peers.put(d.getAddress(),d);psms.put(d.getAddress(),psm);String n=d.getName();listener.peer(d.getAddress(),n==null?"NorbeLio Bluetooth phone":n);}}
  /**
   * LE hosting needs API 29 for L2CAP listening plus an advertiser; the advertisement is
   * connectable and lasts 120000 ms, matching the accept timeout below.
   */
  @SuppressLint({"MissingPermission","InlinedApi"}) public void host(){ try{
    // In LE mode the L2CAP PSM is advertised as two big-endian bytes of service data
    if(ble){ if(Build.VERSION.SDK_INT<29||adapter.getBluetoothLeAdvertiser()==null){listener.status("Bluetooth LE chat needs Android 10+ and peripheral advertising support.");return;} server=adapter.listenUsingInsecureL2capChannel(); int psm=server.getPsm(); adapter.getBluetoothLeAdvertiser().startAdvertising(new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).setTimeout(120000).build(),new AdvertiseData.Builder().addServiceData(new ParcelUuid(SERVICE),new byte[]{(byte)(psm>>8),(byte)psm}).build(),advertising);}
    else server=adapter.listenUsingRfcommWithServiceRecord("NorbeLio",SERVICE);
    listener.status("Hosting Bluetooth. Other phone: use the same Bluetooth mode and Find.");
    // Accepts exactly one client within two minutes, and the finally block closes the server so no
    // second connection is taken. If close() ran during the wait, the new socket is closed instead
    // of linked.
    io.execute(()->{try{BluetoothSocket s=server.accept(120000); if(closed){s.close();return;} socket=s; linked();}catch(Exception e){if(!closed)listener.status("Bluetooth connection timed out or failed. Stop and retry.");}finally{try{server.close();}catch(Exception ignored){}}});
  }catch(Exception e){listener.status("Bluetooth hosting unavailable. Enable Bluetooth and grant permission.");} }
  /**
   * Rebuilds the PSM from two big-endian bytes; the & 255 masks stop Java's signed bytes from
   * sign-extending. For PSM 129 the bytes are 0x00 and 0x81 (-127 as a byte): (0 << 8) | 129 gives
   * 129. Records without exactly two bytes of data are ignored.
   */
  private final ScanCallback scan=new ScanCallback(){public void onScanResult(int type,ScanResult r){if(r.getScanRecord()!=null){byte[] d=r.getScanRecord().getServiceData(new ParcelUuid(SERVICE)); if(d!=null&&d.length==2)add(r.getDevice(),((d[0]&255)<<8)|(d[1]&255));}}public void onScanFailed(int e){listener.status("Bluetooth LE discovery failed ("+e+"). Stop and retry.");}};
  /**
   * Advertising failure is only reported; the server socket opened in host() keeps waiting until
   * its timeout.
   */
  private final AdvertiseCallback advertising=new AdvertiseCallback(){public void onStartFailure(int e){listener.status("Bluetooth LE advertising unavailable ("+e+"). Try Bluetooth or Google Nearby.");}};
  /**
   * LE scans are filtered to advertisements carrying service data for SERVICE. In classic mode,
   * bonded devices are listed first, then the receiver is registered before startDiscovery so no
   * ACTION_FOUND broadcast is missed. The exported-flag overload is used from API 33, where that
   * constant exists; registered lets close() unregister only what was registered.
   */
  @SuppressLint({"MissingPermission","UnspecifiedRegisterReceiverFlag"}) public void discover(){try{if(ble){if(Build.VERSION.SDK_INT<29||adapter.getBluetoothLeScanner()==null){listener.status("Bluetooth LE chat requires Android 10+ and enabled Bluetooth.");return;} adapter.getBluetoothLeScanner().startScan(Collections.singletonList(new ScanFilter.Builder().setServiceData(new ParcelUuid(SERVICE),new byte[0]).build()),new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),scan);}else{for(BluetoothDevice d:adapter.getBondedDevices())add(d,0); IntentFilter f=new IntentFilter(BluetoothDevice.ACTION_FOUND); if(Build.VERSION.SDK_INT>=33)activity.registerReceiver(recv,f,Context.RECEIVER_EXPORTED);else activity.registerReceiver(recv,f); registered=true; adapter.startDiscovery();} listener.status("Finding Bluetooth phones. Other phone must be hosting NorbeLio in this mode.");}catch(Exception e){listener.status("Bluetooth discovery unavailable. Enable Bluetooth/location as required and grant permission.");} }
  /**
   * Stops scanning or discovery first, since an ongoing search slows a connection. The socket is
   * stored before the blocking connect() so close() on another thread can abort it. The closed
   * check afterwards drops a connection that completed after shutdown.
   */
  @SuppressLint({"MissingPermission","InlinedApi"}) public void connect(String address){BluetoothDevice d=peers.get(address); if(d==null||closed)return; try{if(ble&&adapter.getBluetoothLeScanner()!=null)adapter.getBluetoothLeScanner().stopScan(scan);else adapter.cancelDiscovery();}catch(Exception ignored){} io.execute(()->{try{BluetoothSocket s=ble?d.createInsecureL2capChannel(psms.get(address)):d.createRfcommSocketToServiceRecord(SERVICE); socket=s; s.connect(); if(closed){s.close();return;} linked();}catch(Exception e){if(!closed)listener.status("Bluetooth connection failed. Confirm pairing if prompted; retry with both apps open.");}});}
  /**
   * Runs on the io thread and wraps the live socket's streams in a StreamLink handed to the
   * listener.
   */
  private void linked() throws Exception{link=new StreamLink(socket.getInputStream(),socket.getOutputStream(),socket); listener.connected(link);} 
  /**
   * Sets closed first so io tasks finishing an accept or connect discard their socket rather than
   * linking it. Then it closes the link, sockets and searches, unregisters the receiver if needed,
   * interrupts the executor and clears both maps.
   */
  public void close(){closed=true; if(link!=null)link.close(); try{if(socket!=null)socket.close();}catch(Exception ignored){} try{if(server!=null)server.close();}catch(Exception ignored){} try{adapter.cancelDiscovery(); if(adapter.getBluetoothLeScanner()!=null)adapter.getBluetoothLeScanner().stopScan(scan); if(adapter.getBluetoothLeAdvertiser()!=null)adapter.getBluetoothLeAdvertiser().stopAdvertising(advertising);}catch(Exception ignored){} if(registered)try{activity.unregisterReceiver(recv);}catch(Exception ignored){} io.shutdownNow(); peers.clear(); psms.clear();}
}
