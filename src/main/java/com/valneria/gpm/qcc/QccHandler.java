package com.valneria.gpm.qcc;

import android.content.Context;

import com.valneria.gpm.utils.DeviceInfoHelper;

class QccHandler extends QccHandlerBase {
    QccHandler(Context context, String appId, DeviceInfoHelper helper) {
        super(context, helper);
    }

    int checkDCLSByQcc(String domainName, String glVendor, String glRender) {
        return -1;
    }
}
