/*
 * Tests PadInput through DmActivity's key, motion and touch dispatch: pad events become Pad,
 * PadMode and PadGlyph engine calls, and a touch returns to touch mode and shows the overlay
 * again. PadInput keeps static state, so resetPads clears its pads map and flags before each test.
 * plug adds a device to Robolectric's InputManager, device attaches it to an event, and calls
 * reads back what reached the engine, letting each test compare exact call sequences.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.util.ReflectionHelpers;

public class PadInputTest extends Host {
    /**
     * Pad source bits; events carrying them count as pad input, while the same button from a
     * keyboard source is refused near the end.
     */
    static final int PAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    @Before
    public void resetPads() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PadInput.class, "pads")).clear();
        for (String flag : new String[] {"padMode", "onL", "onR", "needCenter"}) {
            ReflectionHelpers.setStaticField(PadInput.class, flag, false);
        }
        ReflectionHelpers.setStaticField(PadInput.class, "lastButtons", -1L);
        ReflectionHelpers.setStaticField(PadInput.class, "prevButtons", 0L);
    }

    private void plug(int id, int vendor) {
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder
                .newBuilder().setId(id).setSources(PAD).setVendorId(vendor).build());
    }

    /**
     * Builds an event from device id and PAD source and dispatches it through the activity; the
     * result is whether it was consumed.
     */
    private boolean key(int id, int action, int code) {
        return activity.dispatchKeyEvent(
                device(new KeyEvent(0, 0, action, code, 0, 0, id, 0, 0, PAD)));
    }

    /**
     * One-pointer move from a joystick carrying only the X axis and the right trigger; every such
     * move must be consumed.
     */
    private void stick(int id, float x, float rt) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, rt);
        assertTrue(activity.dispatchGenericMotionEvent(device(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, id, 0,
                InputDevice.SOURCE_JOYSTICK, 0))));
    }

    /** Robolectric's events give only the device set on them, where a phone looks it up. */
    static <T extends InputEvent> T device(T event) {
        ((ShadowInputEvent) Shadow.extract(event))
                .setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    /** All pad calls and overlay events, or the pad state and mode only. */
    private String calls(boolean all) throws Exception {
        // The regex picks which calls to keep; each read returns only what arrived since the
        // previous one, which is why tests call it once first to clear the log.
        return TouchOverlayTest.calls(activity, all ? "Pad\\w*|Event" : "Pad|PadMode");
    }

    @Test
    public void padDrivesEngineAndTouchGoesBack() throws Exception {
        start();
        TouchOverlay overlay = (TouchOverlay) field("touchOverlay");
        // Vendor 0x045E yields glyph 2 and later 0x054C yields 3; vendor 0 in the second test
        // sends no PadGlyph at all.
        plug(7, 0x045E);
        calls(true);
        assertTrue(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // The first pad key sends the glyph, switches to pad mode 1, then the state with A as bit
        // 0x1.
        assertEquals("PadGlyph glyph=2;PadMode mode=1;Pad buttons=0x1 lx=0 ly=0;", calls(true));
        stick(7, 0.5f, 0);
        // X is scaled by 32767 and truncated: 0.5 gives 16383, 0.3 gives 9830, 0.2 gives 6553 and
        // 0.6 gives 19660; A is still held.
        assertEquals("Pad buttons=0x1 lx=16383 ly=0;", calls(false));
        assertEquals(View.GONE, overlay.getVisibility());

        // A tap sends mode 0 and a state with sticks zeroed, while the held A bit 0x1 is kept.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 700, 300, 0));
        }
        assertEquals("PadMode mode=0;Pad buttons=0x1 lx=0 ly=0;", calls(true));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A Sony pad joins after the first is unplugged: the next publish drops the Xbox one.
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(7);
        plug(8, 0x054C);
        // B on the new device is bit 0x2, and the glyph follows the new device's vendor.
        assertTrue(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals("PadGlyph glyph=3;PadMode mode=1;Pad buttons=0x2 lx=0 ly=0;", calls(true));
    }

    @Test
    public void stickHysteresisLatchDedupAndUnmappedKeys() throws Exception {
        start();
        plug(3, 0);
        calls(true);
        // X down then up sends 0x4 and 0x0.
        assertTrue(key(3, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        assertTrue(key(3, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        stick(3, 0.2f, 0);   // below 0.25 from rest: stays off, same state, nothing sent
        // 0.3 passes the 0.25 on-threshold and the trigger at 0.6 sets 0x200, so lx=9830 goes out;
        // the repeat sends nothing.
        stick(3, 0.3f, 0.6f);
        stick(3, 0.3f, 0.6f); // same state again
        stick(3, 0.2f, 0.6f); // above 0.15 once on
        stick(3, 0.1f, 0);
        assertEquals("PadMode mode=1;Pad buttons=0x4 lx=0 ly=0;"
                + "Pad buttons=0x0 lx=0 ly=0;Pad buttons=0x200 lx=9830 ly=0;"
                + "Pad buttons=0x200 lx=6553 ly=0;Pad buttons=0x0 lx=0 ly=0;", calls(false));

        stick(3, 0.5f, 0);
        // Touch while the stick is at 0.5 sends mode 0 and a zero state; the 0.6 move is then
        // ignored, and centring sends nothing since the state is already zero.
        PadInput.onTouch();
        stick(3, 0.6f, 0);  // still held after the touch: no way back to pad mode
        stick(3, 0, 0);
        stick(3, 0.6f, 0);  // centred first: pad mode again
        assertEquals("Pad buttons=0x0 lx=16383 ly=0;PadMode mode=0;Pad buttons=0x0 lx=0 ly=0;"
                + "PadMode mode=1;Pad buttons=0x0 lx=19660 ly=0;", calls(false));

        stick(3, 0, 0.6f);  // only the trigger held when the activity pauses: ZR is let go
        // Pausing sends a zero state, releasing the 0x200 trigger bit that was held.
        controller.pause();
        assertEquals("Pad buttons=0x200 lx=0 ly=0;Pad buttons=0x0 lx=0 ly=0;", calls(false));

        // A volume key and a pad button from a keyboard source are both left unconsumed and send
        // nothing.
        assertFalse(PadInput.onKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, 0, 0, 3, 0, 0, PAD)));
        assertFalse(PadInput.onKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BUTTON_A, 0, 0, 3, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        assertEquals("", calls(true));
    }
}
