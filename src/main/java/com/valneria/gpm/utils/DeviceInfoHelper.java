/*
 * Collects device, app, CPU, memory, storage, GPU and display details into fields and hands them
 * to the native layer during construction. The constructor runs initDeviceInfo first, then the
 * static readers. These parse /proc and /sys files and query StatFs, the package manager and the
 * window manager, falling back to values such as "NA", -1, 0 or 8 when a read fails. The collected
 * fields and the root check result go to GPMNativeHelper.initNativeDeviceInfo, and engine metadata
 * then goes to nativeSetEngineInfo. The CPU frequency pair is cached in a static field that every
 * instance shares.
 */
package com.valneria.gpm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.gem.base.sys.Hardware;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.share.TGPAHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

// a helper to fetch device info and report to engine
public class DeviceInfoHelper {

    /**
     * Stays empty unless initDeviceInfo can load the class it looks up; mDeviceId, mMacAddr,
     * mTotalSpace and mQIMEI follow the same rule.
     */
    public  String mAndroidId       = "";
    public  String mBrand           = "";
    public  String mModel           = "";
    public  String mQccBrand        = "";
    public  String mBundleId        = "";
    public  long   mCpuCore         = 0;
    /**
     * In MHz, like mMinCpuFreq: the constructor multiplies the GHz value from getCpuFreq by 1000
     * and truncates, so 2.85 becomes about 2850, and 0 stays 0 when no core reports a frequency.
     */
    public long    mMaxCpuFreq      = 0;
    public long    mMinCpuFreq      = 0;
    public  String mCpuName         = "";
    public  String mSysVersion      = "";
    /**
     * Megabytes from getMemoryinMB, or -1 when /proc/meminfo cannot be parsed.
     */
    public  long   mTotalMem        = 0;
    public  String mDeviceId        = "";
    public  String mMacAddr         = "";
    public  long   mTotalSpace;
    public  String mQIMEI           = "";
    public  String mGfxVendor       = "";
    public  String mGfxRenderer     = "";
    public  String mGfxVersion      = "";
    public  String mAppDistVersion  = "";
    public  int    mAppBuildVersion = 0;
    public  String mEngineVersion   = "";
    public  String mExtDir          = "";

    private String mCountry        = "";
    private String mTimeZone       = "";
    /**
     * Internal storage total and free sizes in megabytes, narrowed from long; initDeviceInfo
     * always sets the two external sizes to 0.
     */
    private int    mIfSz           = 0;
    private int    mIfAvailableSz  = 0;
    private int    mEfSz           = 0;
    private int    mEfAvailableSz  = 0;
    private String mAbi            = "";
    private String mTGPAXid        = "";
    private int    mOsSDKLevel;
    private String mSoc            = "";
    private int    mScreenWidth    = 0;
    private int    mScreenHeight   = 0;
    private Context mContext;

    /**
     * Probed in order by isDeviceRooted, which returns the 1-based position of the first path that
     * exists, so reordering or inserting entries changes the reported codes.
     */
    private final static String[] SU_FILES = {
            "/su",
            "/su/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck",
            "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr",
            "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd",
            "/system/bin/conbb",
            "/system/xbin/conbb"
    };

    /**
     * Every step runs inside one try block, so an exception at any step skips the rest, including
     * both native calls, and later fields keep their defaults. initDeviceInfo must run after
     * mContext is set, because it reads the context and fills the identifier and storage fields
     * that initNativeDeviceInfo sends.
     */
    public DeviceInfoHelper(Context context, String engineVersion) {
        mContext = context;

        try {
            initDeviceInfo();
            mTGPAXid = TGPAHelper.getXid();

            Pair<String, Integer> result = getPkgVersionInfo(context);
            mAppDistVersion = result.getLeft();
            mAppBuildVersion = result.getRight();
            mEngineVersion = engineVersion;

            // The GPU strings are fetched again here and overwrite the values initDeviceInfo
            // stored.
            EngineMetaInfoHandler.GpuInfo tempGfx = EngineMetaInfoHandler.getGpuInfo(mContext, true);
            mGfxVendor = tempGfx.getVendor();
            mGfxRenderer = tempGfx.getRender();
            mGfxVersion = tempGfx.getVersion();

            // The first /proc/cpuinfo line containing Hardware decides this value; a failure gives
            // "NA" or "N/A", not an exception.
            mSoc = getHardwareInfo();
            GPMLogger.d("SOC: " + mSoc);

            mTotalMem = getMemoryinMB();

            // A failure here only clears mExtDir, and construction carries on.
            try {
                File file = context.getExternalFilesDir("");
                if (file != null) {
                    mExtDir = file.getPath();
                }

            } catch (Exception e) {
                GPMLogger.e("get external path error");
                mExtDir = "";
            }

            mBrand = Hardware.MANUFACTURER;
            mQccBrand = Hardware.BRAND;
            mModel = Hardware.MODEL;

            mBundleId = context.getPackageName();

            mCpuCore = getCpuCoreNum();
            // getLeft is the max and getRight the min; the second call returns the cached pair
            // when the first found both values above zero.
            mMaxCpuFreq = (int) (getCpuFreq((int) mCpuCore).getLeft() * 1000);
            mMinCpuFreq = (int) (getCpuFreq((int) mCpuCore).getRight() * 1000);

            // Same source as mSoc, so the two always hold the same text.
            mCpuName = getHardwareInfo();

            mSysVersion = android.os.Build.VERSION.RELEASE;

            /* get screen size */
            DisplayMetrics dm = new DisplayMetrics();
            // dm keeps zero sizes if no WindowManager is available or the query throws, so width
            // and height then reach native code as 0. On API 17 and later getRealMetrics measures
            // the full display rather than the app's usable area.
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        windowManager.getDefaultDisplay().getRealMetrics(dm);
                    }else {
                        windowManager.getDefaultDisplay().getMetrics(dm);
                    }
                }
            } catch (Exception e) {
                GPMLogger.d("get display info error" + e.getMessage());
            }

            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;

            // The argument order must match the native declaration; the root check is evaluated
            // here at call time, and the long CPU and memory values are narrowed to int.
            GPMNativeHelper.initNativeDeviceInfo(
                    mMacAddr,
                    mDeviceId,
                    mBrand,
                    mModel,
                    mAbi,
                    mGfxVendor,
                    mGfxRenderer,
                    mGfxVersion,
                    (int) mCpuCore,
                    (int) mTotalMem,
                    (int) mMaxCpuFreq,
                    (int) mMinCpuFreq,
                    mOsSDKLevel,
                    mSysVersion,
                    mDeviceId,
                    mSoc,
                    mIfSz,
                    mIfAvailableSz,
                    mEfSz,
                    mEfAvailableSz,
                    mCountry,
                    mTimeZone,
                    mTGPAXid,
                    mQIMEI,
                    mEngineVersion,
                    mExtDir,
                    mScreenWidth,
                    mScreenHeight,
                    isDeviceRooted(),
                    dm.xdpi,
                    dm.ydpi
            );

            // Sent after the device info, with the two engine booleans turned into 1 or 0 for the
            // native side.
            EngineMetaInfoHandler engineMetaInfo = EngineMetaInfoHandler.getEngineMetaInfo();
            GPMNativeHelper.nativeSetEngineInfo(
                    mGfxVendor,
                    mGfxRenderer,
                    mGfxVersion,
                    engineMetaInfo.getEngineVersion(),
                    engineMetaInfo.getGraphicApi(),
                    engineMetaInfo.getGraphicMemInfo(),
                    engineMetaInfo.isGraphicMT()?1 : 0,
                    engineMetaInfo.getSupportRenderTargetCount(),
                    engineMetaInfo.isOpenGLES()?1 : 0
                );
        } catch (Exception e) {
            GPMLogger.e("init error: " + e.getMessage());
        }
    }

    /**
     * On API 21 and later joins Build.SUPPORTED_ABIS with no separator, so {"arm64-v8a",
     * "armeabi-v7a"} gives "arm64-v8aarmeabi-v7a"; a null array gives "na", and older releases
     * return Build.CPU_ABI.
     */
    @SuppressLint("NewApi")
    private static String getCpuABI() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            StringBuffer sb = new StringBuffer();
            String[] abiArray = Build.SUPPORTED_ABIS;
            if(abiArray == null){
                return "na";
            }
            for (int i=0; i < abiArray.length; i++) {
                sb.append(abiArray[i]);
            }
            return sb.toString();
        } else {
            return Build.CPU_ABI;
        }
    }

    /**
     * Copies identifiers from TDMInfoHelper only when Class.forName finds the class it names;
     * otherwise it logs and leaves those fields at their defaults. It then records country, the
     * short standard-time zone name, internal storage sizes, SDK level, ABI and GPU strings.
     */
    private void initDeviceInfo() {
        try {
            Class.forName("com.tdatamaster.tdm.TDataMaster");
            TDMInfoHelper tdmInfoHelper = new TDMInfoHelper();

            mAndroidId = tdmInfoHelper.mAndroidId;
            mDeviceId = tdmInfoHelper.mDeviceId;
            mMacAddr = tdmInfoHelper.mMacAddr;
            mTotalSpace = tdmInfoHelper.mTotalSpace;
            mQIMEI = tdmInfoHelper.mQIMEI;
        } catch (ClassNotFoundException e) {
            GPMLogger.d("do not use tdm info");
        }

        // Null results are replaced with empty strings, so country and time zone are never null
        // when sent on.
        mCountry = Locale.getDefault().getCountry();
        if (mCountry == null)
            mCountry = "";

        TimeZone tz = TimeZone.getDefault();
        mTimeZone = tz.getDisplayName(false, TimeZone.SHORT);
        if (mTimeZone == null)
            mTimeZone = "";

        // Sizes arrive as long megabytes from getPathSz and are narrowed to int.
        Pair<Long, Long> ifInfo = getInternalFlashSz(mContext);
        mIfSz = ifInfo.getLeft().intValue();
        mIfAvailableSz = ifInfo.getRight().intValue();
        mEfSz = 0;
        mEfAvailableSz = 0;


        mOsSDKLevel = Build.VERSION.SDK_INT;

        mAbi = getCpuABI();

        EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, true);

        mGfxVendor = gpuInfo.getVendor();
        mGfxRenderer = gpuInfo.getRender();
        mGfxVersion = gpuInfo.getVersion();
    }

    /**
     * Returns (total, available) in megabytes for the filesystem holding path, using the long
     * StatFs getters from API 18 and the int ones before; a null path gives (0, 0). Example:
     * 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, and shifting right by 20 gives 3906
     * MB.
     */
    @SuppressLint("NewApi")
    private static Pair<Long, Long>  getPathSz(File path) {
        if (path == null) return new Pair<Long, Long>(0L, 0L);
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long totalBlocks = 0;
        long availableBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            availableBlocks = stat.getAvailableBlocks();
        }

        long total = ((totalBlocks * blockSize) >> 20);
        long available = ((availableBlocks * blockSize) >> 20);

        return new Pair<Long, Long>(total, available);
    }

    /**
     * Returns true at the first /proc/mounts line that mentions vfat or /mnt, contains
     * /dev/block/vold, and names none of /mnt/secure, /mnt/asec, /mnt/obb, /dev/mapper or tmpfs;
     * it returns false if no line qualifies or the file cannot be read.
     */
    private boolean checkMountStat() {
        boolean ret = false;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferReader = null;
        try {
            inputStreamReader = new InputStreamReader(new FileInputStream(new File("/proc/mounts")), "UTF-8");
            bufferReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufferReader.readLine()) != null) {
                if (line.contains("vfat") || line.contains("/mnt")) {
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure") &&
                                !line.contains("/mnt/asec") &&
                                !line.contains("/mnt/obb") &&
                                !line.contains("/dev/mapper") &&
                                !line.contains("tmpfs")) {
                            ret = true;
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            GPMLogger.e("checkMountStat1" + e.getMessage());
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and file stream, so only
            // it needs closing.
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    GPMLogger.e("checkMountStat2" + e.getMessage());
                }
            }
        }
        return ret;
    }


    /**
     * Calls StorageManager.getVolumeList, StorageVolume.getPath and StorageVolume.isRemovable by
     * reflection and returns the path of the first removable volume in list order. Volumes with a
     * null path or flag are skipped. It returns null when no volume qualifies or when one of the
     * four caught reflection exceptions occurs; other runtime exceptions propagate to the caller.
     */
    private String getExtendedMemoryPath(Context context) {
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return null;
        }

        Class<?> storageVolumeClazz = null;
        try {
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            if (storageVolumeClazz == null) {
                return null;
            }

            Method getVolumeList = storageManager.getClass().getMethod(
                    "getVolumeList");
            if (getVolumeList == null) {
                return null;
            }

            Method getPath = storageVolumeClazz.getMethod("getPath");
            if (getPath == null) {
                return null;
            }

            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            if (isRemovable == null) {
                return null;
            }

            // The volume list is an array whose element type is only known by reflection, so it is
            // read through java.lang.reflect.Array.
            Object result = getVolumeList.invoke(storageManager);
            if (result == null) {
                return null;
            }

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                if (storageVolumeElement == null) {
                    continue;
                }

                Object pathObject = getPath.invoke(storageVolumeElement);
                Object rmObject = isRemovable.invoke(storageVolumeElement);
                if (pathObject == null || rmObject == null) {
                    continue;
                }

                String path = String.valueOf(pathObject);
                // The boxed flag is turned into a string and parsed, so only a value that prints
                // as "true" counts as removable.
                boolean removable = Boolean.parseBoolean(String
                        .valueOf(rmObject));
                if (removable) {
                    return path;
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns megabyte sizes from getPathSz, or the pair (1, 1) when no mount line qualifies, (2,
     * 2) when no removable volume is found, and (3, 3) if building the File throws.
     */
    public Pair<Long, Long> getExternalFlashSz(Context context) {
        if (!checkMountStat()) {
            return new Pair<Long, Long>(1L, 1L);
        }

        File path = null;
        String efPath = getExtendedMemoryPath(context);
        if (efPath == null) {
            return new Pair<Long, Long>(2L, 2L);
        }

        GPMLogger.d("ExternalFlashSz is :" + efPath);
        try {
            path = new File(efPath);
        } catch (Exception e) {
            GPMLogger.e("ExternalMem error: " + e.getMessage());
            return new Pair<Long, Long>(3L, 3L);
        }

        return getPathSz(path);
    }

    /**
     * Sizes of the filesystem holding Environment.getDataDirectory, in megabytes, or (0, 0) for a
     * null directory.
     */
    @SuppressLint("NewApi")
    public static Pair<Long, Long> getInternalFlashSz(Context context) {
        File path = Environment.getDataDirectory();
        if (path == null)
            return new Pair<Long, Long>(0L, 0L);

        return getPathSz(path);
    }

    /**
     * Returns (versionName, versionCode) for the calling package; a null context or application
     * info, a null package manager, an unknown package or a null versionName each give ("N/A",
     * -1).
     */
    public static Pair<String, Integer> getPkgVersionInfo(Context context) {
        if (context == null || context.getApplicationInfo() == null)
            return new Pair<String, Integer>("N/A", -1);

        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return new Pair<String, Integer>("N/A", -1);

        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi == null || pi.versionName == null)
            return new Pair<String, Integer>("N/A", -1);

        return new Pair<String, Integer>(pi.versionName, pi.versionCode);
    }

    public void setEngineVersion(String engineVersion) {
        mEngineVersion = engineVersion;
    }

    /**
     * Case-insensitive substring test on the joined ABI string, so it is true if any listed ABI
     * contains x86, such as x86_64.
     */
    static public boolean isArch86() {
        String abi = getCpuABI();
        return abi.toLowerCase().contains("x86");
    }

    /**
     * Counts entries in /sys/devices/system/cpu/ whose whole name is cpu plus one digit, so cpu0
     * to cpu9 match but cpufreq, cpuidle and cpu10 do not. It returns 8 when the listing is null
     * or throws, and replaces counts of 0 or less, or 32 and more, with 8.
     */
    public static int getCpuCoreNum() {
        int result = 8;
        try {

            File dir = new File("/sys/devices/system/cpu/");

            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            File[] files = dir.listFiles(new CpuFilter());

            if (files != null) {
                result = files.length;
            }

        } catch (Exception e) {

        }
        if (result >= 32) result = 8;
        if (result <= 0) result = 8;
        return result;
    }

    /**
     * Returns the lowercased, trimmed text after the first colon on the first /proc/cpuinfo line
     * containing Hardware, with the qname prefix removed, so qname followed by "abc" yields "abc".
     * No such line, a missing value or nothing left after the prefix gives "NA", and any exception
     * gives "N/A".
     */
    public static String getHardwareInfo(){
        String cpuInfoPath = "/proc/cpuinfo";
        String qname = "qualcomm technologies, inc ";
        String[] parts;
        InputStreamReader isr = null;
        BufferedReader localBufferedReader = null;
        String line = null;
        try {
            isr = new InputStreamReader(new FileInputStream(cpuInfoPath), "UTF-8");
            if(isr == null)
                return "NA";
            localBufferedReader = new BufferedReader(isr, 8192);
            if(localBufferedReader == null)
                return "NA";
            while (true) {
                line = localBufferedReader.readLine();
                if(line == null)
                    return "NA";
                // the value after ':' on the "Hardware" line, with the Qualcomm vendor prefix stripped
                if(line.contains("Hardware")){
                    parts = line.split(":");
                    if(parts == null || parts.length < 2 )
                        return "NA";
                    if(parts[1] == null)
                        return "NA";
                    line =  parts[1].trim().toLowerCase(Locale.ENGLISH);
                    // Only a value that begins with the full qname, including its trailing space,
                    // has the prefix stripped; any other value is returned as it stands.
                    if(line.startsWith(qname)){
                        if(line.length() <= qname.length())
                            return line;
                        line = line.substring(qname.length()).trim();
                        if(line == null || line.length() == 0)
                            return "NA";
                        return line;
                    }
                    return line;
                }
            }
        }
        catch (Exception e) {
            return "N/A";
        }finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Selects which cpufreq file getTargetCpuFreq reads.
     */
    enum CPUFREQ { MIN, MAX }

    /**
     * Shared by every caller of getCpuFreq; the -1 values fail its above-zero check, so the first
     * call always scans.
     */
    private static Pair<Float, Float> sCPUFreqPair = new Pair<Float, Float>(-1f, -1f);

    /**
     * Scans cores 0 to coresNum-1 and keeps the lowest min and the highest max reading above 0.1
     * GHz, so -1 from failed reads and zero readings are both skipped. min starts at 10.0 so that
     * the first accepted reading below it replaces it.
     */
    static Pair<Float, Float> getCpuFreq(int coresNum) {

        if (sCPUFreqPair.getLeft() > 0 && sCPUFreqPair.getRight() > 0) {
            return sCPUFreqPair;
        }

        float min = 10.0f;
        float max = 0.0f;
        float freq = 0;
        for (int i=0; i<coresNum; i++) {

            freq = getTargetCpuFreq(i, CPUFREQ.MIN);

            if ((freq > 0.1f) && (freq < min)) {
                min = freq;
            }

            freq = getTargetCpuFreq(i, CPUFREQ.MAX);

            if ((freq > 0.1f) && (max < freq)) {
                max = freq;
            }
        }

        // A min that no core gave is 0, as the max is then.
        if (min == 10.0f) {
            min = 0.0f;
        }

        GPMLogger.i("FREQ: " + min + "  " + max);

        // The pair is stored as (max, min), so callers read the max from getLeft(). It is cached
        // only when both values are above zero. If no core gave a reading, both are 0, and the next
        // call scans again.
        sCPUFreqPair = new Pair<Float, Float>(max, min);

        return sCPUFreqPair;
    }

    /**
     * Reads the first line of the core's cpuinfo_min_freq or cpuinfo_max_freq file, divides by
     * 1,000,000 and rounds up to two decimals, so 2841600 gives 2.8416, stored as 2.85. A missing
     * file, a read error or unparsable text gives -1; an empty first line gives 0.
     */
    private static float getTargetCpuFreq(int core, CPUFREQ type) {
        /* get Cpu Min or Max Freq in GHz */
        String path = "";
        if (type == CPUFREQ.MIN)
            path = "/sys/devices/system/cpu/" + "cpu" + core + "/cpufreq/cpuinfo_min_freq";
        else if (type == CPUFREQ.MAX)
            path = "/sys/devices/system/cpu/" + "cpu" + core + "/cpufreq/cpuinfo_max_freq";
        else
            return -1;

        String line;
        BufferedReader br = null;
        float freq = 0;
        float result = 0;
        try {

            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
            if (br == null) {
                return -1;
            }
            line = "";
            if ((line = br.readLine()) != null) {
                line = line.trim();
                if (!"".equals(line.trim())) {
                    freq = Float.parseFloat(line.trim());
                    freq = freq / 1E06F;
                    // RoundingMode.UP rounds away from zero, so any fraction beyond the second
                    // decimal raises it, as 1.801 becomes 1.81.
                    BigDecimal bg = new BigDecimal(freq).setScale(2, RoundingMode.UP);
                    result = bg.floatValue();
                }
            }

        } catch (IOException e) {
            return -1;
        } catch (NumberFormatException pe) {
            return -1;
        } finally {
            if (br != null) {// 关闭节点流
                try {
                    br.close();
                } catch (IOException e) {

                }
            }
        }

        return result;
    }

    /**
     * Splits the first line of /proc/meminfo on whitespace and shifts the second token right by 10
     * to turn kB into MB, so "MemTotal: 3858432 kB" gives 3768. An empty file gives 0, and any
     * exception gives -1.
     */
    public static int getMemoryinMB(){
        String memInfoPath = "/proc/meminfo";
        InputStreamReader isr = null;
        BufferedReader localBufferedReader = null;

        try {
            String[] arrayOfString;

            isr = new InputStreamReader(new FileInputStream(memInfoPath), "UTF-8");
            localBufferedReader = new BufferedReader(isr,8192);
            String firstLine = localBufferedReader.readLine();
            if (firstLine == null) {
                return 0;
            }
            arrayOfString = firstLine.split("\\s+");
            if(arrayOfString == null || arrayOfString.length < 1){
                return -1;
            }
            return Integer.parseInt(arrayOfString[1]) >> 10;

        } catch(Exception e){
            return -1;
        } finally {
            if(localBufferedReader != null){
                try {
                	localBufferedReader.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops at the first existing path in SU_FILES, so with only /sbin/su present the index is 3;
     * the test-keys check runs after the scan and overrides its result.
     */
    public static int isDeviceRooted() {
        boolean suFileExist = false;
        int index = 1;
        for (String pathDir : SU_FILES) {
            if (new File(pathDir).exists()) {
                suFileExist = true;
                break;
            }
            index++;
        }
        // 100 for test-keys builds, else the 1-based index of the first su file found, 0 if none
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return 100;
        }

        if (!suFileExist) {
            return 0;
        }
        return index;
    }
}
