/*
 * Robolectric tests of NearbyActivity's Wi-Fi Aware mode, driven through its private fields by
 * reflection. One test gives the shadowed manager an attach session and publish and subscribe
 * sessions. It checks the host and find status lines, then presses the view two places after find
 * in the same parent and expects the subscription and the attach session to be terminated. The
 * other test turns the Wi-Fi Aware feature off and expects a plain status line while the host
 * button stays usable.
 */
package com.norbelio.app;

import static com.norbelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.aware.SubscribeDiscoverySession;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.aware.WifiAwareSession;
import android.os.Binder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiAwareManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AwareTest {
    /** The shadows stop at publish/subscribe started: no discovered peer can be fed in. */
    @Test
    public void hostAndFindStartWifiAware() throws Exception {
        NearbyActivity host = phone(true);
        NearbyActivity finder = phone(true);
        WifiAwareManager manager = host.getSystemService(WifiAwareManager.class);
        ShadowWifiAwareManager aware = shadowOf(manager);
        // Both activities run in one test application, so the sessions queued on this shadow
        // answer the host's publish and the finder's subscribe alike.
        WifiAwareSession session = ShadowWifiAwareManager.newWifiAwareSession(manager, new Binder(), 1);
        SubscribeDiscoverySession subscribe = ShadowWifiAwareManager.newSubscribeDiscoverySession(manager, 1, 2);
        aware.setWifiAwareSession(session);
        aware.setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(manager, 1, 1));
        aware.setDiscoverySessionToSubscribe(subscribe);
        click(host, "host");
        // waitFor polls until the status line shows that the publish callback has run.
        waitFor(() -> status(host).equals("Hosting Wi-Fi Aware. Other phone: Wi-Fi Aware / Find."));
        aware.setSessionDetached(true);
        click(finder, "find");
        waitFor(() -> status(finder).equals("Finding Wi-Fi Aware phones…"));
        // Stop closes the subscription and the attach session.
        ((ViewGroup) ((View) ReflectionHelpers.getField(finder, "find")).getParent()).getChildAt(2).performClick();
        // The framework sessions record termination in private fields, which are read here by
        // reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(subscribe, "mTerminated"));
        assertTrue(ReflectionHelpers.<Boolean>getField(session, "mTerminated"));
    }

    @Test
    public void phoneWithoutWifiAwareSaysSo() {
        NearbyActivity phone = phone(false);
        click(phone, "host");
        // With the feature switched off, hosting stops at a status message before Wi-Fi Aware is
        // touched.
        assertEquals("Wi-Fi Aware hardware unavailable or Android version too old.", status(phone));
        assertTrue(((Button) ReflectionHelpers.getField(phone, "host")).isEnabled());
    }

    /**
     * Grants the nearby permission, sets the Wi-Fi Aware feature flag, and picks the mode at
     * spinner index 4 before returning the phone.
     */
    private static NearbyActivity phone(boolean aware) {
        NearbyActivity phone = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        shadowOf(phone.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, aware);
        ((Spinner) ReflectionHelpers.getField(phone, "modes")).setSelection(4);
        return phone;
    }

    /**
     * Buttons are reached through the activity's fields named host and find.
     */
    private static void click(NearbyActivity phone, String button) {
        ((Button) ReflectionHelpers.getField(phone, button)).performClick();
    }

    private static String status(NearbyActivity phone) {
        return ((TextView) ReflectionHelpers.getField(phone, "status")).getText().toString();
    }
}
