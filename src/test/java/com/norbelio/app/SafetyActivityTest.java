/*
 * Tests the safety screen, its monitoring service and SafetyApi under Robolectric against
 * PortalStandIn, whose static fields each test sets before acting and reads afterwards. Before
 * each test it is started and reset, the shared service status is set back to off, a sign-in
 * cookie for SafetyApi.SITE is planted, and battery capacity is fixed at 57. Screen tests open it
 * from the main screen, wait for the first load, click buttons and check the status text, the
 * portal's fields and which services were started or stopped. The SafetyApi tests check when
 * access counts as lost, which routes and responses are read, and revision conflicts.
 */
package com.norbelio.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.norbelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Button;

import com.norbelio.portal.PortalStandIn;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SafetyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * SafetyService.status is static and outlives each test, so it is reset here; the cookie is
     * what signs SafetyApi requests in, and the battery value of 57 shows up in reported data
     * later.
     */
    @Before
    public void signIn() {
        PortalStandIn.start();
        PortalStandIn.reset();
        SafetyService.status = "Phone monitoring is off.";
        CookieManager.getInstance().setCookie(SafetyApi.SITE, PortalStandIn.cookieName + "=" + PortalStandIn.cookieValue);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
    }

    /** Opens the safety screen from the app's start and waits for its first load. */
    private static SafetyActivity open() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompassActivityTest.find(main.getWindow().getDecorView(), Button.class, "Safety monitoring").performClick();
        SafetyActivity a = Robolectric.buildActivity(SafetyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The first refresh has finished once the status no longer starts with "Loading".
        waitFor(() -> !text(a).startsWith("Loading"));
        return a;
    }

    private static String text(SafetyActivity a) {
        return a.status.getText().toString();
    }

    private static void click(SafetyActivity a, String label) {
        CompassActivityTest.find(a.getWindow().getDecorView(), Button.class, label).performClick();
    }

    /**
     * Creates the service and sends one start command with flags 0 and start id 1, as the system
     * would when startService is called.
     */
    private static ServiceController<SafetyService> service(Intent intent) {
        return Robolectric.buildService(SafetyService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void refreshShowsSessionConditionsAndPhoneMonitoring() throws Exception {
        PortalStandIn.armSession("s1");
        // Both condition flags set to 1 make the conditions line list both of them.
        PortalStandIn.lowBattery = PortalStandIn.leavingArea = 1;
        SafetyActivity a = open();
        assertTrue(text(a), text(a).startsWith("Session active until " + PortalStandIn.expiresAt
                + " UTC\nConditions: low battery leaving area\nPhone monitoring is off.\nMonitoring needs"));
        // Dropping the armed flag on the portal is enough for a refresh to show no session.
        PortalStandIn.armed = 0;
        click(a, "Refresh safety status");
        waitFor(() -> text(a).startsWith("No session running\n"));
    }

    @Test
    public void startMonitoringAsksPermissionsThenReportsInTheForegroundUntilStopped() throws Exception {
        PortalStandIn.armSession("s1");
        PortalStandIn.shareLocation = 1;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SafetyActivity a = open();
        click(a, "Start monitoring");
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Request code 201 with notification and both location permissions, in this order.
        assertEquals(201, asked.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Permissions are granted on the application before the all-zero (granted) result is
        // delivered, so the activity's own checks pass too.
        a.onRequestPermissionsResult(201, asked.requestedPermissions, new int[3]);
        Intent started = shadowOf(app).getNextStartedService();
        // The location extra is true, so the service reads the last known GPS fix set above.
        assertTrue(started.getBooleanExtra("location", false));
        ServiceController<SafetyService> service = service(started);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("safety", shown.getChannelId());
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
        // The foreground notification must be ongoing so it cannot be swiped away.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        waitFor(() -> SafetyService.status.contains("Last report at"));
        // The report carries the battery level from setup and the coordinates of the GPS fix, all
        // as strings.
        assertEquals(Map.of("battery", "57", "latitude", "48.5", "longitude", "2.25"), PortalStandIn.lastReport);
        click(a, "Stop this phone");
        assertEquals(SafetyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service leaves foreground and puts the shared status back to off.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals("Phone monitoring is off.", SafetyService.status);
    }

    @Test
    public void checkInMovesTheExpiry() throws Exception {
        PortalStandIn.armSession("s1");
        // A past expiry makes any change after check-in visible.
        PortalStandIn.expiresAt = "2000-01-01 00:00:00";
        SafetyActivity a = open();
        click(a, "I am OK");
        waitFor(() -> !PortalStandIn.expiresAt.startsWith("2000") && text(a).startsWith("Session active until " + PortalStandIn.expiresAt + " UTC"));
    }

    @Test
    public void endSessionClearsSharedLocationAndStopsPhoneMonitoring() throws Exception {
        PortalStandIn.armSession("s1");
        PortalStandIn.lastReport = Map.of("battery", "57", "latitude", "48.5", "longitude", "2.25");
        SafetyActivity a = open();
        click(a, "End session");
        waitFor(() -> text(a).startsWith("No session running"));
        // Ending the session also clears the location the portal last received, and stops
        // monitoring on the phone.
        assertNull(PortalStandIn.lastReport);
        assertEquals(SafetyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sosIsSentOnlyAfterConfirmation() throws Exception {
        SafetyActivity a = open();
        // The first dialog is cancelled, so a count of one proves only the confirmed send reached
        // the portal.
        click(a, "Send SOS");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(a, "Send SOS");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // runs the dialog's button handlers
        a.io.submit(() -> { }).get(); // the screen's one thread has sent all that was asked
        assertEquals(1, PortalStandIn.alertCount());
    }

    @Test
    public void lostSignInOrAnotherAccountIsAccessLost() throws Exception {
        SafetyApi api = new SafetyApi();
        api.state();
        PortalStandIn.userId = 2;
        // The same instance that just succeeded throws once the portal reports a different user
        // id.
        assertThrows(SafetyApi.AccessLost.class, api::state);
        // A 303 redirect on the state route also counts as lost access, as do a changed cookie
        // value and no cookie at all.
        PortalStandIn.statusFor.put("/safety/state", 303);
        assertThrows(SafetyApi.AccessLost.class, new SafetyApi()::state);
        PortalStandIn.cookieValue = "signed-out";
        assertThrows(SafetyApi.AccessLost.class, new SafetyApi()::state);
        CookieManager.getInstance().removeAllCookies(null);
        assertThrows(SafetyApi.AccessLost.class, new SafetyApi()::state);
    }

    @Test
    public void onlyAllowlistedRoutesAnswering200WithAtMost128KiBAreRead() throws Exception {
        SafetyApi api = new SafetyApi();
        // A route outside the allowlist fails with this message.
        assertEquals("Invalid route", assertThrows(IOException.class, () -> api.request("/api/v1/app-release", null)).getMessage());
        PortalStandIn.statusFor.put("/safety/state", 500);
        assertEquals("Safety request unavailable (500)", assertThrows(IOException.class, api::state).getMessage());
        // Padding makes the session body exactly 131072 bytes (128 KiB), the largest size read;
        // one byte more must fail.
        PortalStandIn.padding = 131072 - ("{\"csrf_token\":\"" + PortalStandIn.csrfToken() + "\"}").length();
        api.request("/api/v1/auth/session", null);
        PortalStandIn.padding++;
        assertEquals("Response too large", assertThrows(IOException.class, () -> api.request("/api/v1/auth/session", null)).getMessage());
    }

    @Test
    public void staleRevisionIsRefusedSoActionsSendTheCurrentOne() throws Exception {
        PortalStandIn.armSession("s1");
        SafetyActivity a = open();
        // The portal moves one revision ahead of what the screen loaded, so an action carrying the
        // old value gets a 409 conflict.
        long seen = PortalStandIn.revision++;
        JSONObject stale = new JSONObject().put("action", "checkin").put("revision", seen).put("session_id", "s1");
        assertEquals("Safety request unavailable (409)", assertThrows(IOException.class, () -> new SafetyApi().action(stale)).getMessage());
        click(a, "I am OK");
        // Check-in succeeds and bumps the revision once more, which shows it sent the current
        // value.
        waitFor(() -> PortalStandIn.revision == seen + 2);
    }

    @Test
    public void monitoringStopsItselfWithoutArmedSessionOrSignIn() throws Exception {
        ServiceController<SafetyService> idle = service(new Intent(app, SafetyService.class));
        // With no session running, the service stops itself and sets the status.
        waitFor(() -> shadowOf(idle.get()).isStoppedBySelf());
        assertEquals("Phone monitoring stopped: no session is running.", SafetyService.status);
        PortalStandIn.armSession("s1");
        CookieManager.getInstance().removeAllCookies(null);
        ServiceController<SafetyService> signedOut = service(new Intent(app, SafetyService.class));
        waitFor(() -> shadowOf(signedOut.get()).isStoppedBySelf());
        // With a session running but no cookies, it stops for lost sign-in instead.
        assertTrue(SafetyService.status.startsWith("Phone monitoring stopped: sign-in was lost."));
    }
}
