/*
 * Checks the camera helpers against the engine through the activity: gyroscope events turn the
 * heading by the integrated rate with a sign set by display rotation, held turn buttons turn at a
 * capped rate and let other touches through, and threat markers land at the ring position and
 * level colour the views compute. Headings are compared through turned, so each check is a signed
 * difference rather than an absolute angle.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class CameraTest extends Host {
    private static float heading() {
        float[] out = new float[1];
        DmActivity.nativeCamHeading(out);
        return out[0];
    }

    /** The signed turn since from, in (-180, 180]. */
    private static float turned(float from) {
        // Adding 540 keeps the operand of % positive for headings in [0, 360); e.g. from 10 to
        // heading 19: (540 + 10 - 19) % 360 = 171, and 180 - 171 = 9.
        return 180 - ((540 + from - heading()) % 360);
    }

    private void touch(int action, float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    @Test
    public void gyroscopeTurnsTheCameraWhileResumed() throws Exception {
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors().addSensor(gyro);
        start();
        for (int rotation : new int[] {Surface.ROTATION_90, Surface.ROTATION_270}) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
            // Pausing and resuming around each rotation is needed because the sign is read only
            // when listening starts; the pause also checks that no listener stays registered.
            controller.pause();
            assertTrue(sensors().getListeners().isEmpty());
            controller.resume();
            float from = heading();
            // 0.5 rad/s over 1 s, the first event only starts the interval.
            for (long second = rotation * 10; second < rotation * 10 + 2; second++) {
                sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                        .setValues(new float[] {0.5f, 0, 0}).setTimestamp(second * 1_000_000_000L).build());
            }
            // 0.5 rad over the one-second interval is 28.648 degrees, positive only for
            // ROTATION_270.
            assertEquals(rotation == Surface.ROTATION_270 ? 28.648f : -28.648f, turned(from), 0.01f);
        }
    }

    @Test
    public void buttonsTurnWhileHeldAndPassOtherTouches() throws Exception {
        start();
        View buttons = (View) field("camButtons");
        // For an 800-pixel-wide view at density 1, (510, 64) is the right button's centre (400 +
        // 110, 64), so the touch below holds the right button and turns clockwise.
        assertNotEquals(0, Color.alpha(draw(buttons).getPixel(510, 64)));
        float from = heading();
        touch(MotionEvent.ACTION_DOWN, 510, 64);
        frames(500);
        // One poll a frame: its step is capped at 0.1 s, then 90 degrees a second.
        assertEquals(9, turned(from), 0.01f);
        frames(50);
        // The extra 50 ms adds 0.05 × 90 = 4.5 degrees to the 9.
        assertEquals(13.5f, turned(from), 0.01f);
        touch(MotionEvent.ACTION_UP, 510, 64);
        from = heading();
        frames(200);
        assertEquals(0, turned(from), 0);
        assertFalse(engineLog().contains("nativeEvent"));
        // Off the buttons the down is refused by the buttons view and reaches the touch overlay,
        // which passes it to the engine as action 0.
        touch(MotionEvent.ACTION_DOWN, 700, 300);
        assertTrue(engineLog().contains("nativeEvent action=0"));
        controller.pause();
        int polls = engineLog().split("nativeCam").length;
        frames(200);
        // Equal counts of nativeCam pieces show that no camera poll ran while paused.
        assertEquals(polls, engineLog().split("nativeCam").length);
    }

    @Test
    public void threatsAreMarkedByLevelWithoutGyroscope() throws Exception {
        start();
        assertTrue((boolean) field("started"));
        assertTrue(sensors().getListeners().isEmpty());
        View threats = (View) field("camThreats");
        Bitmap shot = draw(threats);
        float cx = shot.getWidth() / 2f, cy = shot.getHeight() / 2f, reach = Math.min(cx, cy);
        float[][] world = {{30, 0.4f, 0xffe8d44a}, {150, 0.7f, 0xffe88a2a}, {260, 0.9f, 0xffe03020}};
        for (float[] threat : world) {
            // These bearings are relative to the world, so the marker sits at bearing minus
            // heading on CamThreats' ring; its anchor point lies inside the triangle, so that
            // pixel has the level's exact colour.
            double bearing = Math.toRadians(threat[0] - heading());
            float ring = reach * (0.25f + 0.7f * threat[1]);
            assertEquals((int) threat[2], shot.getPixel((int) (cx + Math.sin(bearing) * ring),
                    (int) (cy - Math.cos(bearing) * ring)));
        }
        // Not clickable and with no touch handler of its own, the threats view returns false,
        // leaving the touch to views beneath.
        assertFalse(threats.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, cx, cy, 0)));
    }
}
