package com.valneria.gpm.receiver;

import android.content.Context;

public class BatteryMgr {
    public static int getBatteryCurrent(Context context) {
        return 0;
    }

    public static void postBatteryInfoManual(Context context) {
    }
}
