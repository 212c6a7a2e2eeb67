/*
 * Draws touch controls and a bottom HUD over a native game view, and turns Android touches into
 * per-slot native events. While the view is attached, a Choreographer callback runs each frame. It
 * fetches the game view rectangle and a 185-float layout snapshot from native, and invalidates
 * only when either differs from what onDraw last copied into drawn. onDraw then re-reads the
 * snapshot and paints buttons, skill icons, the stick and the HUD in dp relative to that
 * rectangle. Touches occupy one of 16 slots and are sent to native in dp; the live set is
 * republished, normalized to the game view, after each handled touch event, cancel or rectangle
 * change.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/// Touch overlay drawn over the game view. Each Choreographer tick the native
/// layout snapshot is probed, and the view is invalidated only when it, or the
/// game view rectangle, changed since the last draw. Touches are forwarded to
/// native per pointer slot and published to the activity in normalized form.
public final class TouchOverlay extends View {

    // Float offsets into the native layout snapshot.
    private static final int GLYPHS = 119;
    /**
     * The six skill slot records of 8 floats each start at GLYPHS, so they fill offsets 119 to 166
     * and end where the HUD block begins.
     */
    private static final int HUD = 167;
    /**
     * HUD fields are read up to HUD + 17, which is offset 184, the last float of the snapshot.
     */
    private static final int DRAW_FLOATS = 185;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Snapshot that onDraw paints from; it is filled only in onDraw, and the drawing helpers read
     * it.
     */
    private final float[] layout = new float[DRAW_FLOATS];
    /**
     * Separate buffer for the per-frame probe, so polling never overwrites the snapshot being
     * drawn.
     */
    private final float[] probe = new float[DRAW_FLOATS];
    /**
     * Compared element by element with probe; any difference schedules a redraw.
     */
    private final float[] drawn = new float[DRAW_FLOATS]; // last drawn state
    /**
     * Game view rectangle in pixels as x, y, width, height; it falls back to the whole view when
     * native reports none.
     */
    private final int[] viewRect = new int[4];
    /**
     * Rectangle last sent to native; it is only compared while rectValid is true.
     */
    private final int[] lastRect = new int[4];
    /**
     * Indexed by button slot; menuLabels replaces the first five entries while the drawer is open.
     */
    private final String[] gameLabels;
    private final String[] menuLabels;
    private final String lifeFormat;
    private final String manaFormat;
    private final String levelFormat;
    private final String cancelLabel;
    private final File overlayRoot;
    /**
     * Insets are kept in dp so resizeNative can resend them on every resize or enable.
     */
    private float safeLeft, safeRight, safeBottom;
    /**
     * Game view rectangle in dp; it stays zero until the first successful sync, and until then
     * viewW and viewH fall back to the view size.
     */
    private float viewXdp, viewYdp, viewWdp, viewHdp;
    /**
     * Clearing rectValid forces the next sync to republish the rectangle; clearing drawnValid
     * forces the next poll to invalidate whatever the snapshot holds.
     */
    private boolean rectValid, drawnValid;
    private boolean inputEnabled;
    /**
     * Set on attach and cleared on detach; a callback already queued sees false and does not
     * repost.
     */
    private boolean running;
    private boolean debugNoHud; // skips all overlay drawing

    // The per-frame pulse: notices when the overlay-relevant native state
    // changed (view rect or layout snapshot) and invalidates only then.
    private final Choreographer.FrameCallback poll = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            if (!running) return; // chain dies
            // Polling is skipped while input is off or the view is hidden, but the callback keeps
            // reposting, so it resumes without a reattach.
            if (inputEnabled && isShown()) {
                boolean rectSync = syncViewRect();
                nativeLayout(probe);
                // The rectangle sync runs before the probe, so a moved game view redraws even with
                // an unchanged snapshot; drawnValid false covers the first frame and each setter
                // that clears it.
                if (rectSync || !drawnValid || !Arrays.equals(probe, drawn)) {
                    invalidate();
                }
            }
            // Reposted on every pass, giving one callback per frame for as long as running holds.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    // Pointer slots: Android pointer id per slot (-1 when free) and last position in dp.
    private final int[] pointerIds = new int[16];
    /**
     * Positions are in view dp, not game view dp; publishRaw subtracts the rectangle origin later.
     */
    private final float[] lastX = new float[16];
    private final float[] lastY = new float[16];
    /**
     * Compacted output of publishRaw: the first count entries hold the live slots in ascending
     * slot order, with normalized positions.
     */
    private final int[] rawIds = new int[16];
    private final float[] rawX = new float[16];
    private final float[] rawY = new float[16];

    // Decoded art by overlay-root-relative path.
    // Missing bitmaps cache as null: no per-frame asset I/O.
    private final HashMap<String, Bitmap> images = new HashMap<>();
    // Rendered button and stick art, keyed by group and pixel size.
    private final HashMap<String, Bitmap> art = new HashMap<>();
    // Skill icon crops and their glow bitmaps.
    private final HashMap<String, Bitmap> glyphs = new HashMap<>();
    /**
     * Extraction offsets for glow bitmaps, stored under the same key as in glyphs; both maps are
     * cleared together, so a cached glow always has its offset.
     */
    private final HashMap<String, int[]> glowOffsets = new HashMap<>();
    // Skill icon atlases per class index
    private final Bitmap[] skillAtlases = new Bitmap[9];
    /**
     * Silhouette atlases, used in preference to skillAtlases when a class has both.
     */
    private final Bitmap[] silAtlases = new Bitmap[9];
    /**
     * Shared paint; several draws change its alpha and set it back to 255 afterwards.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    private Bitmap mapArt;     // map button art, two frames side by side
    private Bitmap circleArt;  // dark disc behind round buttons
    private Bitmap socketArt;  // socket well art for skill buttons
    private JSONObject hudUi;  // HUD layout descriptor (hud_v4_ui/ui.json)

    /**
     * Label arrays are cloned, so later changes by the caller do not reach the overlay. Null
     * arrays become all-null arrays of 15 and 5 entries, which label turns into empty strings.
     */
    public TouchOverlay(Context context, String[] gameLabels, String[] menuLabels) {
        super(context);
        // Every slot starts free; -1 never matches an Android pointer id, which is never negative.
        Arrays.fill(pointerIds, -1);
        this.gameLabels = gameLabels != null ? gameLabels.clone() : new String[15];
        this.menuLabels = menuLabels != null ? menuLabels.clone() : new String[5];
        lifeFormat = context.getString(R.string.dmHudLife);
        manaFormat = context.getString(R.string.dmHudMana);
        levelFormat = context.getString(R.string.dmAndroidHudLevel);
        cancelLabel = context.getString(R.string.dmTcCancel);
        overlayRoot = new File(context.getFilesDir(), "dm/overlay");
        // Pixels divided by this factor give dp; every coordinate sent to native uses that
        // conversion.
        density = getResources().getDisplayMetrics().density;
        // A View that will not draw skips onDraw; clearing the flag lets invalidate reach it.
        setWillNotDraw(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /// Safe-area insets in pixels; stored in dp and passed to the native layout.
    public void setSafeInsets(int left, int right, int bottom) {
        // Example: a 96 px left inset at density 3 is stored as 32 dp.
        safeLeft = left / density;
        safeRight = right / density;
        safeBottom = bottom / density;
        resizeNative();
    }

    /// Disabling cancels every live pointer; enabling reloads the overlay art
    /// and the HUD descriptor.
    public void setInputEnabled(boolean enabled) {
        // Repeating the current value does nothing, so the art is not reloaded twice.
        if (inputEnabled == enabled) return;
        // Cancels are sent while inputEnabled is still true, because cancelTouches sends native
        // cancels only when input is enabled.
        if (!enabled) cancelTouches();
        inputEnabled = enabled;
        drawnValid = false;
        invalidate();
        if (enabled) {
            // The caches are emptied first, so image re-reads every file, including paths earlier
            // cached as missing.
            images.clear();
            art.clear();
            glyphs.clear();
            glowOffsets.clear();
            for (int i = 0; i < skillAtlases.length; ++i) {
                // Class indices 0 to 8 each get a coloured and a silhouette atlas; absent files
                // leave null entries.
                skillAtlases[i] = image("touchart/dm_native_skill_" + i + ".png");
                silAtlases[i] = image("hud_v4_ui/sil_dm_native_skill_" + i + ".png");
            }
            mapArt = image("touchart/dm_native_map.png");
            circleArt = image("touchart/dm_native_circle.png");
            socketArt = image("touchart/dm_mobile_socket.png");
            try {
                // Any read or parse failure leaves hudUi null, which turns off both the HUD and
                // the skill count badges.
                hudUi = new JSONObject(new String(Files.readAllBytes(
                        new File(overlayRoot, "hud_v4_ui/ui.json").toPath()),
                        StandardCharsets.UTF_8));
            } catch (Exception e) { hudUi = null; }
            // Native is resized after the art loads; if the view has no size yet, only rectValid
            // is cleared.
            resizeNative();
        }
    }

    private void resizeNative() {
        // Forces the next syncViewRect to republish the view rectangle.
        rectValid = false;
        // With input off or no size yet, native is not resized; onSizeChanged or the next enable
        // retries.
        if (!inputEnabled || getWidth() <= 0 || getHeight() <= 0) return;
        // Screens whose smallest width is at least 600 dp are flagged for scaling; for example,
        // 600 is flagged and 411 is not.
        boolean scale = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        nativeResize(getWidth() / density, getHeight() / density,
                safeLeft, safeRight, safeBottom, scale);
    }

    // Fetches the game view rectangle from native (the whole view when none);
    // returns true and republishes it in dp when it changed.
    private boolean syncViewRect() {
        int w = getWidth();
        int h = getHeight();
        // A zero-sized view sends nothing to native and reports no change.
        if (w <= 0 || h <= 0) return false;
        nativeViewRect(w, h, viewRect);
        // A nonpositive width or height from native means there is no game view, so the full view
        // in pixels stands in.
        if (viewRect[2] <= 0 || viewRect[3] <= 0) {
            viewRect[0] = 0;
            viewRect[1] = 0;
            viewRect[2] = w;
            viewRect[3] = h;
        }
        // An unchanged rectangle causes no native call and no republish, so in steady state only
        // the native query runs.
        if (rectValid && viewRect[0] == lastRect[0] && viewRect[1] == lastRect[1]
                && viewRect[2] == lastRect[2] && viewRect[3] == lastRect[3]) return false;
        System.arraycopy(viewRect, 0, lastRect, 0, 4);
        rectValid = true;
        // Example: a viewRect of 120, 0, 1920, 1080 at density 3 becomes 40, 0, 640, 360 dp.
        viewXdp = viewRect[0] / density;
        viewYdp = viewRect[1] / density;
        viewWdp = viewRect[2] / density;
        viewHdp = viewRect[3] / density;
        nativeView(viewXdp, viewYdp, viewWdp, viewHdp);
        publishRaw(); // normalized positions depend on the rectangle
        return true;
    }

    /**
     * Before the first sync the whole view size stands in, so normalization and HUD scaling still
     * get a nonzero divisor.
     */
    private float viewW() { return viewWdp > 0 ? viewWdp : getWidth() / density; }
    private float viewH() { return viewHdp > 0 ? viewHdp : getHeight() / density; }

    /**
     * resizeNative also clears rectValid, so the next poll republishes the rectangle for the new
     * size.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        cancelTouches(); // coordinates invalidated by the new size
        resizeNative();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before posting, because doFrame stops as soon as running is false.
        running = true;
        // Clearing drawnValid makes the first poll invalidate even if the snapshot matches the old
        // drawn copy.
        drawnValid = false;
        invalidate();
        Choreographer.getInstance().postFrameCallback(poll);
    }

    // Stops the frame pulse and drains every live pointer.
    @Override protected void onDetachedFromWindow() {
        running = false;
        // Removes a queued callback; for a callback already running, running false stops it from
        // reposting.
        Choreographer.getInstance().removeFrameCallback(poll);
        cancelTouches();
        super.onDetachedFromWindow();
    }

    // Sends a cancel for every live pointer and republishes the raw touch set;
    // with input disabled the slots are only cleared.
    public void cancelTouches() {
        // With input off, no native cancel or republish happens; the slots are only freed.
        if (!inputEnabled) {
            Arrays.fill(pointerIds, -1);
            return;
        }
        for (int i = 0; i < pointerIds.length; ++i) {
            if (pointerIds[i] >= 0) {
                // Action 3 is the cancel event, sent at the slot's last dp position; onTouchEvent
                // sends 0 for down, 1 for move and 2 for up.
                nativeEvent(3, i, lastX[i], lastY[i]);
                pointerIds[i] = -1;
            }
        }
        // Republishing lets the activity see the now-empty touch set.
        publishRaw();
    }

    // Publishes the live pointers to the activity with their slot ids,
    // normalized to the game view rectangle.
    private void publishRaw() {
        int count = 0;
        int w = getWidth();
        int h = getHeight();
        // When the view or game view has no size, count stays 0 and an empty set is still
        // published.
        if (w > 0 && h > 0 && viewW() > 0 && viewH() > 0) {
            float vx = viewXdp;
            float vy = viewYdp;
            float vw = viewW();
            float vh = viewH();
            for (int slot = 0; slot < pointerIds.length; ++slot) {
                if (pointerIds[slot] >= 0) {
                    rawIds[count] = slot;
                    // Example: lastX 200 dp, view x 40 dp and width 320 dp give (200 − 40) / 320 =
                    // 0.5; points outside the game view fall below 0 or above 1.
                    rawX[count] = (lastX[slot] - vx) / vw;
                    rawY[count] = (lastY[slot] - vy) / vh;
                    ++count;
                }
            }
        }
        // The arrays are reused between calls; only the first count entries are current.
        DmActivity.nativeTouch(count, rawIds, rawX, rawY);
    }

    /**
     * Linear search over the 16 slots; a pointer that never got a slot returns -1, and callers
     * then ignore it.
     */
    private int slot(int pointerId) {
        for (int i = 0; i < pointerIds.length; ++i) if (pointerIds[i] == pointerId) return i;
        return -1;
    }

    /**
     * The dp position is stored before sending, so a later cancel can repeat it.
     */
    private void event(MotionEvent e, int index, int type, int id) {
        lastX[id] = e.getX(index) / density;
        lastY[id] = e.getY(index) / density;
        nativeEvent(type, id, lastX[id], lastY[id]);
    }

    /**
     * Returning false while input is disabled leaves the gesture to views beneath.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!inputEnabled) return false;
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A new pointer takes the lowest free slot; when all 16 are taken, the down is dropped
            // and that pointer's later moves and ups find no slot.
            for (int i = 0; i < pointerIds.length; ++i) {
                if (pointerIds[i] < 0) {
                    pointerIds[i] = e.getPointerId(index);
                    event(e, index, 0, i);
                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A move event carries every pointer, so each tracked one is forwarded with its own
            // index.
            for (int i = 0; i < e.getPointerCount(); ++i) {
                int id = slot(e.getPointerId(i));
                if (id >= 0) event(e, i, 1, id);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // The slot is freed only after the up event is sent, so native sees the release at the
            // final position.
            int id = slot(e.getPointerId(index));
            if (id >= 0) {
                event(e, index, 2, id);
                pointerIds[id] = -1;
            }
            // performClick runs once, when the last pointer lifts.
            if (action == MotionEvent.ACTION_UP) performClick();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelTouches();
        }
        // Each handled event, including a cancel, ends by republishing the live set.
        publishRaw();
        return true;
    }

    /**
     * Always reports the click as handled after the base class has run.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Slots 15 and up show their number counted from 1, so slot 17 gives "3"; slot 11 shows the
     * cancel label while layout[HUD + 15] is set.
     */
    private String label(int slot, boolean drawer) {
        if (slot >= 15) return Integer.toString(slot - 14);
        String[] source = drawer && slot < 5 ? menuLabels : gameLabels;
        String label = slot < source.length ? source[slot] : null;
        if (label == null) label = "";
        // The page check ignores the looked-up label, so the label arrays never affect slot 13.
        if (slot == 13) return layout[3] != 0 ? "Ⅱ" : "Ⅰ";
        if (slot == 11 && layout[HUD + 15] != 0) return cancelLabel;
        return label;
    }

    // null when the asset is absent or too large. Bitmaps cache null too:
    // missing art must not re-hit storage each frame.
    private Bitmap image(String path) {
        // The check uses containsKey rather than a null test, so a cached null counts as a hit.
        if (images.containsKey(path)) return images.get(path);
        Bitmap bitmap = null;
        File file = new File(overlayRoot, path);
        // Files over 8 MiB, directories and missing paths all cache null; decodeFile can also
        // return null for data it cannot decode.
        if (file.isFile() && file.length() <= 8L * 1024 * 1024) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        images.put(path, bitmap);
        return bitmap;
    }

    /**
     * Channels in 0 to 1 are rounded to 0 to 255; for example, rgba(0.5, 0, 0, 1) packs red 128 at
     * full alpha.
     */
    private static int rgba(double r, double g, double b, double a) {
        return Color.argb((int) Math.round(a * 255), (int) Math.round(r * 255),
                (int) Math.round(g * 255), (int) Math.round(b * 255));
    }

    /**
     * A square of side size, shrunk by amount on every edge.
     */
    private static RectF inset(float size, float amount) {
        return new RectF(amount, amount, size - amount, size - amount);
    }

    /**
     * Vertical gradient from rect.top to rect.bottom with evenly spaced colours, clamped beyond
     * both ends.
     */
    private static Shader vgrad(RectF rect, int... colors) {
        return new LinearGradient(0, rect.top, 0, rect.bottom,
                colors, null, Shader.TileMode.CLAMP);
    }

    private static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);
        return p;
    }

    /**
     * Renderer for a cached art bitmap. It draws in dp on a canvas already scaled to pixels;
     * outside is the bitmap being filled, for passes that edit pixels directly.
     */
    private interface Art {
        void draw(Canvas canvas, float size, Bitmap outside, float scale);
    }

    private Bitmap artBitmap(String group, float size, Art renderer) {
        // Example: 40 dp at density 2.75 gives 110 px; the 1 px floor keeps createBitmap from
        // getting a zero size.
        int px = Math.max(1, Math.round(size * density));
        // Keyed by pixel size, so dp sizes that round to the same pixel count share one bitmap.
        String key = group + ":" + px;
        Bitmap bitmap = art.get(key);
        if (bitmap == null) {
            // At 64 entries the whole cache is dropped instead of one entry being evicted; bitmaps
            // still referenced elsewhere stay usable.
            if (art.size() >= 64) art.clear(); // tiny bounded cache
            bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // px / size is used rather than density, so the drawing fills exactly px pixels after
            // rounding.
            float scale = px / size;
            canvas.scale(scale, scale);
            renderer.draw(canvas, size, bitmap, scale);
            art.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The bitmap is placed in a size-by-size dp square; the canvas's density scale maps its pixels
     * back one to one.
     */
    private void drawArt(Canvas canvas, String group, float dx, float dy, float size, Art renderer) {
        canvas.drawBitmap(artBitmap(group, size, renderer), null,
                new RectF(dx, dy, dx + size, dy + size), bitmapPaint);
    }

    /**
     * Paints, from back to front, a graded outer frame, a dark outline, a dark bezel and a state
     * ring, then an inner ring for the primary slot and a plus sign for empty slots. Empty lowers
     * most alphas so the slot reads as vacant.
     */
    private static void buttonArt(Canvas canvas, float size, boolean active,
                                  boolean empty, boolean primary) {
        // Every measurement is a fraction of size, so the art scales with the button.
        float rim = size * 0.018f;
        RectF frame = inset(size, rim);
        float bezelInset = size * 0.055f;
        RectF bezel = inset(size, bezelInset);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(vgrad(frame,
                rgba(0.26, 0.28, 0.28, empty ? 0.22 : 0.9),
                rgba(0.055, 0.065, 0.07, empty ? 0.22 : 0.95),
                rgba(0.16, 0.11, 0.1, empty ? 0.16 : 0.7)));
        canvas.drawOval(frame, p);
        canvas.drawOval(frame, stroke(rgba(0.008, 0.012, 0.015, empty ? 0.38 : .9), size * .025f));
        p.setShader(vgrad(bezel,
                rgba(0.021, 0.021, 0.021, empty ? 0.08 : 0.94),
                rgba(0.05, 0.05, 0.05, empty ? 0.16 : 0.94)));
        canvas.drawOval(bezel, p);
        // The ring colour comes from the four combinations of empty and active; the stroke is
        // thickest when active.
        int ring = empty ?
                (active ? rgba(0.72, 0.72, 0.72, 0.8) : rgba(0.62, 0.62, 0.62, 0.6)) :
                (active ? rgba(0.64, 0.64, 0.64, 0.72) :
                        rgba(0.26, 0.29, 0.28, 0.55));
        canvas.drawOval(bezel,
                stroke(ring, size * (active ? .018f : (empty ? .012f : .009f))));
        // Only a filled primary slot gets the warm inner ring, at a 3.5% inset.
        if (primary && !empty) canvas.drawOval(inset(size, size * .035f), stroke(rgba(.31, .23, .22, .52), size * .012f));
        if (empty) {
            // Plus sign marking an empty slot.
            float center = size / 2f;
            Paint plus = stroke(active ? rgba(0.6, 0.65, 0.64, 0.75) :
                    rgba(0.6, 0.65, 0.64, 0.25), rim);
            plus.setStrokeCap(Paint.Cap.ROUND);
            // Each arm reaches bezelInset on either side of the centre, so the plus is 11% of the
            // size across.
            canvas.drawLine(center - bezelInset, center, center + bezelInset, center, plus);
            canvas.drawLine(center, center - bezelInset, center, center + bezelInset, plus);
        }
    }

    // Grey of the pixel's luma composited over mid grey by its alpha, made opaque.
    private static int neutral(int pixel) {
        // Example: a fully transparent pixel gives mid grey 128; opaque pure red has luma 0.3 and
        // gives 77.
        double alpha = Color.alpha(pixel) / 255.0;
        double luma = (Color.red(pixel) * .3 + Color.green(pixel) * .59
                + Color.blue(pixel) * .11) / 255.0;
        double premultiplied = alpha * luma + (1 - alpha) * .5;
        int value = (int) Math.round(premultiplied * 255);
        return Color.argb(255, value, value, value);
    }

    // Greys out the inner disc of a rendered well, blending by the disc's coverage.
    private static void neutralizeWell(Bitmap bitmap, float size, float scale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The disc is drawn into an alpha-only mask at the same scale, so its antialiased edge
        // gives a coverage value for each pixel.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas maskCanvas = new Canvas(mask);
        maskCanvas.scale(scale, scale);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawOval(inset(size, size * .08f), p);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] coverage = new byte[pixels.length];
        // The mask bytes are read as one coverage value per pixel, in the same order as pixels.
        mask.copyPixelsToBuffer(ByteBuffer.wrap(coverage));
        mask.recycle();
        for (int i = 0; i < pixels.length; ++i) {
            // Pixels outside the disc have zero coverage and keep their colour.
            double fill = (coverage[i] & 0xff) / 255.0;
            if (fill == 0) continue;
            int color = pixels[i];
            int neutral = neutral(color);
            // The grey is laid over the original as a source-over blend: full grey weight fill,
            // plus the original's alpha on the uncovered share. Full coverage yields opaque grey;
            // half coverage over an opaque pixel yields an opaque even mix.
            double rim = (1.0 - fill) * (Color.alpha(color) / 255.0);
            // Alpha is at least fill, which is positive here, so the divisions below never divide
            // by zero.
            double alpha = fill + rim;
            int red = (int) Math.round((Color.red(neutral) * fill + Color.red(color) * rim) / alpha);
            int green = (int) Math.round((Color.green(neutral) * fill + Color.green(color) * rim) / alpha);
            int blue = (int) Math.round((Color.blue(neutral) * fill + Color.blue(color) * rim) / alpha);
            pixels[i] = Color.argb((int) Math.round(alpha * 255), red, green, blue);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private Bitmap buttonBitmap(float size, boolean active, boolean empty,
                                boolean primary, boolean socket) {
        // The four flags are folded into the group name; an active, filled socket gives
        // "skill:1001", so each combination is cached separately for each size.
        String group = "skill:" + (active ? 1 : 0) + (empty ? 1 : 0)
                + (primary ? 1 : 0) + (socket ? 1 : 0);
        return artBitmap(group, size, (canvas, value, outside, scale) -> {
            if (socket) {
                // Socket art with its inner disc greyed out.
                canvas.drawBitmap(socketArt, null, new RectF(0, 0, value, value), bitmapPaint);
                // Order matters: the socket art must be on the bitmap before its well is greyed,
                // and the active ring is drawn after so it keeps its colour.
                neutralizeWell(outside, value, scale);
                if (active) {
                    canvas.drawOval(inset(value, value * .052f),
                            stroke(rgba(.64, .64, .64, .72), value * .015f));
                }
            } else {
                buttonArt(canvas, value, active, empty, primary);
            }
        });
    }

    private void button(Canvas canvas, float dx, float dy, float halfSize,
                        boolean active, boolean empty, boolean primary) {
        float size = halfSize * 2f;
        // Socket art is used only for filled slots; empty slots, or a missing socket file, get the
        // drawn art.
        boolean socket = socketArt != null && !empty;
        canvas.drawBitmap(buttonBitmap(size, active, empty, primary, socket), null,
                new RectF(dx - halfSize, dy - halfSize, dx + halfSize, dy + halfSize),
                bitmapPaint);
    }

    /**
     * Renders the eight button variants, two socket variants and both stick parts in each state,
     * all as 15 PNG files named by key, plus the greyscale crop of the whole first silhouette
     * atlas. Throws when the socket or first silhouette art is missing, or when the directory
     * cannot be created.
     */
    void dumpArt(File directory) throws IOException {
        // Loaded through image, so the art comes from the cache when it is already loaded.
        socketArt = image("touchart/dm_mobile_socket.png");
        silAtlases[0] = image("hud_v4_ui/sil_dm_native_skill_0.png");
        if (socketArt == null || silAtlases[0] == null) {
            throw new IOException("overlay art missing");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("mkdir " + directory);
        }
        HashMap<String, Bitmap> outputs = new HashMap<>();
        // Eight combinations of active, empty and primary, named like button_h1e0p1, all drawn
        // without socket art.
        for (int active = 0; active < 2; ++active) {
            for (int empty = 0; empty < 2; ++empty) {
                for (int primary = 0; primary < 2; ++primary) {
                    outputs.put("button_h" + active + "e" + empty + "p" + primary,
                            buttonBitmap(80f, active == 1, empty == 1, primary == 1, false));
                }
            }
        }
        for (int active = 0; active < 2; ++active) {
            outputs.put("socket_h" + active,
                    buttonBitmap(80f, active == 1, false, false, true));
        }
        for (int active = 0; active < 2; ++active) {
            boolean on = active == 1;
            outputs.put("joybase_a" + active,
                    artBitmap("stick:1:" + active, 120f,
                            (canvas, value, outside, scale) -> joyBaseArt(canvas, value, on)));
            outputs.put("joythumb_a" + active,
                    artBitmap("stick:0:" + active, 46f,
                            (canvas, value, outside, scale) -> joyThumbArt(canvas, value, on)));
        }
        // Cropping the whole atlas from 0, 0 yields one greyscale bitmap of the full silhouette
        // sheet.
        Bitmap atlas = silAtlases[0];
        outputs.put("silver0", glyph(0, 0, 0, atlas.getWidth(), atlas.getHeight()));
        // An IOException while writing one file stops the loop and propagates to the caller.
        for (Map.Entry<String, Bitmap> entry : outputs.entrySet()) {
            try (FileOutputStream stream =
                         new FileOutputStream(new File(directory, entry.getKey() + ".png"))) {
                entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        }
    }

    /**
     * Paints a translucent radial pad that fades out at 48% of size, a ring of four quarter arcs,
     * and an arrow at each quarter. Active raises every alpha.
     */
    private static void joyBaseArt(Canvas canvas, float size, boolean active) {
        float center = size / 2f;
        Paint pad = new Paint(Paint.ANTI_ALIAS_FLAG);
        pad.setShader(new RadialGradient(center, center, size * .48f,
                new int[] { rgba(.025, .025, .025, active ? .1 : .045),
                        rgba(.025, .025, .025, active ? .22 : .12),
                        rgba(.025, .025, .025, 0) },
                new float[] { 0, .78f, 1 }, Shader.TileMode.CLAMP));
        canvas.drawCircle(center, center, size * .48f, pad);
        Paint ring = stroke(rgba(.63, .63, .63, active ? .12 : .055), size * .004f);
        ring.setStrokeCap(Paint.Cap.ROUND);
        Paint tick = stroke(rgba(.68, .68, .68, active ? .25 : .13), size * .004f);
        tick.setStrokeCap(Paint.Cap.ROUND);
        RectF detentRing = new RectF(center - size * .416f, center - size * .416f,
                center + size * .416f, center + size * .416f);
        for (int i = 0; i < 4; ++i) {
            // Quarter arcs with 0.2 rad gaps on each side, plus an arrow per quarter.
            float start = (float) Math.toDegrees((Math.PI * .5 * i) + .2);
            // The sweep equals a quarter turn less the two 0.2 rad gaps.
            canvas.drawArc(detentRing, start, (float) Math.toDegrees(1.1707963267948966),
                    false, ring);
            canvas.save();
            canvas.translate(center, center);
            canvas.rotate(i * 90f);
            // The arrows sit just inside the arc ring, at 0.414 against 0.416 of size; the
            // rotation of i × 90 degrees places one arrow in each quarter, starting on the
            // positive x axis.
            float radius = size * .414f;
            float half = size * .028f;
            Path notch = new Path();
            notch.moveTo(radius + half, 0);
            notch.lineTo(radius - half, -half * .65f);
            notch.lineTo(radius - half * .42f, 0);
            notch.lineTo(radius - half, half * .65f);
            notch.close();
            canvas.drawPath(notch, tick);
            canvas.drawLine(radius - half * .42f, 0,
                    radius - half * 2.1f, 0, tick);
            canvas.restore();
        }
    }

    /**
     * Paints a shaded knob disc with a dark outline and two light arcs near its edge; the inactive
     * state uses lower alphas throughout.
     */
    private static void joyThumbArt(Canvas canvas, float size, boolean active) {
        RectF rect = inset(size, size * .055f);
        Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        knob.setShader(vgrad(rect,
                rgba(.23, .23, .23, active ? .78 : .46),
                rgba(.14, .14, .14, active ? .82 : .49),
                rgba(.065, .065, .065, active ? .84 : .52)));
        canvas.drawOval(rect, knob);
        canvas.drawOval(rect, stroke(rgba(.025, .025, .025, active ? .65 : .32), size * .035f));
        canvas.drawArc(new RectF(center - size * .437f, center - size * .437f,
                        center + size * .437f, center + size * .437f),
                (float) Math.toDegrees(3.3615041393410787), (float) Math.toDegrees(2.638937829015426),
                false, stroke(rgba(.64, .64, .64, active ? .4 : .22), size * .014f));
        canvas.drawArc(new RectF(center - size * .41f, center - size * .41f,
                        center + size * .41f, center + size * .41f),
                (float) Math.toDegrees(3.518583772020569), (float) Math.toDegrees(2.3876104167282426),
                false, stroke(rgba(.42, .42, .42, active ? .2 : .1), size * .012f));
    }

    // Centered serif caption; cy is the top of the text.
    private void caption(Canvas canvas, String text, float cx, float cy,
                         float fontSize, float alpha) {
        // Serif applies only to this call; the shared paint's typeface is reset once the text is
        // drawn.
        paint.setTypeface(Typeface.SERIF);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(rgba(0.85, 0.79, 0.65, alpha));
        // Ascent is negative, so subtracting it moves the baseline down by the ascent and puts the
        // top of the text at cy.
        canvas.drawText(text, cx, cy - paint.ascent(), paint);
        paint.setTypeface(null);
    }

    // Crops a skill icon from the class atlas. The silhouette atlas is preferred
    // and converted to grey keeping alpha; the coloured atlas is cropped 8% inward.
    private Bitmap glyph(int classId, int sx, int sy, int sw, int sh) {
        // The silhouette atlas is tried first; with neither atlas the slot gets no icon.
        Bitmap atlas = silAtlases[classId] != null ? silAtlases[classId] : skillAtlases[classId];
        if (atlas == null) return null;
        // Example: a 64 px wide coloured cell is inset by round(5.12) = 5 px on each side, leaving
        // 54 px; the vertical inset is also taken from the width.
        int inset = silAtlases[classId] != null ? 0 : Math.round(sw * 0.08f);
        int cx = sx + inset;
        int cy = sy + inset;
        int cw = sw - inset * 2;
        int ch = sh - inset * 2;
        // A crop that runs off the atlas or collapses to nothing returns null, so createBitmap is
        // never called with bad bounds.
        if (cw <= 0 || ch <= 0 || cx < 0 || cy < 0
                || cx + cw > atlas.getWidth() || cy + ch > atlas.getHeight()) return null;
        // The key holds the final crop, so the two atlas kinds give different keys for the same
        // cell.
        String key = classId + ":" + cx + ":" + cy + ":" + cw + ":" + ch;
        Bitmap cached = glyphs.get(key);
        if (cached != null) return cached;
        Bitmap crop = Bitmap.createBitmap(atlas, cx, cy, cw, ch)
                .copy(Bitmap.Config.ARGB_8888, true); // mutable for recoloring
        if (silAtlases[classId] != null) {
            int[] pixels = new int[cw * ch];
            crop.getPixels(pixels, 0, cw, 0, 0, cw, ch);
            for (int i = 0; i < pixels.length; ++i) {
                // The colour comes from neutral, but the original alpha replaces neutral's opaque
                // alpha, which keeps the silhouette shape.
                pixels[i] = neutral(pixels[i]) & 0x00FFFFFF | (pixels[i] & 0xFF000000);
            }
            crop.setPixels(pixels, 0, cw, 0, 0, cw, ch);
        }
        // The limit also counts glow bitmaps, which share this map; their offsets are dropped with
        // them.
        if (glyphs.size() >= 96) {
            glyphs.clear();
            glowOffsets.clear();
        }
        glyphs.put(key, crop);
        return crop;
    }

    // Blurred alpha halo of an icon scaled to box, cached per size; offsets
    // receive the pixel offset of the extracted alpha bitmap.
    private Bitmap glow(Bitmap source, RectF box, float blurRadiusDp, int[] offsets) {
        int bw = Math.max(1, Math.round(box.width() * density));
        int bh = Math.max(1, Math.round(box.height() * density));
        // Keyed by source identity, box size in pixels and blur radius in tenths of a pixel, so a
        // new crop after a cache clear gets a new halo.
        String key = "glow:" + System.identityHashCode(source) + ":" + bw + ":" + bh
                + ":" + Math.round(blurRadiusDp * density * 10);
        Bitmap cached = glyphs.get(key);
        if (cached == null) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, bw, bh, true);
            Paint mask = new Paint();
            // Half the requested radius, in pixels, goes into the blur filter's radius, with a
            // floor of 0.5.
            float radiusPx = blurRadiusDp * density / 2f;
            mask.setMaskFilter(new BlurMaskFilter(
                    Math.max(0.5f, (radiusPx - 0.5f) / 0.57735f),
                    BlurMaskFilter.Blur.NORMAL));
            int[] offset = new int[2];
            // extractAlpha enlarges the bitmap to hold the blur and reports in offset where its
            // origin lies relative to the source.
            cached = scaled.extractAlpha(mask, offset);
            scaled.recycle();
            glyphs.put(key, cached);
            glowOffsets.put(key, offset);
        }
        int[] offset = glowOffsets.get(key);
        offsets[0] = offset[0];
        offsets[1] = offset[1];
        return cached;
    }

    private void skill(Canvas canvas, int slot, float dx, float dy, float radius,
                       boolean active, boolean drawer) {
        // The slot record at GLYPHS is kind, class index, then the crop x, y, width and height;
        // GLYPHS + 6 and + 7 hold the flags and the remaining count.
        int touchBase = slot * 8;
        // Each slot record is 8 floats, so slot 3 starts at 119 + 24 = 143.
        int classId = (int) layout[touchBase + GLYPHS + 1];
        int kind = (int) layout[touchBase + GLYPHS];
        Bitmap icon = null; // this skill's icon crop, if packaged
        // Icons only for kind 2 with a class index from 0 to 8.
        if (kind == 2 && classId >= 0 && classId < silAtlases.length) {
            icon = glyph(classId, (int) layout[touchBase + GLYPHS + 2],
                    (int) layout[touchBase + GLYPHS + 3],
                    (int) layout[touchBase + GLYPHS + 4], (int) layout[touchBase + GLYPHS + 5]);
        }
        // Slot 0 and kind-1 slots with no icon are drawn empty, with the plus sign.
        boolean empty = icon == null && (slot == 0 || kind == 1);
        // Only slot 0 gets primary styling.
        button(canvas, dx, dy, radius, active, empty, slot == 0);

        if (empty) return;
        if (icon == null) {
            // A filled slot without an icon shows a packaged label image instead. With the page
            // flag at layout[3] set, slot numbers shift up by 4, so slot 2 uses lbl_f6.png.
            String file = slot == 0 ? "lbl_main.png"
                    : "lbl_f" + (slot + (layout[3] != 0 ? 4 : 0)) + ".png";
            Bitmap lbl = image("hud_v4_ui/" + file);
            if (lbl != null) {
                // The height is a fraction of the radius and the width follows the image's aspect;
                // the image is centred half a radius below the button centre.
                float h = radius * (slot == 0 ? .3f : .36f);
                float w = lbl.getWidth() * h / lbl.getHeight();
                canvas.drawBitmap(lbl, null, new RectF(dx - w / 2, dy + radius * .5f - h / 2,
                        dx + w / 2, dy + radius * .5f + h / 2), bitmapPaint);
            }
            return;
        }
        // The icon is scaled so its longer side spans 76% of the button diameter. With radius 30
        // dp and a 60×40 px icon, that is 0.76 dp per pixel and a 45.6×30.4 dp box.
        float fill = radius * 2f * 0.76f / Math.max(icon.getWidth(), icon.getHeight());
        RectF box = new RectF(dx - icon.getWidth() * fill / 2f, dy - icon.getHeight() * fill / 2f,
                dx + icon.getWidth() * fill / 2f, dy + icon.getHeight() * fill / 2f);
        // Depleted needs both the counted flag, bit 2, and a remaining count of zero or less.
        boolean depleted = ((int) layout[touchBase + GLYPHS + 6] & 2) != 0
                && layout[touchBase + GLYPHS + 7] <= 0;
        canvas.save();
        Path clipCircle = new Path();
        // The icon and its halo are clipped to 82% of the radius, inside the bezel.
        clipCircle.addCircle(dx, dy, radius * .82f, Path.Direction.CW);
        canvas.clipPath(clipCircle);
        Paint iconPaint = new Paint(bitmapPaint);
        if (depleted) {
            // Counted skill with nothing left: luminosity-dimmed icon on a grey disc.
            Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
            disc.setColor(rgba(0.30, 0.30, 0.30, 1));
            canvas.drawCircle(dx, dy, radius * 0.84f, disc);
            // Luminosity blending keeps the icon's brightness and takes its colour from the grey
            // disc beneath; a translucent black disc then darkens the result.
            iconPaint.setBlendMode(BlendMode.LUMINOSITY);
            iconPaint.setAlpha(140);
            canvas.drawBitmap(icon, null, box, iconPaint);
            disc.setColor(rgba(0, 0, 0, 0.35));
            canvas.drawCircle(dx, dy, radius * 0.88f, disc);
        } else {
            int[] offsets = new int[2];
            // An active slot gets a wider halo.
            Bitmap halo = glow(icon, box, active ? radius * .1f : radius * .055f, offsets);
            Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            haloPaint.setColor(rgba(0.65, 0.65, 0.65, 0.32));
            canvas.save();
            canvas.translate(box.left, box.top);
            // extractAlpha returns offsets and a bitmap in pixels, so drawing at offsets with this
            // scale lines the halo up with the dp box.
            canvas.scale(1f / density, 1f / density); // glow bitmap is in pixels
            canvas.drawBitmap(halo, offsets[0], offsets[1], haloPaint);
            canvas.restore();
            // Inactive icons are drawn slightly transparent.
            iconPaint.setAlpha(active ? 255 : 240);
            canvas.drawBitmap(icon, null, box, iconPaint);
        }
        canvas.restore();
        // Flag 1: "Ⅱ" page badge at the top right; flag 2: remaining count.
        int flags = (int) layout[touchBase + GLYPHS + 6];
        if ((flags & 1) != 0) {
            // The badge circle has 0.3 of the button radius and is centred 0.74 radius up and to
            // the right; its gold ring is inset by at least 1 dp.
            float r = radius * 0.3f;
            float bx = dx + radius * .74f;
            float by = dy - radius * .74f;
            Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
            badge.setColor(rgba(0.11, 0.094, 0.078, 0.95));
            canvas.drawCircle(bx, by, r, badge);
            canvas.drawCircle(bx, by, r - Math.max(1f, r * 0.08f),
                    stroke(rgba(0.63, 0.50, 0.27, 1), Math.max(1f, r * 0.14f)));
            caption(canvas, "Ⅱ", bx, by - r * 0.62f, r * 1.15f, 1f);
        }
        if ((flags & 2) != 0 && hudUi != null) {
            // This is the same design scale that hud uses, so the count matches the HUD digits.
            float scale = viewH() / 1320f;
            // Convert the dp position back into HUD design units.
            float halfW = viewW() / 2f;
            try {
                JSONObject b = hudUi.getJSONObject("badge");
                // The x expression inverts hudX and the y expression inverts y × scale, so hudText
                // lands 0.66 radius right of and 0.42 radius below the centre. The count is
                // clamped at 0 and right-aligned there; a missing descriptor key skips it.
                hudText(canvas, Integer.toString(Math.max(0, (int) layout[touchBase + GLYPHS + 7])),
                        b.getJSONObject("glyphs"), 1434f + (radius * 0.66f + dx - halfW) / scale,
                        (radius * 0.42f + dy) / scale, true, scale);
            } catch (Exception ignored) { }
        }
    }

    // Maps a HUD design x (centred on 1434) to view dp.
    private float hudX(double value, float scale) {
        // Example: in a 640 dp wide view with scale 0.3, design x 1534 maps to 320 + 100 × 0.3 =
        // 350 dp.
        return viewW() / 2f + ((float) value - 1434f) * scale;
    }

    /**
     * Draws a descriptor image at its pixel size times scale, with x mapped through hudX and y
     * measured from the top; a missing file is skipped.
     */
    private void hudImage(Canvas canvas, String leaf, double x, double y, float scale) {
        Bitmap bitmap = image("hud_v4_ui/" + leaf);
        if (bitmap == null) return;
        float left = hudX(x, scale);
        float top = (float) y * scale;
        paint.setColor(0xffffffff);
        canvas.drawBitmap(bitmap, null, new RectF(left, top,
                left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale),
                paint);
    }

    // Draws text from per-character glyph images of the descriptor; the text
    // ends at x when alignRight is set, otherwise it is centred on x.
    private void hudText(Canvas canvas, String value, JSONObject glyphs, double x,
                         double baseline, boolean alignRight, float scale) throws Exception {
        // The first pass sums the advances to place the starting pen; characters without a glyph
        // entry add nothing and are skipped when drawing.
        double width = 0;
        for (int i = 0; i < value.length(); ++i) {
            JSONObject item = glyphs.optJSONObject(value.substring(i, i + 1));
            if (item != null) width += item.optDouble("adv");
        }
        // Example: "12" with advances 10 and 11, right-aligned at x 100, starts the pen at 79.
        double pen = x - (alignRight ? width : width / 2);
        for (int i = 0; i < value.length(); ++i) {
            JSONObject item = glyphs.optJSONObject(value.substring(i, i + 1));
            if (item == null) continue;
            // A glyph whose file is null still advances, giving blank width without an image.
            if (!item.isNull("file")) {
                hudImage(canvas, item.getString("file"),
                        pen + item.optDouble("dx"), baseline + item.optDouble("dy"), scale);
            }
            pen += item.optDouble("adv");
        }
    }

    // Bottom HUD drawn from the packaged descriptor, in a design space 1320 units high.
    private void hud(Canvas canvas) {
        // Nothing is drawn without a descriptor, or while layout[HUD] is zero.
        if (hudUi == null || layout[HUD] == 0) return;
        // Example: a 396 dp high game view gives scale 0.3, so the 1320-unit design fills the game
        // view's height.
        float scale = viewH() / 1320f;
        // A missing key or index anywhere below throws, and the rest of the HUD is skipped for
        // that frame.
        try {
            JSONObject base = hudUi.getJSONObject("base");
            hudImage(canvas, "base_full.png", base.getDouble("x"), base.getDouble("y"), scale);
            JSONArray slots = hudUi.getJSONArray("slots");
            JSONArray inner = hudUi.getJSONArray("inner");

            JSONArray lv = slots.getJSONArray(5);
            // Positive values at HUD + 12 or HUD + 13 select the lvl_ badge files over lvl_d;
            // layout[58] picks frame 0 or 1.
            boolean warped = layout[HUD + 12] > 0 || layout[HUD + 13] > 0;
            boolean ignited = layout[58] != 0;
            Bitmap levelBadge = image("hud_v4_ui/" + (warped ? "lvl_" : "lvl_d")
                    + (ignited ? 1 : 0) + ".png");
            if (levelBadge != null) {
                canvas.drawBitmap(levelBadge, null, new RectF(hudX(lv.getDouble(0), scale),
                        (float) lv.getDouble(1) * scale, hudX(lv.getDouble(2), scale),
                        (float) lv.getDouble(3) * scale), paint);
            }

            // Experience bar: frame, progress out of 1000, outline and 19 ticks.
            JSONObject exp = hudUi.getJSONObject("exp");
            float x0 = hudX(exp.getDouble("x0"), scale);
            float y0 = (float) exp.getDouble("y") * scale;
            float w = (float) (exp.getDouble("x1") - exp.getDouble("x0")) * scale;
            float h = (float) exp.getDouble("h") * scale;
            paint.setColor(0xff16120e);
            canvas.drawRect(x0, y0, x0 + w, y0 + h, paint);
            paint.setColor(0xffc4a046);
            // The progress value is clamped to 0–1000 and fills the frame less one scaled unit per
            // side; 537 fills 53.7% of the inner width.
            float fill = Math.max(0, Math.min(1000, layout[HUD + 2]));
            canvas.drawRect(x0 + scale, y0 + scale, x0 + scale + (w - 2 * scale) * fill / 1000f,
                    y0 + h - scale, paint);
            paint.setColor(0xff463a28);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scale);
            canvas.drawRect(x0, y0, x0 + w, y0 + h, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff16120e);
            // Walls at i / 20, for i from 1 to 19, split the bar into twenty cells.
            for (int i = 1; i < 20; ++i) {
                float wall = x0 + w * i / 20f;
                canvas.drawRect(wall, y0 + scale, wall + scale, y0 + h - scale, paint);
            }

            JSONObject lvl = hudUi.getJSONObject("lv");
            JSONObject vital = hudUi.getJSONObject("vital");
            JSONObject badge = hudUi.getJSONObject("badge");
            // The second format argument is the same progress value divided by 10 in integer
            // arithmetic, so 537 becomes 53.
            hudText(canvas, String.format(Locale.ROOT, levelFormat,
                    (int) layout[HUD + 1], (int) layout[HUD + 2] / 10),
                    lvl.getJSONObject("glyphs"), lvl.getDouble("x"), lvl.getDouble("baseline"),
                    false, scale);
            hudText(canvas, String.format(Locale.ROOT, lifeFormat,
                    (int) layout[HUD + 8], (int) layout[HUD + 9]),
                    vital.getJSONObject("glyphs"), vital.getDouble("left_x"),
                    vital.getDouble("baseline"), false, scale);
            hudText(canvas, String.format(Locale.ROOT, manaFormat,
                    (int) layout[HUD + 10], (int) layout[HUD + 11]),
                    vital.getJSONObject("glyphs"), vital.getDouble("right_x"), vital.getDouble("baseline"), false, scale);

            // Slots 1 to 4 show the values at HUD + 3 to HUD + 6 as right-aligned numbers at the
            // slot origin plus the inner and badge offsets; zero or negative values are hidden.
            for (int i = 1; i <= 4; ++i) {
                if (layout[HUD + 2 + i] <= 0) continue;
                JSONArray slot = slots.getJSONArray(i);
                hudText(canvas, Integer.toString((int) layout[HUD + 2 + i]), badge.getJSONObject("glyphs"),
                        slot.getDouble(0) + inner.getDouble(2) + badge.getDouble("dx"),
                        slot.getDouble(1) + inner.getDouble(3) + badge.getDouble("dy"),
                        true, scale);
            }

            // The value at HUD + 7 is shown only from 1 to 8, and it also selects the highlighted
            // picker slot.
            int diff = (int) layout[HUD + 7];
            if (diff >= 1 && diff <= 8) {
                JSONArray slot = slots.getJSONArray(0);
                Bitmap status = image("hud_v4_ui/diff_" + diff + ".png");
                if (status != null) {
                    double left = slot.getDouble(0);
                    double top = slot.getDouble(1);
                    // This is the space left over between the inner box and the image; adding half
                    // of it to the slot origin centres the image.
                    double width = inner.getDouble(0) + inner.getDouble(2) + 1 - status.getWidth();
                    double height = inner.getDouble(1) + inner.getDouble(3) + 1 - status.getHeight();
                    hudImage(canvas, "diff_" + diff + ".png", left + width / 2, top + height / 2, scale);
                }
            }

            if (layout[82] != 0) {
                // Row of eight selectable difficulty slots; the current one is opaque.
                JSONObject pick = hudUi.getJSONObject("pick");
                Bitmap slot = image("hud_v4_ui/slot.png");
                for (int i = 0; i < 8; ++i) {
                    // The eight slots are centred on center_x at offsets of −3.5 to +3.5 pitches;
                    // i 0 sits 3.5 pitches to the left.
                    double center = pick.getDouble("center_x") + (i - 3.5) * pick.getDouble("pitch");
                    double y = pick.getDouble("y");
                    // The alpha on the shared paint applies to both the slot and the status image,
                    // and it is reset after each slot.
                    paint.setAlpha(i + 1 == diff ? 255 : 209);
                    if (slot != null) canvas.drawBitmap(slot, null, new RectF(
                            hudX(center - slot.getWidth() / 2.0, scale),
                            (float) (y - slot.getHeight() / 2.0) * scale,
                            hudX(center + slot.getWidth() / 2.0, scale),
                            (float) (y + slot.getHeight() / 2.0) * scale), paint);
                    Bitmap status = image("hud_v4_ui/diff_" + (i + 1) + ".png");
                    if (status != null) {
                        RectF dst = new RectF(hudX(center - status.getWidth() / 2.0, scale),
                                (float) (y - status.getHeight() / 2.0) * scale,
                                hudX(center + status.getWidth() / 2.0, scale),
                                (float) (y + status.getHeight() / 2.0) * scale);
                        canvas.drawBitmap(status, null, dst, paint);
                    }
                    paint.setAlpha(255);
                }
            }
        } catch (Exception ignored) { }
    }

    // When set, nothing is drawn; the view rectangle is still kept in sync.
    public void setDebugNoHud(boolean value) {
        // drawnValid is cleared so the next poll redraws even with an unchanged snapshot.
        debugNoHud = value;
        drawnValid = false;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With input off nothing is drawn, and drawn keeps its old contents.
        if (!inputEnabled) return;
        if (debugNoHud) {
            // In this mode only the rectangle is synced; a change requests one more draw.
            if (syncViewRect()) invalidate();
            return;
        }
        // Snapshot the native layout and remember it for the change probe.
        syncViewRect();
        // The snapshot drawn here is copied into drawn, so the poll compares against what was
        // painted.
        nativeLayout(layout);
        System.arraycopy(layout, 0, drawn, 0, layout.length);
        drawnValid = true;
        canvas.save();
        // Translating to the game view origin in pixels and then scaling by density makes every
        // layout value a dp offset from the game view.
        canvas.translate(viewRect[0], viewRect[1]);
        canvas.scale(density, density); // geometry below is in dp

        // The drawer flag at layout[2] switches slots 0 to 4 to menu labels and draws slots 0 to 5
        // as plain buttons.
        boolean drawer = layout[2] != 0;
        // units is the stick radius divided by 60 and scales every caption; a radius of 90 gives
        // 1.5 and an 18 dp caption on slot 13.
        float units = layout[66] / 60f;
        // Fourteen button records of 5 floats start at offset 4: centre x, centre y, radius,
        // visibility and active. Record 12 is the stick, which is read separately below.
        for (int i = 0; i < 14; ++i) {
            int base = i * 5;
            if (layout[base + 7] == 0 || i == 12) continue;
            float cx = layout[base + 4], cy = layout[base + 5], radius = layout[base + 6];
            // Slots 6 to 10, and buttons with no radius, are not drawn here.
            if (radius <= 0 || (i > 5 && i <= 10)) continue;
            boolean active = layout[base + 8] != 0;

            // Outside the drawer, slots 0 to 5 are skill buttons and slot 13 is a page button with
            // its Ⅰ or Ⅱ caption.
            if (!drawer && i <= 5) {
                skill(canvas, i, cx, cy, radius, active, drawer);
            } else if (!drawer && i == 13) {
                button(canvas, cx, cy, radius, active, false, false);
                float fontSize = units * 12f;
                caption(canvas, label(i, false), cx, cy - fontSize * .65f, fontSize, active ? 1f : .86f);
            } else {
                RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                // While layout[HUD + 15] is set, slot 11 gets a red-tinted square and the cancel
                // label instead of the map art.
                boolean menuInput = !drawer && i == 11 && layout[HUD + 15] != 0;
                if (menuInput) {
                    Paint overlay = new Paint();
                    overlay.setColor(rgba(0.55, 0.05, 0.04, 0.36));
                    canvas.drawRect(box, overlay);
                }
                if (circleArt != null) {
                    // The disc backdrop is dimmer when inactive, alpha 71 against 153; the shared
                    // paint is then set back to opaque.
                    bitmapPaint.setAlpha(active ? 153 : 71);
                    canvas.drawBitmap(circleArt, null, box, bitmapPaint);
                    bitmapPaint.setAlpha(255);
                }
                // The map atlas is used only when it is at least twice as wide as tall; otherwise
                // slot 11 falls back to a caption.
                if (!drawer && i == 11 && !menuInput && mapArt != null
                        && mapArt.getWidth() >= mapArt.getHeight() * 2) {
                    // Map atlas: two square frames side by side, the second for the active state.
                    int h = mapArt.getHeight();
                    // The source frame starts at x 0 when inactive and at x h when active, each h
                    // by h pixels; it is drawn at 62% of the radius on each side.
                    int u = active ? h : 0;
                    float t = radius * 0.62f;
                    bitmapPaint.setAlpha(active ? 255 : 209);
                    canvas.drawBitmap(mapArt, new Rect(u, 0, u + h, h),
                            new RectF(cx - t, cy - t, cx + t, cy + t), bitmapPaint);
                    bitmapPaint.setAlpha(255);
                } else {
                    // Slot 5 is left blank while the drawer is open.
                    String text = drawer && i == 5 ? "" : label(i, drawer);
                    float fontSize = units * (i == 0 ? 13f : 10f);
                    caption(canvas, text, cx, cy - fontSize * .6f, fontSize, active ? 1f : .84f);
                }
            }
        }

        // Joystick: base at the stick origin, thumb offset by the stick axes
        // scaled to the base radius.
        if (layout[67] != 0 && !drawer && layout[HUD + 14] == 0 && layout[66] > 0) {
            // These read record 12: offsets 64 to 68 hold its centre, radius, visibility and
            // active flag.
            float lcx = layout[64], lcy = layout[65];
            // The base spans twice the stick radius; the thumb radius is 23 units.
            float reference = layout[66], thumb = units * 23f;
            boolean active = layout[68] != 0;
            // The stick art is cached by state and pixel size through artBitmap.
            drawArt(canvas, "stick:1:" + (active ? 1 : 0), lcx - reference, lcy - reference,
                    reference * 2f, (target, size, outside, scale) -> joyBaseArt(target, size, active));
            // The axes are signed 16-bit values, and dividing by 32767 maps them to −1..1, so full
            // deflection reaches the edge of the base. Y is subtracted, so positive values move
            // the thumb up; HUD + 16 at 16384 with a 60 dp radius moves the thumb about 30 dp
            // right.
            float tx = lcx + layout[HUD + 16] / 32767f * reference;
            float ty = lcy - layout[HUD + 17] / 32767f * reference;
            drawArt(canvas, "stick:0:" + (active ? 1 : 0), tx - thumb, ty - thumb,
                    thumb * 2f, (target, size, outside, scale) -> joyThumbArt(target, size, active));
        }
        // The HUD is drawn last, over the buttons, in the same dp space.
        hud(canvas);
        canvas.restore();
    }

    /**
     * Receives the view size and insets in dp; resizeNative is the only caller.
     */
    private static native void nativeResize(float viewW, float viewH,
            float safeLeft, float safeRight, float safeBottom, boolean scale);

    /**
     * Fills out with the game view rectangle in pixels for a view of the given pixel size.
     */
    private static native void nativeViewRect(int widthPx, int heightPx, int[] out);

    private static native void nativeView(float x, float y, float w, float h);

    /**
     * Callers pass action 0 for down, 1 for move, 2 for up and 3 for cancel, with the slot index
     * as id and positions in view dp.
     */
    private static native void nativeEvent(int action, int id, float cx, float cy);

    /**
     * Fills out with the current layout snapshot; both callers pass arrays of DRAW_FLOATS floats.
     */
    private static native void nativeLayout(float[] out);

}
