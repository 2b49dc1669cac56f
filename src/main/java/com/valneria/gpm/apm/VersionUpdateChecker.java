/*
 * Detects a changed app version by comparing the current version string with the one saved in the
 * private "apm_cfg" preferences under APP_VERSION. isVersionUpdated returns true on first use or
 * after a change and saves the current value. Later calls therefore return false until the version
 * changes again.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

public class VersionUpdateChecker {
    private String mAppVersion;
    private Context mContext;

    public VersionUpdateChecker(Context context, DeviceInfoHelper info) {
        mContext = context;
        // The two parts are joined without a separator; dist version "1.2" with build 34 gives
        // "1.234".
        mAppVersion = info.mAppDistVersion + String.valueOf(info.mAppBuildVersion);
    }

     private String getBundleCached() {
        SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        // "N/A" marks that no version has been saved yet, and isVersionUpdated treats it as a
        // first run.
        String bundleVersion = "N/A";
        if (settings != null) {
            bundleVersion = settings.getString("APP_VERSION", "N/A");
        }

        return bundleVersion;
     }

     private void flushBundle() {
        SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor == null) {
                return;
            }

            editor.putString("APP_VERSION", mAppVersion);
            // commit writes synchronously, so the new version is stored before isVersionUpdated
            // returns.
            editor.commit();
            GPMLogger.d("WriteVersionInfo");
        } else {
            GPMLogger.e("WriteVersionInfo error");
        }
     }

     public boolean isVersionUpdated() {
        // Without a context the preferences can't be read, so no update is reported.
        if (null == mContext) {
            return false;
        }

        String cached = getBundleCached();
        if (cached.equals("N/A")) {
            flushBundle();
            return true;
        }

        if (!mAppVersion.equals(cached)) {
            flushBundle();
            return true;
        }

        return false;
     }
}
