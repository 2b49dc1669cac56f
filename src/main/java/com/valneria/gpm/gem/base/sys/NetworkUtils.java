package com.valneria.gpm.gem.base.sys;

import android.content.Context;

public class NetworkUtils {
    public static String getLocalDnsServers(Context context) {
        return "";
    }

    public static int pingGateway(Context context) {
        return -1;
    }
}
