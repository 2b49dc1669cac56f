package com.valneria.gpm.gem.base.sys;

import android.content.Context;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.DeviceInfoHelper;

/**
 * The device's hardware figures for GEM's level reports, as text. init fills them from
 * DeviceInfoHelper (screen and storage from SystemInfo); until then they are empty.
 */
public class Hardware {
    public static String MANUFACTURER = android.os.Build.MANUFACTURER;
    public static String BRAND = android.os.Build.BRAND;
    public static String MODEL = android.os.Build.MODEL;
    public static String sGpuModel = "";
    public static String sCpuModel = "";
    public static String sCpuCoreNum = "";
    public static String sMaxCpuFreq = "";
    public static String sGpuRenderer = "";
    public static String sGpuVersion = "";
    public static String sGpuVendor = "";
    public static String sScreenResolution = "";
    public static String sTotalStorage = "";
    public static String sTotalMem = "";

    /**
     * The app's data directory, handed to the native emulator check.
     */
    private static String sDataDir = "";

    public static void init(Context context, DeviceInfoHelper helper) {
        if (null == context) {
            return;
        }
        sDataDir = context.getApplicationInfo().dataDir;
        sScreenResolution = SystemInfo.getScreenResolution(context);
        sTotalStorage = String.valueOf(SystemInfo.getTotalExternalStorage(context));
        if (null == helper) {
            return;
        }
        sCpuModel = helper.mCpuName;
        sCpuCoreNum = String.valueOf(helper.mCpuCore);
        sMaxCpuFreq = String.valueOf(helper.mMaxCpuFreq);
        sGpuRenderer = helper.mGfxRenderer;
        sGpuVersion = helper.mGfxVersion;
        sGpuVendor = helper.mGfxVendor;
        sTotalMem = String.valueOf(helper.mTotalMem);
    }

    /**
     * The native core decides from the hardware name (goldfish and ranchu are emulators).
     */
    public static boolean isEmulator() {
        return 1 == GPMNativeHelper.checkEmulator(sDataDir, android.os.Build.HARDWARE);
    }
}
