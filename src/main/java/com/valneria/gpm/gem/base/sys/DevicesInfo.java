package com.valneria.gpm.gem.base.sys;

import android.content.Context;

import com.valneria.gpm.apm.NetworkUtil;

public class DevicesInfo {
    public static String getNetworkName(Context context) {
        return "none";
    }

    /**
     * APM's network state, 4 meaning Wi-Fi.
     */
    public static int getNetworkState(Context context) {
        return NetworkUtil.getNetworkState(context);
    }

    public static int getWifiRssi(Context context) {
        return -1;
    }

    public static int getWifiLinkSpeed(Context context) {
        return -1;
    }

    public static int getSignalLevel() {
        return -1;
    }

    public static boolean isNetworkConnected(Context context) {
        return false;
    }

    public static void startMobileSignalListener(Context context) {
    }
}
