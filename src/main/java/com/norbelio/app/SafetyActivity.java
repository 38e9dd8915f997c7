/*
 * Drives a phone's safety-sharing session from a scrolling column of buttons. load() fetches
 * server state on a background thread and renders it. send() posts check-in, stop or SOS actions,
 * and permissions() then start() launch SafetyService in the foreground. The cached state, written
 * only on the UI thread, gates each action: while it is null, a tap only triggers another load.
 * startPending records that a start is owed across a permission request, so the result callback
 * can finish the launch.
 */
package com.norbelio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Safety sharing companion screen. API authorization is determined by the signed-in web session. */
public final class SafetyActivity extends Activity {
    final SafetyApi api = new SafetyApi();
    /**
     * One thread runs every network call in submission order, so a load and an action never
     * overlap on the shared SafetyApi and its cached token and user id.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    TextView status;
    JSONObject state;
    /**
     * This is true only between a permission request made by permissions() and its result, and the
     * callback starts monitoring only then.
     */
    boolean startPending;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        status = new TextView(this);
        root.addView(status);
        button(root, "Refresh safety status", this::load);
        button(root, "Choose friends, conditions and acceptance", () -> {
            Intent home = new Intent(this, MainActivity.class);
            home.putExtra("open_safety", true);
            startActivity(home);
        });
        button(root, "Start monitoring on this phone", this::permissions);
        button(root, "Stop this phone’s monitoring", () -> {
            stopService(new Intent(this, SafetyService.class));
            status.setText("Phone monitoring stopped. End your session to cancel its server check-in timer.");
        });
        button(root, "I am OK — check in", () -> send("checkin"));
        button(root, "End session and clear shared location", () -> send("stop"));
        button(root, "Send SOS", () ->
                new AlertDialog.Builder(this).setTitle("Send an SOS now?")
                        .setMessage("An alert will be made available to designated friends who accepted SOS alerts. This does not call emergency services or confirm a friend sees it.")
                        .setPositiveButton("Send SOS", (d,w) -> send("sos"))
                        .setNegativeButton("Cancel", null).show());
        button(root, "Back", this::finish);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // This first load fills status and caches the state that every action button depends on.
        load();
    }

    void button(LinearLayout root, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        AppUi.menuButton(button);
        button.setOnClickListener(v -> action.run());
        root.addView(button);
    }

    void load() {
        status.setText("Loading your selected safety settings…");
        io.execute(() -> {
            try {
                JSONObject v = api.state();
                runOnUiThread(() -> {
                    state = v;
                    JSONObject s = v.optJSONObject("settings");
                    // An armed value of 1 shows the expiry, otherwise no session. Each enabled
                    // condition adds its label, so with only low_battery set the line reads
                    // "Conditions: low battery ".
                    String session = s.optInt("armed") == 1 ? "Session active until " + s.optString("expires_at") + " UTC" : "No session running";
                    status.setText(session + "\nConditions: " +
                            (s.optInt("missed_checkin")==1 ? "missed check-in " : "") +
                            (s.optInt("low_battery")==1 ? "low battery " : "") +
                            (s.optInt("leaving_area")==1 ? "leaving area" : "") + "\n" +
                            SafetyService.status +
                            "\nMonitoring needs an internet connection. Battery saving, GPS, app termination and system sound settings can prevent detection or alarms.");
                });
            } catch (Exception e) {
                // Any failure, including lost sign-in, leaves the previously cached state
                // untouched and shows the sign-in hint.
                runOnUiThread(() -> status.setText("Sign in and open Safety sharing to set up contacts and a session. Safety monitoring is unavailable."));
            }
        });
    }

    void permissions() {
        // With no cached state the tap only reloads, and the user must tap again once the state
        // arrives.
        if (state == null) { load(); return; }
        JSONObject s = state.optJSONObject("settings");
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        // Location is asked for only for an armed session that shares location or watches for
        // leaving the area. Both coarse and fine are requested because the user may grant only
        // coarse, which start() also accepts.
        if (s.optInt("armed") == 1 && (s.optInt("share_location")==1 || s.optInt("leaving_area")==1) &&
                checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            needed.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!needed.isEmpty()) {
            startPending = true;
            // start() runs from the result callback whatever the user chose. A denied request only
            // turns off the location extra there.
            requestPermissions(needed.toArray(new String[0]), 201);
        } else start();
    }

    void start() {
        JSONObject s = state == null ? null : state.optJSONObject("settings");
        // The extra is worked out from the current grants rather than from what was requested, so
        // a denied location request passes location=false.
        boolean locationRelevant = s != null && s.optInt("armed") == 1 && (s.optInt("share_location")==1 || s.optInt("leaving_area")==1);
        Intent service = new Intent(this, SafetyService.class)
                .putExtra("location", locationRelevant && (
                        checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        try {
            startForegroundService(service);
            status.setText("Phone monitoring started. Use Stop monitoring to stop the device, or End session to cancel all automatic conditions.");
        } catch (Exception e) { status.setText("Monitoring could not start. Keep the Safety sharing page open or retry while this app is visible."); }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 201 && startPending) { startPending = false; start(); }
    }

    void send(String action) {
        if (state == null) { load(); return; }
        io.execute(() -> {
            try {
                // Fresh settings are fetched instead of using the cached state, so the revision
                // and session id sent match the server's current values.
                JSONObject s = api.state().getJSONObject("settings");
                JSONObject params = new JSONObject()
                        .put("action", action)
                        .put("revision", s.get("revision"));
                // Check-in and stop name the session, while an SOS carries a new random token on
                // each tap instead.
                if (!action.equals("sos")) params.put("session_id", s.optString("session_id"));
                else params.put("client_token", UUID.randomUUID().toString());
                api.action(params);
                // Once the server accepts a stop, the local service is stopped too, and then the
                // screen reloads.
                if (action.equals("stop")) stopService(new Intent(this, SafetyService.class));
                runOnUiThread(this::load);
            } catch (Exception e) {
                runOnUiThread(() -> status.setText("Action failed. No alert delivery is confirmed. Refresh your session or sign in again."));
            }
        });
    }

    /**
     * shutdownNow interrupts a running request and drops queued ones when the screen is destroyed.
     */
    @Override public void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
