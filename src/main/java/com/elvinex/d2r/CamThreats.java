package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Choreographer;
import android.view.View;

import java.util.Arrays;

/// Marks the threats the engine reports around the player. While started, each frame polls
/// nativeCamThreats, which returns how many records it wrote, three floats each: the bearing in
/// degrees relative to the camera heading (0 straight ahead at the top of the view, clockwise
/// positive), the distance from 0 (beside the player) to 1 (far), and the level from 1 to 3. Each
/// threat gets a triangle pointing toward it on a ring around the view's centre, coloured by its
/// level. The view takes no touches.
final class CamThreats extends View {
    private static final int MAX = 16;
    private static final int[] LEVEL_COLORS = {0xffe8d44a, 0xffe88a2a, 0xffe03020};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path marker = new Path();
    private final float[] probe = new float[MAX * 3];
    private final float[] threats = new float[MAX * 3];
    private final float density;
    private int count;
    private boolean running;

    private final Choreographer.FrameCallback poll = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            if (!running) return;
            int found = Math.max(0, Math.min(MAX, DmActivity.nativeCamThreats(probe)));
            // Redrawn only when the reported set changed.
            if (found != count || !Arrays.equals(probe, 0, found * 3, threats, 0, found * 3)) {
                count = found;
                System.arraycopy(probe, 0, threats, 0, found * 3);
                invalidate();
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    CamThreats(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void start() {
        if (running) return;
        running = true;
        Choreographer.getInstance().postFrameCallback(poll);
    }

    void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(poll);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float reach = Math.min(cx, cy);
        float size = 14f * density;
        for (int i = 0; i < count; ++i) {
            float bearing = threats[i * 3];
            float distance = Math.max(0f, Math.min(1f, threats[i * 3 + 1]));
            int level = Math.max(1, Math.min(LEVEL_COLORS.length, (int) threats[i * 3 + 2]));
            // Nearer threats sit nearer the centre: from a quarter of the reach out to 95% of it.
            float ring = reach * (0.25f + 0.7f * distance);
            double angle = Math.toRadians(bearing);
            float x = cx + (float) Math.sin(angle) * ring;
            float y = cy - (float) Math.cos(angle) * ring;
            marker.reset();
            marker.moveTo(0, -size);
            marker.lineTo(size * 0.7f, size * 0.6f);
            marker.lineTo(-size * 0.7f, size * 0.6f);
            marker.close();
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(bearing);
            paint.setColor(LEVEL_COLORS[level - 1]);
            canvas.drawPath(marker, paint);
            canvas.restore();
        }
    }
}
