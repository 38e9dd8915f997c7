package com.norbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Robolectric tests of the compass screen. They cover the heading computed from fed sensor events
 * and the listeners dropped on pause, the message on a phone without sensors, and the offline
 * guide dialog with its link handling. find walks a view tree depth first, and MainActivityTest
 * reuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {
    /**
     * A null text matches any view of the type. Otherwise the view is cast to TextView and its
     * text must start with the prefix, so a text can only be given for TextView kinds. Children
     * are searched in order, and the first match found is returned; null means no match.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().startsWith(text))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void headingFollowsTheSensorsWhileResumed() {
        // The sensors are added to the application's manager before the activity is built, so
        // onCreate finds both and onResume registers the listener.
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), TextView.class, "Compass").performClick();
        // The compass activity is built from the intent MainActivity started when Compass was
        // clicked, so the menu path is tested too.
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Gravity along z alone means the phone lies flat with its face up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        // North lies to the phone's right, so its top points west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{20, 0, -40}).build());
        // The azimuth works out to -90°. Adding 360 gives 270, and 270/45 = 6 picks W.
        assertEquals("Heading: 270° W", find(controller.get().getWindow().getDecorView(), TextView.class, "Heading").getText().toString());
        controller.pause();
        // After pause no listener is left on the shadow manager.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void phoneWithoutSensorsSaysSo() {
        CompassActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // No sensors are added in this test, so getDefaultSensor finds none and the fallback text
        // shows.
        assertTrue(find(activity.getWindow().getDecorView(), TextView.class, "This phone has no compass sensors") != null);
    }

    @Test
    public void guideShowsTheBundledPageAndOpensOnlyAllowlistedTappedHttpsLinks() {
        CompassActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), TextView.class, "Offline directions guide").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Offline directions guide", shadowOf(dialog).getTitle().toString());
        WebView view = find(dialog.getWindow().getDecorView(), WebView.class, null);
        // The guide page is loaded with loadDataWithBaseURL, and the check looks for its header,
        // its style rule and the no-compass section.
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<header>") && page.contains("main{padding") && page.contains("Without a compass"));
        String good = "https://www.nps.gov/articles/navigation.htm";
        // A tapped https link to the allowed host returns true and starts an outside VIEW intent
        // with that exact URL.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(good, true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(good, opened.getDataString());
        // A foreign host, plain http and an extra port are each tapped and must open nothing. The
        // allowed link without a tap opens nothing either, and every case still returns true, so
        // the WebView never follows it.
        for (String url : new String[]{"https://evil.example/", "http://www.nps.gov/", "https://www.nps.gov:8443/", good}) {
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, !url.equals(good))));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * Builds a main-frame GET request that is not a redirect and has no headers, with the tap flag
     * as given.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
