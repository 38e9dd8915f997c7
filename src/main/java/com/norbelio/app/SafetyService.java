/*
 * Runs as a foreground service that schedules report on a single background thread. The first run
 * is immediate, and each later run starts INTERVAL_MS after the previous one ends. Each report
 * reads the session settings through SafetyApi and stops the service when nothing is armed.
 * Otherwise it posts the battery level and, when the start intent asked for location, the newest
 * last known position. The static status is written from the timer thread and from the lifecycle
 * methods, and the safety screen reads it.
 */
package com.norbelio.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The phone's side of safety monitoring: in the foreground, it reports this phone to the armed
 * session at a fixed interval and stops itself when no session is armed or sign-in is lost.
 */
public final class SafetyService extends Service {
    /** One plain line for the safety screen. */
    static volatile String status = "Phone monitoring is off.";
    /**
     * This is the delay between the end of one report and the start of the next, because the
     * schedule uses fixed delay.
     */
    static final long INTERVAL_MS = 60_000;
    private final SafetyApi api = new SafetyApi();
    private ScheduledExecutorService timer;
    /**
     * Written on the main thread in onStartCommand and read on the timer thread in report, so it
     * is volatile.
     */
    private volatile boolean location;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command reads the flag again, so a later start turns location on or off for
        // the following reports without a new timer.
        location = intent != null && intent.getBooleanExtra("location", false);
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists is allowed, so repeated start commands can
        // run this line each time.
        notifications.createNotificationChannel(new NotificationChannel("safety", "Safety monitoring", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "safety")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Safety monitoring is active")
                .setContentText("NorbeLio reports this phone to your safety session.")
                .setOngoing(true)
                .build();
        // The location type is claimed only when reports will read a position; data sync is always
        // included.
        startForeground(1, notification, location
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Only the first start creates the timer. Later starts refresh the notification and the
        // location flag, and leave the schedule as it is.
        if (timer == null) {
            status = "Phone monitoring is active. No report sent yet.";
            timer = Executors.newSingleThreadScheduledExecutor();
            timer.scheduleWithFixedDelay(this::report, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        // After the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    private void report() {
        try {
            JSONObject s = api.state().getJSONObject("settings");
            // optInt gives 0 for a missing field, so settings without armed count as unarmed and
            // end the service.
            if (s.optInt("armed") != 1) { end("Phone monitoring stopped: no session is running."); return; }
            // The revision is copied from the settings as it stands. If it is missing, get throws,
            // and that falls to the generic catch below, so the timer keeps running.
            JSONObject form = new JSONObject()
                    .put("action", "report")
                    .put("revision", s.get("revision"))
                    .put("session_id", s.optString("session_id"))
                    .put("battery", getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            // A position is looked up only when location was asked for. Even then, no provider
            // having a fix leaves the coordinates out of the form.
            Location last = location ? lastLocation() : null;
            if (last != null) form.put("latitude", last.getLatitude()).put("longitude", last.getLongitude());
            api.action(form);
            status = "Phone monitoring is active. Last report at " + DateFormat.getTimeInstance().format(new Date()) + ".";
        } catch (SafetyApi.AccessLost e) {
            // Only lost sign-in ends the service. Every other failure keeps the timer and waits
            // for the next run.
            end("Phone monitoring stopped: sign-in was lost. Sign in again, then restart it.");
        } catch (Exception e) {
            status = "Phone monitoring is active, but the last report failed. It retries shortly.";
        }
    }

    /** The newest last known location of the enabled providers. */
    @SuppressLint("MissingPermission")
    private Location lastLocation() {
        LocationManager locations = getSystemService(LocationManager.class);
        Location best = null;
        // Only enabled providers are asked. The fix with the latest time wins, and null is
        // returned when none has one.
        for (String provider : locations.getProviders(true)) {
            Location candidate = locations.getLastKnownLocation(provider);
            if (candidate != null && (best == null || candidate.getTime() > best.getTime())) best = candidate;
        }
        return best;
    }

    /**
     * Called from the timer thread inside report. shutdown lets that run finish but schedules no
     * more, and stopSelf then leads to onDestroy.
     */
    private void end(String why) {
        status = why;
        timer.shutdown();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // When end already shut the timer down, its reason stays in status. Any other destroy
        // resets the text to off.
        if (timer != null && !timer.isShutdown()) status = "Phone monitoring is off.";
        // shutdownNow also interrupts a report that is still running.
        if (timer != null) timer.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
