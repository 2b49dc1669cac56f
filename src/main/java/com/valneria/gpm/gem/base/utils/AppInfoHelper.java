package com.valneria.gpm.gem.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valneria.gpm.utils.GPMLogger;

public class AppInfoHelper {
    /**
     * The app's manifest names its channel in this meta-data.
     */
    private static final String CHANNEL_META_DATA_KEY = "VALNERIA.CHANNEL";

    /**
     * The channel from the app's manifest meta-data, as text ("" when the manifest names none).
     */
    public static String getTdmChannelId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo.metaData && appInfo.metaData.containsKey(CHANNEL_META_DATA_KEY)) {
                return String.valueOf(appInfo.metaData.get(CHANNEL_META_DATA_KEY));
            }
        } catch (Exception e) {
            GPMLogger.w("[AppInfoHelper] getTdmChannelId failed: " + e);
        }
        return "";
    }
}
