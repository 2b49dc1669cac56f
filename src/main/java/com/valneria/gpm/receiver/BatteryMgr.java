/*
 * Reads battery state for the native side: the instantaneous current through BatteryManager, and a
 * one-off snapshot of the sticky battery broadcast that is passed to
 * GPMNativeHelper.postBatteryInfo.
 */
package com.valneria.gpm.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.valneria.gpm.apm.Constant;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class BatteryMgr {
    /**
     * BatteryManager's current-now value in microamperes, as the device gives it (negative while
     * discharging on some devices). 0 before API 21.
     */
    public static int getBatteryCurrent(Context context) {
        // getIntProperty and BATTERY_PROPERTY_CURRENT_NOW exist only from API 21, hence the early
        // 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }

        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
    }

    /**
     * Posts the sticky battery intent, with the same fields as ReceiverMgr's broadcast post but as
     * type BATTREY_INFO_TYPE_MANUAL.
     */
    public static void postBatteryInfoManual(Context context) {
        // Registering a null receiver registers nothing and only returns the last sticky intent,
        // so there is nothing to unregister.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            GPMLogger.d("postBatteryInfoManual, no battery intent");
            return;
        }

        // Missing extras read as 0; the charge fraction is level over scale, for example 45 of
        // 100.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        GPMNativeHelper.postBatteryInfo(Constant.BATTREY_INFO_TYPE_MANUAL, status, health, level, scale, plugged,
                voltage, temperature);
    }
}
