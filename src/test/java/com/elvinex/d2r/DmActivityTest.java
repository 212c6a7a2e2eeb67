/*
 * Exercises DmActivity's start-up and lifecycle: which activity the launcher resolves and how its
 * window is set up, the all-files-access gate, the engine boot line and the order of views stacked
 * over the surface, the missing-data and failure messages, save export and import on launch, and
 * what pause, stop, focus loss and surface loss send to the engine. Engine traffic is checked as
 * text in engineLog, often only the part appended after a recorded point.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DmActivityTest extends Host {
    @Test
    public void launcherShowsFullScreenSurfaceAndKeepsScreenOn() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elvinex.d2r");
        // The launcher intent is limited to this package, and its first match must be DmActivity.
        assertEquals(DmActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        launch();
        // The update check ran and did not stop the launch.
        assertTrue(ShadowLog.getLogsForTag("AV-PORT-135483").size() > 0);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup frame = (ViewGroup) field("gameFrame");
        assertEquals(frame, content().getChildAt(0));
        SurfaceView view = (SurfaceView) frame.getChildAt(0);
        assertEquals(800, view.getWidth());
        assertEquals(400, view.getHeight());
    }

    @Test
    public void withoutFileAccessHintOpensSettingsAndGrantGoesOn() throws Exception {
        AppOpsManager ops =
                RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE;
        // With the app op ignored, all-files access counts as not granted, and the launch stops at
        // the permission message.
        shadowOf(ops).setMode(op, Process.myUid(), "com.elvinex.d2r", AppOpsManager.MODE_IGNORED);
        launch();
        assertEquals(activity.getString(R.string.dmAndroidPermission), screenText());
        // Clicking the message opens the system page for this package's all-files access,
        // addressed by a package: URI.
        content().getChildAt(0).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.elvinex.d2r", settings.getDataString());
        shadowOf(ops).setMode(op, Process.myUid(), "com.elvinex.d2r", AppOpsManager.MODE_ALLOWED);
        // After the grant, a pause and resume alone lets the activity import and start the engine,
        // with no new launch.
        controller.pause().resume();
        awaitImport();
        assertNull(screenText());
        assertTrue(new File(activity.getFilesDir(), "dm/pack_info.txt").isFile());
        assertNotNull(field("touchOverlay"));
    }

    @Test
    public void engineStartGetsFoldersAndLanguageThenCamViewsAndFocus() throws Exception {
        start();
        String log = engineLog();
        // The boot line must list the internal files folder, the external files folder, the data
        // folder inside the tree and the default locale's language tag, in that order and ending
        // with a newline.
        assertTrue(log, log.contains("[dm] boot: 内部目录 " + activity.getFilesDir() + " 诊断目录 "
                + activity.getExternalFilesDir(null) + " 数据目录 " + new File(tree, "data")
                + " 语言 " + Locale.getDefault().toLanguageTag() + "\n"));
        assertTrue(log.contains("nativeFocus state=3"));
        ViewGroup frame = (ViewGroup) field("gameFrame");
        assertTrue(frame.getChildAt(1) instanceof TouchOverlay);
        assertTrue(frame.getChildAt(2) instanceof CamThreats);
        // The buttons are the last child, so they see each touch first and refuse strokes off
        // their buttons; the threats view beneath takes none, and the touch overlay gets the rest.
        assertTrue(frame.getChildAt(3) instanceof CamButtons);
    }

    @Test
    public void missingDataFolderShowsItsMessage() throws Exception {
        PackImportTest.delete(new File(tree, "data"));
        start();
        assertEquals(activity.getString(R.string.dmAndroidMissingData), screenText());
    }

    @Test
    public void launchExportsAndImportsSaves() throws Exception {
        File save = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "save/Hero/Hero.d2s");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[] {1});
        // The export marker in the tree makes the launch copy the app's saves out: exactly one
        // folder under save-export, holding Hero/Hero.d2s.
        new File(tree, "export").createNewFile();
        launch();
        File[] exports = new File(tree, "save-export").listFiles();
        assertEquals(1, exports.length);
        assertTrue(new File(exports[0], "Hero/Hero.d2s").isFile());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.dmAndroidSaveExported,
                "Download/S2X/D2R Mobile/save-export/" + exports[0].getName())));
        assertTrue(ShadowToast.showedToast(
                activity.getString(R.string.dmAndroidSaveImported, "Kestrel")));
        assertTrue(new File(activity.getFilesDir(), "save/Kestrel/Kestrel.d2s").isFile());
    }

    @Test
    public void engineFailureShowsNowAndOnLaterStarts() throws Exception {
        start();
        fromEngine("showNativeFailure", -6);
        assertEquals(activity.getString(R.string.dmAndroidGraphicsFailed), screenText());
        // A later failure replaces the shown message, and launching again still shows it.
        fromEngine("showNativeFailure", -1);
        String stopped = activity.getString(R.string.dmAndroidHostStopped);
        assertEquals(stopped, screenText());
        launch();
        assertEquals(stopped, screenText());
    }

    @Test
    public void lifecycleSendsFocusReleasesTouchesAndCancelsInput() throws Exception {
        PadInput.onTouch(); // out of a pad mode another test may have left, so touches count
        start();
        // The input request opens a dialog that stays open while the touch below is held, so the
        // pause must answer it as cancelled.
        engineCalls("showNativeInput", 1L, "", "", "", "", 16, 0, -1);
        frames(10);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String tail = touchThen(() -> {
            controller.pause();
            frames(10);
            controller.stop().start().resume();
        });
        assertTrue(tail, tail.contains("nativeTextResult id=1 confirmed=0"));
        assertTrue(tail.contains("nativeTouch count=0"));
        // The focus states alone, in the order sent.
        assertEquals("0123", tail.replaceAll("[^\n]*state=(\\d)\n|[^\n]*\n", "$1"));
        tail = touchThen(() -> activity.onWindowFocusChanged(false));
        assertTrue(tail.contains("nativeTouch count=0"));
        String before = engineLog();
        ViewGroup frame = (ViewGroup) field("gameFrame");
        // Losing the surface must reach the engine as a null surface of zero size.
        activity.surfaceDestroyed(((SurfaceView) frame.getChildAt(0)).getHolder());
        assertTrue(engineLog().substring(before.length())
                .contains("nativeSurface surface=null width=0 height=0"));
    }

    private ViewGroup content() {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /** Holds a touch, runs step and gives what the engine got from it. */
    private String touchThen(Runnable step) throws Exception {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 300, 0));
        String before = engineLog();
        // The last count=1 coming after the last count=0 means the engine holds one touch when
        // step starts; without this, a count=0 in the tail would prove nothing.
        assertTrue(before.lastIndexOf("nativeTouch count=1") > before.lastIndexOf("count=0"));
        step.run();
        return engineLog().substring(before.length());
    }
}
