/*
 * Stand-in for the TDataMaster SDK (device info and reporting), which is not served by any
 * registry. It answers from Android what Android gives (AndroidID, and TotalSpace of the data
 * partition); any other key gets status -1.
 */
package com.tdatamaster.tdm;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.tdatamaster.tdm.device.DeviceInfo;

public class TDataMaster {
    private static final int STATUS_OK = 0;
    private static final int STATUS_UNKNOWN_KEY = -1;
    private static final TDataMaster sInstance = new TDataMaster();

    public static TDataMaster getInstance() {
        return sInstance;
    }

    public DeviceInfo<String> getStringDeviceInfo(String key) {
        if ("AndroidID".equals(key)) {
            Application app = currentApplication();
            if (app != null) {
                String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                return new DeviceInfo<String>(STATUS_OK, id);
            }
        }
        return new DeviceInfo<String>(STATUS_UNKNOWN_KEY, null);
    }

    public DeviceInfo<Long> getLongDeviceInfo(String key) {
        if ("TotalSpace".equals(key)) {
            return new DeviceInfo<Long>(STATUS_OK, Environment.getDataDirectory().getTotalSpace());
        }
        return new DeviceInfo<Long>(STATUS_UNKNOWN_KEY, 0L);
    }

    // The SDK is handed no context, so the Application is found through the framework.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
