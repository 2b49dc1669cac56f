/*
 * Persists integer quality values per domain name, plus a single version number, in one private
 * SharedPreferences file named by Constant.QCC_CACHE_FILE_SP. The write methods put an int and
 * commit it, and the read methods fetch it back with a fallback default. All four methods reopen
 * the same file through the stored Context, so no state is kept in memory between calls.
 */
package com.valneria.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.Constant;
import com.valneria.gpm.utils.GPMLogger;

public class QccCache {

    /**
     * When this is null, both writes return without doing anything and both reads return their
     * defaults.
     */
    private Context mContext;

    public QccCache(Context context) {
        mContext = context;
    }

    /**
     * The domain name itself is the preference key, so writing the same domain again overwrites
     * its earlier value; a null domain name is ignored.
     */
    public void writeQccValueCache(String domainName, int value) {
        if (null == mContext) {
            return;
        }
        if (null == domainName) {
            return;
        }
        SharedPreferences settings = mContext.getSharedPreferences(Constant.QCC_CACHE_FILE_SP,
                Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null == editor) {
                return;
            }
            editor.putInt(domainName, value);
            // commit() writes synchronously, so the value is on disk before the method returns;
            // its boolean result is not checked.
            editor.commit();
            GPMLogger.d("writeQualityCache");
        } else {
            GPMLogger.e("writeQualityCache error");
        }
    }

    /**
     * The version is stored in the same file as the domain values, under the fixed key
     * Constant.QCC_CACHE_VERSION_KEY.
     */
    public void writeQccVersionCache(int value) {
        if (null == mContext) {
            return;
        }

        SharedPreferences settings = mContext.getSharedPreferences(Constant.QCC_CACHE_FILE_SP,
                Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null == editor) {
                return;
            }
            editor.putInt(Constant.QCC_CACHE_VERSION_KEY, value);
            editor.commit();
            GPMLogger.d("writeQualityCache");
        } else {
            GPMLogger.e("writeQualityCache error");
        }
    }

    // -111111 marks a missing cached value
    public int readQccValueCache(String domainName) {
        if (null == mContext) {
            return -111111;
        }
        SharedPreferences settings = mContext.getSharedPreferences(Constant.QCC_CACHE_FILE_SP,
                Context.MODE_PRIVATE);
        if (null == settings) {
            return -111111;
        }
        return settings.getInt(domainName, -111111);
    }

    /**
     * Returns 0 when no version has been written or the context is null, unlike the -111111 used
     * for domain values.
     */
    public int readQccVersionCache() {
        if (null == mContext) {
            return 0;
        }
        SharedPreferences settings = mContext.getSharedPreferences(Constant.QCC_CACHE_FILE_SP,
                Context.MODE_PRIVATE);
        if (null == settings) {
            return 0;
        }
        return settings.getInt(Constant.QCC_CACHE_VERSION_KEY, 0);
    }
}
