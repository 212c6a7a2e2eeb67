/*
 * Hosts a native engine inside an Android activity. onResume, surfaceChanged and the end of a pack
 * import all call startHost, and each call gets as far as current conditions allow: it checks for
 * a recorded boot failure, file access and a pending import, then runs a one-time save transfer,
 * copies the asset pack from public Downloads into private storage, loads the dm library, builds
 * the touch overlay and finally calls nativeStart once the surface is valid and sized. Lifecycle
 * callbacks forward focus states, surface changes and the display refresh rate to native code, and
 * they start or stop the cam views. Static entry points reach the live activity through a weak
 * reference and hop to the UI thread for failure screens, haptics, log sharing and text input
 * dialogs.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.text.Editable;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import org.lorvolin.port135483.Entry;

public class DmActivity extends Activity
        implements SurfaceHolder.Callback, DisplayManager.DisplayListener {

    /**
     * Written by showNativeFailure from any thread, hence volatile, and read by startHost and
     * onResume. Once it is nonzero, startHost shows the failure screen instead of starting.
     * Nothing in this class resets it, so it lasts for the life of the process.
     */
    private static volatile int bootFailure;

    /**
     * Weak, so a destroyed activity is not kept alive by the static entry points. onCreate
     * replaces it, and onDestroy clears it only while it still points at that instance, so an
     * older instance being destroyed cannot drop a newer one.
     */
    private static WeakReference<DmActivity> current = new WeakReference<>(null);
    /**
     * Every entry must exist in the source pack, or importPack throws "missing <item>" before it
     * copies anything. Items are renamed into place in this order, with the optional items before
     * pack_info.txt, so pack_info.txt lands after the data items it describes.
     */
    private static final String[] IMPORT_ITEMS = {
            "out",
            "shaders",
            "overlay",
            "derived.tsv",
            "pack_info.txt",
    };
    // Copied when present in the pack, removed from the local copy otherwise.
    private static final String[] OPTIONAL_ITEMS = {
            "overlay_variants",
    };

    /**
     * A negative return means failure: startHost maps -2 to -5, -9 and -10 to specific messages
     * and shows any other negative value inside a generic message.
     */
    static native int nativeStart(String storage, String diagnosticsDir,
            String dataDir, String language);
    static native void nativeSurface(Object surface, int width, int height);
    static native void nativeRefresh(float hz);
    static native void nativeFocus(int state);
    static native void nativePad(long buttons, int lx, int ly, int rx, int ry);
    static native void nativePadGlyph(int glyph);
    static native void nativePadMode(int mode);
    /**
     * releaseTouches calls this with count 0 and empty arrays, meaning no pointers remain.
     */
    static native void nativeTouch(int count, int[] ids, float[] xs, float[] ys);
    static native int nativeCamThreats(float[] out);
    static native int nativeCamActive();
    static native int nativeCamAim(float[] out);
    static native int nativeCamStyle();
    static native int nativeCamHeading(float[] out);
    static native int nativeCamMode();
    static native void nativeCamTurn(float dx);
    static native int nativeCamSensor();
    /**
     * Answers the text request identified by requestId; the dialog code below sends exactly one
     * answer per request.
     */
    static native void nativeTextResult(long requestId, boolean confirmed, String text);

    private DisplayManager displays;
    private SurfaceView view;
    private FrameLayout gameFrame;
    private TouchOverlay touchOverlay;
    private CamThreats camThreats;
    private CamButtons camButtons;
    private CamSensor camSensor;
    /**
     * Set only after System.loadLibrary succeeds. Input routing, refresh and surface calls check
     * it because native methods cannot run before the library is loaded.
     */
    private boolean libraryLoaded;
    /**
     * Set only after nativeStart returns a non-negative code. It gates nativeFocus, nativeTouch
     * and the camera restarts, and it stops startHost from starting twice.
     */
    private boolean started;
    /**
     * At most one dialog is open; openInput refuses new requests while this is set.
     */
    private AlertDialog inputDialog;
    /**
     * Pointer ids whose whole stroke must be consumed because it began while pad mode was active.
     */
    private final Set<Integer> swallowed = new HashSet<>();
    /**
     * True while the dm-import thread runs; startHost and ensureImported return early until the
     * thread resets it on the UI thread.
     */
    private boolean importing;
    /**
     * Kept by onResume and onPause; startHost, openInput and the dialog dismiss listener check it.
     */
    private boolean resumed;
    /**
     * Keeps transferSaves to one run per process, even if startHost later returns early and is
     * called again.
     */
    private boolean savesTransferred;
    /**
     * Stops a second share from starting while the first log copy is still running; reset on the
     * UI thread when that copy ends.
     */
    private boolean sharingLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.show(this);
        // Published before anything else so the static entry points can reach this instance.
        current = new WeakReference<>(this);
        displays = getSystemService(DisplayManager.class);
        if (displays != null) {
            // With a null handler, display callbacks arrive on this thread's looper; onDestroy
            // unregisters the listener.
            displays.registerDisplayListener(this, null);
        }
        camSensor = new CamSensor(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // The surface exists from here on, but native code only receives it once startHost or
        // surfaceChanged runs after the library has loaded.
        view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        gameFrame = new FrameLayout(this);
        gameFrame.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(gameFrame);
        immersive();
    }

    /**
     * Hides the system bars again. onResume, regaining window focus and closing the input dialog
     * all call this, because those events can bring the bars back.
     */
    private void immersive() {
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Before the library loads, PadInput never sees keys, so they follow the default path.
        if (libraryLoaded && PadInput.onKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (libraryLoaded && PadInput.onMotion(event)) {
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Worked case: finger A goes down while pad mode is on, so A is swallowed. Finger B then
        // joins (ACTION_POINTER_DOWN); since A is still listed, that event is consumed too. When A
        // lifts, the event is consumed as well, and later events carrying only B reach the views.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch that arrives in pad mode leaves pad mode, but the stroke itself
            // is swallowed until its pointers are lifted.
            boolean wasPadMode = PadInput.isPadMode();
            PadInput.onTouch();
            if (wasPadMode) {
                swallowed.add(event.getPointerId(0));
            }
        }
        // Computed before any ids are removed, so the event that lifts a swallowed pointer is
        // itself consumed.
        boolean owned = false;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (swallowed.contains(event.getPointerId(i))) {
                owned = true;
            }
        }
        // UP and CANCEL end the whole gesture, so every id is dropped; POINTER_UP drops only the
        // pointer being lifted.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swallowed.clear();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            swallowed.remove(event.getPointerId(event.getActionIndex()));
        }
        if (owned) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Unlike the other static entry points, this calls into the activity directly instead of going
     * through runOnUiThread. It does nothing when no activity is live.
     */
    static void onPadMode(boolean active) {
        DmActivity activity = current.get();
        if (activity != null) {
            activity.applyPadMode(active);
        }
    }

    /**
     * Before the overlay exists this is a no-op; startHost calls it again right after start so
     * that the current pad mode is applied.
     */
    private void applyPadMode(boolean active) {
        if (touchOverlay == null) {
            return;
        }
        touchOverlay.setInputEnabled(!active);
        touchOverlay.setVisibility(active ? View.GONE : View.VISIBLE);
    }

    /**
     * Without all-files access, the content is replaced by a hint that opens this package's
     * permission page when tapped, and false stops startHost. Coming back resumes the activity,
     * and startHost checks again. It then re-adds gameFrame, because its parent was detached.
     */
    private boolean ensureFileAccess() {
        if (Environment.isExternalStorageManager()) {
            return true;
        }
        TextView hint = new TextView(this);
        hint.setText(R.string.dmAndroidPermission);
        hint.setTextSize(20);
        hint.setPadding(64, 64, 64, 64);
        hint.setOnClickListener(v -> startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName()))));
        setContentView(hint);
        return false;
    }

    /**
     * Any I/O failure, including a missing file, gives null, which callers treat as having no pack
     * info.
     */
    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns the trimmed value of the first line starting with PRODUCT=. For example,
     * "A=1\nPRODUCT= 3.3.94012-r45 \n" yields "3.3.94012-r45". Null input, or input with no such
     * line, gives null.
     */
    private static String packProduct(String packInfo) {
        if (packInfo != null) {
            for (String line : packInfo.split("\n")) {
                if (line.startsWith("PRODUCT=")) {
                    return line.substring("PRODUCT=".length()).trim();
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when no import is needed. An import starts when the source pack_info.txt
     * exists and its full text differs from the local copy. A missing source keeps the local pack.
     * If both are missing, this returns true and nativeStart reports what is absent.
     */
    private boolean ensureImported(File source) {
        if (importing) {
            return false;
        }
        File local = new File(getFilesDir(), "dm");
        String sourceInfo = readText(new File(source, "pack_info.txt"));
        String localInfo = readText(new File(local, "pack_info.txt"));
        if (sourceInfo != null && !sourceInfo.equals(localInfo)) {
            String foundProduct = packProduct(sourceInfo);
            // The source product is checked before anything is copied, so a mismatched pack leaves
            // the local copy untouched.
            if (!"3.3.94012-r45".equals(foundProduct)) {
                showStartError(getString(R.string.dmAndroidImportVersion, foundProduct));
                return false;
            }
            importing = true;
            TextView progress = new TextView(this);
            progress.setTextSize(20);
            progress.setPadding(64, 64, 64, 64);
            progress.setText(getString(R.string.dmAndroidImporting, 0));
            // The progress view replaces gameFrame as content; startHost puts gameFrame back once
            // the import has finished.
            setContentView(progress);
            new Thread(() -> {
                String failure = null;
                try {
                    // The callback runs on the import thread, so each update is posted; importPack
                    // reports only changed whole percentages, so there are at most 101 posts.
                    importPack(source, local, percent -> runOnUiThread(() ->
                            progress.setText(getString(R.string.dmAndroidImporting, percent))));
                } catch (IOException error) {
                    failure = error.getMessage() == null ? error.toString() : error.getMessage();
                }
                String result = failure;
                runOnUiThread(() -> {
                    importing = false;
                    if (result != null) {
                        showStartError(getString(R.string.dmAndroidImportFailed, result));
                        return;
                    }
                    // startHost checks resumed again, so an import that finishes while the
                    // activity is paused starts the host at the next onResume.
                    startHost();
                });
            }, "dm-import").start();
            return false;
        }
        String product = packProduct(localInfo);
        // A local pack whose product does not match blocks start; a local folder without
        // pack_info.txt passes this check.
        if (localInfo != null && !"3.3.94012-r45".equals(product)) {
            showStartError(getString(R.string.dmAndroidImportVersion, product));
            return false;
        }
        return true;
    }

    /**
     * All items are copied into import.part first, so a failure while copying leaves the existing
     * local items untouched. A failure inside the rename loop leaves the earlier items replaced,
     * the failing item deleted and the later items unchanged. Because pack_info.txt is renamed
     * after every other item, an interrupted import leaves a mismatched or missing local
     * pack info, and the next launch imports again.
     */
    private static void importPack(File source, File local, Progress progress) throws IOException {
        for (String item : IMPORT_ITEMS) {
            if (!new File(source, item).exists()) {
                throw new IOException("missing " + item);
            }
        }
        List<String> items = new ArrayList<>(Arrays.asList(IMPORT_ITEMS));
        for (String item : OPTIONAL_ITEMS) {
            if (new File(source, item).exists()) {
                items.add(items.indexOf("pack_info.txt"), item);
            }
        }
        // Copy into a staging directory first, then move each item into place.
        File staging = new File(local, "import.part");
        // Clears a staging directory left behind by an interrupted earlier import.
        deleteTree(staging);
        long total = 0;
        for (String item : items) {
            total += treeSize(new File(source, item));
        }
        long grandTotal = total;
        // Single-element arrays let the copy callback update these totals from inside the lambda.
        long[] copied = {0};
        int[] shown = {-1};
        // One 1 MiB buffer is shared by every file copy in this import.
        byte[] buffer = new byte[1024 * 1024];
        for (String item : items) {
            copyTree(new File(source, item), new File(staging, item), buffer, length -> {
                copied[0] += length;
                // Example: with grandTotal at 200 MiB and 50 MiB copied, the callback reports 25.
                // Math.max keeps the division defined when every item is empty.
                int percent = (int) (copied[0] * 100 / Math.max(1, grandTotal));
                if (percent != shown[0]) {
                    shown[0] = percent;
                    progress.percent(percent);
                }
            });
        }
        // Optional items that are missing from the source are deleted locally, so variants from an
        // older pack do not outlive it.
        for (String item : OPTIONAL_ITEMS) {
            if (!items.contains(item)) {
                deleteTree(new File(local, item));
            }
        }
        for (String item : items) {
            File staged = new File(staging, item);
            File target = new File(local, item);
            deleteTree(target);
            // Staging lives inside local, so the rename stays within one directory tree.
            // deleteTree runs first because renameTo does not replace an existing directory.
            if (!staged.renameTo(target)) {
                throw new IOException("rename " + item);
            }
        }
        deleteTree(staging);
    }

    /**
     * Returns a file's length, or the sum over a directory tree. A directory whose listing fails
     * counts as zero bytes.
     */
    private static long treeSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        File[] children = file.listFiles();
        long total = 0;
        if (children != null) {
            for (File child : children) {
                total += treeSize(child);
            }
        }
        return total;
    }

    /**
     * Recreates the source tree under target, reusing the caller's buffer and reporting each chunk
     * written. An empty file ends the loop at once and yields an empty target. A directory that
     * cannot be listed throws instead of being skipped, so the copy is never silently short.
     */
    private static void copyTree(File source, File target, byte[] buffer, Copied progress)
            throws IOException {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("mkdir " + target.getName());
            }
            File[] children = source.listFiles();
            if (children == null) {
                throw new IOException("list " + source.getName());
            }
            for (File child : children) {
                copyTree(child, new File(target, child.getName()), buffer, progress);
            }
            return;
        }
        File parent = target.getParentFile();
        // Top-level file items such as derived.tsv may be the first thing written under staging,
        // so their parent directory is created here.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent.getName());
        }
        try (InputStream input = new FileInputStream(source);
                OutputStream output = new FileOutputStream(target)) {
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
                progress.bytes(length);
            }
        }
    }

    /**
     * Removes children first because File.delete only removes empty directories. A missing target
     * is a no-op, and any entry that fails to delete throws with its name.
     */
    private static void deleteTree(File target) throws IOException {
        File[] children = target.isDirectory() ? target.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("delete " + target.getName());
        }
    }

    /**
     * The stamp uses Locale.US so its digits stay ASCII whatever the device locale. Each result
     * produces a log line, a toast when a message applies, and a second toast when merge is
     * nonzero.
     */
    private void transferSaves(File publicRoot) {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        for (SaveTransfer.Result result : SaveTransfer.run(publicRoot,
                new File(getFilesDir(), "save"), stamp)) {
            String message = null;
            // Paths are shown relative to the public Download folder that startHost passes in as
            // publicRoot.
            String shown = result.path == null ? null : "Download/S2X/D2R Mobile/" + result.path;
            switch (result.kind) {
                case SaveTransfer.EXPORTED:
                    message = getString(R.string.dmAndroidSaveExported, shown);
                    break;
                case SaveTransfer.EXPORT_EMPTY:
                    message = getString(R.string.dmAndroidSaveExportEmpty);
                    break;
                case SaveTransfer.IMPORTED:
                    // IMPORTED with no path shows the skipped list if there is one and nothing
                    // otherwise; with a path, it picks the full or partial import message.
                    if (result.path == null) {
                        message = result.skipped == null ? null
                                : getString(R.string.dmAndroidSaveImportNothing, result.skipped);
                    } else {
                        message = result.skipped == null
                                ? getString(R.string.dmAndroidSaveImported, result.path)
                                : getString(R.string.dmAndroidSaveImportedSome,
                                        result.path, result.skipped);
                    }
                    break;
                case SaveTransfer.IMPORT_REJECTED:
                    message = getString(R.string.dmAndroidSaveImportRejected, result.path);
                    break;
                case SaveTransfer.IMPORT_PARTIAL:
                    message = getString(R.string.dmAndroidSaveImportPartial,
                            result.path, result.skipped);
                    break;
                // Any other kind, FAILED included, reports a transfer failure for result.path.
                default:
                    message = getString(R.string.dmAndroidSaveTransferFailed, result.path);
                    break;
            }
            Log.i("dm", "存档导出 / 导入：结果 " + result.kind + "，" + result.path
                    + (result.skipped == null ? "" : "，已有没导：" + result.skipped)
                    + (result.merge == SaveTransfer.MERGE_NONE ? ""
                            : "，共享仓库并回 " + result.merge));
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            // MERGE_QUEUED and MERGE_ALREADY each pick their own message; any other value but
            // MERGE_NONE picks the same-phone message.
            if (result.merge != SaveTransfer.MERGE_NONE) {
                Toast.makeText(this, getString(result.merge == SaveTransfer.MERGE_QUEUED
                                ? R.string.dmAndroidSaveStashMerge
                                : result.merge == SaveTransfer.MERGE_ALREADY
                                        ? R.string.dmAndroidSaveStashMerged
                                        : R.string.dmAndroidSaveStashSamePhone),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Safe to call repeatedly: the steps run in order and return early until their conditions
     * hold. Those steps are the boot failure check, readiness, the save transfer, the import,
     * restoring content, setting the environment and loading the library, building the overlay,
     * the surface check, nativeStart and finally the cam views.
     */
    private void startHost() {
        if (bootFailure != 0) {
            showBootFailure();
            return;
        }
        if (started || importing || !resumed || !ensureFileAccess()) {
            return;
        }
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!libraryLoaded && !savesTransferred) {
            // Runs once per process, before the pack import and before libdm is loaded.
            savesTransferred = true;
            transferSaves(new File(storage, "S2X/D2R Mobile"));
        }
        // The pack is checked only before the library loads; after that, no further import happens
        // in this process.
        if (!libraryLoaded && !ensureImported(new File(storage, "S2X/D2R Mobile/android"))) {
            return;
        }
        // Hint, progress and error screens replace the content view, so gameFrame is reattached
        // before the game views are used.
        if (gameFrame.getParent() == null) {
            setContentView(gameFrame);
        }
        if (!libraryLoaded) {
            File externalDir = getExternalFilesDir(null);
            File packDir = new File(getFilesDir(), "dm");
            // The internal dm folder is used when its out/main.patched.bin is readable; otherwise
            // the dm folder under the external files dir is used. DM_DERIVED is set to the chosen
            // folder's derived.tsv before the library loads.
            if (!new File(packDir, "out/main.patched.bin").canRead() && externalDir != null) {
                packDir = new File(externalDir, "dm");
            }
            try {
                Os.setenv("DM_DERIVED", new File(packDir, "derived.tsv").getAbsolutePath(), true);
            } catch (ErrnoException error) {
                showStartError(getString(R.string.dmAndroidStorage));
                return;
            }
            try {
                System.loadLibrary("dm");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError error) {
                showStartError(getString(R.string.dmAndroidLibrary));
                return;
            }
        }
        if (touchOverlay == null) {
            // Both arrays are resolved to strings in the same order and handed to TouchOverlay as
            // positional lists, so reordering them changes what the overlay receives.
            int[] labels = {
                    R.string.dmAndroidAttack, R.string.dmAndroidSkill1,
                    R.string.dmAndroidSkill2, R.string.dmAndroidSkill3,
                    R.string.dmAndroidSkill4, R.string.dmAndroidPortal,
                    R.string.dmAndroidPotion1, R.string.dmAndroidPotion2,
                    R.string.dmAndroidPotion3, R.string.dmAndroidPotion4,
                    R.string.dmAndroidMenu, R.string.dmAndroidMap,
                    R.string.dmAndroidMove, R.string.dmAndroidSwap,
                    R.string.dmAndroidDifficulty
            };
            int[] contextLabels = {
                    R.string.dmConfirm, R.string.dmAndroidBack, R.string.dmAndroidAction,
                    R.string.dmAndroidBind, R.string.dmAndroidNext
            };
            String[] names = new String[labels.length];
            String[] contextNames = new String[contextLabels.length];
            for (int index = 0; index < labels.length; index++) {
                names[index] = getString(labels[index]);
            }
            for (int index = 0; index < contextLabels.length; index++) {
                contextNames[index] = getString(contextLabels[index]);
            }
            touchOverlay = new TouchOverlay(this, names, contextNames);
            // Forwards the cutout's left, right and bottom insets. requestApplyInsets after
            // addView makes the listener fire once the overlay is attached.
            touchOverlay.setOnApplyWindowInsetsListener((target, insets) -> {
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                touchOverlay.setSafeInsets(cutout.left, cutout.right, cutout.bottom);
                return insets;
            });
            gameFrame.addView(touchOverlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            touchOverlay.requestApplyInsets();
        }
        // The overlay is built even without a usable surface. This return waits for
        // surfaceChanged, which calls startHost again once the surface has a size.
        if (!view.getHolder().getSurface().isValid() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        File diagnostics = getExternalFilesDir(null);
        if (diagnostics == null) {
            showStartError(getString(R.string.dmAndroidStorage));
            return;
        }
        nativeSurface(view.getHolder().getSurface(), view.getWidth(), view.getHeight());
        updateRefresh();
        File managed = new File(storage, "S2X/D2R Mobile/data");
        File legacy = new File(storage, "data");
        // The S2X/D2R Mobile/data folder is preferred. Download/data is used only when that folder
        // is missing and the legacy one exists; if neither exists, the managed path is still
        // passed.
        String dataDir = (!managed.isDirectory() && legacy.isDirectory() ? legacy : managed)
                .getAbsolutePath();
        // Passes private storage, the external files dir, the data folder and a BCP 47 tag such as
        // "en-US".
        int startCode = nativeStart(getFilesDir().getAbsolutePath(), diagnostics.getAbsolutePath(),
                dataDir, Locale.getDefault().toLanguageTag());
        // started stays false on failure, so the next startHost call (for example from onResume)
        // tries nativeStart again after restoring gameFrame.
        if (startCode < 0) {
            int message = 0;
            switch (startCode) {
                case -2:
                    message = R.string.dmAndroidMissingData;
                    break;
                case -3:
                    message = R.string.dmAndroidMissingModules;
                    break;
                case -4:
                    message = R.string.dmAndroidMissingShaders;
                    break;
                case -5:
                    message = R.string.dmAndroidMissingConfig;
                    break;
                case -9:
                    message = R.string.dmAndroidMissingOverlay;
                    break;
                case -10:
                    message = R.string.dmAndroidInvalidOverlay;
                    break;
            }
            // Example: code -7 has no case, so message stays 0 and the generic text shows -7.
            showStartError(message == 0
                    ? getString(R.string.dmAndroidStartFailed, startCode) : getString(message));
            return;
        }
        started = true;
        // Pad mode may have changed before start while the overlay ignored it, so it is applied
        // now.
        applyPadMode(PadInput.isPadMode());
        if (camSensor != null) {
            camSensor.start(nativeCamSensor());
        }
        // The cam views are created once and added after the overlay, with camButtons last, so
        // they draw above it in that order.
        if (camButtons == null) {
            camThreats = new CamThreats(this);
            gameFrame.addView(camThreats, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            camButtons = new CamButtons(this);
            gameFrame.addView(camButtons, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (camButtons != null) {
            camButtons.start();
        }
        if (camThreats != null) {
            camThreats.start();
        }
        // Uses the same focus value that onResume sends.
        nativeFocus(3);
    }

    private void showStartError(String message) {
        TextView error = new TextView(this);
        error.setText(message);
        error.setTextSize(20);
        error.setPadding(64, 64, 64, 64);
        setContentView(error);
    }

    /**
     * The code is recorded even when no activity is live, so the next startHost shows the failure.
     * The screen swap is posted to the UI thread and skipped if the activity has since been
     * destroyed.
     */
    private static void showNativeFailure(int code) {
        bootFailure = code;
        DmActivity activity = current.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) {
                activity.showBootFailure();
            }
        });
    }

    /**
     * Code -6 selects the graphics message; any other code selects the host-stopped message.
     * Touches are released before the error screen replaces the game views.
     */
    private void showBootFailure() {
        releaseTouches();
        showStartError(getString(bootFailure == -6 ? R.string.dmAndroidGraphicsFailed
                : R.string.dmAndroidHostStopped));
    }

    private static void shareDiagnostics(String logPath) {
        DmActivity activity = current.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> activity.startShareLog(logPath));
    }

    /**
     * Runs on the caller's thread and needs a live activity. Android 13 and later get media-usage
     * VibrationAttributes; earlier versions pass game-usage AudioAttributes. tier only appears in
     * the log.
     */
    private static void dropHaptic(int tier) {
        DmActivity activity = current.get();
        if (activity == null) {
            return;
        }
        VibratorManager manager = activity.getSystemService(VibratorManager.class);
        Vibrator vibrator = manager != null ? manager.getDefaultVibrator() : null;
        if (vibrator == null || !vibrator.hasVibrator()) {
            Log.i("dm", "drop haptic tier=" + tier + ": no vibrator");
            return;
        }
        VibrationEffect effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(
                    VibrationAttributes.USAGE_MEDIA));
        } else {
            vibrator.vibrate(effect, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).build());
        }
        Log.i("dm", "drop haptic tier=" + tier);
    }

    /**
     * Copies the log with a device header on a background thread, then offers it
     * through the share chooser.
     */
    private void startShareLog(String logPath) {
        // Ignored while a share is in progress or while the activity is going away.
        if (sharingLog || isFinishing() || isDestroyed()) {
            return;
        }
        sharingLog = true;
        String version = "?";
        long build = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            build = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String header = shareLogHeader(version, build);
        // The first %@ takes the version, quoted so a $ or backslash in it is not read as a group
        // reference, and the second takes a yyyyMMdd_HHmmss timestamp.
        String name = getString(R.string.dmShareLogFile)
                .replaceFirst("%@", Matcher.quoteReplacement(version))
                .replaceFirst("%@", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                        .format(new Date()));
        // Resolved on the UI thread before the worker starts, so the thread never touches the
        // activity to find its output folder.
        File cacheDir = ShareLogProvider.directory(this);
        new Thread(() -> {
            File file = null;
            String failure = null;
            try {
                file = ShareLog.write(new File(logPath), cacheDir, name, header);
            } catch (IOException | RuntimeException error) {
                failure = error.getMessage() != null
                        ? error.getMessage() : error.getClass().getSimpleName();
            }
            File shared = file;
            String error = failure;
            runOnUiThread(() -> {
                sharingLog = false;
                if (shared == null) {
                    Log.e("dm", "share diagnostics: " + error);
                    return;
                }
                // The activity may finish while the copy runs; then the file is kept but no
                // chooser opens.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Log.i("dm", "share diagnostics: " + shared.getName() + " "
                        + shared.length() + " bytes");
                Uri uri = ShareLogProvider.uri(this, shared);
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The ClipData carries the URI so the read grant reaches the target.
                send.setClipData(ClipData.newRawUri(shared.getName(), uri));
                try {
                    startActivity(Intent.createChooser(send,
                            getString(R.string.dmPauseShareLog)));
                } catch (ActivityNotFoundException missingTarget) {
                    Log.e("dm", "share diagnostics: no share target");
                }
            });
        }, "dm-sharelog").start();
    }

    /**
     * Builds a plain-text header of device state. Sizes are divided by 2^30 to give GB. A missing
     * power or battery service prints -1, and a missing ActivityManager leaves the memory fields
     * at zero. Run time uses uptimeMillis, so deep sleep is not counted.
     */
    private String shareLogHeader(String version, long build) {
        StringBuilder text = new StringBuilder("D2R Mobile Diagnostics\n");
        text.append("导出时间 ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
                        .format(new Date()))
                .append("\n版本 ").append(version)
                .append(" 构建 ").append(build).append('\n');
        text.append("机型 ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" SoC ").append(Build.SOC_MANUFACTURER).append(' ')
                .append(Build.SOC_MODEL)
                .append(" 系统 Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        PowerManager power = getSystemService(PowerManager.class);
        BatteryManager battery = getSystemService(BatteryManager.class);
        text.append("温控档位 ").append(power != null ? power.getCurrentThermalStatus() : -1)
                .append(" 省电模式 ")
                .append(power != null && power.isPowerSaveMode() ? "开" : "关")
                .append(" 电量 ")
                .append(battery != null ? battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1)
                .append('%')
                .append(battery != null && battery.isCharging() ? " 充电中" : "").append('\n');
        ActivityManager activityManager = getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memory);
        }
        StatFs storage = new StatFs(getFilesDir().getPath());
        long minutes = (SystemClock.uptimeMillis()
                - android.os.Process.getStartUptimeMillis()) / 60_000;
        text.append(String.format(Locale.US,
                "物理内存 %.1f GB 可用内存 %.1f GB 可用存储 %.1f GB 本次已运行 %d 分钟\n",
                memory.totalMem / 1_073_741_824.0, memory.availMem / 1_073_741_824.0,
                storage.getAvailableBytes() / 1_073_741_824.0, minutes));
        return text.toString();
    }

    /**
     * With no live activity, the request is answered as cancelled right away, so the requester
     * never waits on a dialog that cannot open. A nonzero kind selects name mode.
     */
    private static void showNativeInput(long requestId, String title, String message,
            String placeholder, String initial, int limit, int kind, int numericLimit) {
        DmActivity activity = current.get();
        if (activity == null) {
            nativeTextResult(requestId, false, "");
            return;
        }
        activity.runOnUiThread(() -> activity.openInput(
                requestId, title, message, placeholder, initial, limit, kind != 0, numericLimit));
    }

    /**
     * A numericLimit of zero or more selects numeric quantity mode with a range message; a negative
     * numericLimit means free text.
     */
    private void openInput(long requestId, String title, String message, String placeholder,
            String initial, int limit, boolean character, int numericLimit) {
        // Every request gets an answer, even when no dialog can be shown.
        if (!resumed || isFinishing() || isDestroyed() || inputDialog != null) {
            nativeTextResult(requestId, false, "");
            return;
        }
        // Held overlay and native touches are released so nothing stays pressed while the dialog
        // takes input.
        releaseTouches();
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(numericLimit >= 0
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(character ? getString(R.string.dmNameBlankRandom) : placeholder);
        input.setText(TextInputRules.normalize(initial, limit, character, numericLimit));
        input.setSelection(input.length());
        // A newline is added only when both parts are non-empty; for example, "Enter" and "max 16"
        // give "Enter\nmax 16". Quantity mode later replaces the whole message with the range
        // text.
        String gameMessage = message
                + (message.isEmpty() || placeholder.isEmpty() ? "" : "\n") + placeholder;
        if (character) {
            gameMessage += (gameMessage.isEmpty() ? "" : "\n") + getString(R.string.dmNameRule);
        }
        if (numericLimit >= 0) {
            gameMessage = getString(R.string.dmAndroidQuantityRange, numericLimit);
        }
        // Shared by the confirm click and the dismiss listener. Confirm sets it before dismissing,
        // so the listener does not also send a cancel; any other dismissal sends exactly one
        // cancel.
        boolean[] finished = {false};
        // The positive button starts with no listener, and onShow installs its own click handler
        // so a click does not dismiss on its own. The empty negative listener just dismisses, and
        // the dismiss listener then reports the cancel.
        AlertDialog created = new AlertDialog.Builder(this)
                .setTitle(title.isEmpty() ? getString(character
                        ? R.string.dmNameTitle : numericLimit >= 0
                                ? R.string.dmQtyTitle : R.string.dmInputTitle) : title)
                .setMessage(gameMessage)
                .setView(input)
                .setPositiveButton(R.string.dmConfirm, null)
                .setNegativeButton(R.string.dmCancel, (dialog, which) -> {
                })
                .create();
        inputDialog = created;
        created.setOnDismissListener(dialog -> {
            // Clears the field only if no newer dialog has taken its place.
            if (inputDialog == created) {
                inputDialog = null;
            }
            if (!finished[0]) {
                finished[0] = true;
                nativeTextResult(requestId, false, "");
            }
            // The bars are hidden again only if still resumed; onPause sets resumed false before
            // it dismisses the dialog.
            if (resumed) {
                immersive();
            }
        });
        created.setOnShowListener(dialog -> {
            // Confirm is disabled while an IME composition is pending or when nameError is
            // nonzero. Codes 1 and 2 also show a hint; any other nonzero code disables confirm
            // without a hint.
            Runnable validate = () -> {
                Editable text = input.getText();
                boolean composing = BaseInputConnection.getComposingSpanStart(text) >= 0;
                int error = character
                        ? TextInputRules.nameError(input.getText().toString()) : 0;
                String detail = null;
                if (composing) {
                    detail = getString(R.string.dmNamePickIme);
                } else if (error == 1) {
                    detail = getString(R.string.dmNameTooShort);
                } else if (error == 2) {
                    detail = getString(R.string.dmNameEdge);
                }
                input.setError(detail);
                created.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(!composing && error == 0);
            };
            // Normalizes the text once no composition is pending, then re-validates.
            Runnable sanitize = () -> {
                Editable text = input.getText();
                // setText triggers afterTextChanged, which runs sanitize again; that second pass
                // finds the text clean and validates, so this pass returns instead of validating
                // stale text.
                if (BaseInputConnection.getComposingSpanStart(text) < 0) {
                    String cleaned = TextInputRules.normalize(
                            text.toString(), limit, character, numericLimit);
                    if (!cleaned.contentEquals(text)) {
                        input.setText(cleaned);
                        input.setSelection(input.length());
                        return;
                    }
                }
                validate.run();
            };
            // Posts a sanitize pass only when composition starts or ends.
            SpanWatcher compositionGate = new SpanWatcher() {
                // Starts from the composition state when the watcher is created, so only real
                // transitions post a pass.
                boolean active = BaseInputConnection.getComposingSpanStart(input.getText()) >= 0;

                private void observe(Spannable text) {
                    boolean next = BaseInputConnection.getComposingSpanStart(text) >= 0;
                    if (next != active) {
                        active = next;
                        // Posted, so it runs after the current edit has finished rather than in
                        // the middle of a span change.
                        input.post(sanitize);
                    }
                }

                @Override
                public void onSpanAdded(Spannable text, Object span, int start, int end) {
                    observe(text);
                }

                @Override
                public void onSpanRemoved(Spannable text, Object span, int start, int end) {
                    observe(text);
                }

                @Override
                public void onSpanChanged(Spannable text, Object span,
                        int start, int end, int before, int after) {
                    observe(text);
                }
            };
            // Editables created for this field later carry the watcher as well.
            input.setEditableFactory(new Editable.Factory() {
                @Override
                public Editable newEditable(CharSequence source) {
                    Editable editable = super.newEditable(source);
                    // INCLUSIVE_INCLUSIVE over the whole text lets the span grow as text is
                    // inserted at either end.
                    editable.setSpan(compositionGate, 0, editable.length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    return editable;
                }
            });
            // Attaches the gate to the Editable the field already holds, which was created before
            // the factory was set.
            input.getText().setSpan(compositionGate, 0, input.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    sanitize.run();
                }
            });
            // Sends the field text as confirmed; the button is only enabled when validate passed
            // and no composition is pending.
            created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                finished[0] = true;
                nativeTextResult(requestId, true, input.getText().toString());
                created.dismiss();
            });
            validate.run();
            input.requestFocus();
            // Requests the soft keyboard as soon as the dialog appears.
            if (created.getWindow() != null) {
                created.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        created.show();
    }

    /**
     * The overlay drops its pointers, then native code receives an empty touch set, but only once
     * the host has started.
     */
    private void releaseTouches() {
        if (touchOverlay != null) {
            touchOverlay.cancelTouches();
        }
        if (started) {
            nativeTouch(0, new int[0], new float[0], new float[0]);
        }
    }

    /**
     * Sends 0 when the view is not attached to a display.
     */
    private void updateRefresh() {
        if (libraryLoaded) {
            nativeRefresh(view.getDisplay() == null
                    ? 0.0F : view.getDisplay().getRefreshRate());
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
        updateRefresh();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        updateRefresh();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        updateRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before startHost, which returns early while not resumed.
        resumed = true;
        immersive();
        startHost();
        updateRefresh();
        // Restores focus, overlay input, sensors and cam views that onPause turned off.
        if (started) {
            nativeFocus(3);
            // Skipped after a boot failure, when the error screen is showing instead of the
            // overlay.
            if (touchOverlay != null && bootFailure == 0) {
                applyPadMode(PadInput.isPadMode());
            }
            if (camSensor != null) {
                camSensor.start(nativeCamSensor());
            }
            if (camButtons != null) {
                camButtons.start();
            }
            if (camThreats != null) {
                camThreats.start();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so the dialog's dismiss listener below skips immersive() and openInput
        // rejects new requests.
        resumed = false;
        if (camSensor != null) {
            camSensor.stop();
        }
        if (camButtons != null) {
            camButtons.stop();
        }
        if (camThreats != null) {
            camThreats.stop();
        }
        // Dismissing answers any pending request as cancelled through the dismiss listener.
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        releaseTouches();
        PadInput.reset();
        if (touchOverlay != null) {
            touchOverlay.setInputEnabled(false);
        }
        // Focus values follow the lifecycle: pause sends 0, stop 1, start 2 and resume 3.
        if (started) {
            nativeFocus(0);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            nativeFocus(2);
        }
    }

    @Override
    protected void onStop() {
        if (started) {
            nativeFocus(1);
        }
        HeroWidgetProvider.requestUpdate(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (displays != null) {
            displays.unregisterDisplayListener(this);
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        // Cleared only when it still points at this instance, so a newer activity's reference
        // survives.
        if (current.get() == this) {
            current.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            immersive();
        } else {
            // Losing window focus releases held touches so no button stays pressed.
            releaseTouches();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Before the library loads, this call is skipped; startHost then passes the surface itself
        // once the library is ready.
        if (libraryLoaded) {
            nativeSurface(holder.getSurface(), width, height);
        }
        updateRefresh();
        startHost();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Touches are released, then a null surface with zero size tells native code the surface
        // is gone.
        releaseTouches();
        if (libraryLoaded) {
            nativeSurface(null, 0, 0);
        }
    }

    /**
     * Receives whole percentages from the import thread, each only when it differs from the last
     * one reported.
     */
    private interface Progress {
        void percent(int percent);
    }

    /**
     * Receives the byte count of each chunk written by copyTree.
     */
    private interface Copied {
        void bytes(long length);
    }
}
