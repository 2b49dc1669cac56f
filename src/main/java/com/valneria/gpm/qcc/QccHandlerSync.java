package com.valneria.gpm.qcc;

import android.content.Context;

import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

/**
 * Downloads the file now and judges from it. When the download fails, the files of earlier starts
 * are used, as checkDCLSByQcc does.
 */
class QccHandlerSync extends QccHandler {
    QccHandlerSync(Context context, String appId, DeviceInfoHelper helper) {
        super(context, appId, helper);
    }

    int checkDCLSByQccSync(String domainName, String glVendor, String glRender) {
        if (!fetchQccFile()) {
            GPMLogger.e("DCLS SYNC, download failed, judge by the files");
        }
        return judgeByFiles(domainName, glVendor, glRender);
    }
}
