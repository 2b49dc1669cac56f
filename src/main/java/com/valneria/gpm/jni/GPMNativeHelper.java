/*
 * Exposes a native library to Java as a set of static methods, each of which calls straight
 * through JNI into code loaded from the library named GPM. No Java logic runs here beyond loading
 * that library. Event reporting works through an opaque long: createReportEvent returns it, and
 * addSS, addIS, addIL, report and destroyReportEvent take such a value back as eventHandle. The
 * other methods pass device, session, scene, memory, network, battery and configuration values
 * across as primitives and strings.
 */
package com.valneria.gpm.jni;

import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;

/**
 * Declared final and holding only static members, so it is used without instances or subclasses.
 */
public final class GPMNativeHelper {
    static {
        // Runs once, when the class is first initialized, so the first call to any method here
        // loads the library. If loading fails, the UnsatisfiedLinkError escapes the initializer,
        // and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("GPM");
    }

    public static native void postFunctionStatus(String func_name, String status,
                                                 int ret, int ret_code, String errmsg, int duration);

    /**
     * Java treats the returned long as opaque; nothing here reads it, and it is only passed back
     * unchanged as eventHandle.
     */
    public static native long createReportEvent(String event_code);

    /**
     * The three add variants differ in key and value types: SS takes a String key with a String
     * value, IS an int index with a String value, and IL an int index with a long value.
     */
    public static native void addSS(long eventHandle, String key, String value);

    public static native void addIS(long eventHandle, int index, String value);

    public static native void addIL(long eventHandle, int index, long value);

    public static native void report(long eventHandle);

    public static native void destroyReportEvent(long eventHandle);

    /**
     * JNI checks only parameter types, not names, so swapping two same-typed arguments here, such
     * as any of the many Strings or the two trailing float DPI values, still compiles and links
     * but sends the wrong values.
     */
    public static native void initNativeDeviceInfo(String macAddr, String deviceId, String brand, String model, String abi, String gfxVendor, String gfxRenderer, String gfxVersion, int cpuCore, int totalMem, int maxCpuFreq, int minCpuFreq, int osSdkLevel, String sysVersion, String deviceId2, String soc, int internalFlashSize, int internalFlashAvailableSize, int externalFlashSize, int externalFlashAvailableSize, String country, String timeZone, String tgpaXid, String qimei, String engineVersion, String extDir, int screenWidth, int screenHeight, int rooted, float xDpi, float yDpi);

    /**
     * The UUID crosses as two longs, uuidHigh and uuidLow, because JNI has no 128-bit primitive.
     */
    public static native void initNativeSession(String appId, int sdkVersionCode, String sdkVersionName, String appDistVersion, int appBuildVersion, int engineType, int bootTimeSec, int randSeed, String bundleId, String sessionId, String universalSessionId, long uuidHigh, long uuidLow, int sdkSubVersionCode);

    public static native void nativeSetGfxInfo(String vendor, String renderer, String version);

    public static native void nativeSetEngineInfo(String gfxVendor, String gfxRenderer, String gfxVersion, String engineVersion, int graphicApi, int graphicMemSize, int graphicMT, int supportRenderTargetCount, int isOpenGLES);

    public static native void startNativeMonitoring();

    public static native void setOpenId(String openId);

    public static native void postNTL(int netLatency);

    public static native void levelControl(int sceneIndex, int op, int value, String name, String matchId);

    public static native void beginScene();

    public static native void setNativeNetworkType(int netType);

    public static native void endScene();

    public static native void setQuality(int qlevel);

    public static native int checkEmulator(String path, String buildHardware);

    public static native void setTargetFramerate(int fpsVal);

    public static native void setLocale(String locale, int timezone);

    public static native void postEvent(int type, String msg);

    public static native void setRevisedVersion(String appVer);

    public static native void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll);

    public static native void beignExclude();

    public static native void endExclude();

    public static native void postFbStatus(int status, String statusName, String className);

    public static native void postPssValue(int totalPss, int graphics, int egl, int swap);

    public static native void postNetTraffic(int type, long txBytes, long txPackets, long rxBytes, long rxPackets);

    public static native void postBatteryInfo(int type, int status, int health, int level, int scale, int plugged, int voltage, int temperature);

    public static native void setDeviceClass(int deviceClass);

    public static native void packetAndSendByTDM(String category, int stepId, int status, int code, String msg, int networkType, long time, int spanTime, int random, String sessionId, String universalSessionId, String linkedSessionId, String extraKey);

    public static native void initNativeCCService();

    /**
     * Each of the five CC getters takes a key and a default of its own return type; they differ
     * only in that type: int, long, double, boolean or String.
     */
    public static native int getIntByCCService(String key, int defaultValue);

    public static native long getLongByCCService(String key, long defaultValue);

    public static native double getDoubleByCCService(String key, double defaultValue);

    public static native boolean getBoolByCCService(String key, boolean defaultValue);

    public static native String getStringByCCService(String key, String defaultValue);

    /**
     * Hands a Java object to native code; under JNI rules the local reference expires when the
     * call returns, so native code must create a global reference if it keeps the object.
     */
    public static native void initNativeCCStrategy(APMCCStrategy ccStrategy);

    public static native String getPlatformInfo();

    public static native int getNativeFrames();

    public static native void GPMOnMarkLevelLoad(String utf8LevelName);

    public static native void GPMOnSetQuality(String utf8QualityName);

    public static native void GPMOnLog(String utf8LevelMessage);

    public static native void GPMOnFpsNotify(String utf8LevelJson);

    public static native void enableDebugMode();

    public static native void enableVerboseMode();

    public static native void syncServerTime(long serverTime, long localTime);

    public static native void postLowMemoryStatus(int source, int trimLevel, int pss);

    public static native void readLowMemInfoMmap();

    public static native void postStartUpTime(long startUpTime, long processStartTime, boolean isFirstLaunch);

    public static native void nativeLogger(int pri, String logMsg);

    public static native void nativeDaemonInit(String indicatorSelf, String indicatorPeer, String observerSelf, String observerPeer);

    public static native void postOomMemFactor(int memFactor);

    public static native void postThermalStatus(int status);

    public static native void postNetworkState(int networkState);

    public static native void postRemoteValue(String key, int value);

    public static native void setGameActivity(String activity);

    public static native int getNativeBatteryTemp();

    public static native void postFreshRate(int value);

    /**
     * Unlike the other getters, this returns a Java object, of the nested type
     * EngineMetaInfoHandler.GpuInfo, supplied by native code.
     */
    public static native EngineMetaInfoHandler.GpuInfo getGpuInfoByVulkan();
}
