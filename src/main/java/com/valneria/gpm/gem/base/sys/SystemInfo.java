package com.valneria.gpm.gem.base.sys;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import com.valneria.gpm.apm.MemInfoFetcher;

import java.util.Map;

/**
 * Static facade over device and process metrics. Every getter forwards to SystemInfoCollector,
 * except process memory, which reads MemInfoFetcher's PSS cache. Units are whatever the collector
 * returns, apart from the conversions noted on each method.
 */
public class SystemInfo {

    /**
     * Gets the number of cores available in this device, across all processors.
     * 
     * @return The number of cores
     */
    static public int getNumberOfCores() {
        return SystemInfoCollector.availableProcessors();
    }

    /**
     * The maximum operating frequency of CPU.
     * 
     * @return Maximum operating frequency as a string.
     */
    static public String getMaxCpuFreq() {
        return String.valueOf(SystemInfoCollector.cpuMaxFreq());
    }

    /**
     * Information about the CPU
     * 
     * @return The pair of string for each items.
     */
    public static Map<String, String> getCpuInfo() {
        return SystemInfoCollector.cpuInfos();
    }

    /**
     * The percentage of CPU utilization.
     */
    public static float getTotalCPURate() {
        return SystemInfoCollector.totalCpuUsageRate();
    }

    /**
     * Get cpu utilization of process
     */
    public static float getProcessCPURate() {
        return SystemInfoCollector.myCpuUsageRate();
    }

    /**
     * Get cpu temperature
     */
    public static long getCPUTemperature() {
        return SystemInfoCollector.cpuTemperature();
    }

    /**
     * Get gpu temperature
     */
    public static long getGPUTemperature() {
        return SystemInfoCollector.gpuTemperature();
    }

    /**
     * Get gpu usage rate
     */
    public static int getGPUUsage() {
        // The int cast drops the fraction instead of rounding, so 37.9 becomes 37.
        return (int) SystemInfoCollector.gpuUsageRate();
    }

    /**
     * Get total memory of phone
     */
    @SuppressLint("NewApi")
    static public long getTotalMemory(Context context) {
        return SystemInfoCollector.totalMemoryInMB(context);
    }

    /**
     * Get available memory of phone
     * 
     * @param context
     */
    public static long getAvailableMemory(Context context) {
        return SystemInfoCollector.availableMemoryInMB(context);
    }

    private static ActivityManager sActivityMgr = null;
    private static int sPid = 0;

    /**
     * Get memory of process from the cached PSS value.
     * 
     * @param context
     */
    public static long getProcessMemory(Context context) {
        // Shifting right by 10 divides the cached PSS by 1024 and rounds down, so 2047 gives 1 and
        // 2048 gives 2. The value is not sampled here, so it is only as fresh as MemInfoFetcher's
        // last update.
        return MemInfoFetcher.getPssCache()>>10;
    }

    /**
     * Get the traffic of process
     */
    public static long getTraffic() {
        return SystemInfoCollector.myTrafficInB();
    }

    /**
     * Get the battery temperature of the device
     * 
     * @param context
     */
    public static float getBatteryTemperature(Context context) {
        return SystemInfoCollector.batteryTemperature(context);
    }

    /**
     * Get screen resolution
     * 
     * @param context
     */
    public static String getScreenResolution(Context context) {
        return SystemInfoCollector.screenResolution(context).toString();
    }

    /**
     * Get total external storage size
     * 
     * @param context
     * @return MB
     */
    public static long getTotalExternalStorage(Context context) {
        return SystemInfoCollector.totalExternalStorageInMB(context);
    }

    /**
     * Get free external storage size
     * 
     * @param context
     * @return MB
     */
    public static long getFreeExternalStorage(Context context) {
        return SystemInfoCollector.freeExternalStorageInMB(context);
    }
}
