/*
 * Turns accelerometer Y readings into a debounced upside-down flag and reports each change through
 * Callback. start registers this listener and stop unregisters it, and started prevents
 * registering twice. onSensorChanged smooths Y, maps it to a wanted state, and flips upsideDown
 * only after that state has held for HOLD_MS. applyImmediately overwrites the flag directly,
 * without calling the callback.
 */
package ru.meldario.dashboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

/** Tracks upside-down orientation. */
public final class OrientationWatcher implements SensorEventListener {
    public interface Callback {
        void onUpsideDownChanged(boolean upsideDown);
    }

    /**
     * Smoothed Y must reach +THRESHOLD or -THRESHOLD to pick a state. Values in between return
     * early and leave both the flag and the pending candidate untouched, which gives hysteresis.
     */
    private static final float THRESHOLD = 4f;
    private static final long HOLD_MS = 500;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Callback callback;

    private float filteredY = 0f;
    private boolean upsideDown = false;
    /**
     * Pending state, 0 for upright and 1 for upside down; candidateSince records when that state
     * was first seen.
     */
    private int candidate = 0;
    private long candidateSince = 0L;
    private boolean started = false;
    private boolean verbose = false;
    private long lastLog = 0L;

    public OrientationWatcher(Context context, Callback callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing service or accelerometer leaves this null, which makes start a no-op, so the
        // flag stays at its last value.
        accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        this.callback = callback;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void start() {
        if (sensorManager == null || accelerometer == null || started) return;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        started = true;
        Log.i("SmartDashboard", "orientation sensor started");
    }

    public void stop() {
        if (sensorManager == null || !started) return;
        sensorManager.unregisterListener(this);
        started = false;
        Log.i("SmartDashboard", "orientation sensor stopped");
    }

    public boolean isUpsideDown() {
        return upsideDown;
    }

    public void applyImmediately(boolean value) {
        upsideDown = value;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float y = event.values[1];
        // Exponential low-pass that moves the estimate a quarter of the way toward each reading.
        // Starting from 0 with a steady y of -9.8, filteredY goes to -2.45 and then about -4.29,
        // crossing -THRESHOLD on the second event.
        filteredY = 0.75f * filteredY + 0.25f * y;

        if (verbose) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastLog > 5000) {
                lastLog = now;
                Log.i("SmartDashboard", "sensor y=" + y + " filteredY=" + filteredY + " upsideDown=" + upsideDown);
            }
        }

        int want;
        if (filteredY >= THRESHOLD) {
            want = 0;
        } else if (filteredY <= -THRESHOLD) {
            want = 1;
        } else {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // A newly wanted state restarts the hold timer, so it must be seen again at least HOLD_MS
        // later before it takes effect.
        if (want != candidate) {
            candidate = want;
            candidateSince = now;
            return;
        }
        if (now - candidateSince < HOLD_MS) return;

        boolean next = want == 1;
        if (next != upsideDown) {
            upsideDown = next;
            Log.i("SmartDashboard", "upsideDown=" + upsideDown + " (filteredY=" + filteredY + ")");
            if (callback != null) callback.onUpsideDownChanged(upsideDown);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
