package com.valneria.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.Constant;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.standalonecc.CCFetcher;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Judges from the file that an earlier start downloaded (apm_qcc_preonce), else from the asset's
 * copy (apm_qcc_finally), and downloads a fresh copy in the background for the next start.
 */
class QccHandler extends QccHandlerBase {
    private static final int MAX_TIME_OUT = 10 * 1000; //  milliseconds

    private String mAppId;
    private QccJudgerMultiVersion mJudger = null;
    private boolean mIsFetchStarted = false;

    QccHandler(Context context, String appId, DeviceInfoHelper helper) {
        super(context, helper);
        mAppId = appId;
    }

    int checkDCLSByQcc(String domainName, String glVendor, String glRender) {
        int ret = judgeByFiles(domainName, glVendor, glRender);

        // one download for each handler, that is for each start
        if (!mIsFetchStarted) {
            mIsFetchStarted = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchQccFile();
                }
            });
            thread.setName("APM-QCC");
            thread.start();
        }
        return ret;
    }

    /**
     * The file is read once for each handler. Results are cached by config in QccCache until the
     * file's version changes. -1008 when no file can be read.
     */
    int judgeByFiles(String domainName, String glVendor, String glRender) {
        initQccParam(glVendor, glRender);

        QccCache cache = new QccCache(mContext);
        if (null == mJudger) {
            mJudger = loadJudger();
            if (null == mJudger) {
                GPMLogger.e("no readable qcc file");
                return -1008;
            }
            if (cache.readQccVersionCache() != mJudger.getVersion()) {
                SharedPreferences settings = mContext.getSharedPreferences(Constant.QCC_CACHE_FILE_SP,
                        Context.MODE_PRIVATE);
                settings.edit().clear().commit();
                cache.writeQccVersionCache(mJudger.getVersion());
            }
        }

        int ret = cache.readQccValueCache(domainName);
        if (ret != -111111) {
            GPMLogger.d("cached dcls: " + ret);
            return ret;
        }

        ret = mJudger.judgeDcls(mDeviceParam, domainName);
        if (ret >= 0) {
            cache.writeQccValueCache(domainName, ret);
        }
        return ret;
    }

    private QccJudgerMultiVersion loadJudger() {
        String[] files = {Constant.APM_QCC_FILENAME_PRE_DOWNLOAD, Constant.APM_QCC_FINAL_FALLBACK};
        for (String name : files) {
            InputStream is = null;
            try {
                is = mContext.openFileInput(name);
                QccJudgerMultiVersion judger = new QccJudgerMultiVersion();
                if (judger.parseQccFile(is)) {
                    GPMLogger.d("judge by " + name);
                    return judger;
                }
            } catch (IOException e) {
                GPMLogger.d("open " + name + ": " + e.getMessage());
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
            }
        }
        return null;
    }

    /**
     * Downloads QCC_appId from the manifest's VALNERIA.CC_URL, else from the CDN constant, into
     * apm_qcc_preonce. One download at a time, since they share the files.
     */
    boolean fetchQccFile() {
        synchronized (QccHandler.class) {
            String urlpre = CCFetcher.getManifestTargetURL(mContext);
            if ("NA".equals(urlpre)) {
                urlpre = Tools.decodeToString(SessionState.getInstance().isDomCDNURLDiabled()
                        ? Constant.QCC_CDN_URL_OVERSEA_BASE64 : Constant.QCC_CDN_URL_DOM_BASE64);
            }
            String target = urlpre + Constant.QUALITY_CONTROL_PREFIX + mAppId;
            GPMLogger.i("Begin to fetch qcc: " + target);

            HttpURLConnection connection = null;
            InputStream inputstream = null;
            FileOutputStream outputstream = null;
            try {
                connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(MAX_TIME_OUT);
                connection.setReadTimeout(MAX_TIME_OUT);
                int respcode = connection.getResponseCode();
                if (respcode == -1 || respcode >= 400) {
                    GPMLogger.e("qcc resp code : " + respcode);
                    return false;
                }

                inputstream = connection.getInputStream();
                outputstream = mContext.openFileOutput(Constant.APM_QCC_FILENAME_PRE_DOWNLOAD_CACHE,
                        Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int readsize = 0;
                while ((readsize = inputstream.read(buffer)) != -1) {
                    outputstream.write(buffer, 0, readsize);
                }
                outputstream.close();
                outputstream = null;

                // the finished copy replaces the old one at once
                return mContext.getFileStreamPath(Constant.APM_QCC_FILENAME_PRE_DOWNLOAD_CACHE)
                        .renameTo(mContext.getFileStreamPath(Constant.APM_QCC_FILENAME_PRE_DOWNLOAD));
            } catch (Exception e) {
                GPMLogger.e("Fetch qcc file error: " + e.getMessage());
                return false;
            } finally {
                if (null != inputstream) {
                    try {
                        inputstream.close();
                    } catch (IOException e) {}
                }
                if (null != outputstream) {
                    try {
                        outputstream.close();
                    } catch (IOException e) {}
                }
                if (null != connection) {
                    connection.disconnect();
                }
            }
        }
    }
}
