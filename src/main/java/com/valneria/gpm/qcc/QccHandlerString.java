/*
 * Runs a QCC device check against configuration text held in memory. It first checks the API level
 * and the context, then builds the shared device profile. It parses the text with
 * QccJudgerMultiVersion and returns the judger's verdict for the named config, or a negative code
 * when a step fails.
 */
package com.valneria.gpm.qcc;

import android.content.Context;
import android.os.Build;

import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class QccHandlerString extends QccHandlerBase {
    public QccHandlerString(Context c, DeviceInfoHelper dh) {
        super(c, dh);
    }

    /**
     * Returns -1004 below API 11, -1006 with no context, -1008 when parsing fails, and otherwise
     * the value of judgeDcls.
     */
    public int checkDCLSByString(String config, String gpuVendor, String gpuRender, String qccConfigData) {
        int ret = -1;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            GPMLogger.e("SDK_INT less than 11, return 0");
            EventDispatcher.dispatchEvent(1002, "Qcc");
            return -1004;
        }
        if (mContext == null) {
            GPMLogger.e("Context not set ");
            EventDispatcher.dispatchEvent(1004, "Qcc");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "Context not set ");
            }
            return -1006;
        }

        // Must run before judgeDcls, which reads mDeviceParam.
        initQccParam(gpuVendor, gpuRender);

        InputStream is = new ByteArrayInputStream(qccConfigData.getBytes());
        if (is == null) {
            return ret;
        }

        QccJudgerMultiVersion qccJudger = new QccJudgerMultiVersion();
        // Stays the result unless parsing succeeds.
        ret = -1008;

        if (qccJudger.parseQccFile(is)) {
            ret = qccJudger.judgeDcls(mDeviceParam, config);
            GPMLogger.d("checkDCLSByString : " + ret);
        }

        try {
            is.close();
        } catch (Exception e) {
            GPMLogger.d("checkDCLSByString " + e.getMessage());
        }

        return ret;
    }

}
