package com.valneria.gpm.apm;

import android.content.Context;

public class NetworkUtil {
    public static int getNetworkState(Context context) {
        return 0;
    }
}
