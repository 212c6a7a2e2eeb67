package com.elvinex.d2r;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Runs DmActivity the way a phone does, with the host's part done here: a Download folder laid out
 * from stubs/download, all-files access, a sized surface and the frames. Every test that starts
 * the engine uses this one sandbox configuration, since libdm binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.SizedSurfaceView.class, qualifiers = "w800dp-h400dp-land")
public abstract class Host {
    /** The public folder the app uses under Download. */
    protected File tree;
    protected ActivityController<DmActivity> controller;
    protected DmActivity activity;

    @Before
    public void layDownload() throws IOException {
        ShadowChoreographer.setPaused(true);
        File storage = Files.createTempDirectory("storage").toFile();
        tree = new File(storage, "Download/S2X/D2R Mobile");
        copy(new File("stubs/download").toPath(), tree.toPath());
        ShadowEnvironment.addExternalDir("sdcard");
        // Download is this folder's Download child.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    }

    @After
    public void clearFailure() throws Exception {
        Field failure = DmActivity.class.getDeclaredField("bootFailure");
        failure.setAccessible(true);
        failure.setInt(null, 0);
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Creates and resumes DmActivity and waits for a pack import to end. */
    protected DmActivity launch() throws Exception {
        controller = Robolectric.buildActivity(DmActivity.class).setup();
        activity = controller.get();
        awaitImport();
        return activity;
    }

    /** Runs frames until the import thread has handed back; its posts wait for a frame. */
    protected void awaitImport() throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while ((boolean) field("importing") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            frames(16);
        }
        frames(100);
    }

    /** Launches and hands over a sized surface, as the system does, so that the engine starts. */
    protected DmActivity start() throws Exception {
        launch();
        SurfaceView view = (SurfaceView) ((ViewGroup) field("gameFrame")).getChildAt(0);
        ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        frames(100);
        return activity;
    }

    protected void frames(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected Object field(String name) throws Exception {
        Field field = DmActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Calls a static method of DmActivity as the engine does through JNI. */
    static void engineCalls(String name, Object... args) throws Exception {
        for (Method method : DmActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The engine's layout snapshot, as the overlay reads it each frame. */
    protected static float[] layout() throws Exception {
        float[] layout = new float[185];
        Method snapshot = TouchOverlay.class.getDeclaredMethod("nativeLayout", float[].class);
        snapshot.setAccessible(true);
        snapshot.invoke(null, (Object) layout);
        return layout;
    }

    /** Calls as the engine does, from its own thread, then lets the UI thread run. */
    protected void fromEngine(String name, Object... args) throws Exception {
        FutureTask<Void> call = new FutureTask<>(() -> {
            engineCalls(name, args);
            return null;
        });
        new Thread(call).start();
        call.get();
        frames(50);
    }

    /** The text of the screen when a message replaces the game views. */
    protected String screenText() {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof TextView ? ((TextView) content).getText().toString() : null;
    }

    /** What reached the engine stand-in in this run. */
    protected String engineLog() throws IOException {
        File log = new File(activity.getExternalFilesDir(null), "boot.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    protected static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A SurfaceView whose holder gives a valid Surface, which Robolectric's own does not. */
    @Implements(SurfaceView.class)
    public static class SizedSurfaceView extends ShadowSurfaceView {
        private static Surface surface;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                if (surface == null) {
                    surface = ImageReader.newInstance(64, 64, PixelFormat.RGBA_8888, 2).getSurface();
                }
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }
}
