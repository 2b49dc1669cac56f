package com.valneria.gpm.gem.base.utils;

import android.content.Context;

public class AppInfoHelper {
    public static String getTdmChannelId(Context context) {
        return "";
    }
}
