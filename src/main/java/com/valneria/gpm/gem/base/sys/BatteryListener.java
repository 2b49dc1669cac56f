package com.valneria.gpm.gem.base.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.valneria.gpm.utils.GPMLogger;

/**
 * Keeps the battery level (in percent) and status (BatteryManager.BATTERY_STATUS_*) from the
 * battery broadcasts. Both are -1 until the first broadcast.
 */
public class BatteryListener {
    private static volatile int sLevel = -1;
    private static volatile int sStatus = -1;
    private static Context sContext = null;
    private static BroadcastReceiver sReceiver = null;

    /**
     * A listener already running is stopped first, so the last context given is the one listened
     * on. The sticky broadcast, if any, gives the first values at once.
     */
    public static synchronized void startBatteryListener(Context context) {
        if (null == context) {
            return;
        }
        stopBatteryListener();
        try {
            sContext = context.getApplicationContext();
            sReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    update(intent);
                }
            };
            update(sContext.registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        } catch (Exception e) {
            GPMLogger.w(e, "[BatteryListener] startBatteryListener failed");
        }
    }

    public static synchronized void stopBatteryListener() {
        if (null == sReceiver) {
            return;
        }
        try {
            sContext.unregisterReceiver(sReceiver);
        } catch (Exception e) {
            GPMLogger.w(e, "[BatteryListener] stopBatteryListener failed");
        }
        sReceiver = null;
        sContext = null;
    }

    public static int getBatteryListenerLevel() {
        return sLevel;
    }

    public static int getBatteryListenerStatus() {
        return sStatus;
    }

    private static void update(Intent intent) {
        if (null == intent) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            sLevel = level * 100 / scale;
        }
        sStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }
}
