/*
 * Runs two NearbyActivity instances, a and b, in one Robolectric process and checks UWB ranging
 * between them. connect() fakes SDK 36, grants permissions, registers a RangingManager under
 * "ranging", has a host and b find, and approves both connection prompts. The tests click buttons,
 * approve dialogs and read private fields by reflection. Raw control packets are sent to mimic a
 * misbehaving or slow peer. restore() puts SDK_INT back and resets ConnectionsClient after each
 * test.
 */
package com.norbelio.app;

import static com.norbelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SystemServiceRegistry;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.ranging.RangingManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.norbelio.app.nearby.SecureSession;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UwbTest {
    private static final String STOPPED = "The other phone stopped UWB ranging.";
    /**
     * Read when the test instance is built, before connect() overwrites SDK_INT, so restore() can
     * put back the real value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private NearbyActivity a;
    private NearbyActivity b;

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ConnectionsClient.reset();
    }

    @Test
    public void measuresDistanceOnBothPhonesAndStopTellsTheOther() throws Exception {
        connect();
        click(a, "range");
        assertEquals("Waiting for the other phone to approve UWB…", rangeText(a));
        positive(b);
        // Both phones must show the distance RangingManager reports by default, 1.5 m, printed
        // with two decimals as 1.50.
        waitFor(() -> rangeText(a).startsWith("UWB distance: 1.50 m") && rangeText(b).startsWith("UWB distance: 1.50 m"));
        // A second click on a's range button stops ranging. b learns of it over the link, and both
        // phones drop their ranger.
        click(a, "range");
        waitFor(() -> rangeText(b).equals(STOPPED));
        assertNull(field(a, "ranger"));
        assertNull(field(b, "ranger"));
    }

    @Test
    public void requestsWithoutUwbOrWhileRangingAreStoppedAndStaleReadyStartsNothing() throws Exception {
        connect();
        // b reads the same feature flag through the shared application, as connect() relies on, so
        // UWB is now off for both phones.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_UWB, false);
        click(a, "range");
        assertEquals("UWB requires Android 16+ and compatible hardware on both phones.", rangeText(a));
        // Sent while UWB is off, this '2' packet from a ends with a showing the stopped text.
        control(a, "2" + UUID.randomUUID());
        waitFor(() -> rangeText(a).equals(STOPPED));
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_UWB, true);

        click(a, "range");
        waitFor(() -> field(b, "approval") != null);
        // A '3' packet from b while b's approval dialog is still open must not make a start
        // ranging; idling the main looper first lets any reaction run before the check.
        control(b, "3" + UUID.randomUUID());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(a, "ranger"));
        positive(b);
        waitFor(() -> field(a, "ranger") != null && field(b, "ranger") != null);

        // The same '2' packet, sent while both phones are ranging, stops only a; b keeps its
        // ranger.
        control(a, "2" + UUID.randomUUID());
        waitFor(() -> rangeText(a).equals(STOPPED));
        assertNull(field(a, "ranger"));
        assertNotNull(field(b, "ranger"));
    }

    /** Connects phone a (Host) and phone b (Find) over Google Nearby, with UWB on both. */
    private void connect() throws Exception {
        // SDK_INT is a static field, so this affects every later check in the test until restore()
        // runs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        a = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        b = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.NEARBY_WIFI_DEVICES, "android.permission.RANGING");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_UWB, true);
        // Adds a class-to-name entry to the registry's static map so that a lookup of
        // RangingManager by class resolves to "ranging"; the next line supplies the instance
        // behind that name.
        ReflectionHelpers.<Map<Class<?>, String>>getStaticField(SystemServiceRegistry.class, "SYSTEM_SERVICE_NAMES").put(RangingManager.class, "ranging");
        shadowOf(a.getApplication()).setSystemService("ranging", new RangingManager(a));
        click(a, "host");
        click(b, "find");
        LinearLayout peers = field(b, "peers");
        // Discovery is handed back through the main looper, so the peer row appears only after
        // waitFor has idled it.
        waitFor(() -> peers.getChildCount() > 0);
        peers.getChildAt(0).performClick();
        positive(a);
        positive(b);
        // Enabled range buttons on both phones are the sign that the connection is ready to use.
        waitFor(() -> ((Button) field(a, "range")).isEnabled() && ((Button) field(b, "range")).isEnabled());
    }

    /**
     * The cast to T is unchecked; a wrong type fails only where the caller uses the value.
     */
    private static <T> T field(NearbyActivity phone, String name) {
        return ReflectionHelpers.getField(phone, name);
    }

    private static String rangeText(NearbyActivity phone) {
        return ((TextView) field(phone, "rangeStatus")).getText().toString();
    }

    private static void click(NearbyActivity phone, String button) {
        ((Button) field(phone, button)).performClick();
    }

    private static void positive(NearbyActivity phone) throws Exception {
        // The approval dialog is created by queued main-looper work, so it is waited for before
        // its button is clicked.
        waitFor(() -> field(phone, "approval") != null);
        ((AlertDialog) field(phone, "approval")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Sends a raw control packet from this phone, as a misbehaving or slow peer would. */
    private static void control(NearbyActivity from, String packet) throws Exception {
        ((SecureSession) field(from, "session")).sendControl(packet.getBytes(StandardCharsets.UTF_8));
    }
}
