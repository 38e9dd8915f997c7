/*
 * Runs a screen for short-range phone-to-phone chat: the user picks one of six channels and
 * presses Host or Find. The activity then checks permissions and radio state, builds the matching
 * Transport, and lists found peers as buttons. The first accepted link is wrapped in a
 * SecureSession whose code both users compare before chat and optional UWB ranging are enabled. UI
 * state is changed on the main thread, while session writes run one at a time on a single
 * background executor. A shared generation counter ties every callback, timer and queued write to
 * one attempt, so stop() bumping it makes anything from an older attempt be ignored.
 */
package com.norbelio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbelio.app.nearby.AwareTransport;
import com.norbelio.app.nearby.BluetoothTransport;
import com.norbelio.app.nearby.DirectTransport;
import com.norbelio.app.nearby.GoogleNearbyTransport;
import com.norbelio.app.nearby.LanTransport;
import com.norbelio.app.nearby.SecureSession;
import com.norbelio.app.nearby.Transport;
import com.norbelio.app.nearby.UwbRanger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NearbyActivity extends Activity {
  /**
   * The array index is the mode number used throughout: 0 to 2 are the channels that check the
   * Bluetooth adapter and Bluetooth permissions, and any index not matched explicitly falls to the
   * local Wi-Fi branch.
   */
  private static final String[] MODES = {
      "Google Nearby Connections", "Bluetooth", "Bluetooth LE", "Wi-Fi Direct",
      "Wi-Fi Aware", "Local Wi-Fi / hotspot"
  };
  /**
   * Keyed by the transport's peer id in arrival order; peer() refuses duplicates and stops adding
   * at 32 entries.
   */
  private final Map<String, Button> peerButtons = new LinkedHashMap<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread keeps session writes in the order they were queued; it is shut down in
   * onDestroy.
   */
  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  private String alias;
  private Spinner modes;
  private Button host;
  private Button find;
  private Button send;
  private Button range;
  /**
   * Non-null while a ranging request is pending or running; an incoming request is refused while
   * it is set.
   */
  private UUID rangeId;
  private UwbRanger ranger;
  /**
   * True on the phone that pressed the range button, false on the phone that accepted a request;
   * it decides what happens after the RANGING permission is granted.
   */
  private boolean rangeInitiator;
  private TextView rangeStatus;
  private TextView status;
  private TextView history;
  private EditText message;
  private LinearLayout peers;
  private Transport transport;
  private Transport.Link link;
  /**
   * Volatile because it is read on the write executor and in the link's receive callback as well
   * as on the main thread.
   */
  private volatile SecureSession session;
  /**
   * At most one dialog, either a connection code check or a UWB request, is shown at a time.
   */
  private AlertDialog approval;
  /**
   * Holds "host" or "find" across the permission and discoverability round trips; it is cleared
   * once a transport starts or the attempt fails.
   */
  private String pendingAction;
  /**
   * Incremented by stop() and beginTransport(); each callback compares its captured value to
   * detect that its attempt is over.
   */
  private volatile int generation;
  private boolean destroyed;
  /**
   * These two flags stop onStop from tearing everything down while a system dialog covers this
   * screen.
   */
  private boolean waitingPermission;
  private boolean waitingDiscoverable;
  private long lastSent;
  private long lastIncoming;
  /**
   * Start of the current 60-second incoming-message window, with incomingCount counting messages
   * inside it.
   */
  private long rateWindow;
  private int incomingCount;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Keeps the chat contents out of screenshots and non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // A fresh random name on each creation: "Phone-" plus the first six characters of a UUID
    // string.
    alias = "Phone-" + UUID.randomUUID().toString().substring(0, 6);
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(24, 24, 24, 32);
    scroll.addView(root); setContentView(scroll);
    // Pads the scroll view by the system window insets so content is not drawn under the system
    // bars.
    scroll.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets.consumeSystemWindowInsets();});
    addText(root, "Nearby devices", 24);
    addText(root, "Your temporary device name: " + alias + "\nBoth people must open this screen and select the same channel. One chooses Host; the other chooses Find. Compare the connection code in person. Device names do not verify NorbeLio accounts. Messages stay in memory and clear when you leave. Internet is not required for these device connections.", 15);
    modes = new Spinner(this);
    modes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MODES));
    root.addView(modes);
    TextView explain = addText(root, "", 15);
    modes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Switching channel ends any running attempt, since its transport was built for the
        // previous index.
        stop(); explain.setText(description(position)); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    LinearLayout line = row(root);
    host = button(line, "Host", () -> requestAction("host"));
    find = button(line, "Find", () -> requestAction("find"));
    button(line, "Stop", this::stop);
    button(root, "Wi-Fi / Bluetooth settings", () -> { stop(); startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); });
    status = addText(root, "Choose a channel. Discovery starts only when you press Host or Find.", 16);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    peers = new LinearLayout(this); peers.setOrientation(LinearLayout.VERTICAL); root.addView(peers);
    history = addText(root, "", 16); history.setTextIsSelectable(true);
    message = new EditText(this); message.setHint("Message to connected phone");
    message.setMinLines(2); message.setMaxLines(4);
    // Caps a typed message at 2000 characters.
    message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
    // Typed messages are not kept in saved instance state.
    message.setSaveEnabled(false);
    root.addView(message);
    // Send and range stay disabled until the session reports ready().
    send = button(root, "Send message", this::sendMessage); send.setEnabled(false);
    range = button(root, "Measure UWB distance", this::requestRange); range.setEnabled(false);
    rangeStatus = addText(root, "UWB needs Android 16+ and compatible hardware on both phones. It measures distance over an approved device connection.", 15);
    button(root, "Back to NorbeLio", this::finish);
  }

  /**
   * Maps a mode index to help text; any index from 5 up gets the local Wi-Fi text.
   */
  private String description(int mode) {
    if (mode == 0) return "Google Nearby uses Bluetooth and Wi-Fi. Requires compatible Google Play services. Google’s SDK collects usage/performance diagnostics under its own privacy practices.";
    if (mode == 1) return "Bluetooth chat. Hosting makes the phone discoverable for up to two minutes after your approval. Select the intended phone; Android may also ask you to pair.";
    if (mode == 2) return "Bluetooth LE chat uses L2CAP on Android 10+. Hosting requires BLE advertising support.";
    if (mode == 3) return "Wi-Fi Direct creates a direct connection without a router. Android may ask to approve the connection. Nearby phones may include devices that are not running NorbeLio.";
    if (mode == 4) return "Wi-Fi Aware creates a direct data path without a router. Needs Android 10+ and compatible hardware; hotspot/Direct may conflict.";
    return "Join the same Wi-Fi network, or create a hotspot in system Settings and have the other phone join it. Host advertises a local service; Find discovers it. Some networks block device-to-device traffic.";
  }
  private TextView addText(LinearLayout parent, String value, int size) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setPadding(0,10,0,10); parent.addView(view); return view; }
  private LinearLayout row(LinearLayout parent) { LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); parent.addView(line); return line; }
  private Button button(LinearLayout parent, String label, Runnable action) { Button b = new Button(this); b.setText(label); AppUi.menuButton(b); b.setOnClickListener(v -> action.run()); parent.addView(b); return b; }

  /**
   * Ignores updates after destruction.
   */
  private void text(String value) { if (!destroyed && status != null) status.setText(value); }

  private void requestAction(String action) {
    // Stops first so each attempt starts from a clean state; stop() leaves pendingAction alone, so
    // it is set afterwards.
    stop(); pendingAction = action; int mode = modes.getSelectedItemPosition();
    List<String> needed = new ArrayList<>(); int sdk = Build.VERSION.SDK_INT;
    // Example of why duplicates are filtered below: mode 0 on SDK 32 adds the three Bluetooth
    // permissions, then ACCESS_FINE_LOCATION at both the SDK 32 check and the Wi-Fi branch, and
    // the missing list keeps it once.
    if (mode <= 2 && sdk >= 31) needed.addAll(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE));
    else if (mode <= 2) needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
    if (mode == 0 && sdk <= 32) needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
    if (mode == 0 || mode == 3 || mode == 4) {
      if (sdk >= 33) needed.add(Manifest.permission.NEARBY_WIFI_DEVICES);
      else needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    List<String> missing = new ArrayList<>();
    for (String permission : needed)
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission))
        missing.add(permission);
    // Request code 201 routes the result back to startAction() in onRequestPermissionsResult.
    if (!missing.isEmpty()) { waitingPermission=true; requestPermissions(missing.toArray(new String[0]), 201); return; }
    startAction();
  }

  private void startAction() {
    // Returns quietly if the request was already used or refused, or the screen is gone.
    if (pendingAction == null || destroyed) return;
    int mode = modes.getSelectedItemPosition();
    if (mode <= 2) {
      BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
      if (manager == null || manager.getAdapter() == null || !manager.getAdapter().isEnabled()) {
        text("Bluetooth is unavailable or off. Enable it in Settings, then retry."); pendingAction = null; return; }
    }
    // Bluetooth hosting first asks the system to make this phone discoverable for 120 seconds; the
    // answer returns as request 202 to onActivityResult, which calls beginTransport(1) directly.
    if (mode == 1 && pendingAction.equals("host") && !waitingDiscoverable) {
      waitingDiscoverable = true;
      Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
      i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
      try { startActivityForResult(i, 202); } catch (Exception ignored) {
        waitingDiscoverable=false; pendingAction=null; text("Bluetooth discoverability is unavailable."); }
      return;
    }
    beginTransport(mode);
  }

  private void beginTransport(int mode) {
    // Every listener callback below captures this token and does nothing once a later attempt or
    // stop() has changed generation.
    final int token = ++generation;
    Transport.Listener listener = new Transport.Listener() {
      private void ui(Runnable work) { runOnUiThread(()->{ if(!destroyed && token==generation) work.run(); }); }
      @Override public void status(String value) { ui(()->text(value)); }
      @Override public void peer(String id, String name) { ui(() -> {
        // Once a link exists, newly found peers are not listed.
        if (link != null) return;
        if (peerButtons.containsKey(id) || peerButtons.size() >= 32) return;
        // Peer names are cut to 80 characters, and a null name shows as "Nearby phone".
        Button b = button(peers, name == null ? "Nearby phone" : name.substring(0, Math.min(80, name.length())), () -> {
          if (transport == null) return;
          // All choice buttons are disabled so only one connection request is sent per attempt.
          host.setEnabled(false); find.setEnabled(false); for (Button item : peerButtons.values()) item.setEnabled(false);
          text("Connecting…");
          try { transport.connect(id); } catch (Exception e) { text("Connection request failed. Stop and retry."); }
        }); peerButtons.put(id,b); }); }
      @Override public void lost(String id) { ui(()->{ Button b=peerButtons.remove(id); if(b!=null) peers.removeView(b); }); }
      @Override public void disconnected() { ui(()->{ endConnection(); text("Device disconnected. Stop and reconnect to continue."); }); }
      // Does not use ui(), because a link that arrives for a finished attempt or while another
      // link is open must be closed rather than dropped.
      @Override public void connected(Transport.Link value) { runOnUiThread(()->{
        if (destroyed || token != generation || link != null) value.close(); else open(value, token); }); }
      @Override public void confirm(String name, String code, Runnable accept, Runnable reject) { ui(()->prompt(name, code, accept, reject)); }
    };
    try {
      Transport next;
      if (mode == 0) next = new GoogleNearbyTransport(this, listener, alias);
      else if (mode == 1) next = new BluetoothTransport(this, listener, false);
      else if (mode == 2) next = new BluetoothTransport(this, listener, true);
      else if (mode == 3) { if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) throw new IllegalStateException("Wi-Fi Direct hardware unavailable."); next = new DirectTransport(this, listener); }
      else if (mode == 4) { if (Build.VERSION.SDK_INT < 29 || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) throw new IllegalStateException("Wi-Fi Aware hardware unavailable or Android version too old."); next = new AwareTransport(this, listener, alias); }
      else next = new LanTransport(this, listener, alias);
      transport=next; host.setEnabled(false); find.setEnabled(false);
      // Any pending value other than "host" starts discovery.
      if ("host".equals(pendingAction)) transport.host(); else transport.discover();
      pendingAction=null;
      // After 120000 ms (two minutes) the attempt stops if it is still current and no link was
      // opened; a later stop() also cancels this timer.
      handler.postDelayed(()->{ if(token==generation && link==null){ stop(); text("Discovery timed out after two minutes. Press Host or Find to restart."); } }, 120000);
    } catch (Exception e) {
      // Only IllegalStateException messages are shown as they are; other failures get generic
      // text.
      text(e instanceof IllegalStateException ? e.getMessage() : "Channel unavailable. Check permissions, device support and radio settings.");
      host.setEnabled(true); find.setEnabled(true); pendingAction=null;
    }
  }

  private void prompt(String name, String code, Runnable accept, Runnable reject) {
    // A second request while a dialog is open is rejected at once rather than queued.
    if (approval != null) { reject.run(); return; }
    String label = name == null ? "Nearby phone" : name.substring(0, Math.min(80,name.length()));
    approval = new AlertDialog.Builder(this).setTitle("Confirm " + label)
        .setMessage("Compare this code on both phones: " + code + "\nAccept only if the codes match and this is the intended phone.")
        .setPositiveButton("Codes match", (dialog,which)->accept.run())
        .setNegativeButton("Reject", (dialog,which)->reject.run())
        .setOnCancelListener(dialog->reject.run()).create();
    // Clears the field whenever the dialog closes, by either button or by stop(), so the next
    // prompt can show.
    approval.setOnDismissListener(dialog->approval=null); approval.show();
  }

  private void open(Transport.Link active, int token) {
    // Only one link is used, so the peer list is cleared.
    link = active; peers.removeAllViews(); peerButtons.clear(); text("Authenticating device connection…");
    try {
      session = new SecureSession(new SecureSession.Events() {
        @Override public void send(byte[] data) throws IOException { active.send(data); }
        @Override public void compare(String code) { runOnUiThread(() -> {
          // Approval is queued on the write executor because session calls may send data.
          if(token!=generation || session==null) return; Runnable approve = () -> write(()->session.approve());
          // If the link reports itself authenticated, the code is approved without asking the
          // user; otherwise the user compares it in a dialog.
          if (active.authenticated()) approve.run();
          else prompt("nearby device", code, approve, ()->{ stop(); text("Connection rejected."); }); }); }
        @Override public void ready() { runOnUiThread(() -> {
          if(token!=generation) return; text("Both phones approved. Encrypted device chat connected.");
          // Ranging is offered only on API 36 or higher with the UWB system feature, and keepalive
          // packets start here.
          send.setEnabled(true); range.setEnabled(Build.VERSION.SDK_INT>=36&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_UWB)); heartbeat(token); });
        }
        @Override public void message(String value) { runOnUiThread(() -> {
          if(token!=generation) return; long now=SystemClock.elapsedRealtime();
          // Example: the 121st message inside one 60000 ms window ends the connection; a message
          // more than 60 s after the window start opens a new window with the count reset.
          if(now-rateWindow>60000){rateWindow=now;incomingCount=0;} if(++incomingCount>120){stop();text("Connection stopped: too many incoming messages.");return;} append("Phone: " + value); }); }
        @Override public void control(byte[] data) { runOnUiThread(()->{ if(token==generation) controlPacket(data); }); }
      });
      active.receive(new Transport.Receiver() {
        // Reads the session once into a local so that a stop() nulling the field cannot change it
        // mid-call.
        @Override public void packet(byte[] data) { SecureSession current=session; if(token!=generation||current==null) return;
          // Any exception while decoding a packet ends the whole attempt.
          try { current.receive(data); } catch (Exception e) { runOnUiThread(() -> { if(token==generation){stop(); text("Connection stopped: invalid or unauthenticated data."); } }); } }
        @Override public void ended() { runOnUiThread(() -> { if(token==generation){ endConnection(); text("Device disconnected. Reconnect to continue."); } }); }
      });
      // The receiver is attached before session start is queued.
      write(()->session.start());
      // If the session is not ready 45000 ms (45 s) after the link opened, the attempt stops.
      handler.postDelayed(()->{ if(token==generation && session!=null && !session.isReady()) { stop(); text("Connection approval timed out."); } }, 45000);
    } catch (Exception ignored) { stop(); text("Device session could not start."); }
  }

  /**
   * Like Runnable but allowed to throw, so write() can catch send failures.
   */
  private interface Work { void run() throws Exception; }
  private void write(Work work) {
    // The token is captured when queued; work is skipped if stop() ran before the executor reached
    // it.
    int token = generation; writes.execute(()->{
      if(token!=generation) return;
      // A failed write ends the connection but keeps the transport, since endConnection() does not
      // change generation.
      try { work.run(); } catch (Exception ignored) { runOnUiThread(()->{ if(token==generation){ endConnection(); text("Send failed. Reconnect before resending."); } }); }
    });
  }
  private void heartbeat(int token) {
    // Every 15000 ms sends the one-byte control packet {0} and reschedules itself, until the
    // attempt changes or the session is no longer ready.
    handler.postDelayed(()->{ if(token!=generation||session==null||!session.isReady()) return;
      write(()->session.sendControl(new byte[]{0})); heartbeat(token); }, 15000);
  }

  private void sendMessage() {
    String value = message.getText().toString(); SecureSession current=session;
    if (current == null || !current.isReady()) { text("Connect and confirm both phones first."); return; }
    if (value.trim().isEmpty()) return; long now=SystemClock.elapsedRealtime();
    // Allows at most one send per 1000 ms.
    if(now-lastSent<1000){ text("Wait a second before sending again."); return; } lastSent=now;
    int token=generation;
    // The line is added to history only after the session send returns without throwing.
    write(()->{ current.sendMessage(value); runOnUiThread(()->{ if(token==generation){ append("You (sent): " + value);
      // The input box is cleared only if it still holds the sent text, so anything typed meanwhile
      // is kept.
      if(message.getText().toString().equals(value)) message.setText(""); } }); });
  }
  /**
   * Keeps the last 20000 characters; for example, a 19990-character history plus a 20-character
   * line loses its first 11 characters.
   */
  private void append(String value) { String next=history.getText()+"\n"+value; if(next.length()>20000) next=next.substring(next.length()-20000); history.setText(next); }

  private boolean uwbCapable() { return Build.VERSION.SDK_INT>=36&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_UWB); }

  private void requestRange() {
    SecureSession current=session; if(current==null||!current.isReady()) return;
    if(!uwbCapable()){ rangeStatus.setText("UWB requires Android 16+ and compatible hardware on both phones."); return; }
    // Pressing the button while ranging runs stops it and notifies the peer.
    if(ranger!=null){ stopRange(true); return; }
    rangeId=UUID.randomUUID(); rangeInitiator=true;
    // Request code 203 brings control back through onRequestPermissionsResult, which sends the
    // request because rangeInitiator is true.
    if(checkSelfPermission("android.permission.RANGING")!=PackageManager.PERMISSION_GRANTED){ waitingPermission=true; requestPermissions(new String[]{"android.permission.RANGING"}, 203); return; }
    sendRangeRequest();
  }
  private void sendRangeRequest(){
    UUID id=rangeId; rangeStatus.setText("Waiting for the other phone to approve UWB…");
    // The packet is the UTF-8 bytes of "2" plus the 36-character UUID: 37 bytes with first byte
    // 50, which controlPacket checks on the other phone.
    write(()->session.sendControl(("2"+id).getBytes(StandardCharsets.UTF_8)));
  }
  private void controlPacket(byte[] packet) {
    if(packet.length==0||session==null||!session.isReady()) return;
    // Packets with first byte 52 are passed whole to the running ranger and dropped if none runs.
    if(packet[0] == 52) { if(ranger != null) ranger.receive(packet); return; }
    // Byte 53 is what stopRange(true) and every rejection send; it stops local ranging without
    // sending 53 back.
    if(packet[0] == 53) { stopRange(false); rangeStatus.setText("The other phone stopped UWB ranging."); return; }
    if(packet[0]==51){
      // Byte 51 begins the "3" plus rangeId reply sent by startRange(false); the initiator starts
      // only if the 36 characters match its own pending id.
      if(rangeInitiator && rangeId!=null && packet.length==37 && new String(packet,1,36,StandardCharsets.UTF_8).equals(rangeId.toString())) startRange(true);
      return;
    }
    if(packet[0]!=50) return;
    // A request is refused with 53 if it is not exactly 37 bytes, if a ranging id is already held,
    // or if this phone lacks UWB support.
    if(packet.length!=37 || rangeId!=null || !uwbCapable()){ write(()->session.sendControl(new byte[]{53})); return; }
    try {
      // UUID.fromString throws on malformed text, and the catch then calls stopRange(true), which
      // clears rangeId and sends 53.
      UUID id=UUID.fromString(new String(packet,1,36,StandardCharsets.UTF_8));
      if(approval!=null){ write(()->session.sendControl(new byte[]{53})); return; }
      approval=new AlertDialog.Builder(this).setTitle("Allow UWB distance measurement?")
        .setMessage("The connected phone wants to measure the distance between your devices. Measurements stop when you leave this screen.")
        .setPositiveButton("Allow",(dialog,which)->{ rangeId=id; rangeInitiator=false;
          if(checkSelfPermission("android.permission.RANGING")!=PackageManager.PERMISSION_GRANTED){ waitingPermission=true; requestPermissions(new String[]{"android.permission.RANGING"},203); }
          else startRange(false); })
        .setNegativeButton("Reject", (dialog,which)->write(()->session.sendControl(new byte[]{53})))
        .setOnCancelListener(dialog->write(()->session.sendControl(new byte[]{53}))).create();
      approval.setOnDismissListener(dialog->approval=null); approval.show();
    } catch(Exception ignored){ stopRange(true); }
  }
  private void startRange(boolean initiator){
    SecureSession current=session; if(current==null||!current.isReady()||rangeId==null) return;
    ranger=new UwbRanger(this,new UwbRanger.Events(){
      @Override public void send(byte[] packet){ if(session!=null)write(()->session.sendControl(packet)); }
      @Override public void status(String value){ runOnUiThread(()->{ if(rangeStatus!=null)rangeStatus.setText(value); }); } });
    ranger.start(initiator, rangeId); range.setText("Stop UWB measurement");
    // The responder tells the initiator it has started by sending "3" plus the shared id.
    if(!initiator){ byte[] ready=("3"+rangeId).getBytes(StandardCharsets.UTF_8); write(()->session.sendControl(ready)); }
  }
  private void stopRange(boolean notify){
    if(ranger!=null){ ranger.close(); ranger=null; } rangeId=null; if(range!=null)range.setText("Measure UWB distance");
    // The stop notice is only sent over a ready session.
    if(notify&&session!=null&&session.isReady()) write(()->session.sendControl(new byte[]{53}));
  }

  private void endConnection() {
    // Ranging is stopped first, while the session can still be closed after it, then the link is
    // closed.
    stopRange(false);
    if (session != null) { session.close(); session=null; }
    if (link != null) { Transport.Link old=link; link=null; old.close(); }
    if (send!=null) send.setEnabled(false); if (range!=null) range.setEnabled(false);
  }
  private void stop() {
    // Bumping generation voids every pending callback and queued write, and removing handler
    // messages cancels both timeouts and the heartbeat.
    generation++; handler.removeCallbacksAndMessages(null);
    if (approval != null) { approval.dismiss(); approval=null; } endConnection();
    if (transport != null) { transport.close(); transport=null; }
    if (peers!=null) peers.removeAllViews(); peerButtons.clear();
    if (host!=null) host.setEnabled(true); if (find!=null) find.setEnabled(true);
    if (status!=null) text("Stopped. No discovery or device connection is active.");
  }

  @Override public void onRequestPermissionsResult(int code,String[] values,int[] results){
    // Success needs at least one result and all granted, so an empty result array counts as a
    // denial.
    super.onRequestPermissionsResult(code,values,results); waitingPermission=false; boolean ok=results.length>0;
    for(int result:results) ok&=result==PackageManager.PERMISSION_GRANTED;
    if(!ok){ pendingAction=null; if(code==203){stopRange(true);rangeStatus.setText("UWB permission denied. Chat remains available.");} else text("Permission denied. You can use online chat or another channel."); return; }
    // 201 resumes the Host or Find action; 203 sends a ranging request on the initiator or starts
    // ranging on the responder.
    if(code==201) startAction(); else if(code==203){ if(rangeInitiator) sendRangeRequest(); else startRange(false); }
  }
  @Override protected void onActivityResult(int code,int result,Intent data){
    super.onActivityResult(code,result,data);
    // For a discoverability request, a successful result code is the granted duration, while a
    // cancel returns 0.
    if(code==202){ waitingDiscoverable=false; if(result>0) beginTransport(1); else { pendingAction=null; text("Bluetooth hosting canceled."); } }
  }
  @Override protected void onStop(){
    super.onStop();
    // Leaving the screen clears the connection and all chat text, except while a permission or
    // discoverability dialog is expected to bring the user back.
    if(!waitingPermission && !waitingDiscoverable){ stop(); if(history!=null)history.setText(""); if(message!=null)message.setText(""); }
  }
  /**
   * destroyed is set before stop() so UI callbacks already posted do nothing, and shutdownNow
   * interrupts writes still queued or running.
   */
  @Override protected void onDestroy(){ destroyed=true; stop(); writes.shutdownNow(); super.onDestroy(); }
}
