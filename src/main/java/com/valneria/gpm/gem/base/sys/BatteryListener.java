package com.valneria.gpm.gem.base.sys;

import android.content.Context;

public class BatteryListener {
    public static void startBatteryListener(Context context) {
    }

    public static void stopBatteryListener() {
    }

    public static int getBatteryListenerLevel() {
        return -1;
    }

    public static int getBatteryListenerStatus() {
        return -1;
    }
}
