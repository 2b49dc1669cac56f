/*
 * Answers device-class queries for an app id by delegating to one of three handlers
 * (string-config, cached QCC, synchronous QCC), all methods synchronized on the agent instance.
 * The QCC path first prepares the on-disk config: on a version change or a missing
 * "apm_qcc_finally" file, it copies the "QCC_"+appId asset into "apm_qcc_finally" and mirrors it
 * to "apm_qcc_preonce". A missing file also wipes the SharedPreferences store that QccCache reads
 * and writes. Negative return codes report a missing context or app id, or a null argument, before
 * any handler runs.
 */
package com.valneria.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.Constant;
import com.valneria.gpm.apm.VersionUpdateChecker;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.FileUtil;
import com.valneria.gpm.utils.GPMLogger;

import java.io.File;

public class QccAgent {

    /**
     * Created lazily on the first checkDCLSByQcc call and reused afterwards; the string and sync
     * paths build a fresh handler per call instead.
     */
    private QccHandler mQccHandler = null;
    private Context mContext;
    private String mAppId;
    private DeviceInfoHelper mDeviceInfoHelper;

    public QccAgent(Context context, String appid, DeviceInfoHelper helper) {
        mContext = context;
        mAppId = appid;
        mDeviceInfoHelper = helper;
    }

    /**
     * Returns -1001 without any handler work when the context or app id is missing; otherwise the
     * result comes from a new QccHandlerString, which never receives the app id.
     */
    public synchronized int checkDCLSByString(String configName, String vendor,
                                              String renderer,
                                              String json) {

        int type = 0;
        if (null == mContext || null == mAppId) {
            GPMLogger.e("QccHandler is null");
            EventDispatcher.dispatchEvent(1000, "handler");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "QccHandler is null");
            }
            return -1001;
        }

        QccHandlerString qccHandlerString = new QccHandlerString(mContext, mDeviceInfoHelper);
        type = qccHandlerString.checkDCLSByString(configName, vendor, renderer, json);
        return type;
    }


    public synchronized int checkDCLSByQcc(String domainName, String gl_vendor,
                                           String gl_render) {

        int type = 0;
        if (null == mContext || null == mAppId) {
            GPMLogger.e("QccHandler is null");
            EventDispatcher.dispatchEvent(1000, "handler");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "QccHandler is null");
            }
            return -1001;
        }

        // Built before the argument null check, so a call with null arguments still creates the
        // handler and refreshes files.
        if (null == mQccHandler) {
            mQccHandler = new QccHandler(mContext, mAppId, mDeviceInfoHelper);
        }

        VersionUpdateChecker checker = new VersionUpdateChecker(mContext, mDeviceInfoHelper);
        if (checker.isVersionUpdated() && null != mAppId) {
            GPMLogger.v("Version changed, needs to flush cached info and cp files");
            // Order matters: the asset becomes the new "finally" file, the stale "preonce" is
            // deleted, then "finally" is copied over it so both start from the same contents.
            FileUtil.cpAssetFile(mContext, "QCC_" + mAppId, "apm_qcc_finally");
            FileUtil.deleteFile(mContext, "apm_qcc_preonce");
            FileUtil.cpFileWithCtx(mContext, "apm_qcc_finally", "apm_qcc_preonce");
        }


        File shareInfoFile = mContext.getFileStreamPath("apm_qcc_finally");
        // A missing fallback file is handled even without a version change, e.g. on first run or
        // after app data is cleared.
        if (!shareInfoFile.exists() && null != mAppId) {
            GPMLogger.v("can not find fallback file, cp qcc from asset");
            FileUtil.cpAssetFile(mContext, "QCC_" + mAppId, "apm_qcc_finally");
            FileUtil.cpFileWithCtx(mContext, "apm_qcc_finally", "apm_qcc_preonce");
            GPMLogger.d("end cp asset file");

            SharedPreferences settings = mContext.getSharedPreferences(Constant.QCC_CACHE_FILE_SP,
                    Context.MODE_PRIVATE);
            if (null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                // Clears every cached domain value and the cached version, since they belong to
                // the config file just replaced; commit writes synchronously before the handler
                // reads the cache.
                editor.clear();
                editor.commit();
            }
        }

        // Checked only after file preparation, so the copies above happen even when this returns
        // -1002.
        if (null == domainName || null == gl_vendor || null == gl_render) {
            GPMLogger.e("Param is null");
            EventDispatcher.dispatchEvent(1001, "Qcc");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "Param is null");
            }
            return -1002;    // param is null
        }

        type = mQccHandler.checkDCLSByQcc(domainName, gl_vendor, gl_render);
        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "judge device class: " + type);
        }
        return type;
    }

    public synchronized int checkDCLSByQccSync(String domainName, String gl_vendor,
                                               String gl_render) {

        int type = 0;

        // Each missing input has its own code: context -1006, app id -1005, domain -7; vendor and
        // renderer are passed on unchecked.
        if (null == mContext) {
            GPMLogger.e("DCLS SYNC, context is null, return");
            return -1006;
        }

        if (null == mAppId) {
            GPMLogger.e("DCLS SYNC, appid is null, return");
            return -1005;
        }

        if (null == domainName) {
            GPMLogger.e("DCLS SYNC, configName is null, return");
            return -7;
        }


        QccHandlerSync syncHandler = new QccHandlerSync(mContext, mAppId, mDeviceInfoHelper);
        type = syncHandler.checkDCLSByQccSync(domainName, gl_vendor, gl_render);
        return type;
    }
}
