/*
 * Runs the app once under Robolectric and prints what it shows: the screen text or engine state,
 * any toasts, one held touch on the overlay, a screenshot, and the texts of two home-screen
 * widgets. The widgets are created while the activity still runs, and they and the engine log are
 * read only after it has paused and stopped and the main looper has been idled.
 */
package com.elvinex.d2r;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.d2r.widget.HeroWidget2x2Provider;
import com.elvinex.d2r.widget.HeroWidget4x2Provider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric the way a phone does and prints what a user would see. It is
 * not part of the test command; the README gives the command that runs it. -Ddownload=DIR takes
 * DIR as the Download folder instead of one laid out from stubs/download.
 */
public class AppRun extends Host {
    @Test
    public void run() throws Exception {
        String download = System.getProperty("download");
        if (download != null) {
            Path storage = Files.createTempDirectory("storage");
            // The public storage folder becomes a fresh temporary folder whose Download entry is a
            // symbolic link to DIR, so the app finds DIR's contents at the usual Download path
            // without copying them.
            Files.createSymbolicLink(storage.resolve("Download"), Path.of(download).toAbsolutePath());
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        }
        start();
        String screen = screenText();
        // With no message on screen, the activity's started field tells whether the engine came
        // up.
        System.out.println("== Screen: " + (screen != null ? screen : "the game, engine started: "
                + field("started")));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("== Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }

        TouchOverlay overlay = (TouchOverlay) field("touchOverlay");
        if (overlay != null) {
            float density = overlay.getResources().getDisplayMetrics().density;
            float[] layout = layout();
            // Layout entries 4 and 5 are in dp; times the density they give the pixel point the
            // printout calls the attack button.
            float x = layout[4] * density, y = layout[5] * density;
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // layout() is read again after the down, so entry 8 shows the flag as the touch left
            // it.
            System.out.println("== Touched attack at " + x + "," + y + " px: active flag " + layout()[8]);
            frames(50);
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            frames(50);
        }

        File shot = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // The whole decor view is drawn, so the image holds every overlay over the game
            // surface; PNG is lossless, so the quality 100 changes nothing.
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + shot.getAbsolutePath());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int small = widgets.createWidget(HeroWidget2x2Provider.class, R.layout.widget_2x2);
        int large = widgets.createWidget(HeroWidget4x2Provider.class, R.layout.widget_4x2);
        controller.pause().stop();
        // Half a second of real time, then idling the main looper, lets work queued during pause
        // and stop run before the log and widgets are read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Engine log (" + engineLog().length() + " bytes, per-frame polls left out):");
        for (String line : engineLog().split("\n")) {
            // The word boundary keeps other calls sharing a prefix: nativeCamTurn is printed,
            // since Turn is not one of the listed names.
            if (!line.matches(".*native(Layout|ViewRect|CamActive|CamMode|CamStyle|CamAim|CamHeading|CamThreats)\\b.*")) {
                System.out.println("   " + line);
            }
        }
        System.out.println("== 2x2 widget: " + texts(widgets.getViewFor(small)));
        System.out.println("== 4x2 widget: " + texts(widgets.getViewFor(large)));
    }

    private static String texts(View view) {
        // Depth first in child order: a hidden view drops its whole subtree, and each visible
        // TextView adds its text and a " | " separator.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
