/*
 * Turns Android gamepad key and motion events into one virtual pad for the native core. onKey and
 * onMotion update the reporting device's State, remember it as input, then call publish. publish
 * merges every State, decides the pad/touch layout flag, and sends buttons and sticks through
 * DmActivity.nativePad only when they differ from the last values sent. onTouch, reset and sweep
 * also end in publish, and all fields are static, so every call shares the same pads, latch and
 * dedup values.
 */
package com.elvinex.d2r;

import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 物理手柄输入：把 KeyEvent / MotionEvent 译成统一虚拟手柄状态，经 JNI 送进核心，
 * 同时驱动「手柄布局」标志，并按当前手柄品牌通知核心换钮型。
 *
 * padMode 由实际输入决定：
 *   - 有明确输入（新按键按下；摇杆越过阈值且中立闩未立）→ 切手柄布局；
 *   - 触屏碰屏（onTouch）或手柄全部断开（sweep）→ 回触屏布局。
 */
final class PadInput {

    // 虚拟手柄按钮位（经 JNI 送核心）
    private static final int BTN_A = 1 << 0, BTN_B = 1 << 1, BTN_X = 1 << 2, BTN_Y = 1 << 3,
            BTN_LS = 1 << 4, BTN_RS = 1 << 5, BTN_L = 1 << 6, BTN_R = 1 << 7,
            BTN_ZL = 1 << 8, BTN_ZR = 1 << 9, BTN_PLUS = 1 << 10, BTN_MINUS = 1 << 11,
            BTN_LEFT = 1 << 12, BTN_RIGHT = 1 << 14, BTN_UP = 1 << 13, BTN_DOWN = 1 << 15;

    // 手柄品牌（经 DmActivity.nativePadGlyph 同步给核心）
    private static final int GLYPH_PAD = 0, GLYPH_XBOX = 2, GLYPH_PS = 3;

    /**
     * Raw axis values run from -1 to 1 (triggers from 0 to 1), so 0.5 means half travel.
     */
    private static final float TRIGGER = 0.5f;   // 扳机 / 十字键轴超过此值视作按下
    /**
     * IN sits below OUT so a stick hovering near the edge does not flicker on and off; both are
     * fractions of the 32767 scale used in stickOn.
     */
    private static final double IN = 0.15;       // 摇杆已越阈后的保持阈值（占满量程比例）
    private static final double OUT = 0.25;      // 摇杆从中立起算的越阈阈值

    /**
     * Stick fields hold scaled values in ±32767; the hat flags remember the last D-pad axis
     * direction so its bits change only on edges.
     */
    private static final class State {
        long buttons;
        float lx, ly, rx, ry;
        boolean lt, rt, hatL, hatR, hatU, hatD;
        int glyph = GLYPH_PAD;
    }

    /**
     * Keyed by InputDevice id; an entry is created on a device's first event and dropped by sweep
     * once the device is gone.
     */
    private static final Map<Integer, State> pads = new HashMap<>();
    private static State input;         // 最近一次给出输入的手柄（钮型取自它）
    private static boolean padMode;     // 当前是否为手柄布局
    /**
     * onL and onR persist between publish calls because stickOn needs the previous result for its
     * hysteresis.
     */
    private static boolean onL, onR, needCenter; // 摇杆是否越阈（带滞回）+ 中立闩（碰屏后须摇杆回中才可凭摇杆切回手柄布局）

    static boolean isPadMode() {
        return padMode;
    }

    // 触屏碰屏：退回触屏布局。
    static void onTouch() {
        if (!padMode) return;
        needCenter = true; // 立起中立闩：摇杆回中之前不凭摇杆切回手柄布局
        setMode(false);
        publish();
    }

    // 按键按下 / 抬起：更新按钮位后 publish。
    static boolean onKey(KeyEvent e) {
        if (!isPadSource(e.getSource())) return false;
        // input is set before the key is checked, so even an unmapped key from this pad decides
        // the glyph used on the next switch.
        State s = input = state(e.getDeviceId());
        long b = keyBit(e.getKeyCode());
        // Unmapped keys return false, leaving the event unconsumed.
        if (b == 0) return false;
        s.glyph = glyphOf(e.getDevice());
        int action = e.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            s.buttons |= b;
        } else if (action == KeyEvent.ACTION_UP) {
            s.buttons &= ~b;
        } else {
            // The event is still consumed, but nothing is published and the pad state stays as it
            // was.
            return true; // 其他动作忽略
        }
        publish();
        return true;
    }

    // 摇杆 / 扳机 / 十字键轴：Y 轴取反；扳机超过 TRIGGER 视作 ZL/ZR；十字键轴转成方向键按钮位。
    static boolean onMotion(MotionEvent e) {
        if (!isPadSource(e.getSource())) return false;
        State s = input = state(e.getDeviceId());
        s.glyph = glyphOf(e.getDevice());
        // For example, 0.5 becomes 16383.5, which publish later truncates to 16383.
        s.lx = axis(e.getAxisValue(MotionEvent.AXIS_X));
        s.ly = -axis(e.getAxisValue(MotionEvent.AXIS_Y)); // 翻 Y：+y 向上
        s.rx = axis(e.getAxisValue(MotionEvent.AXIS_Z));
        s.ry = -axis(e.getAxisValue(MotionEvent.AXIS_RZ));
        // 扳机 → ZL/ZR
        float lt = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE));
        float rt = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS));
        s.lt = lt > TRIGGER;
        s.rt = rt > TRIGGER;
        // 十字键 HAT 轴 → 方向键按钮位，仅在状态变化时改写
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // HAT_Y is negative for up, so up means hy below -0.5; unlike the sticks, it is not
        // flipped.
        boolean l = hx < -TRIGGER, r = hx > TRIGGER, u = hy < -TRIGGER, d = hy > TRIGGER;
        // Bits change only on a hat edge, so a D-pad bit set by onKey is not cleared by a motion
        // event whose hat stays at rest.
        if (l != s.hatL) { s.hatL = l; toggle(s, BTN_LEFT, l); }
        if (r != s.hatR) { s.hatR = r; toggle(s, BTN_RIGHT, r); }
        if (u != s.hatU) { s.hatU = u; toggle(s, BTN_UP, u); }
        if (d != s.hatD) { s.hatD = d; toggle(s, BTN_DOWN, d); }
        publish();
        return true;
    }

    // 清空所有手柄的按钮、摇杆与扳机状态；有变化才 publish。
    static void reset() {
        boolean changed = false;
        for (State s : pads.values()) {
            // changed is worked out before the clear, so pads that are already idle cause no
            // publish.
            changed |= s.buttons != 0 || s.lx != 0 || s.ly != 0 || s.rx != 0 || s.ry != 0 || s.lt || s.rt;
            s.buttons = 0; s.lx = s.ly = s.rx = s.ry = 0; s.lt = s.rt = false;
        }
        if (changed) publish();
    }

    // 扫掉已断开的手柄；有删除时 publish，手柄全部断开则退回触屏布局。
    static void sweep() {
        if (pads.isEmpty()) return;
        boolean removed = false;
        for (Iterator<Map.Entry<Integer, State>> it = pads.entrySet().iterator(); it.hasNext();) {
            // getDevice returns null for an id that is no longer connected, which marks the entry
            // for removal.
            if (InputDevice.getDevice(it.next().getKey()) == null) { it.remove(); removed = true; }
        }
        if (removed) {
            // Only an empty map forces the touch layout; losing one of two pads keeps the pad
            // layout.
            if (pads.isEmpty()) setMode(false);
            publish();
        }
    }

    // 布局切换：通知核心与 DmActivity。
    private static void setMode(boolean on) {
        // The core and the activity are told only when the mode actually changes.
        if (padMode == on) return;
        padMode = on;
        DmActivity.nativePadMode(on ? 1 : 0);
        DmActivity.onPadMode(on);
        Log.i("dm", on ? "手柄：有明确输入 → 手柄布局" : "手柄：碰屏 / 断开 → 触屏布局");
    }

    private static void toggle(State s, long bit, boolean on) {
        s.buttons = on ? s.buttons | bit : s.buttons & ~bit;
    }

    private static State state(int id) {
        State s = pads.get(id);
        if (s == null) {
            s = new State();
            pads.put(id, s);
        }
        return s;
    }

    // 按 Vendor ID 辨手柄品牌：Microsoft → Xbox，Sony → PlayStation，其余用默认钮型。
    private static int glyphOf(InputDevice d) {
        if (d == null) return GLYPH_PAD;
        switch (d.getVendorId()) {
            case 0x045E: return GLYPH_XBOX; // Microsoft
            case 0x054C: return GLYPH_PS;   // Sony
            default:        return GLYPH_PAD;
        }
    }

    // 摇杆越阈判定（滞回）：未越阈时须达 OUT 才起，已越阈时降到 IN 以下才释。
    private static boolean stickOn(boolean on, float x, float y) {
        // For example, (6000, 8000) gives 10000/32767 ≈ 0.305, which reaches OUT. Once the stick
        // is on, (4000, 3000) gives ≈ 0.153, which stays above IN and keeps it on.
        double m = Math.hypot(x, y) / 32767.0;
        return on ? m >= IN : m >= OUT;
    }

    // 合并所有手柄状态：按钮位取并集（扳机并入 ZL/ZR），每根摇杆取幅度最大的手柄。
    // 有新按键按下、或摇杆越阈且中立闩未立时，切到手柄布局并同步钮型。
    // 非手柄布局或摇杆未越阈时摇杆送 0；与上次送出的值相同则不重复送核心。
    private static void publish() {
        // Runs first so the stale sticks or held buttons of a disconnected pad are not merged.
        // When sweep removes an entry it calls publish itself, so a nested publish runs inside
        // this one.
        sweep();
        long buttons = 0; float lx = 0, ly = 0, rx = 0, ry = 0; int glyph = GLYPH_PAD;
        // Starting at -1 lets the first pad win even at zero magnitude. Each stick may come from a
        // different pad.
        double pm = -1, pr = -1;
        for (State s : pads.values()) {
            buttons |= s.buttons | (s.lt ? BTN_ZL : 0) | (s.rt ? BTN_ZR : 0);
            double a = Math.hypot(s.lx, s.ly), b = Math.hypot(s.rx, s.ry);
            if (a > pm) { lx = s.lx; ly = s.ly; pm = a; }
            if (b > pr) { rx = s.rx; ry = s.ry; pr = b; }
        }
        onL = stickOn(onL, lx, ly);
        onR = stickOn(onR, rx, ry);
        // The latch clears only when both sticks are below threshold, so after onTouch a stick
        // held past OUT cannot restore the pad layout until it is released.
        if (!onL && !onR) needCenter = false; // 中立 → 落闩
        boolean live = onL || onR;
        // ~prev & now keeps only newly set bits: prev 0b01 and now 0b11 give 0b10, a new press,
        // while a release gives 0. The glyph is resent on each trigger, even when padMode is
        // already true.
        if ((~prevButtons & buttons) != 0 || (live && !needCenter)) {
            if (input != null) glyph = input.glyph;
            DmActivity.nativePadGlyph(glyph);
            setMode(true);
        }
        // This runs on every publish, including in touch layout, so a button held since before the
        // touch counts again only after it is pressed anew.
        prevButtons = buttons;
        // A stick below its threshold is sent as 0, which acts as a dead zone.
        if (padMode) {
            if (!onL) lx = ly = 0;
            if (!onR) rx = ry = 0;
        } else {
            lx = ly = rx = ry = 0;
        }
        int x1 = (int) lx, y1 = (int) ly, x2 = (int) rx, y2 = (int) ry;
        // lastButtons starts at -1, a value the 16 button bits never reach, so the first publish
        // always reaches the core.
        if (buttons == lastButtons && x1 == lastLx && y1 == lastLy && x2 == lastRx && y2 == lastRy) return;
        lastButtons = buttons; lastLx = x1; lastLy = y1; lastRx = x2; lastRy = y2;
        DmActivity.nativePad(buttons, x1, y1, x2, y2);
    }

    private static long lastButtons = -1, prevButtons; // 上次送核心的按钮位（去重）/ 上次合并的按钮位（检测新按下）
    private static int lastLx, lastLy, lastRx, lastRy; // 上次送核心的摇杆值（去重）
    private static float axis(float v) {
        // The value is clamped to ±1 first, so the result never leaves ±32767.
        if (v > 1f) v = 1f; if (v < -1f) v = -1f;
        return v * 32767f;
    }

    // 输入是否源自手柄 / 摇杆 / 十字键
    private static boolean isPadSource(int s) {
        // Source constants share class bits with other sources, so the whole mask is compared
        // instead of testing for any common bit.
        return (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    // Android 键码 → 虚拟手柄按钮位；不认识的返回 0
    private static long keyBit(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_BUTTON_A: return BTN_A;
            case KeyEvent.KEYCODE_BUTTON_B: return BTN_B;
            case KeyEvent.KEYCODE_BUTTON_X: return BTN_X;
            case KeyEvent.KEYCODE_BUTTON_Y: return BTN_Y;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return BTN_LS;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return BTN_RS;
            case KeyEvent.KEYCODE_BUTTON_L1: return BTN_L;
            case KeyEvent.KEYCODE_BUTTON_R1: return BTN_R;
            case KeyEvent.KEYCODE_BUTTON_L2: return BTN_ZL;
            case KeyEvent.KEYCODE_BUTTON_R2: return BTN_ZR;
            case KeyEvent.KEYCODE_BUTTON_START: return BTN_PLUS;
            // BACK and SELECT both map to MINUS. The L2 and R2 keys give the same ZL and ZR bits
            // that the trigger axes add in publish.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT: return BTN_MINUS;
            case KeyEvent.KEYCODE_DPAD_LEFT: return BTN_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return BTN_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP: return BTN_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return BTN_DOWN;
            default: return 0;
        }
    }
}
