/*
 * Drives NearbyActivity under Robolectric with two activity instances in one process, one pressing
 * Host and one pressing Find, over Google Nearby, classic Bluetooth (mode 1), Bluetooth LE (mode
 * 2), Wi-Fi Direct (mode 3) and local Wi-Fi service discovery (mode 5). Where the shadows cannot
 * carry traffic between the two, tests reach into private fields by reflection to hand over peers,
 * connection info or sockets, and Bluetooth sockets are cross-linked by copying threads. The chat
 * tests follow one order: start hosting and finding, click the finder's single peer row, check and
 * approve matching codes on both dialogs, then send one message each way. The main looper's clock
 * is advanced by hand to reach rate limits and timeouts.
 */
package com.norbelio.app;

import static android.Manifest.permission.*;
import static com.norbelio.app.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.*;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.net.nsd.*;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.norbelio.app.nearby.Transport;
import java.io.*;
import java.net.InetAddress;
import java.nio.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {
  /**
   * ConnectionsClient and the default Bluetooth adapter are shared across tests in the process, so
   * both are put back into a known state before each one.
   */
  @Before public void setUp() { ConnectionsClient.reset(); shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); }

  /**
   * Depth-first, parent before children: returns the first view of type c whose text equals t, or
   * the first of type c at all when t is null; null when nothing matches.
   */
  static <T extends TextView> T find(View v, Class<T> c, String t) {
    if (c.isInstance(v) && (t == null || t.equals(c.cast(v).getText().toString()))) return c.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T r = find(((ViewGroup) v).getChildAt(i), c, t); if (r != null) return r; }
    return null;
  }
  static Button button(Activity a, String t) { return find(a.getWindow().getDecorView(), Button.class, t); }
  /**
   * Reads a private TextView field of the activity by its name, so assertions can check status and
   * history text without ids.
   */
  static String text(Activity a, String field) { return ((TextView) getField(a, field)).getText().toString(); }
  /**
   * Stays null until the activity has shown an approval dialog.
   */
  static AlertDialog dialog(Activity a) { return getField(a, "approval"); }
  static ViewGroup peers(Activity a) { return getField(a, "peers"); }
  /**
   * Advancing by 0 seconds runs only tasks that are already due; larger values move the clock so
   * delayed timeouts fire.
   */
  static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  /**
   * Grants the four radio permissions to the application first, so a phone built here does not
   * stop at a permission prompt when Host or Find is pressed.
   */
  static NearbyActivity phone(int mode) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, NEARBY_WIFI_DEVICES);
    return select(Robolectric.buildActivity(NearbyActivity.class).setup().get(), mode);
  }
  /**
   * idle(0) lets the spinner's selection callback run before the caller presses any button.
   */
  static NearbyActivity select(NearbyActivity a, int mode) { ((Spinner) getField(a, "modes")).setSelection(mode); idle(0); return a; }

  /**
   * Takes the text between "phones: " and the next newline of the dialog message, e.g. a message
   * "...phones: 482913\n..." gives "482913".
   */
  static String code(Activity a) { return shadowOf(dialog(a)).getMessage().toString().split("phones: |\n")[1]; }
  /** Compares the codes both phones show and approves on both. */
  static void approve(Activity h, Activity f) throws Exception {
    waitFor(() -> dialog(h) != null && dialog(f) != null);
    assertEquals(code(h), code(f));
    // Both sides must derive the same code, and it must be exactly six or four digits.
    assertTrue(code(h).matches("\\d{6}|\\d{4}"));
    dialog(h).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    dialog(f).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Sending stays disabled until both sides have approved.
    waitFor(() -> button(h, "Send message").isEnabled() && button(f, "Send message").isEnabled());
  }
  static void send(Activity a, Activity b, String m) throws Exception {
    // Moves the clock one second so the one-send-a-second limit never refuses this helper's send.
    idle(1);
    EditText box = find(a.getWindow().getDecorView(), EditText.class, null);
    box.setText(m);
    button(a, "Send message").performClick();
    // The receiver labels incoming text "Phone: " and the sender labels its own "You (sent): ".
    waitFor(() -> text(b, "history").contains("Phone: " + m) && text(a, "history").contains("You (sent): " + m));
    // A sent message clears the input box; a refused one leaves it.
    assertEquals("", box.getText().toString());
  }
  static void chat(Activity h, Activity f) throws Exception { approve(h, f); send(h, f, "Hello from host"); send(f, h, "Hi from finder"); }

  @Test public void googleNearbyFromMainScreen() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    button(main, "Nearby devices — offline chat").performClick();
    // The host is built from the intent the main screen started, so the screen's launch path is
    // part of the test.
    NearbyActivity h = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    NearbyActivity f = Robolectric.buildActivity(NearbyActivity.class).setup().get();
    for (NearbyActivity a : new NearbyActivity[] {h, f}) {
      button(a, a == h ? "Host" : "Find").performClick();
      String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
      // Request code 201 with an all-zero results array, which is PERMISSION_GRANTED for every
      // permission asked.
      a.onRequestPermissionsResult(201, asked, new int[asked.length]);
    }
    waitFor(() -> peers(f).getChildCount() == 1);
    peers(f).getChildAt(0).performClick();
    waitFor(() -> dialog(h) != null);
    // A second approval request while one dialog is open is rejected at once.
    boolean[] rejected = {false};
    // The host transport's listener is reached directly to inject a second incoming request while
    // the first dialog is still open.
    Transport.Listener l = getField(getField(h, "transport"), "listener");
    l.confirm("Other phone", "0000", () -> fail(), () -> rejected[0] = true);
    assertTrue(rejected[0]);
    chat(h, f);
    // One send a second: the refused text stays in the box.
    EditText box = find(f.getWindow().getDecorView(), EditText.class, null);
    box.setText("Too soon");
    // chat just ended with the finder sending, so this press falls inside the same second.
    button(f, "Send message").performClick();
    assertEquals("Wait a second before sending again.", text(f, "status"));
    assertEquals("Too soon", box.getText().toString());
    // More than 120 incoming messages in a minute stop the connection.
    idle(61);
    com.norbelio.app.nearby.SecureSession s = getField(f, "session");
    // Sends through the session directly, bypassing the button and its one-second limit; exactly
    // 120 are still accepted.
    for (int i = 1; i <= 120; i++) s.sendMessage("m" + i);
    idle(0);
    assertTrue(text(h, "history").contains("Phone: m120"));
    assertTrue(button(h, "Send message").isEnabled());
    s.sendMessage("m121");
    idle(0);
    assertEquals("Connection stopped: too many incoming messages.", text(h, "status"));
    assertFalse(text(h, "history").contains("m121"));
  }

  /** Bluetooth (mode 1) or Bluetooth LE (mode 2) up to both approval dialogs. */
  static NearbyActivity[] bluetooth(int mode) throws Exception {
    BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
    NearbyActivity h = phone(mode), f = phone(mode);
    // This one device is what the finder discovers in both modes and what the host's server socket
    // accepts.
    BluetoothDevice dev = ad.getRemoteDevice("00:11:22:33:44:55");
    button(h, "Host").performClick();
    if (mode == 1) {
      Intent ask = shadowOf(h).getNextStartedActivityForResult().intent;
      assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
      // For a discoverable request the result code is the granted duration in seconds, so 120
      // means accepted.
      shadowOf(h).receiveResult(ask, 120, null);
      button(f, "Find").performClick();
      f.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
    } else {
      // The host advertises its L2CAP PSM as service data; the finder's scan reads it back.
      Map.Entry<android.os.ParcelUuid, byte[]> data = shadowOf(ad.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceData().entrySet().iterator().next();
      // Rebuilds a raw advertising record: length byte 19 covers the 0x21 type byte, the 16 UUID
      // bytes and the two service-data bytes, 20 bytes in all. The UUID is written low half first,
      // each half little-endian, so the whole UUID appears byte-reversed as BLE records store it;
      // service data longer than two bytes would overflow the buffer.
      UUID u = data.getKey().getUuid();
      byte[] raw = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put((byte) 19).put((byte) 0x21)
          .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).put(data.getValue()).array();
      // parseFromBytes is hidden, so it is called by reflection.
      ScanRecord rec = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, raw));
      // The scan result is added before Find so the finder's scan reports it at once.
      shadowOf(ad.getBluetoothLeScanner()).addScanResult(new ScanResult(dev, rec, -50, 0));
      button(f, "Find").performClick();
    }
    waitFor(() -> peers(f).getChildCount() == 1);
    peers(f).getChildAt(0).performClick();
    Object ft = getField(f, "transport");
    // The finder's transport sets its socket field when it starts connecting to the clicked peer.
    waitFor(() -> getField(ft, "socket") != null);
    BluetoothSocket c = getField(ft, "socket");
    // Making the host's server socket accept the same device yields the host-side socket of the
    // link.
    BluetoothSocket s = shadowOf((BluetoothServerSocket) getField(getField(h, "transport"), "server")).deviceConnected(dev);
    // Two copiers cross-link the sockets: what one side writes becomes the other side's input.
    pipe(shadowOf(c).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
    pipe(shadowOf(s).getOutputStreamSink(), shadowOf(c).getInputStreamFeeder());
    return new NearbyActivity[] {h, f};
  }
  static void pipe(InputStream in, OutputStream out) {
    // Copies until read returns no bytes or the stream fails; as a daemon the thread does not keep
    // the test JVM alive.
    Thread t = new Thread(() -> { byte[] b = new byte[8192];
      try { for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); out.flush(); } } catch (IOException ignored) { } });
    t.setDaemon(true); t.start();
  }

  @Test public void bluetoothChat() throws Exception { NearbyActivity[] p = bluetooth(1); chat(p[0], p[1]); }

  @Test public void bluetoothLeChat() throws Exception { NearbyActivity[] p = bluetooth(2); chat(p[0], p[1]); }

  @Test public void approvalTimesOutAfter45Seconds() throws Exception {
    NearbyActivity[] p = bluetooth(1);
    waitFor(() -> dialog(p[0]) != null && dialog(p[1]) != null);
    // At 44 seconds the dialog must still be open; the next second reaches 45 and both phones time
    // out.
    idle(44);
    assertNotNull(dialog(p[0]));
    idle(1);
    for (NearbyActivity a : p) assertEquals("Connection approval timed out.", text(a, "status"));
  }

  @Test public void wifiDirectChat() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI_DIRECT, true);
    NearbyActivity h = phone(3), f = phone(3);
    button(h, "Host").performClick();
    // The host is told it owns a formed group at the loopback address, so both phones meet on one
    // machine.
    group(h, true);
    idle(0);
    button(f, "Find").performClick();
    // Robolectric's WifiP2pManager cannot discover peers, so the found group owner is handed in.
    assertEquals("Channel unavailable. Check permissions, device support and radio settings.", text(f, "status"));
    // The finder is then told it joined that group as a client.
    Object ft = group(f, false);
    WifiP2pDevice d = new WifiP2pDevice();
    d.deviceAddress = "02:00:00:00:00:01";
    // The peer is put into the transport's own map and announced through its listener, as a
    // discovery would.
    ReflectionHelpers.<Map<String, WifiP2pDevice>>getField(ft, "peers").put(d.deviceAddress, d);
    ((Transport.Listener) getField(ft, "listener")).peer(d.deviceAddress, "Wi-Fi phone");
    peers(f).getChildAt(0).performClick();
    chat(h, f);
  }
  static Object group(Activity a, boolean owner) {
    Object t = getField(a, "transport");
    WifiP2pInfo info = new WifiP2pInfo();
    // A formed group whose owner is at loopback, with the owner flag chosen per side.
    info.groupFormed = true; info.isGroupOwner = owner; info.groupOwnerAddress = InetAddress.getLoopbackAddress();
    // The info is stored for the channel this transport opened, so its connection-info request
    // returns it.
    shadowOf((WifiP2pManager) a.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(getField(t, "channel"), info);
    return t;
  }

  @Test public void localWifiFindsHostAndRejectsNonLocalEndpoint() throws Exception {
    NearbyActivity h = phone(5), f = phone(5);
    button(h, "Host").performClick();
    button(f, "Find").performClick();
    NsdManager nsd = (NsdManager) f.getSystemService(Context.NSD_SERVICE);
    // The host's registration field is the listener NsdManager keys its registered service by.
    NsdServiceInfo host = shadowOf(nsd).getRegisteredServiceInfo(getField(getField(h, "transport"), "registration"));
    Transport finder = getField(f, "transport");
    WifiManager.MulticastLock lock = getField(finder, "multicast");
    // Called again after Find, discovery must still leave only one listener for the service type.
    finder.discover();
    assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_norbelio._tcp.").size());
    NsdManager.DiscoveryListener found = shadowOf(nsd).getDiscoveryListeners("_norbelio._tcp.").get(0);
    found.onServiceFound(host);
    // 41 services are reported in all, but the list caps at 32 rows.
    for (int i = 0; i < 40; i++) { NsdServiceInfo x = new NsdServiceInfo(); x.setServiceName("LF-" + i); found.onServiceFound(x); }
    assertEquals(32, peers(f).getChildCount());
    peers(f).getChildAt(0).performClick();
    // Resolving to the loopback address makes the finder refuse the endpoint.
    host.setHost(InetAddress.getLoopbackAddress());
    shadowOf(nsd).getResolveListeners(host).get(0).onServiceResolved(host);
    assertEquals("Rejected a non-local endpoint.", text(f, "status"));
    button(f, "Stop").performClick();
    // Stopping must release the multicast lock taken for discovery.
    assertFalse(lock.isHeld());
  }

  @Test public void permissionsTimeoutsSettingsAndBack() {
    NearbyActivity a = Robolectric.buildActivity(NearbyActivity.class).setup().get();
    button(a, "Host").performClick();
    // -1 is PERMISSION_DENIED.
    a.onRequestPermissionsResult(201, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[] {-1});
    assertEquals("Permission denied. You can use online chat or another channel.", text(a, "status"));
    select(a, 5);
    button(a, "Find").performClick();
    // At 119 seconds discovery is still running, so Find stays disabled; the 120th second ends it.
    idle(119);
    assertFalse(button(a, "Find").isEnabled());
    idle(1);
    assertEquals("Discovery timed out after two minutes. Press Host or Find to restart.", text(a, "status"));
    button(a, "Host").performClick();
    // Opening settings first stops every activity and re-enables Host.
    button(a, "Wi-Fi / Bluetooth settings").performClick();
    assertEquals("Stopped. No discovery or device connection is active.", text(a, "status"));
    assertTrue(button(a, "Host").isEnabled());
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    button(a, "Back to NorbeLio").performClick();
    assertTrue(a.isFinishing());
  }
}
