/*
 * Tests the calls the engine makes into the activity: name, text and quantity input dialogs and
 * the single answer each sends back, the diagnostics share that writes a log file and opens a
 * chooser, and the drop haptic with and without a vibrator. Answers are compared as the text
 * answers returns for TextResult calls.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

public class EngineCallsTest extends Host {
    private String answers() throws Exception {
        return TouchOverlayTest.calls(activity, "TextResult");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void nameDialogCleansChecksAndAnswersOnce() throws Exception {
        start();
        answers();
        fromEngine("showNativeInput", 7L, "", "Pick", "max 16", "-ab1c", 16, 1, -1);
        AlertDialog dialog = dialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dmNameTitle), shadowOf(dialog).getTitle());
        assertEquals("Pick\nmax 16\n" + activity.getString(R.string.dmNameRule),
                shadowOf(dialog).getMessage());
        // The initial text is cleaned before it is shown: the digit in -ab1c is dropped, leaving
        // -abc, which starts with a hyphen and gets the edge error with OK disabled.
        assertEquals("-abc", field(dialog).getText().toString());
        assertEquals(activity.getString(R.string.dmNameEdge), field(dialog).getError());
        assertFalse(ok.isEnabled());
        field(dialog).setText("x");
        assertEquals(activity.getString(R.string.dmNameTooShort), field(dialog).getError());
        assertFalse(ok.isEnabled());
        field(dialog).setText("K3es-t_ra");
        // Typed text is cleaned too: the digit and underscore of K3es-t_ra go, giving Kes-tra,
        // which clears every error and enables OK.
        assertEquals("Kes-tra", field(dialog).getText().toString());
        assertTrue(ok.isEnabled());
        ok.performClick();
        frames(50);
        assertFalse(dialog.isShowing());
        // OK sends one confirmed answer carrying the cleaned text.
        assertEquals("TextResult id=7 confirmed=1 text=Kes-tra;", answers());
    }

    @Test
    public void textAndQuantityDialogsAnswerOnceAndRefuseWhenBusyOrGone() throws Exception {
        start();
        answers();
        fromEngine("showNativeInput", 8L, "Note", "", "", "hello world", 5, 0, -1);
        AlertDialog text = dialog();
        assertEquals("Note", shadowOf(text).getTitle());
        // The given title is kept, and the text is cut to the limit of 5: hello world becomes
        // hello.
        assertEquals("hello", field(text).getText().toString());
        fromEngine("showNativeInput", 9L, "", "", "", "1", 5, 0, 99);
        // A second request while a dialog is open is answered at once as cancelled with empty
        // text; the open dialog keeps its own id 8.
        assertEquals("TextResult id=9 confirmed=0 text=;", answers());
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(50);
        assertEquals("TextResult id=8 confirmed=1 text=hello;", answers());

        fromEngine("showNativeInput", 10L, "", "", "", "2a50", 5, 0, 99);
        AlertDialog quantity = dialog();
        assertEquals(activity.getString(R.string.dmQtyTitle), shadowOf(quantity).getTitle());
        assertEquals(activity.getString(R.string.dmAndroidQuantityRange, 99),
                shadowOf(quantity).getMessage());
        // A last argument of 99 makes a quantity dialog; 2a50 is shown as 99, the cap its message
        // also states.
        assertEquals("99", field(quantity).getText().toString());
        quantity.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        frames(50);
        assertFalse(quantity.isShowing());
        assertEquals("TextResult id=10 confirmed=0 text=;", answers());

        controller.pause().stop().destroy();
        fromEngine("showNativeInput", 11L, "", "", "", "", 5, 0, -1);
        // Once the activity is destroyed, a request gets an immediate cancelled answer instead of
        // a dialog.
        assertEquals("TextResult id=11 confirmed=0 text=;", answers());
    }

    @Test
    public void shareDiagnosticsWritesLogAndOpensChooser() throws Exception {
        start();
        File log = new File(activity.getCacheDir(), "boot.log");
        Files.write(log.toPath(), (ShareLog.RUN_START + " one\nold line\n"
                + ShareLog.RUN_START + " two\nnew line\n").getBytes(StandardCharsets.UTF_8));
        fromEngine("shareDiagnostics", log.getPath());
        Intent chooser = null;
        // The chooser appears only after a delay, so the loop sleeps and runs frames until a
        // started activity shows up, for at most 500 rounds.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10);
            frames(50);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        File[] files = new File(activity.getCacheDir(), "sharelog").listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // Dots in the file-name format are escaped first; then the first %@ must be the literal
        // 1.0 and the second eight digits, an underscore and six digits. replaceFirst needs the
        // doubled backslashes because its replacement text treats a backslash as an escape, while
        // replace takes it literally.
        assertTrue(name, name.matches(activity.getString(R.string.dmShareLogFile)
                .replace(".", "\\.").replaceFirst("%@", "1\\\\.0").replace("%@", "\\d{8}_\\d{6}")));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("D2R Mobile Diagnostics\n"));
        // The later run's lines must come before the earlier run's.
        assertTrue(text, text.indexOf("new line") < text.indexOf("old line"));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file goes out as a content URI under the sharelog authority, with read permission
        // granted.
        assertEquals(Uri.parse("content://com.elvinex.d2r.sharelog/" + name),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void dropHapticVibratesOrLogsNoVibrator() throws Exception {
        launch();
        Vibrator vibrator =
                activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        fromEngine("dropHaptic", 2);
        // Robolectric keeps a predefined effect as its segments, not as getEffectId().
        assertEquals("[Prebaked{effect=HEAVY_CLICK, strength=MEDIUM, fallback=true}]",
                "" + getStaticField(ShadowVibrator.class, "vibrationEffectSegments"));
        // Tier 2 plays as a heavy click at medium strength with media usage.
        assertEquals(VibrationAttributes.USAGE_MEDIA, ((VibrationAttributes)
                shadowOf(vibrator).getVibrationAttributesFromLastVibration()).getUsage());

        shadowOf(vibrator).setHasVibrator(false);
        fromEngine("dropHaptic", 2);
        // Without a vibrator, the tier is logged under the dm tag instead.
        assertTrue(ShadowLog.getLogsForTag("dm").stream()
                .anyMatch(entry -> entry.msg.equals("drop haptic tier=2: no vibrator")));
    }
}
