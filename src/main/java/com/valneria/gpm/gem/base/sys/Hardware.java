package com.valneria.gpm.gem.base.sys;

import android.content.Context;

import com.valneria.gpm.utils.DeviceInfoHelper;

public class Hardware {
    public static String MANUFACTURER = android.os.Build.MANUFACTURER;
    public static String BRAND = android.os.Build.BRAND;
    public static String MODEL = android.os.Build.MODEL;
    public static String sGpuModel = "";
    public static String sCpuModel = "";
    public static String sCpuCoreNum = "";
    public static String sMaxCpuFreq = "";
    public static String sGpuRenderer = "";
    public static String sGPuVersion = "";
    public static String sGpuVendor = "";
    public static String sScreenResolution = "";
    public static String sTotalStorage = "";
    public static String sTotalMem = "";

    public static void init(Context context, DeviceInfoHelper helper) {
    }

    public static boolean isEmulator() {
        return false;
    }
}
