package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseIntArray;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

/// On-screen camera controls over the touch overlay, shown while the engine's camera is active
/// (nativeCamActive nonzero). Two turn buttons at the top of the view turn the camera while held
/// (nativeCamTurn, TURN_RATE degrees a second); between them a dial shows the heading, and a
/// reticle marks the aim point. Records: nativeCamHeading fills out[0] with the heading in degrees
/// (0 to 360) and nativeCamAim out[0] and out[1] with the aim point as fractions of the view, each
/// returning 0 when it has nothing. nativeCamMode picks the accent colour (0 follow, 1 free) and
/// nativeCamStyle the button shape (0 round, 1 square). While the camera is inactive nothing is
/// drawn and every touch passes through to the views below.
final class CamButtons extends View {
    private static final float TURN_RATE = 90f;
    // Geometry in dp: button radius, distance of the row from the top and of each button from
    // the centre line.
    private static final float RADIUS = 30f, TOP = 64f, SPREAD = 110f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final float[] aim = new float[2];
    private final float[] heading = new float[1];
    // Pointer id to the direction it holds: -1 left, +1 right.
    private final SparseIntArray held = new SparseIntArray();
    private final float density;
    private boolean running, active, aimed;
    private int mode, style;
    private long lastFrame; // previous frame time, 0 when none

    private final Choreographer.FrameCallback poll = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            if (!running) return;
            boolean now = DmActivity.nativeCamActive() != 0;
            if (now) {
                int turn = 0;
                for (int i = 0; i < held.size(); ++i) turn += held.valueAt(i);
                // Holding both buttons cancels out. The step is capped at 0.1 s so a stalled
                // frame does not spin the camera.
                if (turn != 0 && lastFrame != 0) {
                    float seconds = Math.min(0.1f, (frameTimeNanos - lastFrame) / 1e9f);
                    DmActivity.nativeCamTurn(Math.signum(turn) * TURN_RATE * seconds);
                }
                mode = DmActivity.nativeCamMode();
                style = DmActivity.nativeCamStyle();
                aimed = DmActivity.nativeCamAim(aim) > 0;
                if (DmActivity.nativeCamHeading(heading) <= 0) heading[0] = 0;
            } else {
                held.clear();
            }
            lastFrame = frameTimeNanos;
            if (now || active) invalidate();
            active = now;
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    CamButtons(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void start() {
        if (running) return;
        running = true;
        lastFrame = 0;
        Choreographer.getInstance().postFrameCallback(poll);
    }

    /// Ends the polling and lets go of held buttons.
    void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(poll);
        held.clear();
    }

    // -1 on the left button, +1 on the right one, 0 elsewhere.
    private int button(float x, float y) {
        float reach = RADIUS * 1.2f * density;
        for (int direction = -1; direction <= 1; direction += 2) {
            float cx = getWidth() / 2f + direction * SPREAD * density;
            if (Math.hypot(x - cx, y - TOP * density) <= reach) return direction;
        }
        return 0;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!active) return false;
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int direction = button(e.getX(index), e.getY(index));
            // A stroke that starts off the buttons is refused, so it reaches the overlay.
            if (direction == 0) return action != MotionEvent.ACTION_DOWN;
            held.put(e.getPointerId(index), direction);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            held.delete(e.getPointerId(index));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            held.clear();
        }
        invalidate();
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) return;
        int accent = mode == 1 ? 0xffe8c65a : 0xff8fb4d8;
        float r = RADIUS * density, top = TOP * density, mid = getWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        for (int direction = -1; direction <= 1; direction += 2) {
            float cx = mid + direction * SPREAD * density;
            boolean pressed = held.indexOfValue(direction) >= 0;
            // Pressed buttons fill with the accent; idle ones stay dark.
            paint.setColor(pressed ? accent : 0x99201a14);
            if (style == 1) canvas.drawRect(cx - r, top - r, cx + r, top + r, paint);
            else canvas.drawCircle(cx, top, r, paint);
            arrow.reset();
            arrow.moveTo(cx + direction * r * 0.5f, top);
            arrow.lineTo(cx - direction * r * 0.3f, top - r * 0.45f);
            arrow.lineTo(cx - direction * r * 0.3f, top + r * 0.45f);
            arrow.close();
            paint.setColor(pressed ? 0xff201a14 : 0xfff2e6cc);
            canvas.drawPath(arrow, paint);
        }
        // Heading dial: a ring with a needle, 0 degrees pointing up.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * density);
        paint.setColor(accent);
        canvas.drawCircle(mid, top, r * 0.8f, paint);
        double angle = Math.toRadians(heading[0]);
        canvas.drawLine(mid, top, mid + (float) Math.sin(angle) * r * 0.8f,
                top - (float) Math.cos(angle) * r * 0.8f, paint);
        if (aimed) {
            float ax = aim[0] * getWidth(), ay = aim[1] * getHeight(), size = 12f * density;
            canvas.drawCircle(ax, ay, size, paint);
            canvas.drawLine(ax - size * 1.5f, ay, ax + size * 1.5f, ay, paint);
            canvas.drawLine(ax, ay - size * 1.5f, ax, ay + size * 1.5f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
