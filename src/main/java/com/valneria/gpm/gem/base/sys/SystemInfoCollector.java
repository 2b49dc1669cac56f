/*
 * Gathers device and process measurements on Android: core count, per-core maximum frequencies,
 * /proc/cpuinfo fields, device-wide and own-process CPU usage, CPU, GPU and battery temperatures,
 * GPU load, memory, network traffic, screen size and storage space. Most values come from reading
 * kernel files under /proc and /sys, and the rest from system services. Values that stay fixed
 * while the process runs are computed on the first call and kept in static fields. Those fields
 * start at a "not computed" sentinel that differs from the -1 failure value, so a failed result is
 * cached too. Usage rates take two samples separated by a sleep and divide their deltas.
 */
package com.valneria.gpm.gem.base.sys;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SystemInfoCollector {

    /**
     * Marks the core-count and frequency caches as not yet computed. It is -2 so it can never
     * collide with a real count or with the -1 failure value.
     */
    private static final int NUM_NOT_SET = -2;
    /**
     * Core count reported on older releases when the cpu directory cannot be listed.
     */
    private static final int NUM_DEFAULT = 1;

    /**
     * Sentinel for the memory and storage caches. Because it differs from VALUE_GET_FAILED, a
     * cached -1 is never mistaken for "not computed", so a failure is not looked up again.
     */
    private static final int VALUE_NOT_SET = -2;
    /**
     * Failure value returned by most getters here. It also seeds the maximum-frequency search, so
     * any readable frequency replaces it.
     */
    private static final int VALUE_GET_FAILED = -1;

    private static final String UTF8_CHARSET = "UTF-8";

    // processors
    private static final String CPU_ABS_DIR = "/sys/devices/system/cpu/";
    /**
     * Per-core entries under CPU_ABS_DIR are named with this prefix plus the core index. For core
     * 2, getCpuMaxFreqs therefore reads /sys/devices/system/cpu/cpu2/cpufreq/cpuinfo_max_freq.
     */
    private static final String CPU_FILE_PREFIX = "cpu";
    private static final String CPU_MAX_FREQ_REL_DIR = "/cpufreq/cpuinfo_max_freq"; // get cpu max freq
    private static final String CPU_INFO_ABS_DIR = "/proc/cpuinfo"; // <key, value> format
    /**
     * getCpuInfos splits each /proc/cpuinfo line on this. A line with more than one colon yields
     * more than two parts and is skipped.
     */
    private static final String CPU_INFO_SPLITTER = ":";
    private static final String CPU_MODEL_KEY = "Hardware";
    /**
     * Lazily filled caches for the processor section. Each keeps its first computed value,
     * including a failure value, for the life of the process.
     */
    private static int sAvailableProcessors = NUM_NOT_SET;
    private static int sCpuMaxFreq = NUM_NOT_SET;
    private static int[] sCpuMaxFreqs = null;
    private static String sCpuModel = null;
    private static Map<String, String> sCpuInfos = null;
    // end processors

    // cpu usage
    private static final String STAT_ABS_DIR = "/proc/stat";
    private static final String MY_STAT_ABS_DIR = "/proc/self/stat";
    /**
     * Default gap in milliseconds between the two samples taken by the usage-rate methods. The
     * calling thread sleeps for this long.
     */
    private static final long USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT = 300;
    // end cpu usage

    // cpu and gpu temperature
    private static final String CPU_TEMPERATURE_ABS_DIR = "/sys/devices/virtual/thermal/thermal_zone0/temp";
    private static final String GPU_TEMPERATURE_ABS_DIR = "/sys/class/thermal/thermal_zone10/temp";
    // end cpu and gpu temperature

    // memory
    private static final String MEM_INFO_ABS_DIR = "/proc/meminfo";
    private static final String GET_PSS_METHOD_NAME = "getPss";
    private static long sTotalMemoryInMB = VALUE_NOT_SET;
    // end memory

    // screen
    private static ScreenResolution sScreenResolution = null;
    // end screen

    // external storage
    private static long sTotalExternalStorageInMB = VALUE_NOT_SET;
    /**
     * Overwritten on every call to freeExternalStorageInMB, so it only holds the latest
     * measurement.
     */
    private static long sFreeExternalStorageInMB = VALUE_NOT_SET;
    // end external storage

    /*************************************************************************/
    /************************   processors    ********************************/
    /*************************************************************************/
    public static int availableProcessors() {
        // Only the first call does the work. getAvailableProcessors never returns -2, so the count
        // is fixed from then on.
        if (NUM_NOT_SET == sAvailableProcessors) {
            sAvailableProcessors = getAvailableProcessors();
        }
        return sAvailableProcessors;
    }

    private static int getAvailableProcessors() {
        // From API 17 on, the runtime's count is used. Older releases count the per-core
        // directories instead.
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getAvailableProcessorsBeforeJBMR1();
        }
    }

    /**
     * Counts the entries in the sysfs cpu directory that CpuFileFilter accepts. If listFiles
     * returns null or throws, the default of 1 stands.
     */
    private static int getAvailableProcessorsBeforeJBMR1() {
        int availableProcessors = NUM_DEFAULT;
        try {
            File cpuDir = new File(CPU_ABS_DIR);
            File[] cpuFiles = cpuDir.listFiles(new CpuFileFilter());
            if (null != cpuFiles) {
                availableProcessors = cpuFiles.length;
            }
        } catch (Exception e) {
            // ignore
        }
        return availableProcessors;
    }


    /**
     * Accepts only names that are "cpu" followed entirely by digits, such as cpu0 or cpu12.
     * matches() requires the whole name to fit, so sibling entries like cpufreq or cpuidle are not
     * counted as cores.
     */
    private static class CpuFileFilter implements FileFilter {

        private Pattern mCpuFilePattern;

        CpuFileFilter() {
            mCpuFilePattern = Pattern.compile(CPU_FILE_PREFIX + "[0-9]+");
        }

        @Override
        public boolean accept(File file) {
            return mCpuFilePattern.matcher(file.getName()).matches();
        }

    }

    public static int cpuMaxFreq() {
        if (NUM_NOT_SET == sCpuMaxFreq) {
            sCpuMaxFreq = getCpuMaxFreq();
        }
        return sCpuMaxFreq;
    }

    /**
     * Returns the highest value in the per-core array, starting from -1. For {1800000, -1,
     * 2400000} it returns 2400000; if every core failed, or there are no cores, it returns -1.
     */
    private static int getCpuMaxFreq() {
        int cpuMaxFreq = VALUE_GET_FAILED;
        for (int freq : cpuMaxFreqs()) {
            if (freq > cpuMaxFreq) {
                cpuMaxFreq = freq;
            }
        }
        return cpuMaxFreq;
    }

    public static int[] cpuMaxFreqs() {
        if (null == sCpuMaxFreqs) {
            sCpuMaxFreqs = getCpuMaxFreqs();
        }
        return sCpuMaxFreqs;
    }

    /**
     * Builds one slot per reported core, numbered 0 to n-1 from availableProcessors, and reads the
     * first line of each core's cpuinfo_max_freq file as an int. A core whose file is missing,
     * empty or not a number keeps -1 in its slot.
     */
    private static int[] getCpuMaxFreqs() {
        int processors = availableProcessors();
        int[] cpumaxFreqs = new int[processors];
        for (int i = 0; i < processors; ++i) {
            cpumaxFreqs[i] = 0;
        }

        for (int i = 0; i < processors; ++i) {
            BufferedReader bufferedReader = null;
            int maxFreq = VALUE_GET_FAILED;
            try {
                String filePath = CPU_ABS_DIR + CPU_FILE_PREFIX + i + CPU_MAX_FREQ_REL_DIR;
                bufferedReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(filePath), UTF8_CHARSET));
                if (null == bufferedReader) {
                    continue;
                }
                // readLine returns null on an empty file, and parseInt(null) throws; the catch
                // below leaves maxFreq at -1.
                String maxFreqsStr = bufferedReader.readLine();
                maxFreq = Integer.parseInt(maxFreqsStr);
            } catch (Exception e) {
                // ignore
            } finally {
                if (null != bufferedReader) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // Stored after the finally block, so the slot gets maxFreq whether parsing succeeded
            // or threw.
            cpumaxFreqs[i] = maxFreq;
        }

        return cpumaxFreqs;
    }

    public static String cpuModel() {
        // Cached after the first call, so a missing Hardware line caches the string "-1".
        if (null == sCpuModel) {
            sCpuModel = getCpuModel();
        }
        return sCpuModel;
    }

    /**
     * Reads /proc/cpuinfo afresh through getCpuInfos rather than the sCpuInfos cache. Returns the
     * Hardware entry, or "-1" when no such line was parsed.
     */
    public static String getCpuModel() {
        String cpuModel = getCpuInfos().get(CPU_MODEL_KEY);
        if (null == cpuModel) {
            cpuModel = String.valueOf(VALUE_GET_FAILED);
        }
        return cpuModel;
    }

    public static Map<String, String> cpuInfos() {
        // A failed read gives an empty map, which is non-null and so cached; the file is not read
        // again.
        if (null == sCpuInfos) {
            sCpuInfos = getCpuInfos();
        }
        return sCpuInfos;
    }

    /**
     * Turns each "key : value" line of /proc/cpuinfo into a trimmed entry, e.g. "Hardware\t: X"
     * becomes key "Hardware", value "X". A later line with the same key overwrites an earlier one,
     * so for per-core keys such as processor only the last core's value remains. An exception
     * partway through keeps whatever was parsed before it.
     */
    private static Map<String, String> getCpuInfos() {
        Map<String, String> keyValues = CollectionCompat.createMap();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(CPU_INFO_ABS_DIR), UTF8_CHARSET));
            String info;
            while (null != (info = bufferedReader.readLine())) {
                String[] rawKeyAndValue = info.split(CPU_INFO_SPLITTER);
                // split drops trailing empty strings, so "key:" gives one part and is skipped, as
                // is "a:b:c" with three parts.
                if (2 == rawKeyAndValue.length) {
                    String rawKey = rawKeyAndValue[0];
                    String rawValue = rawKeyAndValue[1];
                    if (null != rawKey && null != rawValue) {
                        String key = rawKey.trim();
                        String value = rawValue.trim();
                        keyValues.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return keyValues;
    }

    /*************************************************************************/
    /*******************************  cpu usage  *****************************/
    /*************************************************************************/
    public static float totalCpuUsageRate() {
        return getTotalCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }

    /**
     * Samples the aggregate line of /proc/stat, sleeps, samples again, and returns the busy-tick
     * delta as a percentage of the total-tick delta. For example, busy 1000→1060 and total
     * 5000→5300 give 20.0. It returns -1 for a negative interval, an unchanged total, or an
     * unreadable sample: every field of a failed sample becomes -1, which makes its sums negative.
     */
    public static float getTotalCpuUsageRate(long usageRateCalIntervalMills) {
        if (0 > usageRateCalIntervalMills) {
            return -1;
        }

        float ret = -1;
        try {
            // sum1
            TotalCpuStatInfo sum1Info = TotalCpuStatInfo.get();
            long sum1OfCpu = sum1Info.getCpuTotal();
            if (0 > sum1OfCpu) {
                return ret;
            }
            long sum1OfAll = sum1Info.getTotal();
            if (0 > sum1OfAll) {
                return ret;
            }

            // sleep
            try {
                // Blocks the calling thread. An interrupt ends the wait early and is swallowed, so
                // the rate covers whatever time actually passed.
                Thread.sleep(usageRateCalIntervalMills);
            } catch (Exception e) {
                // ignore
            }

            // sum2
            TotalCpuStatInfo sum2Info = TotalCpuStatInfo.get();
            long sum2OfCpu = sum2Info.getCpuTotal();
            if (0 > sum2OfCpu) {
                return ret;
            }
            long sum2OfAll = sum2Info.getTotal();
            if (0 > sum2OfAll) {
                return ret;
            }

            // calculate
            // delta
            if (0 == (sum2OfAll - sum1OfAll)) {
                return ret;
            }
            // 100 × delta is computed in long arithmetic, then divided by a float, so the result
            // keeps its fraction: 61 busy ticks out of 300 gives about 20.33.
            ret = 100 * (sum2OfCpu - sum1OfCpu) / (0.0f + (sum2OfAll - sum1OfAll));
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }

    public static float myCpuUsageRate() {
        return getMyCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }

    /**
     * Uses the same two-sample scheme as getTotalCpuUsageRate. The numerator is this process's
     * utime+stime+cutime+cstime from /proc/self/stat, and the denominator is the all-core total
     * from /proc/stat; both count clock ticks. The result is a share of whole-device capacity: own
     * time rising 30 ticks while the total rises 600 gives 5.0.
     */
    public static float getMyCpuUsageRate(long usageRateCalIntervalMills) {
        if (0 > usageRateCalIntervalMills) {
            return -1;
        }

        float ret = -1;
        try {
            // sum1
            TotalCpuStatInfo sum1Info = TotalCpuStatInfo.get();
            long sum1OfAll = sum1Info.getTotal();
            if (0 > sum1OfAll) {
                return ret;
            }
            // Taken right after the total sample, so the process delta and the total delta cover
            // nearly the same span.
            MyCpuStatInfo myCpuStatInfo = MyCpuStatInfo.get();
            long sum1OfMyCpu = myCpuStatInfo.getCpuTotal();
            if (0 > sum1OfMyCpu) {
                return ret;
            }

            // sleep
            try {
                Thread.sleep(usageRateCalIntervalMills);
            } catch (Exception e) {
                // ignore
            }

            // sum2
            TotalCpuStatInfo sum2Info = TotalCpuStatInfo.get();
            long sum2OfAll = sum2Info.getTotal();
            if (0 > sum2OfAll) {
                return ret;
            }
            MyCpuStatInfo myCpuStatInfo2 = MyCpuStatInfo.get();
            long sum2OfMyCpu = myCpuStatInfo2.getCpuTotal();
            if (0 > sum2OfMyCpu) {
                return ret;
            }

            // calculate
            // delta
            if (0 == (sum2OfAll - sum1OfAll)) {
                return ret;
            }
            ret = 100 * (sum2OfMyCpu - sum1OfMyCpu) / (0.0f + (sum2OfAll - sum1OfAll));
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }

    /**
     * Parsed form of the aggregate "cpu" line at the top of /proc/stat. getCpuTotal leaves idle
     * out and getTotal includes it, so their deltas between two samples give busy ticks and
     * elapsed ticks.
     */
    private static class TotalCpuStatInfo {

        public final long user;
        public final long nice;
        public final long system;
        public final long idle;
        public final long iowait;
        public final long irq;
        public final long softirq;

        /**
         * The aggregate line begins "cpu" followed by two spaces. Splitting on one space therefore
         * puts an empty string at index 1 and user time at index 2, so the label, the empty item
         * and seven counters make at least nine items.
         */
        private static final int MIN_CPU_STAT_ITEM_NUM = 9;
        /**
         * An all-null array of the minimum length. Every field parsed from it becomes -1, so
         * getTotal gives -7 and callers detect the failure by its sign.
         */
        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[MIN_CPU_STAT_ITEM_NUM];

        /**
         * Reads only the first line of /proc/stat. A read failure is logged and yields an instance
         * built from null, with every field -1.
         */
        public static TotalCpuStatInfo get() {
            TotalCpuStatInfo info;
            BufferedReader cpuInfoReader = null;
            try {
                cpuInfoReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(STAT_ABS_DIR), UTF8_CHARSET));
                String cpuInfo = cpuInfoReader.readLine();
                // A null line from an empty file also reaches buildRawCpuStatItems, which swaps in
                // the invalid array.
                info = new TotalCpuStatInfo(cpuInfo);
            } catch (Exception e) {
                GPMLogger.d("get total cpu stat info failed");
                info = new TotalCpuStatInfo(null);
            } finally {
                if (null != cpuInfoReader) {
                    try {
                        cpuInfoReader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return info;
        }

        private TotalCpuStatInfo(String cpuStatLine) {
            String[] rawCpuStatItems = CpuStatInfoHelper.buildRawCpuStatItems(
                    cpuStatLine, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            user = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[2]);
            nice = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[3]);
            system = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[4]);
            idle = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[5]);
            iowait = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[6]);
            irq = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[7]);
            softirq = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[8]);
        }

        public long getCpuTotal() {
            return user + nice + system + iowait + irq + softirq;
        }

        public long getTotal() {
            return user + nice + system + idle + iowait + irq + softirq;
        }

    }

    /**
     * Parsed CPU times of this process from /proc/self/stat: its own user and system time, plus
     * those of waited-for children.
     */
    private static class MyCpuStatInfo {

        public final long utime;
        public final long stime;
        public final long cutime;
        public final long cstime;

        /**
         * utime, stime, cutime and cstime are the 14th to 17th space-separated fields (indices 13
         * to 16), so at least 17 items are required.
         */
        private static final int MIN_CPU_STAT_ITEM_NUM = 17;
        /**
         * All-null fallback. Each of the four fields becomes -1, so getCpuTotal returns -4, which
         * callers treat as a failure.
         */
        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[MIN_CPU_STAT_ITEM_NUM];

        public static MyCpuStatInfo get() {
            MyCpuStatInfo info;
            BufferedReader cpuInfoReader = null;
            try {
                cpuInfoReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(MY_STAT_ABS_DIR), UTF8_CHARSET));
                String cpuInfo = cpuInfoReader.readLine();
                info = new MyCpuStatInfo(cpuInfo);
            } catch (Exception e) {
                info = new MyCpuStatInfo(null);
            } finally {
                if (null != cpuInfoReader) {
                    try {
                        cpuInfoReader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return info;
        }

        private MyCpuStatInfo(String cpuStatLine) {
            String[] rawCpuStatItems = CpuStatInfoHelper.buildRawCpuStatItems(
                    cpuStatLine, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            utime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[13]);
            stime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[14]);
            cutime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[15]);
            cstime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[16]);
        }

        /**
         * Only the process's own user and system time, without the children's share that
         * getCpuTotal adds.
         */
        public long getCurrentThreadCpuTotal() {
            return utime + stime;
        }

        public long getCpuTotal() {
            return utime + stime + cutime + cstime;
        }
    }

    private static class CpuStatInfoHelper {

        private static final String CPU_STAT_ITEM_SPLITTER = " ";

        /**
         * Splits on a single space, so repeated spaces produce empty items that still count toward
         * the length. A null line, or fewer than minItemNum items, returns the caller's invalid
         * array instead. That array is static and shared by every failed parse, so it must stay
         * unmodified.
         */
        public static String[] buildRawCpuStatItems(String cpuStatLine, int minItemNum, String[] invalidRawCpuStatItems) {
            if (null == cpuStatLine) {
                return invalidRawCpuStatItems;
            }

            String[] rawCpuStatItems = cpuStatLine.split(CPU_STAT_ITEM_SPLITTER);
            if (minItemNum > rawCpuStatItems.length) {
                return invalidRawCpuStatItems;

            }
            return rawCpuStatItems;
        }

        /**
         * Parses one counter as a long. Null or non-numeric text, including the empty items that
         * repeated spaces produce, gives -1.
         */
        public static long buildCpuStatItem(String rawCpuStatItem) {
            if (null == rawCpuStatItem) {
                return  -1;
            }

            try {
                return Long.parseLong(rawCpuStatItem);
            } catch (Exception e) {
                return  -1;
            }
        }
    }
    /*************************************************************************/
    /*****************************  cpu usage end ****************************/
    /*************************************************************************/


    /*************************************************************************/
    /***********************  cpu and gpu temperature  ***********************/
    /*************************************************************************/

    public static long cpuTemperature() {
        // Returns the value scaled by correctTemperatureFrom0to100, or -1 when the zone file
        // cannot be read or parsed.
        return getTemperature(CPU_TEMPERATURE_ABS_DIR);
    }

    public static long gpuTemperature() {
        return getTemperature(GPU_TEMPERATURE_ABS_DIR);
    }

    /**
     * Reads the first line of the given file and scales it with getTemperatureFromRaw. Open and
     * read errors are logged at debug level and give -1.
     */
    private static long getTemperature(String tempAbsDir) {
        long temperature = VALUE_GET_FAILED;
        BufferedReader temperatureReader = null;
        try {
            temperatureReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(tempAbsDir), UTF8_CHARSET));
            String rawTemperature = temperatureReader.readLine();
            temperature = getTemperatureFromRaw(rawTemperature);
        } catch (Exception e) {
            GPMLogger.d(e, "getTemperature failed");
        } finally {
            if (null != temperatureReader) {
                try {
                    temperatureReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return temperature;
    }

    /**
     * parseLong throws on a null line from an empty file or on non-numeric text. That leaves -1
     * and logs at info level.
     */
    private static long getTemperatureFromRaw(String rawTemperature) {
        long temperature = VALUE_GET_FAILED;
        try {
            temperature = Long.parseLong(rawTemperature);
            temperature = correctTemperatureFrom0to100(temperature);
        } catch (Exception e) {
            GPMLogger.i(e, "getTemperatureFromRaw failed");
        }
        return temperature;
    }

    /**
     * Divides by the largest power of ten that keeps the quotient near the 10 to 100 range.
     * Traces: 450 gives 44 → exponent 1 → 45; 45 gives 4 → exponent 0 → 45; 1000 gives 99 →
     * exponent 1 → 100; 1001 gives 100 → exponent 2 → 10. Values 0 to 100 come back unchanged, and
     * larger ones land between 10 and 100.
     */
    private static long correctTemperatureFrom0to100(long temperature) {
        // drop trailing digits of the raw reading, e.g. 45000 becomes 45
        if (0 > temperature) {
            return VALUE_GET_FAILED;
        }
        try {
            // Subtracting 1 keeps exact powers of ten such as 1000 at 100 rather than 10. The
            // max(…,1) keeps log10 at 0 when the quotient is 0, e.g. for an input of 0, where (0 -
            // 1) / 10 truncates to 0.
            int exponent = (int)Math.log10(Math.max(((temperature - 1) / 10), 1));
            long base = (long)Math.pow(10, exponent);
            return temperature / base;
        } catch (Exception e) {
            GPMLogger.i(e, "correctTemperatureFrom0to100 failed");
            return VALUE_GET_FAILED;
        }
    }

    /*************************************************************************/
    /********************  cpu and gpu temperature end  **********************/
    /*************************************************************************/

    /*************************************************************************/
    /**************************  processors with abis ************************/
    /*************************************************************************/

    public static float gpuUsageRate() {
        // Delegates to the variant chosen once by findMyProcessor.
        return Processor.MY_PROCESSOR.getGpuUsageRate();
    }

    /**
     * The base class returns -1, and the two nested subclasses read different GPU load files. Only
     * the single MY_PROCESSOR instance is used.
     */
    private static class Processor {

        /**
         * Set when Processor is first initialised, so findMyProcessor's file probes run once per
         * process. A load file that appears later is not noticed.
         */
        public static final Processor MY_PROCESSOR = findMyProcessor();

        /**
         * Tries QualcommProcessor, then MTKProcessor, and falls back to the base class. If both
         * files exist, the QualcommProcessor variant is used.
         */
        private static Processor findMyProcessor() {
            Processor processor = QualcommProcessor.buildIfSupported();
            if (null != processor) {
                return processor;
            }

            processor = MTKProcessor.buildIfSupported();
            if (null != processor) {
                return processor;
            }

            return new Processor();
        }

        private static class QualcommProcessor extends Processor {

            private static final String GPU_BUSY_ABS_DIR = "/sys/class/kgsl/kgsl-3d0/gpubusy";
            private static final String GPU_BUSY_INFO_SPLITTER = "\\s+";

            private QualcommProcessor() {

            }

            /**
             * The choice depends only on the file existing; readability is checked at each read.
             */
            static Processor buildIfSupported() {
                File utilFile = new File(GPU_BUSY_ABS_DIR);
                if (utilFile.exists()) {
                    return new QualcommProcessor();
                }
                return null;
            }

            @Override
            public float getGpuUsageRate() {
                float gpuUsageRate = -1;
                BufferedReader gpuUsageReader = null;
                try {
                    gpuUsageReader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(GPU_BUSY_ABS_DIR), UTF8_CHARSET));
                    String gpuInfo = gpuUsageReader.readLine();
                    if (null == gpuInfo) {
                        return super.getGpuUsageRate();
                    }
                    String[] rawGpuInfos = gpuInfo.split(GPU_BUSY_INFO_SPLITTER);
                    long gpuBusy = Long.parseLong(rawGpuInfos[0]);
                    long gpuTotal = Long.parseLong(rawGpuInfos[1]);
                    if (0 == gpuTotal) {
                        return super.getGpuUsageRate();
                    }
                    gpuUsageRate = 100.0f * gpuBusy / gpuTotal;
                } catch (Exception e) {
                    return super.getGpuUsageRate();
                } finally {
                    if (null != gpuUsageReader) {
                        try {
                            gpuUsageReader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                return gpuUsageRate;
            }
        }

        private static class MTKProcessor extends Processor {
            private static final String UTILIZATION_ABS_DIR = "/proc/mali/utilization";

            private MTKProcessor() {
            }

            static Processor buildIfSupported() {
                File utilFile = new File(UTILIZATION_ABS_DIR);
                if (utilFile.exists()) {
                    return new MTKProcessor();
                }
                return null;
            }

            @Override
            public float getGpuUsageRate() {
                float gpuUsageRate = -1;
                BufferedReader gpuUsageReader = null;
                try {
                    gpuUsageReader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(UTILIZATION_ABS_DIR), UTF8_CHARSET));
                    String gpuInfo = gpuUsageReader.readLine();
                    if (null == gpuInfo) {
                        return super.getGpuUsageRate();
                    }
                    // value between "=" and "/"
                    int utilizationStart = gpuInfo.indexOf("=") + 1;
                    int utilizationEnd = gpuInfo.indexOf("/", utilizationStart);
                    gpuUsageRate = Float.parseFloat(gpuInfo.substring(utilizationStart, utilizationEnd));
                } catch (Exception e) {
                    return super.getGpuUsageRate();
                } finally {
                    if (null != gpuUsageReader) {
                        try {
                            gpuUsageReader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return gpuUsageRate;
            }
        }

        protected Processor() {
        }

        /**
         * Returned for devices that have neither load file, and for every read or parse failure in
         * the subclasses.
         */
        public float getGpuUsageRate() {
            return -1;
        }
    }
    /*************************************************************************/
    /**********************  processors with abis end   **********************/
    /*************************************************************************/

    /*************************************************************************/
    /********************************   battery   ****************************/
    /*************************************************************************/
    public static int batteryTemperature(Context context) {
        // Fetches the sticky battery-changed broadcast by registering a null receiver, so nothing
        // needs unregistering. Returns -1 for a null context or a null intent.
        if (null == context) {
            return -1;
        }

        int temperature = -1;
        try {
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (null == batteryStatus) {
                return temperature;
            }
            temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
            // The extra is in tenths of a degree Celsius, and integer division truncates, so 312
            // becomes 31. If the extra is absent, the default -1 divided by 10 gives 0.
            temperature = temperature / 10;
        } catch (Exception e) {
            // ignore
        }

        return temperature;
    }
    /*************************************************************************/
    /*****************************   battery end   ***************************/
    /*************************************************************************/

    /*************************************************************************/
    /*****************************   memory      *****************************/
    /*************************************************************************/
    public static long totalMemoryInMB(Context context) {
        // Cached on the first call. A null context on that call caches -1, and later calls with a
        // valid context still return -1.
        if (VALUE_NOT_SET == sTotalMemoryInMB) {
            sTotalMemoryInMB = getTotalMemoryInMB(context);
        }
        return sTotalMemoryInMB;
    }

    private static long getTotalMemoryInMB(Context context) {
        if (null == context) {
            return VALUE_GET_FAILED;
        }
        // API 16 and later read ActivityManager.MemoryInfo.totalMem; older releases parse
        // /proc/meminfo.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            return getTotalMemoryInMBJB(context);
        } else {
            return getTotalMemoryInMBBeforeJB();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static long getTotalMemoryInMBJB(Context context) {
        long totalMemoryInMB = VALUE_GET_FAILED;
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null == activityManager) {
                return totalMemoryInMB;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes; dividing by 1024 × 1024 truncates to whole MB, so 3221225472
            // gives 3072.
            totalMemoryInMB = memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception e) {
            // ignore
        }
        return totalMemoryInMB;
    }

    /**
     * Takes the first run of digits on the first line of /proc/meminfo as kB and divides by 1024:
     * "MemTotal: 2048000 kB" gives 2000. A null first line makes the matcher throw, which leaves
     * -1.
     */
    private static long getTotalMemoryInMBBeforeJB() {
        long totalMemoryInMB = VALUE_GET_FAILED;
        BufferedReader memoryInfoReader = null;

        try {
            memoryInfoReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(MEM_INFO_ABS_DIR), UTF8_CHARSET));
            String memoryRecord = memoryInfoReader.readLine();
            Pattern memoryPattern = Pattern.compile("(\\d+)");
            Matcher matcher = memoryPattern.matcher(memoryRecord);
            if (matcher.find()) {
                totalMemoryInMB = Long.parseLong(matcher.group(1)) / 1024;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (null != memoryInfoReader) {
                try {
                    memoryInfoReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return totalMemoryInMB;
    }

    /**
     * get available memory in current mobile device
     * @return available memory in current mobile device, Unit: MB
     */
    public static long availableMemoryInMB(Context context) {
        if (null == context) {
            return -1;
        }

        long availableMemoryInMB = -1;
        // Queried fresh on each call, not cached. availMem is in bytes and is truncated to whole
        // MB.
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null == activityManager) {
                return availableMemoryInMB;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            availableMemoryInMB = memoryInfo.availMem / (1024 * 1024);
        } catch (Exception e) {
            // ignore
        }
        return availableMemoryInMB;
    }

    public static long myMemoryInMB() {
        // From API 14, Debug.getPss gives this process's PSS in kB, and dividing by 1024 gives MB.
        // Below that, getPss(int) is looked up on android.os.Process by reflection and called with
        // this pid; any lookup, invocation or cast failure gives -1.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            return Debug.getPss() / 1024;
        }

        // before Android 4.0, look the method up by reflection
        try {
            Method getPssMethod = Process.class.getMethod(GET_PSS_METHOD_NAME, int.class);
            return ((Long)getPssMethod.invoke(null, Process.myPid())) / 1024;
        } catch (Exception e) {
            return -1;
        }
    }
    /*************************************************************************/
    /************************   memory end   *********************************/
    /*************************************************************************/

    /*************************************************************************/
    /*********************************  traffic  *****************************/
    /*************************************************************************/
    public static long myTrafficInB() {
        // Sums the received and transmitted bytes for this app's UID, which covers every process
        // sharing that UID. Each TrafficStats call returns -1 when per-UID counts are unsupported,
        // so the sum can be -1 or -2 instead of a byte count.
        int myUid = Process.myUid();
        long rxInB = TrafficStats.getUidRxBytes(myUid);
        long txInB = TrafficStats.getUidTxBytes(myUid);
        return rxInB + txInB;
    }
    /*************************************************************************/
    /*******************************  traffic end  ***************************/
    /*************************************************************************/

    /*************************************************************************/
    /************************   screen resolution    *************************/
    /*************************************************************************/
    public static class ScreenResolution {

        /**
         * Returned for a null context, a missing WindowManager or any exception. It is non-null,
         * so screenResolution caches it like a real result.
         */
        public static final ScreenResolution INVALID_SCREEN_RESOLUTION = new ScreenResolution(-1, -1);

        public final int widthInPx;
        public final int heightInPx;

        public ScreenResolution(int widthInPx, int heightInPx) {
            this.widthInPx = widthInPx;
            this.heightInPx = heightInPx;
        }

        @Override
        public String toString() {
            // Height comes first: width 1080 and height 1920 print as "1920x1080".
            return heightInPx + "x" + widthInPx;
        }
    }

    public static ScreenResolution screenResolution(Context context) {
        // The first result, valid or INVALID_SCREEN_RESOLUTION, is kept. Later calls ignore their
        // context and do not reflect later changes such as rotation.
        if (null == sScreenResolution) {
            sScreenResolution = getScreenResolution(context);
            return sScreenResolution;
        }
        return sScreenResolution;
    }

    public static ScreenResolution getScreenResolution(Context context) {
        if (null == context) {
            return ScreenResolution.INVALID_SCREEN_RESOLUTION;
        }

        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (null == windowManager) {
                return ScreenResolution.INVALID_SCREEN_RESOLUTION;
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return new ScreenResolution(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (Exception e) {
            return ScreenResolution.INVALID_SCREEN_RESOLUTION;
        }
    }

    /*************************************************************************/
    /**********************   screen resolution end    ***********************/
    /*************************************************************************/

    /*************************************************************************/
    /**********************     external storage        **********************/
    /*************************************************************************/
    public static long totalExternalStorageInMB(Context context) {
        // Cached like total memory: a -1 from a null context on the first call is kept for good.
        if (VALUE_NOT_SET == sTotalExternalStorageInMB) {
            sTotalExternalStorageInMB = getTotalExternalStorageInMB(context);
        }
        return sTotalExternalStorageInMB;
    }

    /**
     * get total space of the partition holding the app's files directory
     * @return total space of that partition, Unit: MB
     */
    private static long getTotalExternalStorageInMB(Context context) {
        // Measures the partition of context.getFilesDir(). The byte count is truncated to whole
        // MB, e.g. 64000000000 gives 61035.
        if (null == context) {
            return -1;
        }

        long totalExternalStorageInMB = -1;
        try {
            File filesDir = context.getFilesDir();
            totalExternalStorageInMB = filesDir.getTotalSpace() / (1024 * 1024);
        } catch (Exception e) {
            // ignore
        }

        return totalExternalStorageInMB;
    }

    public static long freeExternalStorageInMB(Context context) {
        // The free space changes as files are written and deleted, so it is measured at every call.
        sFreeExternalStorageInMB = getFreeExternalStorageInMB(context);
        return sFreeExternalStorageInMB;
    }

    /**
     * get free space of the partition holding the app's files directory
     * @return free space of that partition, Unit: MB
     */
    private static long getFreeExternalStorageInMB(Context context) {
        // Measured on every call. A null files directory throws inside the try and leaves -1.
        if (null == context) {
            return -1;
        }

        long freeExternalStorageInMB = -1;
        try {
            File filesDir = context.getFilesDir();
            // Bytes from getFreeSpace are truncated to whole MB, so anything under 1 MB reads as
            // 0.
            freeExternalStorageInMB = filesDir.getFreeSpace() / (1024 * 1024);
        } catch (Exception e) {
            // ignore
        }

        return freeExternalStorageInMB;
    }
    /*************************************************************************/
    /**********************   external storage end    ***********************/
    /*************************************************************************/
}
