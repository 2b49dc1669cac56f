/*
 * Declares the Java side of a native library: every method is a static native bridge whose body
 * lives in the library loaded when the class initializes, so the class holds no Java state of its
 * own. Callers pass device, session, engine, metric and configuration values across as primitives,
 * strings and a few objects. Report events go through a long handle that createReportEvent returns
 * and that the add, report and destroy methods take back. Configuration lookups pass a key
 * together with a typed default.
 */
package com.valneria.gpm.jni;

import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;

public final class GPMNativeHelper {
    static {
        // Runs once, on first use of the class and before any native method can run.
        // System.loadLibrary maps the name to a platform file, such as libGPM.so on Linux-based
        // systems. If it cannot be loaded, UnsatisfiedLinkError propagates, the class fails to
        // initialize, and later uses throw NoClassDefFoundError.
        System.loadLibrary("GPM");
    }

    public static native void postFunctionStatus(String func_name, String status,
                                                 int ret, int ret_code, String errmsg, int duration);

    /**
     * This is the only method shown that yields the eventHandle value the next five methods take,
     * so it has to be called before any of them.
     */
    public static native long createReportEvent(String event_code);

    /**
     * Keys a string value by name, whereas addIS and addIL key a string or a long value by integer
     * index.
     */
    public static native void addSS(long eventHandle, String key, String value);

    public static native void addIS(long eventHandle, int index, String value);

    public static native void addIL(long eventHandle, int index, long value);

    public static native void report(long eventHandle);

    public static native void destroyReportEvent(long eventHandle);

    /**
     * Parameters are positional and many share a type, so arguments must follow this exact order.
     * For example, screenSizeY comes after the three GPU strings rather than next to screenSizeX,
     * and a swap of same-typed values would still compile.
     */
    public static native void initNativeDeviceInfo(String manufacturer, String board, String buildModel, String buildDevice, String buildBoard, String buildHardware, String buildProduct, String buildVersion, int buildVersionSDKInt, int cpusNum, int cpuMaxFreq, int memMax, int screenSizeX, String GPUInfoVersion, String GPUInfoVendor, String GPUMaxTextureSize, int screenSizeY, int screenDensityDPI, int screenRefreshRate, int cpuNum, String soc, String kernelVersion, String abi, String buildCPUAbi, String locale, String cpuInfo, int cpuCALU, int cpuABILEN, int cpuABILEN2, float xDPI, float yDPI);

    /**
     * startTime and startByteTraffic are the only long parameters here, and is4g crosses as an int
     * rather than a boolean.
     */
    public static native void initNativeSession(String deviceId, int sdkVersion, String appVersion, String appId, int deviceLevel, int qualityLevel, int mqualityLevel, int gameFPS, String gameName, String sessionID, String serverIP, long startTime, long startByteTraffic, int is4g);

    public static native void nativeSetGfxInfo(String gfxPath, String graphicsDriverConfigPath, String graphicsDriverInstalledPath);

    public static native void nativeSetEngineInfo(String engineId, String engineVersion, String engineType, String gameName, int engineVersionMajor, int engineVersionMinor, int engineVersionHotfix, int engineVersionBuild, int qualityLevel);

    public static native void startNativeMonitoring();

    public static native void setOpenId(String openId);

    public static native void postNTL(int netType);

    public static native void levelControl(int fpsLevel, int netlevel, int useQualityCmdLevel, String useQualityCmd, String flow);

    public static native void beginScene();

    public static native void setNativeNetworkType(int netType);

    public static native void endScene();

    public static native void setQuality(int qlevel);

    public static native int checkEmulator(String path, String buildHardware);

    public static native void setTargetFramerate(int fpsVal);

    public static native void setLocale(String locale, int timezone);

    public static native void postEvent(int type, String msg);

    public static native void setRevisedVersion(String appVer);

    public static native void postCoordinates(float deviceDip, float directionX, float directionY, float directionZ, float velocity, float interval);

    public static native void beignExclude();

    public static native void endExclude();

    public static native void postFbStatus(int status, String oops, String errmsg);

    public static native void postPssValue(int totoalPss, int dalvik, int nativePss, int handler);

    /**
     * rxKBps is an int while txKBps and the remaining figures are long, so the two rates cross
     * with different widths.
     */
    public static native void postNetTraffic(int rxKBps, long txKBps, long totalRxKBytes, long totalTxKBytes, long delayMs);

    public static native void postBatteryInfo(int level, int totalCapacity, int temperature, int voltage, int current, int energy, int powerLevel, int chargeStatus);

    public static native void setDeviceClass(int deviceClass);

    public static native void packetAndSendByTDM(String content, int investgateId, int deviceType, int batchNum, String stack, int callSourceType, long callTime, int fdlimit, int thdNum, String gpmSrcVer, String gpmDstVer, String logPath, String minidumpPath);

    public static native void initNativeCCService();

    /**
     * Each getter in this group takes a key and a default of the type it returns, covering int,
     * long, double, boolean and String.
     */
    public static native int getIntByCCService(String key, int defaultValue);

    public static native long getLongByCCService(String key, long defaultValue);

    public static native double getDoubleByCCService(String key, double defaultValue);

    public static native boolean getBoolByCCService(String key, boolean defaultValue);

    public static native String getStringByCCService(String key, String defaultValue);

    /**
     * Passes a Java object rather than values, so the native side receives a reference to the
     * given APMCCStrategy instance.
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

    /**
     * Server time arrives as two longs, seconds first and milliseconds second.
     */
    public static native void syncServerTime(long serverSec, long serverMSec);

    public static native void postLowMemoryStatus(int platinumMem, int avgMem, int sendStrategy);

    public static native void readLowMemInfoMmap();

    public static native void postStartUpTime(long timeMsec, long timeSec, boolean isColdStart);

    public static native void nativeLogger(int pri, String logMsg);

    public static native void nativeDaemonInit(String fullPath, String logPath, String tombstonePath, String vmtracePath);

    public static native void postOomMemFactor(int totalMemory);

    public static native void postThermalStatus(int status);

    public static native void postNetworkState(int delayMs);

    public static native void postRemoteValue(String key, int value);

    public static native void setGameActivity(String activity);

    public static native int getNativeBatteryTemp();

    public static native void postFreshRate(int value);

    /**
     * Returns an EngineMetaInfoHandler.GpuInfo produced by native code, the only non-String object
     * any method here returns.
     */
    public static native EngineMetaInfoHandler.GpuInfo getGpuInfoByVulkan();
}
