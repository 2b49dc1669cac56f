/*
 * Keeps the latest battery readings, each squeezed into a small range by its setter, and returns
 * one metric at a time by integer code through getInfo. The single shared instance comes from
 * getInstance, and its setters and getInfo share the fields without locking.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.receiver.BatteryMgr;

public class ApmInfoMgr {
  private static volatile ApmInfoMgr sApmInfoMgr = null;
  private int mVoltage = 0;
  private int mCurrentNow = 0;
  private boolean mStatus = false;
  private int mBatteryTemp = 0;

  private ApmInfoMgr() {}

  /**
   * Makes the value positive, then divides by 10 until it is at most 100: -355 becomes 355, then
   * 35, while 1000 stays 100.
   */
  public void setBatteryTemp(int batteryTemp) {
    if (batteryTemp < 0) {
      batteryTemp *= -1;
    }
    while (batteryTemp > 100) {
      batteryTemp /= 10;
    }
    this.mBatteryTemp = batteryTemp;
  }

  /**
   * Divides by 10 until the value is at most 10, so 4200 becomes 420, then 42, then 4; negative
   * values pass through unchanged.
   */
  public void setVoltage(int voltage) {
    while (voltage > 10) {
      voltage /= 10;
    }
    this.mVoltage = voltage;
  }

  public void setCurrentNow(int currentNow) {
    if (currentNow < 0) {
      currentNow *= -1;
    }
    this.mCurrentNow = currentNow;
  }

  /**
   * Below Android O any nonzero status counts as charging; from O on, every status except
   * discharging and not charging (full, for example) counts as charging.
   */
  public void setStatus(int status) {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
      this.mStatus = (status != 0);
    } else {
      this.mStatus =
              !(status == BatteryManager.BATTERY_STATUS_DISCHARGING
                      || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING);
    }
  }

  public static ApmInfoMgr getInstance() {
    if (null == sApmInfoMgr) {
      synchronized (ApmInfoMgr.class) {
        if (null == sApmInfoMgr) {
          sApmInfoMgr = new ApmInfoMgr();
        }
      }
    }
    return sApmInfoMgr;
  }

  /**
   * Codes outside 1 to 5 give -2, and codes 3 and 4 ignore useAPMCache. The shift by 10 divides by
   * 1024, so a PSS of 204800 gives 200. Code 5 keeps the last stored temperature when the native
   * reading is 0.
   */
  public int getInfo(Context context, int extType, boolean useAPMCache) {
    int ret = -2;
    switch (extType) {
      case 1:
        if (useAPMCache) {
          ret = MemInfoFetcher.getPssCache() >> 10;
        } else {
          ret = MemInfoFetcher.getPssMemorySize(context, false).mPss >> 10;
        }
        break;
      case 2:
        if (useAPMCache) {
          ret = this.mCurrentNow;
        } else {
          ret = BatteryMgr.getBatteryCurrent(context) >> 10;
        }
        break;
      case 3:
        ret = this.mVoltage;
        break;
      case 4:
        ret = this.mStatus ? 1 : 0;
        break;
      case 5:
        int nativeBatteryTemp = GPMNativeHelper.getNativeBatteryTemp();
        if (nativeBatteryTemp != 0) {
          this.setBatteryTemp(nativeBatteryTemp);
        }
        ret = mBatteryTemp;
        break;

      default:
        break;
    }
    return ret;
  }
}
