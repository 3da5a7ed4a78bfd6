/*
 * Counts the steps of one workout using the device's cumulative step counter sensor. The running
 * flag, start time and baseline reading live in SharedPreferences, while the latest sensor value
 * stays in memory; steps are the latest value minus the baseline. startCounting resets the session
 * and registers the listener, the first sensor event after that stores the baseline, and
 * buildState reports the result as JSON. The methods are synchronized on the instance, which
 * WorkoutBridge also locks while stopping.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

import tech.fenvirel.nura.MainActivity;

public final class StepCounter implements SensorEventListener {
    public final SharedPreferences prefs;
    public final SensorManager sensorManager;
    public final Sensor stepSensor;
    /**
     * Whether this listener is registered; it prevents a second registration.
     */
    public boolean listening;
    /**
     * -1 means there has been no reading since construction or the last stop.
     */
    public float latestValue = -1f;

    public StepCounter(MainActivity context) {
        prefs = context.getSharedPreferences("nura_workout", Context.MODE_PRIVATE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no step counter; buildState then reports available as false.
        stepSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    public synchronized void startCounting() {
        prefs.edit().putBoolean("running", true)
            .putLong("startedAt", System.currentTimeMillis())
            .putFloat("baseline", -1f).apply();
        if (stepSensor != null && !listening)
            listening = sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public synchronized JSONObject buildState() {
        JSONObject o = new JSONObject();
        try {
            boolean running = prefs.getBoolean("running", false);
            o.put("available", stepSensor != null).put("running", running);
            if (running) {
                long startedAt = prefs.getLong("startedAt", System.currentTimeMillis());
                float baseline = prefs.getFloat("baseline", -1f);
                int steps = 0;
                if (latestValue >= 0f && baseline >= 0f) {
                    // If the sensor total drops below the baseline, as when the counter restarts
                    // after a reboot, the raw value is used. Baseline 5000 with latest 5240 gives
                    // 240; latest 120 gives 120.
                    float diff = latestValue >= baseline ? latestValue - baseline : latestValue;
                    steps = (int) Math.max(0, diff);
                }
                // sensorReady stays false until the first reading sets the baseline, and until
                // then steps is 0.
                o.put("startedAt", startedAt).put("steps", steps).put("sensorReady", baseline >= 0f);
            }
        } catch (Exception ignored) {}
        return o;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent e) {
        if (e.values == null || e.values.length == 0) return;
        latestValue = e.values[0];
        // Only the first reading of a running session becomes the baseline; later readings only
        // update latestValue.
        if (prefs.getBoolean("running", false) && prefs.getFloat("baseline", -1f) < 0f)
            prefs.edit().putFloat("baseline", latestValue).apply();
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
}
