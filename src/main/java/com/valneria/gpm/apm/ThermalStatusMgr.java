/*
 * Forwards the device's thermal status changes to native code while the app is in the foreground.
 * On API 29+ with the feature enabled, the constructor registers a PowerManager listener.
 * backgroud and foreground toggle a flag that suppresses posting, and onDestroy removes the
 * listener.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class ThermalStatusMgr implements ActivityStatusChangedInterface {
    private Context mContext;
    private boolean mIsBackgroud = false;
    private PowerManager.OnThermalStatusChangedListener mOnThermalStatusChangedListener;
    private PowerManager mPowerManager;

    public ThermalStatusMgr(Context context, APMCCStrategy cc) {

        mContext = context;
        // If the API level, the feature or the PowerManager is missing, the listener field stays
        // null, which onDestroy uses to skip removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cc.isFeatureEnabled("THERMAL_STATUS_CHANGE")) {
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (mPowerManager == null) {
                GPMLogger.w("PowerManager get fail");
                return ;
            }
            mOnThermalStatusChangedListener =
                new PowerManager.OnThermalStatusChangedListener() {
                    @Override
                    public void onThermalStatusChanged(int i) {
                        // Background events are dropped, not queued, so the native side sees no
                        // status changes that arrive while backgrounded.
                        if (!mIsBackgroud) {
                            GPMNativeHelper.postThermalStatus(i);
                        }
                    }
            };
            mPowerManager.addThermalStatusListener(mOnThermalStatusChangedListener);
        }
    }

    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        if (mIsBackgroud) {
            mIsBackgroud = false;
        }
    }

    @Override
    public void onDestroy()  {
        // Nothing was registered in this case, so there is nothing to remove.
        if (mOnThermalStatusChangedListener == null) {
            return;
        }

        if (mPowerManager == null) {
            GPMLogger.w("PowerManager get fail");
            return;
        }

        mPowerManager.removeThermalStatusListener(mOnThermalStatusChangedListener);
    }
}
