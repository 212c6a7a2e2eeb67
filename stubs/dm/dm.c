/*
 * dm.c - a plain stand-in for the game engine libdm that lets the app's Java
 * code (com.elvinex.d2r) run without the real engine. It draws and simulates
 * nothing: it logs every native call and keeps just enough state (overlay
 * sizes, held pointers, camera heading) for the touch overlay and the camera
 * views to show something.
 *
 * Log: every call writes one line "[dm] <native> key=value ...". Each
 * successful nativeStart begins a run in <diagnostics>/boot.log whose first
 * line is "[dm] boot: 内部目录 ..." (ShareLog.RUN_START); lines logged before
 * any start are kept in a bounded buffer and written right after it.
 *
 * Layout snapshot (nativeLayout, 185 floats, dp from the game view origin):
 *   0..3      unused, drawer flag (2), page (3): all 0
 *   4 + i*5   control i = 0..13: centre x, centre y, radius, visible, active
 *             (0 attack, 1..5 skill slots, 6..10 hidden, 11 map, 13 swap);
 *             record 12 (64..68) is the stick: origin x, origin y, reference
 *             radius, visible, active
 *   74..118   all 0 (hud() reads 82 as the difficulty picker flag)
 *   119..166  six skill glyph records of 8 floats: all 0
 *   167..184  HUD: on, level, experience (of 1000), counts 1..4, difficulty,
 *             life, life max, mana, mana max, two flags, stick hidden, menu
 *             input, stick axes x and y (+-32767, y positive up)
 *
 * Camera records:
 *   nativeCamAim      out[0], out[1]: aim point normalized to the game view
 *   nativeCamHeading  out[0]: camera heading in degrees, [0, 360)
 *   nativeCamThreats  3 floats per threat: bearing relative to the heading in
 *                     degrees, [-180, 180), 0 = ahead (up), clockwise positive;
 *                     distance 0..1; level 1..3. Returns the records written.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define LOG_HOLD (64 * 1024) /* bytes kept until the first successful start */
#define LINE_CAP 2048        /* longest log line; longer ones are cut */
#define STR_CAP 1024         /* longest Java string copied */
#define SLOTS 16             /* overlay pointer slots */
#define CONTROLS 14
#define STICK 12
#define LAYOUT_FLOATS 185
#define HUD 167
#define DEG ((float) (3.14159265358979323846 / 180.0))
#define DM(name) Java_com_elvinex_d2r_DmActivity_##name
#define OV(name) Java_com_elvinex_d2r_TouchOverlay_##name

/* Log state, guarded by log_lock. */
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static char log_path[STR_CAP + 16]; /* empty until a start succeeds */
static char pending[LOG_HOLD];
static size_t pending_len;

/* Engine state, guarded by state_lock. */
static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static int started;
static float view_w, view_h, safe_l, safe_r, safe_b; /* nativeResize, dp */
static int big;                                      /* nativeResize scale flag */
static float game_x, game_y, game_w, game_h;         /* nativeView, dp */
static int held[SLOTS];  /* control index + 1 held by each slot, 0 = none */
static float axis_x, axis_y;
static float heading;

static const float threats[3][3] = { { 30, 0.4f, 1 }, { 150, 0.7f, 2 }, { 260, 0.9f, 3 } };

/* Appends text to boot.log; the caller holds log_lock. */
static void write_log(const char *text, size_t len)
{
    FILE *f;
    if (log_path[0] == '\0' || len == 0 || (f = fopen(log_path, "a")) == NULL) return;
    fwrite(text, 1, len, f);
    fclose(f);
}

/* Logs one line. With hold set the line is buffered even after a start, so
 * nativeStart's own line lands after the boot line of the run it begins. */
__attribute__((format(printf, 2, 3)))
static void log_line(int hold, const char *fmt, ...)
{
    char line[LINE_CAP] = "[dm] ";
    size_t len = 5, room = sizeof line - len - 1;
    va_list ap;
    int n;

    va_start(ap, fmt);
    n = vsnprintf(line + len, room, fmt, ap);
    va_end(ap);
    if (n > 0) len += (size_t) n < room ? (size_t) n : room - 1;
    for (size_t i = 5; i < len; i++) if ((unsigned char) line[i] < 0x20) line[i] = ' ';
    line[len++] = '\n';

    pthread_mutex_lock(&log_lock);
    if (log_path[0] != '\0' && !hold) {
        write_log(line, len);
    } else if (pending_len + len <= sizeof pending) {
        memcpy(pending + pending_len, line, len);
        pending_len += len;
    }
    pthread_mutex_unlock(&log_lock);
}

/* Switches to a new boot.log when path is given, writes first (if any) and
 * then the buffered lines to the current log. */
static void flush_log(const char *path, const char *first)
{
    pthread_mutex_lock(&log_lock);
    if (path != NULL) snprintf(log_path, sizeof log_path, "%s", path);
    if (log_path[0] != '\0') {
        if (first != NULL) write_log(first, strlen(first));
        write_log(pending, pending_len);
        pending_len = 0;
    }
    pthread_mutex_unlock(&log_lock);
}

/* Copies a Java string (modified UTF-8) into buf; null becomes "". */
static void copy_string(JNIEnv *env, jstring s, char *buf, size_t cap)
{
    const char *chars;
    buf[0] = '\0';
    if (s == NULL || (chars = (*env)->GetStringUTFChars(env, s, NULL)) == NULL) return;
    snprintf(buf, cap, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jsize array_length(JNIEnv *env, jarray a)
{
    return a != NULL ? (*env)->GetArrayLength(env, a) : 0;
}

/* Formats n values (ints when given, else floats) as "a,b,c". */
static void join(char *buf, size_t cap, const jint *ints, const jfloat *floats, int n)
{
    size_t at = 0;
    buf[0] = '\0';
    for (int i = 0; i < n && at < cap; i++) {
        int w = ints != NULL ? snprintf(buf + at, cap - at, "%s%d", i ? "," : "", (int) ints[i])
                             : snprintf(buf + at, cap - at, "%s%.3f", i ? "," : "", floats[i]);
        if (w < 0) break;
        at += (size_t) w;
    }
}

/* Wraps degrees into [low, low + 360). */
static float wrap(float degrees, float low)
{
    float d = fmodf(degrees - low, 360.0f);
    if (d < 0) d += 360.0f;
    if (d >= 360.0f) d = 0;
    return d + low;
}

static float clamp1(float v)
{
    return v < -1.0f ? -1.0f : v > 1.0f ? 1.0f : v;
}

static void put_control(float *c, float x, float y, float radius)
{
    c[0] = x, c[1] = y, c[2] = radius, c[3] = 1;
}

/* Fills the control records (see the top comment). Returns 0 and leaves them
 * zero before the first nativeResize. The caller holds state_lock. */
static int place_controls(float c[CONTROLS][5])
{
    float u = big ? 1.25f : 1.0f, ax, ay;

    memset(c, 0, sizeof(float) * CONTROLS * 5);
    if (view_w <= 0 || view_h <= 0) return 0;
    ax = view_w - safe_r - 100 * u;
    ay = view_h - safe_b - 100 * u;
    put_control(c[0], ax, ay, 46 * u);
    for (int k = 1; k <= 5; k++) { /* left of the attack control, then up */
        float a = (180.0f + (k - 1) * 30.0f) * DEG;
        put_control(c[k], ax + cosf(a) * 130 * u, ay + sinf(a) * 130 * u, 30 * u);
    }
    put_control(c[11], view_w - safe_r - 44 * u, 44 * u, 28 * u);
    put_control(c[STICK], safe_l + 120 * u, view_h - safe_b - 120 * u, 60 * u);
    put_control(c[13], ax - 200 * u, ay + 20 * u, 24 * u);
    for (int i = 0; i < SLOTS; i++) if (held[i] > 0) c[held[i] - 1][4] = 1;
    return 1;
}

/* The control under (x, y): the first visible round control within its
 * radius, else the stick within 1.5 reference radii, else -1. */
static int hit_control(float c[CONTROLS][5], float x, float y)
{
    float dx, dy, r;
    for (int i = 0; i < CONTROLS; i++) {
        dx = x - c[i][0];
        dy = y - c[i][1];
        if (i != STICK && c[i][3] != 0 && dx * dx + dy * dy <= c[i][2] * c[i][2]) return i;
    }
    dx = x - c[STICK][0];
    dy = y - c[STICK][1];
    r = 1.5f * c[STICK][2];
    return c[STICK][3] != 0 && dx * dx + dy * dy <= r * r ? STICK : -1;
}

static float current_heading(void)
{
    float h;
    pthread_mutex_lock(&state_lock);
    h = heading;
    pthread_mutex_unlock(&state_lock);
    return h;
}

/* ---- DmActivity ---- */

JNIEXPORT jint JNICALL DM(nativeStart)(JNIEnv *env, jclass cls, jstring storage,
        jstring diagnostics, jstring data, jstring language)
{
    char st[STR_CAP], diag[STR_CAP], dir[STR_CAP], lang[STR_CAP];
    char path[STR_CAP + 16], first[4 * STR_CAP + 96];
    struct stat info;
    int ok;

    copy_string(env, storage, st, sizeof st);
    copy_string(env, diagnostics, diag, sizeof diag);
    copy_string(env, data, dir, sizeof dir);
    copy_string(env, language, lang, sizeof lang);
    ok = dir[0] != '\0' && stat(dir, &info) == 0 && S_ISDIR(info.st_mode);
    log_line(1, "nativeStart storage=%s diagnostics=%s data=%s language=%s result=%d",
             st, diag, dir, lang, ok ? 0 : -2);
    if (!ok) {
        flush_log(NULL, NULL); /* into the current run, if there is one */
        return -2;
    }

    path[0] = '\0';
    if (diag[0] != '\0') {
        if (stat(diag, &info) != 0) mkdir(diag, 0770);
        snprintf(path, sizeof path, "%s/boot.log", diag);
    }
    snprintf(first, sizeof first, "[dm] boot: 内部目录 %s 诊断目录 %s 数据目录 %s 语言 %s\n",
             st, diag, dir, lang);
    flush_log(path, first);

    pthread_mutex_lock(&state_lock);
    started = 1;
    memset(held, 0, sizeof held);
    axis_x = axis_y = 0;
    pthread_mutex_unlock(&state_lock);
    return 0;
}

JNIEXPORT void JNICALL DM(nativeSurface)(JNIEnv *env, jclass cls, jobject surface, jint width,
        jint height)
{
    log_line(0, "nativeSurface surface=%s width=%d height=%d",
             surface != NULL ? "set" : "null", (int) width, (int) height);
}

JNIEXPORT void JNICALL DM(nativeRefresh)(JNIEnv *env, jclass cls, jfloat hz)
{
    log_line(0, "nativeRefresh hz=%.3f", hz);
}

JNIEXPORT void JNICALL DM(nativeFocus)(JNIEnv *env, jclass cls, jint state)
{
    log_line(0, "nativeFocus state=%d", (int) state);
}

/* Declared as (eventTime, action, keyCode, metaState, deviceId), but PadInput
 * passes the merged pad state. */
JNIEXPORT void JNICALL DM(nativePad)(JNIEnv *env, jclass cls, jlong buttons, jint lx, jint ly,
        jint rx, jint ry)
{
    log_line(0, "nativePad buttons=0x%llx lx=%d ly=%d rx=%d ry=%d",
             (unsigned long long) buttons, (int) lx, (int) ly, (int) rx, (int) ry);
}

JNIEXPORT void JNICALL DM(nativePadGlyph)(JNIEnv *env, jclass cls, jint glyph)
{
    log_line(0, "nativePadGlyph glyph=%d", (int) glyph);
}

JNIEXPORT void JNICALL DM(nativePadMode)(JNIEnv *env, jclass cls, jint mode)
{
    log_line(0, "nativePadMode mode=%d", (int) mode);
}

/* Declared with "action" first, but the overlay passes the pointer count. */
JNIEXPORT void JNICALL DM(nativeTouch)(JNIEnv *env, jclass cls, jint count, jintArray ids,
        jfloatArray xs, jfloatArray ys)
{
    jint id[SLOTS];
    jfloat x[SLOTS], y[SLOTS];
    char id_text[256], x_text[256], y_text[256];
    int n = count < 0 ? 0 : count > SLOTS ? SLOTS : (int) count;

    if (n > array_length(env, ids)) n = (int) array_length(env, ids);
    if (n > array_length(env, xs)) n = (int) array_length(env, xs);
    if (n > array_length(env, ys)) n = (int) array_length(env, ys);
    if (n > 0) {
        (*env)->GetIntArrayRegion(env, ids, 0, n, id);
        (*env)->GetFloatArrayRegion(env, xs, 0, n, x);
        (*env)->GetFloatArrayRegion(env, ys, 0, n, y);
    }
    join(id_text, sizeof id_text, id, NULL, n);
    join(x_text, sizeof x_text, NULL, x, n);
    join(y_text, sizeof y_text, NULL, y, n);
    log_line(0, "nativeTouch count=%d ids=[%s] xs=[%s] ys=[%s]",
             (int) count, id_text, x_text, y_text);
}

JNIEXPORT jint JNICALL DM(nativeCamThreats)(JNIEnv *env, jclass cls, jfloatArray out)
{
    jfloat rec[9];
    float h = current_heading();
    int count = (int) (array_length(env, out) / 3);

    if (count > 3) count = 3;
    for (int i = 0; i < count; i++) {
        rec[i * 3] = wrap(threats[i][0] - h, -180.0f);
        rec[i * 3 + 1] = threats[i][1];
        rec[i * 3 + 2] = threats[i][2];
    }
    if (count > 0) (*env)->SetFloatArrayRegion(env, out, 0, count * 3, rec);
    log_line(0, "nativeCamThreats len=%d result=%d", (int) array_length(env, out), count);
    return count;
}

JNIEXPORT jint JNICALL DM(nativeCamActive)(JNIEnv *env, jclass cls)
{
    int active;
    pthread_mutex_lock(&state_lock);
    active = started;
    pthread_mutex_unlock(&state_lock);
    log_line(0, "nativeCamActive result=%d", active);
    return active;
}

JNIEXPORT jint JNICALL DM(nativeCamAim)(JNIEnv *env, jclass cls, jfloatArray out)
{
    static const jfloat aim[2] = { 0.5f, 0.45f };
    int ok = array_length(env, out) >= 2;
    if (ok) (*env)->SetFloatArrayRegion(env, out, 0, 2, aim);
    log_line(0, "nativeCamAim len=%d result=%d", (int) array_length(env, out), ok);
    return ok;
}

JNIEXPORT jint JNICALL DM(nativeCamStyle)(JNIEnv *env, jclass cls)
{
    log_line(0, "nativeCamStyle result=0");
    return 0; /* round controls */
}

JNIEXPORT jint JNICALL DM(nativeCamHeading)(JNIEnv *env, jclass cls, jfloatArray out)
{
    jfloat h = current_heading();
    int ok = array_length(env, out) >= 1;
    if (ok) (*env)->SetFloatArrayRegion(env, out, 0, 1, &h);
    log_line(0, "nativeCamHeading len=%d result=%d heading=%.3f",
             (int) array_length(env, out), ok, h);
    return ok;
}

JNIEXPORT jint JNICALL DM(nativeCamMode)(JNIEnv *env, jclass cls)
{
    log_line(0, "nativeCamMode result=1");
    return 1; /* free camera */
}

JNIEXPORT void JNICALL DM(nativeCamTurn)(JNIEnv *env, jclass cls, jfloat dx)
{
    float h;
    pthread_mutex_lock(&state_lock);
    if (isfinite(dx)) heading = wrap(heading + dx, 0.0f);
    h = heading;
    pthread_mutex_unlock(&state_lock);
    log_line(0, "nativeCamTurn dx=%.3f heading=%.3f", dx, h);
}

JNIEXPORT jint JNICALL DM(nativeCamSensor)(JNIEnv *env, jclass cls)
{
    log_line(0, "nativeCamSensor result=1");
    return 1; /* wants the gyroscope */
}

JNIEXPORT void JNICALL DM(nativeTextResult)(JNIEnv *env, jclass cls, jlong request,
        jboolean confirmed, jstring text)
{
    char value[STR_CAP];
    copy_string(env, text, value, sizeof value);
    log_line(0, "nativeTextResult id=%lld confirmed=%d text=%s",
             (long long) request, confirmed ? 1 : 0, value);
}

/* ---- TouchOverlay ---- */

JNIEXPORT void JNICALL OV(nativeResize)(JNIEnv *env, jclass cls, jfloat w, jfloat h, jfloat left,
        jfloat right, jfloat bottom, jboolean scale)
{
    pthread_mutex_lock(&state_lock);
    view_w = w, view_h = h;
    safe_l = left, safe_r = right, safe_b = bottom;
    big = scale ? 1 : 0;
    pthread_mutex_unlock(&state_lock);
    log_line(0, "nativeResize w=%.3f h=%.3f left=%.3f right=%.3f bottom=%.3f scale=%d",
             w, h, left, right, bottom, scale ? 1 : 0);
}

/* All zeros: the game uses the whole overlay view. Written every time, since
 * the caller reuses its array and would otherwise keep a stale size. */
JNIEXPORT void JNICALL OV(nativeViewRect)(JNIEnv *env, jclass cls, jint width, jint height,
        jintArray out)
{
    static const jint zero[4] = { 0, 0, 0, 0 };
    jsize n = array_length(env, out);
    if (n > 0) (*env)->SetIntArrayRegion(env, out, 0, n < 4 ? n : 4, zero);
    log_line(0, "nativeViewRect width=%d height=%d", (int) width, (int) height);
}

JNIEXPORT void JNICALL OV(nativeView)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat w,
        jfloat h)
{
    pthread_mutex_lock(&state_lock);
    game_x = x, game_y = y, game_w = w, game_h = h;
    pthread_mutex_unlock(&state_lock);
    log_line(0, "nativeView x=%.3f y=%.3f w=%.3f h=%.3f", x, y, w, h);
}

JNIEXPORT void JNICALL OV(nativeEvent)(JNIEnv *env, jclass cls, jint action, jint id, jfloat cx,
        jfloat cy)
{
    float c[CONTROLS][5];
    int control = -1;

    pthread_mutex_lock(&state_lock);
    if (id >= 0 && id < SLOTS) {
        float x = cx - game_x, y = cy - game_y, ref;
        place_controls(c);
        ref = c[STICK][2];
        if (action == 0) {
            held[id] = hit_control(c, x, y) + 1;
        } else if (action == 1 && held[id] == STICK + 1 && ref > 0) {
            axis_x = clamp1((x - c[STICK][0]) / ref) * 32767;
            axis_y = clamp1(-(y - c[STICK][1]) / ref) * 32767;
        } else if (action == 2 || action == 3) {
            int stick = 0;
            held[id] = 0;
            for (int i = 0; i < SLOTS; i++) stick |= held[i] == STICK + 1;
            if (!stick) axis_x = axis_y = 0;
        }
        control = held[id] - 1;
    }
    pthread_mutex_unlock(&state_lock);
    log_line(0, "nativeEvent action=%d id=%d cx=%.3f cy=%.3f held=%d",
             (int) action, (int) id, cx, cy, control);
}

JNIEXPORT void JNICALL OV(nativeLayout)(JNIEnv *env, jclass cls, jfloatArray out)
{
    jfloat buf[LAYOUT_FLOATS] = { 0 };
    float c[CONTROLS][5];
    jsize n = array_length(env, out);

    pthread_mutex_lock(&state_lock);
    if (place_controls(c)) {
        memcpy(buf + 4, c, sizeof c);
        buf[HUD] = 1;         /* HUD on */
        buf[HUD + 1] = 12;    /* level */
        buf[HUD + 2] = 350;   /* experience, of 1000 */
        buf[HUD + 8] = 80;    /* life */
        buf[HUD + 9] = 100;   /* life max */
        buf[HUD + 10] = 40;   /* mana */
        buf[HUD + 11] = 60;   /* mana max */
        buf[HUD + 16] = axis_x;
        buf[HUD + 17] = axis_y;
    }
    pthread_mutex_unlock(&state_lock);
    if (n > 0) (*env)->SetFloatArrayRegion(env, out, 0, n < LAYOUT_FLOATS ? n : LAYOUT_FLOATS, buf);
    log_line(0, "nativeLayout");
}
