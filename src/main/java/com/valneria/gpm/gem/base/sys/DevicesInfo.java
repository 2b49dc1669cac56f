package com.valneria.gpm.gem.base.sys;

import android.content.Context;

public class DevicesInfo {
    public static String getNetworkName(Context context) {
        return "none";
    }

    public static int getNetworkState(Context context) {
        return 0;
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
