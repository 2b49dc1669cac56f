/*
 * Stand-in for libGPM, the SDK's native core. The real core hooks the game's renderer, samples
 * it and sends what it gathers to the reporting service; none of that can run here. This one
 * implements every native method of com.valneria.gpm.jni.GPMNativeHelper and
 * com.valneria.gpm.matrix.xlog.XLogNative and records each call (see record.h), one line per call.
 *
 * Report events: createReportEvent returns a fresh non-zero handle, addSS/addIS/addIL add fields
 * and destroyReportEvent frees the event. report(handle) writes one line,
 *   report<TAB>name<TAB>key=value<TAB>...   (fields in the order they were added)
 * which is that call's line; for an unknown or freed handle it writes the plain call line
 * "report<TAB>handle" and nothing else. Unknown handles are ignored everywhere.
 *
 * Settings stand in for the cloud-control service: the file named by GPM_NATIVE_CC holds
 * key=value lines (blank lines and lines starting with # skipped, spaces around key and value
 * trimmed, the last line for a key wins) and is read again on every call. A value given to
 * postRemoteValue wins over the file for its key.
 */
#define _POSIX_C_SOURCE 200809L

#include "record.h"

#include <ctype.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Declares the JNI entry point of GPMNativeHelper.name (Java_com_valneria_..._name). */
#define GPM(ret, name) JNIEXPORT ret JNICALL Java_com_valneria_gpm_jni_GPMNativeHelper_##name

/* ---- settings ---- */

struct remote {
    struct remote *next;
    char *key;
    int value;
};

static struct remote *remotes;
static pthread_mutex_t remote_lock = PTHREAD_MUTEX_INITIALIZER;

typedef void setting_fn(const char *key, const char *value, void *ctx);

static char *trim(char *s)
{
    char *end;

    while (isspace((unsigned char)*s))
        s++;
    end = s + strlen(s);
    while (end > s && isspace((unsigned char)end[-1]))
        *--end = '\0';
    return s;
}

/* Calls fn for each key=value line of the settings file, in file order. */
static void each_file_setting(setting_fn *fn, void *ctx)
{
    const char *path = getenv("GPM_NATIVE_CC");
    FILE *f = path && *path ? fopen(path, "r") : NULL;
    char *line = NULL;
    size_t cap = 0;

    if (!f)
        return;
    while (getline(&line, &cap, f) >= 0) {
        char *start = trim(line);
        char *eq = strchr(start, '=');

        if (*start == '#' || !eq)
            continue;
        *eq = '\0';
        if (*trim(start))
            fn(trim(start), trim(eq + 1), ctx);
    }
    free(line);
    fclose(f);
}

struct lookup {
    const char *key;
    char *value;
};

static void keep_match(const char *key, const char *value, void *ctx)
{
    struct lookup *l = ctx;

    if (strcmp(key, l->key) == 0) {
        free(l->value);
        l->value = strdup(value);
    }
}

/* Returns the setting under key as malloc'd text, or NULL when there is none. */
static char *setting(const char *key)
{
    struct lookup l = { key, NULL };

    if (!key)
        return NULL;
    pthread_mutex_lock(&remote_lock);
    for (struct remote *r = remotes; r && !l.value; r = r->next) {
        if (strcmp(r->key, key) == 0 && (l.value = malloc(16)))
            snprintf(l.value, 16, "%d", r->value);
    }
    pthread_mutex_unlock(&remote_lock);
    if (!l.value)
        each_file_setting(keep_match, &l);
    return l.value;
}

static char *setting_of(JNIEnv *env, jstring key)
{
    char *k = utf8_of(env, key);
    char *value = setting(k);

    free(k);
    return value;
}

static int parse_long(const char *s, long long *out)
{
    char *end;

    errno = 0;
    *out = strtoll(s, &end, 10);
    return *s && !*end && !errno;
}

static int parse_int(const char *s, int *out)
{
    long long n;

    if (!parse_long(s, &n) || n < INT_MIN || n > INT_MAX)
        return 0;
    *out = (int)n;
    return 1;
}

static int parse_double(const char *s, double *out)
{
    char *end;

    *out = strtod(s, &end);
    return *s && !*end;
}

static int parse_bool(const char *s, int *out)
{
    if (strcmp(s, "true") == 0 || strcmp(s, "1") == 0)
        *out = 1;
    else if (strcmp(s, "false") == 0 || strcmp(s, "0") == 0)
        *out = 0;
    else
        return 0;
    return 1;
}

/* ---- report events ---- */

struct event {
    struct event *next;
    jlong handle;
    char *name;
    struct buf fields; /* "\tkey=value" for each field, already escaped */
};

static struct event *events;
static jlong last_handle;
static pthread_mutex_t event_lock = PTHREAD_MUTEX_INITIALIZER;

/* Returns the live event with this handle, or NULL. Call with event_lock held. */
static struct event *find_event(jlong handle)
{
    struct event *e = events;

    while (e && e->handle != handle)
        e = e->next;
    return e;
}

static void add_field(jlong handle, const char *key, const char *value)
{
    struct event *e;

    pthread_mutex_lock(&event_lock);
    if ((e = find_event(handle))) {
        buf_add(&e->fields, "\t", 1);
        buf_text(&e->fields, key);
        buf_add(&e->fields, "=", 1);
        buf_text(&e->fields, value);
    }
    pthread_mutex_unlock(&event_lock);
}

GPM(jlong, createReportEvent)(JNIEnv *env, jclass cls, jstring name)
{
    struct event *e = calloc(1, sizeof *e);

    record(env, "createReportEvent", "L", name);
    if (!e)
        return 0;
    e->name = utf8_of(env, name);
    pthread_mutex_lock(&event_lock);
    e->handle = ++last_handle;
    e->next = events;
    events = e;
    pthread_mutex_unlock(&event_lock);
    return e->handle;
}

GPM(void, addSS)(JNIEnv *env, jclass cls, jlong handle, jstring key, jstring value)
{
    char *k = utf8_of(env, key), *v = utf8_of(env, value);

    record(env, "addSS", "JLL", handle, key, value);
    add_field(handle, k, v);
    free(k);
    free(v);
}

GPM(void, addIS)(JNIEnv *env, jclass cls, jlong handle, jint index, jstring value)
{
    char k[16], *v = utf8_of(env, value);

    record(env, "addIS", "JIL", handle, index, value);
    snprintf(k, sizeof k, "%d", (int)index);
    add_field(handle, k, v);
    free(v);
}

GPM(void, addIL)(JNIEnv *env, jclass cls, jlong handle, jint index, jlong value)
{
    char k[16], v[24];

    record(env, "addIL", "JIJ", handle, index, value);
    snprintf(k, sizeof k, "%d", (int)index);
    snprintf(v, sizeof v, "%lld", (long long)value);
    add_field(handle, k, v);
}

GPM(void, report)(JNIEnv *env, jclass cls, jlong handle)
{
    struct buf line = {0};
    struct event *e;

    pthread_mutex_lock(&event_lock);
    if ((e = find_event(handle))) {
        buf_add(&line, "report\t", 7);
        buf_text(&line, e->name);
        if (e->fields.p)
            buf_add(&line, e->fields.p, e->fields.len);
    }
    pthread_mutex_unlock(&event_lock);
    if (e)
        buf_write_line(&line);
    else
        record(env, "report", "J", handle);
}

GPM(void, destroyReportEvent)(JNIEnv *env, jclass cls, jlong handle)
{
    struct event **p, *e = NULL;

    record(env, "destroyReportEvent", "J", handle);
    pthread_mutex_lock(&event_lock);
    for (p = &events; *p; p = &(*p)->next) {
        if ((*p)->handle == handle) {
            e = *p;
            *p = e->next;
            break;
        }
    }
    pthread_mutex_unlock(&event_lock);
    if (e) {
        free(e->name);
        free(e->fields.p);
        free(e);
    }
}

/* ---- settings getters ---- */

GPM(jint, getIntByCCService)(JNIEnv *env, jclass cls, jstring key, jint def)
{
    char *v = setting_of(env, key);
    int n;

    record(env, "getIntByCCService", "LI", key, def);
    if (v && parse_int(v, &n))
        def = n;
    free(v);
    return def;
}

GPM(jlong, getLongByCCService)(JNIEnv *env, jclass cls, jstring key, jlong def)
{
    char *v = setting_of(env, key);
    long long n;

    record(env, "getLongByCCService", "LJ", key, def);
    if (v && parse_long(v, &n))
        def = n;
    free(v);
    return def;
}

GPM(jdouble, getDoubleByCCService)(JNIEnv *env, jclass cls, jstring key, jdouble def)
{
    char *v = setting_of(env, key);
    double d;

    record(env, "getDoubleByCCService", "LD", key, def);
    if (v && parse_double(v, &d))
        def = d;
    free(v);
    return def;
}

GPM(jboolean, getBoolByCCService)(JNIEnv *env, jclass cls, jstring key, jboolean def)
{
    char *v = setting_of(env, key);
    int b;

    record(env, "getBoolByCCService", "LZ", key, def);
    if (v && parse_bool(v, &b))
        def = b ? JNI_TRUE : JNI_FALSE;
    free(v);
    return def;
}

GPM(jstring, getStringByCCService)(JNIEnv *env, jclass cls, jstring key, jstring def)
{
    char *v = setting_of(env, key);

    record(env, "getStringByCCService", "LL", key, def);
    if (v)
        def = java_string(env, v);
    free(v);
    return def;
}

struct target {
    JNIEnv *env;
    jobject obj;
};

/* Sets the strategy's boolean or int field named key, if it has one and value fits. */
static void set_field(const char *key, const char *value, void *ctx)
{
    JNIEnv *env = ((struct target *)ctx)->env;
    jobject obj = ((struct target *)ctx)->obj;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id;
    int n;

    for (const char *c = key; *c; c++) {
        if (!isalnum((unsigned char)*c) && *c != '_' && *c != '$')
            return; /* not a Java field name */
    }
    if ((id = (*env)->GetFieldID(env, cls, key, "Z"))) {
        if (parse_bool(value, &n))
            (*env)->SetBooleanField(env, obj, id, n ? JNI_TRUE : JNI_FALSE);
    } else {
        (*env)->ExceptionClear(env); /* NoSuchFieldError */
        if ((id = (*env)->GetFieldID(env, cls, key, "I")) && parse_int(value, &n))
            (*env)->SetIntField(env, obj, id, n);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* Records the strategy by its class name, then applies the settings to its fields. */
GPM(void, initNativeCCStrategy)(JNIEnv *env, jclass cls, jobject strategy)
{
    struct target target = { env, strategy };
    jstring name = NULL;

    if (strategy) {
        jclass of = (*env)->GetObjectClass(env, strategy);
        jclass class_class = (*env)->FindClass(env, "java/lang/Class");
        jmethodID get_name =
            (*env)->GetMethodID(env, class_class, "getName", "()Ljava/lang/String;");

        name = (*env)->CallObjectMethod(env, of, get_name);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            name = NULL;
        }
    }
    record(env, "initNativeCCStrategy", "L", name);
    if (!strategy)
        return;
    each_file_setting(set_field, &target);
    pthread_mutex_lock(&remote_lock);
    for (struct remote *r = remotes; r; r = r->next) {
        char value[16];

        snprintf(value, sizeof value, "%d", r->value);
        set_field(r->key, value, &target);
    }
    pthread_mutex_unlock(&remote_lock);
}

GPM(void, postRemoteValue)(JNIEnv *env, jclass cls, jstring key, jint value)
{
    char *k = utf8_of(env, key);
    struct remote *r;

    record(env, "postRemoteValue", "LI", key, value);
    if (!k)
        return;
    pthread_mutex_lock(&remote_lock);
    for (r = remotes; r && strcmp(r->key, k) != 0; r = r->next)
        ;
    if (r) {
        r->value = value;
        free(k);
    } else if ((r = malloc(sizeof *r))) {
        *r = (struct remote){ remotes, k, value };
        remotes = r;
    } else {
        free(k);
    }
    pthread_mutex_unlock(&remote_lock);
}

/* ---- the renderer's and the device's stand-ins ---- */

static pthread_mutex_t frame_lock = PTHREAD_MUTEX_INITIALIZER;
static double frames;
static long long frames_at_ns; /* when frames was last brought up to date */

static long long now_ns(void)
{
    struct timespec t;

    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    frames_at_ns = now_ns();
    return JNI_VERSION_1_6;
}

/* Frames grow at frame_rate a second (60 unless set), the rate read afresh at each call. */
GPM(jint, getNativeFrames)(JNIEnv *env, jclass cls)
{
    char *v = setting("frame_rate");
    double rate;
    long long now;
    jint count;

    record(env, "getNativeFrames", "");
    if (!v || !parse_double(v, &rate) || rate < 0)
        rate = 60;
    free(v);
    pthread_mutex_lock(&frame_lock);
    now = now_ns();
    frames += (now - frames_at_ns) * rate / 1e9;
    frames_at_ns = now;
    count = frames < INT_MAX ? (jint)frames : INT_MAX;
    pthread_mutex_unlock(&frame_lock);
    return count;
}

GPM(jint, getNativeBatteryTemp)(JNIEnv *env, jclass cls)
{
    char *v = setting("battery_temp");
    int temp;

    record(env, "getNativeBatteryTemp", "");
    if (!v || !parse_int(v, &temp))
        temp = 0;
    free(v);
    return temp;
}

GPM(jstring, getPlatformInfo)(JNIEnv *env, jclass cls)
{
    char *v = setting("platform");
    jstring s;

    record(env, "getPlatformInfo", "");
    s = java_string(env, v ? v : "unknown");
    free(v);
    return s;
}

/* FindClass runs on the calling Java thread, so it sees the caller's class loader. */
GPM(jobject, getGpuInfoByVulkan)(JNIEnv *env, jclass cls)
{
    static const char *const keys[3] = { "vulkan_vendor", "vulkan_renderer", "vulkan_version" };
    jstring s[3];
    jclass gpu;
    jmethodID init;
    jobject info;

    record(env, "getGpuInfoByVulkan", "");
    gpu = (*env)->FindClass(env, "com/valneria/gpm/apm/EngineMetaInfoHandler$GpuInfo");
    if (!gpu)
        return NULL; /* NoClassDefFoundError is pending */
    init = (*env)->GetMethodID(env, gpu, "<init>",
                               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (!init)
        return NULL;
    for (int i = 0; i < 3; i++) {
        char *v = setting(keys[i]);

        s[i] = java_string(env, v ? v : "NA");
        free(v);
    }
    info = (*env)->NewObject(env, gpu, init, s[0], s[1], s[2]);
    for (int i = 0; i < 3; i++)
        (*env)->DeleteLocalRef(env, s[i]);
    (*env)->DeleteLocalRef(env, gpu);
    return info;
}

GPM(jint, checkEmulator)(JNIEnv *env, jclass cls, jstring path, jstring hardware)
{
    char *hw = utf8_of(env, hardware);
    jint emulator = hw && (strstr(hw, "goldfish") || strstr(hw, "ranchu"));

    record(env, "checkEmulator", "LL", path, hardware);
    free(hw);
    return emulator;
}

/* ---- methods that only record ---- */

GPM(void, postFunctionStatus)(JNIEnv *env, jclass cls, jstring func_name, jstring status,
                              jint ret, jint ret_code, jstring errmsg, jint duration)
{
    record(env, "postFunctionStatus", "LLIILI", func_name, status, ret, ret_code, errmsg, duration);
}

GPM(void, initNativeDeviceInfo)(JNIEnv *env, jclass cls, jstring macAddr, jstring deviceId,
                                jstring brand, jstring model, jstring abi, jstring gfxVendor,
                                jstring gfxRenderer, jstring gfxVersion, jint cpuCore,
                                jint totalMem, jint maxCpuFreq, jint minCpuFreq, jint osSdkLevel,
                                jstring sysVersion, jstring deviceId2, jstring soc,
                                jint internalFlashSize, jint internalFlashAvailableSize,
                                jint externalFlashSize, jint externalFlashAvailableSize,
                                jstring country, jstring timeZone, jstring tgpaXid, jstring qimei,
                                jstring engineVersion, jstring extDir, jint screenWidth,
                                jint screenHeight, jint rooted, jfloat xDpi, jfloat yDpi)
{
    record(env, "initNativeDeviceInfo", "LLLLLLLLIIIIILLLIIIILLLLLLIIIFF", macAddr, deviceId,
           brand, model, abi, gfxVendor, gfxRenderer, gfxVersion, cpuCore, totalMem, maxCpuFreq,
           minCpuFreq, osSdkLevel, sysVersion, deviceId2, soc, internalFlashSize,
           internalFlashAvailableSize, externalFlashSize, externalFlashAvailableSize, country,
           timeZone, tgpaXid, qimei, engineVersion, extDir, screenWidth, screenHeight, rooted,
           xDpi, yDpi);
}

GPM(void, initNativeSession)(JNIEnv *env, jclass cls, jstring appId, jint sdkVersionCode,
                             jstring sdkVersionName, jstring appDistVersion, jint appBuildVersion,
                             jint engineType, jint bootTimeSec, jint randSeed, jstring bundleId,
                             jstring sessionId, jstring universalSessionId, jlong uuidHigh,
                             jlong uuidLow, jint sdkSubVersionCode)
{
    record(env, "initNativeSession", "LILLIIIILLLJJI", appId, sdkVersionCode, sdkVersionName,
           appDistVersion, appBuildVersion, engineType, bootTimeSec, randSeed, bundleId,
           sessionId, universalSessionId, uuidHigh, uuidLow, sdkSubVersionCode);
}

GPM(void, nativeSetGfxInfo)(JNIEnv *env, jclass cls, jstring vendor, jstring renderer,
                            jstring version)
{
    record(env, "nativeSetGfxInfo", "LLL", vendor, renderer, version);
}

GPM(void, nativeSetEngineInfo)(JNIEnv *env, jclass cls, jstring gfxVendor, jstring gfxRenderer,
                               jstring gfxVersion, jstring engineVersion, jint graphicApi,
                               jint graphicMemSize, jint graphicMT, jint supportRenderTargetCount,
                               jint isOpenGLES)
{
    record(env, "nativeSetEngineInfo", "LLLLIIIII", gfxVendor, gfxRenderer, gfxVersion,
           engineVersion, graphicApi, graphicMemSize, graphicMT, supportRenderTargetCount,
           isOpenGLES);
}

GPM(void, levelControl)(JNIEnv *env, jclass cls, jint sceneIndex, jint op, jint value,
                        jstring name, jstring matchId)
{
    record(env, "levelControl", "IIILL", sceneIndex, op, value, name, matchId);
}

GPM(void, postCoordinates)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jfloat pitch,
                           jfloat yaw, jfloat roll)
{
    record(env, "postCoordinates", "FFFFFF", x, y, z, pitch, yaw, roll);
}

GPM(void, postFbStatus)(JNIEnv *env, jclass cls, jint status, jstring statusName,
                        jstring className)
{
    record(env, "postFbStatus", "ILL", status, statusName, className);
}

GPM(void, postPssValue)(JNIEnv *env, jclass cls, jint totalPss, jint graphics, jint egl,
                        jint swap)
{
    record(env, "postPssValue", "IIII", totalPss, graphics, egl, swap);
}

GPM(void, postNetTraffic)(JNIEnv *env, jclass cls, jint type, jlong txBytes, jlong txPackets,
                          jlong rxBytes, jlong rxPackets)
{
    record(env, "postNetTraffic", "IJJJJ", type, txBytes, txPackets, rxBytes, rxPackets);
}

GPM(void, postBatteryInfo)(JNIEnv *env, jclass cls, jint type, jint status, jint health,
                           jint level, jint scale, jint plugged, jint voltage, jint temperature)
{
    record(env, "postBatteryInfo", "IIIIIIII", type, status, health, level, scale, plugged,
           voltage, temperature);
}

GPM(void, packetAndSendByTDM)(JNIEnv *env, jclass cls, jstring category, jint stepId,
                              jint status, jint code, jstring msg, jint networkType, jlong time,
                              jint spanTime, jint random, jstring sessionId,
                              jstring universalSessionId, jstring linkedSessionId,
                              jstring extraKey)
{
    record(env, "packetAndSendByTDM", "LIIILIJIILLLL", category, stepId, status, code, msg,
           networkType, time, spanTime, random, sessionId, universalSessionId, linkedSessionId,
           extraKey);
}

GPM(void, nativeDaemonInit)(JNIEnv *env, jclass cls, jstring indicatorSelf,
                            jstring indicatorPeer, jstring observerSelf, jstring observerPeer)
{
    record(env, "nativeDaemonInit", "LLLL", indicatorSelf, indicatorPeer, observerSelf,
           observerPeer);
}

GPM(void, setLocale)(JNIEnv *env, jclass cls, jstring locale, jint timezone)
{
    record(env, "setLocale", "LI", locale, timezone);
}

GPM(void, postEvent)(JNIEnv *env, jclass cls, jint type, jstring msg)
{
    record(env, "postEvent", "IL", type, msg);
}

GPM(void, nativeLogger)(JNIEnv *env, jclass cls, jint pri, jstring msg)
{
    record(env, "nativeLogger", "IL", pri, msg);
}

GPM(void, syncServerTime)(JNIEnv *env, jclass cls, jlong serverTime, jlong localTime)
{
    record(env, "syncServerTime", "JJ", serverTime, localTime);
}

GPM(void, postLowMemoryStatus)(JNIEnv *env, jclass cls, jint source, jint trimLevel, jint pss)
{
    record(env, "postLowMemoryStatus", "III", source, trimLevel, pss);
}

GPM(void, postStartUpTime)(JNIEnv *env, jclass cls, jlong startUpTime, jlong processStartTime,
                           jboolean isFirstLaunch)
{
    record(env, "postStartUpTime", "JJZ", startUpTime, processStartTime, isFirstLaunch);
}

/* Methods with no arguments, one String, or one int. */
#define NO_ARGS(name) \
    GPM(void, name)(JNIEnv *env, jclass cls) { record(env, #name, ""); }
#define STRING_ARG(name) \
    GPM(void, name)(JNIEnv *env, jclass cls, jstring s) { record(env, #name, "L", s); }
#define INT_ARG(name) \
    GPM(void, name)(JNIEnv *env, jclass cls, jint n) { record(env, #name, "I", n); }

NO_ARGS(startNativeMonitoring)
NO_ARGS(beginScene)
NO_ARGS(endScene)
NO_ARGS(beignExclude)
NO_ARGS(endExclude)
NO_ARGS(initNativeCCService)
NO_ARGS(enableDebugMode)
NO_ARGS(enableVerboseMode)
NO_ARGS(readLowMemInfoMmap)

STRING_ARG(setOpenId)
STRING_ARG(setRevisedVersion)
STRING_ARG(GPMOnMarkLevelLoad)
STRING_ARG(GPMOnSetQuality)
STRING_ARG(GPMOnLog)
STRING_ARG(GPMOnFpsNotify)
STRING_ARG(setGameActivity)

INT_ARG(postNTL)
INT_ARG(setNativeNetworkType)
INT_ARG(setQuality)
INT_ARG(setTargetFramerate)
INT_ARG(setDeviceClass)
INT_ARG(postOomMemFactor)
INT_ARG(postThermalStatus)
INT_ARG(postNetworkState)
INT_ARG(postFreshRate)

/* ---- XLogNative ---- */

JNIEXPORT void JNICALL Java_com_valneria_gpm_matrix_xlog_XLogNative_setXLoggerNative(
    JNIEnv *env, jclass cls, jstring pathOfXlogSo)
{
    record(env, "setXLoggerNative", "L", pathOfXlogSo);
}
