/*
 * Shows a title, a heading line and two buttons in a scrolling column, and turns accelerometer and
 * magnetometer readings into a compass heading. onCreate looks up both sensors. When either one is
 * missing, the heading line shows a fixed message and onResume registers nothing. While the screen
 * is resumed, both sensors feed onSensorChanged, which keeps the latest three values of each and
 * recomputes the heading once both have arrived. onPause unregisters the listener.
 */
package com.norbelio.app;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The phone's compass heading, with the bundled offline directions guide. */
public final class CompassActivity extends Activity implements SensorEventListener {
    /**
     * Eight points 45 degrees apart, starting at north and turning clockwise, picked by rounding
     * heading/45.
     */
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private final float[] gravity = new float[3];
    private final float[] field = new float[3];
    /**
     * Both flags stay false until each sensor has reported once, so no heading is computed from an
     * unfilled array.
     */
    private boolean hasGravity, hasField;
    private SensorManager sensors;
    private Sensor accelerometer, magnetic;
    private TextView heading;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText("Compass");
        title.setTextSize(24);
        root.addView(title);
        heading = new TextView(this);
        heading.setTextSize(20);
        root.addView(heading);
        button(root, "Offline directions guide", () -> OfflineGuide.show(this));
        button(root, "Back to NorbeLio", this::finish);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // getSystemService can return null, which is why every later use of sensors checks it or
        // depends on the sensor null checks.
        sensors = getSystemService(SensorManager.class);
        accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetic = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        heading.setText(accelerometer == null || magnetic == null
                ? "This phone has no compass sensors. Use the offline guide with a physical compass."
                : "Hold the phone flat to read the heading…");
    }

    private void button(LinearLayout root, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        AppUi.menuButton(button);
        button.setOnClickListener(v -> action.run());
        root.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With either sensor missing nothing is registered, which also covers the case where
        // sensors itself is null.
        if (accelerometer == null || magnetic == null) return;
        sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensors.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        // One call removes this listener from both sensors.
        if (sensors != null) sensors.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { System.arraycopy(event.values, 0, gravity, 0, 3); hasGravity = true; }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) { System.arraycopy(event.values, 0, field, 0, 3); hasField = true; }
        float[] rotation = new float[9];
        // The rotation matrix can only be built once both readings exist, and getRotationMatrix
        // returns false when the readings give none. In either case the text keeps its previous
        // value.
        if (!hasGravity || !hasField || !SensorManager.getRotationMatrix(rotation, null, gravity, field)) return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // Azimuth arrives in radians from -π to π. Adding 360 after the conversion and taking the
        // remainder gives 0–359: for example -90° becomes 270, and -0.4° rounds to 360 and then to
        // 0.
        int degrees = (int) Math.round(Math.toDegrees(orientation[0]) + 360) % 360;
        // 270/45 = 6 gives W. 350/45 ≈ 7.78 rounds to 8, and % 8 wraps that to 0, which is N.
        heading.setText("Heading: " + degrees + "° " + POINTS[(int) Math.round(degrees / 45.0) % 8]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
