package com.elvinex.d2r;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

/// Turns the engine's camera with the gyroscope. start takes the mode from nativeCamSensor: while
/// it is nonzero, the yaw rate is integrated over each event's interval and sent to the engine in
/// degrees (nativeCamTurn, positive turns right). Without a gyroscope nothing happens.
final class CamSensor implements SensorEventListener {
    private final Context context;
    private final SensorManager sensors;
    private final Sensor gyroscope;
    private boolean listening;
    private long lastNanos; // timestamp of the previous event, 0 before the first
    private float sign;

    CamSensor(Context context) {
        this.context = context;
        sensors = context.getSystemService(SensorManager.class);
        gyroscope = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
    }

    void start(int mode) {
        if (mode == 0) {
            stop();
            return;
        }
        if (listening || gyroscope == null) return;
        // Held in landscape, the device's x axis is the vertical one, so yaw is the rate around x;
        // its sign depends on which way the device is turned.
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        Display display = displays != null ? displays.getDisplay(Display.DEFAULT_DISPLAY) : null;
        sign = display != null && display.getRotation() == Surface.ROTATION_270 ? 1f : -1f;
        lastNanos = 0;
        listening = sensors.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
    }

    void stop() {
        if (!listening) return;
        sensors.unregisterListener(this);
        listening = false;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (lastNanos != 0) {
            // Radians per second times seconds, e.g. 0.5 rad/s over 20 ms is about 0.57 degrees.
            float seconds = (event.timestamp - lastNanos) / 1e9f;
            float degrees = (float) Math.toDegrees(sign * event.values[0] * seconds);
            if (degrees != 0) DmActivity.nativeCamTurn(degrees);
        }
        lastNanos = event.timestamp;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
