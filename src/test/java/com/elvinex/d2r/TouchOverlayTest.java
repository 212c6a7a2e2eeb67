/*
 * Drives the touch overlay inside a started activity and checks what reaches the native engine by
 * reading the [dm] native lines found in boot.log. The tests draw the overlay to a bitmap,
 * dispatch hand-built MotionEvents, apply display cutout insets and dump the overlay art to PNG
 * files. calls both filters the log and truncates it, so each later reading sees only lines
 * written after it. start, launch, layout, draw, field and engineLog come from Host.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowInsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.Test;

public class TouchOverlayTest extends Host {
    /** The engine calls named native(which) since the last look, shortened; clears the log. */
    static String calls(DmActivity activity, String which) throws IOException {
        Path log = new File(activity.getExternalFilesDir(null), "boot.log").toPath();
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(log)) {
            // matches needs the whole line to fit; with which empty the pattern asks for a space
            // right after native, which the nativeEvent, nativeTouch and nativeResize lines lack,
            // so calls(activity, "") only clears the log.
            if (line.matches("\\[dm\\] native(" + which + ") .*")) {
                // Drops the prefix and everything from the first cx=, xs= or rx= on, so "[dm]
                // nativeTouch count=1 ids=[0] xs=[...]" becomes "Touch count=1 ids=[0]".
                out.append(line.replaceAll("\\[dm\\] native| (cx|xs|rx)=.*", "")).append(';');
            }
        }
        Files.write(log, new byte[0]);
        return out.toString();
    }

    /**
     * Builds a touchscreen event with one pointer per id; xy holds x, y pairs in pointer order, so
     * it needs twice as many values as ids, and both event times are 0 with precisions of 1.
     */
    static MotionEvent touch(int action, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void overlayDrawsSendsTouchesTakesInsetsAndHides() throws Exception {
        start();
        PadInput.onTouch();
        TouchOverlay overlay = (TouchOverlay) field("touchOverlay");
        float[] l = layout();
        float x = l[4], y = l[5];
        Bitmap shown = draw(overlay);
        // Shifting right by 24 leaves the alpha byte, so a nonzero value means the overlay painted
        // something at the control point taken from layout()[4] and [5].
        assertNotEquals(0, shown.getPixel((int) x, (int) y) >>> 24);
        // The HUD base image (design x 934..1934, y 1120..1320) in a 400 px high view.
        assertNotEquals(0, shown.getPixel(300, 398) >>> 24);

        calls(activity, "");
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {0}, x, y));
        // The engine gets the pixel position as cx, cy in nativeEvent and the same point divided
        // by the 800 x 400 view size in nativeTouch.
        assertEquals(String.format(Locale.ROOT, "[dm] nativeEvent action=0 id=0 cx=%.3f cy=%.3f"
                + " held=0\n[dm] nativeTouch count=1 ids=[0] xs=[%.3f] ys=[%.3f]\n",
                x, y, x / 800, y / 400), engineLog());
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new int[] {0}, x, y));

        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 40, 20)).build());
        assertTrue(engineLog().contains("nativeResize w=800.000 h=400.000 left=30.000"
                + " right=40.000 bottom=20.000"));
        // With a 40 px right cutout the control's x moves left by exactly 40, keeping its distance
        // from the right edge, while the 30 px left inset does not move it.
        assertEquals(x - 40, layout()[4], 0.001f);

        overlay.setDebugNoHud(true);
        Bitmap hidden = draw(overlay);
        // A fresh ARGB_8888 bitmap is fully transparent, so sameAs shows that nothing at all was
        // drawn with the HUD turned off.
        assertTrue(hidden.sameAs(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void pointersTakeFreeSlotsAndCancelReleasesThem() throws Exception {
        start();
        PadInput.onTouch();
        calls(activity, "");
        // POINTER_DOWN for the pointer at index 1, the index being packed into the action bits
        // above ACTION_POINTER_INDEX_SHIFT.
        int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {4}, 400, 300));
        activity.dispatchTouchEvent(touch(second, new int[] {4, 9}, 400, 300, 500, 350));
        // With no index bits the index is 0, so this lifts Android id 4 and frees engine slot 0.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new int[] {4, 9},
                400, 300, 500, 350));
        // The new Android id 2 sits at index 1 and takes the freed slot 0, while id 9 keeps slot
        // 1.
        activity.dispatchTouchEvent(touch(second, new int[] {9, 2}, 500, 350, 600, 200));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[] {9, 2},
                500, 350, 600, 200));
        String seen = calls(activity, "Event|Touch");
        // Engine ids are slots rather than Android ids; action 0 is down, 2 up and 3 cancel, and a
        // cancel sends one cancel event per live slot before an empty nativeTouch, while
        // startsWith leaves room for later lines.
        assertTrue(seen, seen.startsWith("Event action=0 id=0;Touch count=1 ids=[0];"
                + "Event action=0 id=1;Touch count=2 ids=[0,1];"
                + "Event action=2 id=0;Touch count=1 ids=[1];"
                + "Event action=0 id=0;Touch count=2 ids=[0,1];"
                + "Event action=3 id=0;Event action=3 id=1;Touch count=0 ids=[];"));
    }

    @Test
    public void dumpArtWritesPngsOrFailsWithoutArt() throws Exception {
        launch();
        File out = new File(activity.getCacheDir(), "art");
        new TouchOverlay(activity, null, null).dumpArt(out);
        String[] names = out.list();
        // Fifteen files: eight button variants (h, e and p each 0 or 1), two sockets, two joystick
        // bases, two thumbs and one silver image.
        assertEquals(15, names.length);
        for (String name : names) {
            assertTrue(name, name.matches("(button_h[01]e[01]p[01]|socket_h[01]"
                    + "|joybase_a[01]|joythumb_a[01]|silver0)\\.png"));
            Bitmap png = BitmapFactory.decodeFile(new File(out, name).getPath());
            // Expected widths in pixels per image kind; buttons and sockets are 80.
            int size = name.startsWith("joybase") ? 120 : name.startsWith("joythumb") ? 46
                    : name.startsWith("silver") ? 128 : 80;
            assertEquals(name, size, png.getWidth());
        }

        // Removing one source image from the installed overlay art makes dumpArt fail.
        File socket = new File(activity.getFilesDir(), "dm/overlay/touchart/dm_mobile_socket.png");
        assertTrue(socket.delete());
        File none = new File(activity.getCacheDir(), "none");
        try {
            new TouchOverlay(activity, null, null).dumpArt(none);
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            assertEquals("overlay art missing", expected.getMessage());
        }
        // The failed dump leaves no output directory behind.
        assertFalse(none.exists());
    }
}
