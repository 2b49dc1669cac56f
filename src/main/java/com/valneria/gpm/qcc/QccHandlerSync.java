package com.valneria.gpm.qcc;

import android.content.Context;

import com.valneria.gpm.utils.DeviceInfoHelper;

class QccHandlerSync extends QccHandlerBase {
    QccHandlerSync(Context context, String appId, DeviceInfoHelper helper) {
        super(context, helper);
    }

    int checkDCLSByQccSync(String domainName, String glVendor, String glRender) {
        return -1;
    }
}
