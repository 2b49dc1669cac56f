/*
 * Holds per-launch session state in a lazily created singleton. initSessionState records the app
 * identity, boot time, a random seed and a fresh per-launch session id, then loads or creates a
 * universal id kept in SharedPreferences, and finally hands all of it to the native layer. The
 * getters only return real ids after that call; before it they return empty strings. A separate
 * one-way flag records whether DOM CDN URLs are disabled.
 */
package com.valneria.gpm.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.GPMBuildConfig;
import com.valneria.gpm.jni.GPMNativeHelper;

import java.util.Random;
import java.util.UUID;

/**
 *
 * Session相关的状态管理
 *
 */
public class SessionState {
    private long mBootTime = 0;
    private String mSessionId = "";
    private String mAppId = "";
    private String mBundleId = "";
    private String mAppDistVersion = "";
    private int mAppBuildVersion = 0;
    private int mEngineType = 0;
    private int mRandSeed = 0;
    private boolean mDisableDomCDNURL = false;

    private static volatile SessionState sInstance;

    public void initSessionState(Context context, String appid, String bundleId, String appDistVersion, int appBuildVersion, String engineType) {
        mAppId = appid;
        // Kept in milliseconds here but passed to native code as whole seconds; integer division
        // truncates, so 12,345 ms becomes 12.
        mBootTime = System.currentTimeMillis();
        java.util.Random rand = new java.util.Random();
        mRandSeed = rand.nextInt();

        UUID uuid = UUID.randomUUID();
        mSessionId = uuid.toString();
        // Must run before the native call, because it fills mUniversalSessionId, mUUIDHigh and
        // mUUIDLow, which are passed there.
        initUUids(context);

        mBundleId = bundleId;
        mAppDistVersion = appDistVersion;
        mAppBuildVersion = appBuildVersion;
        // Any engine name other than "unity" (case-insensitive) maps to 8. A null engineType also
        // gives 8, since the constant is the receiver of equalsIgnoreCase.
        mEngineType = 8;
        if ("unity".equalsIgnoreCase(engineType)) {
            mEngineType = 0;
        }
        GPMNativeHelper.initNativeSession(mAppId,
                GPMBuildConfig.VERSION_CODE,
                "8.0.16.2.2.12",
                mAppDistVersion,
                mAppBuildVersion,
                mEngineType,
                (int)(mBootTime/1000),
                mRandSeed,
                mBundleId,
                mSessionId,
                mUniversalSessionId,
                mUUIDHigh,
                mUUIDLow,
                GPMBuildConfig.SUB_VERSION_CODE);
    }

    public String getSessionId() {
        return mSessionId;
    }
    public String getUniversalSessionId() {
        return mUniversalSessionId;
    }

    private long mUUIDHigh = 0;
    private long mUUIDLow = 0;
    private String mUniversalSessionId = "";

    /**
     * Sets the "NA" and zero markers first, so a null preferences object leaves those values for
     * the native call.
     */
    private void initUUids(Context context) {
        mUniversalSessionId = "NA";
        mUUIDHigh = 0;
        mUUIDLow = 0;

        SharedPreferences settings = context.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        mUUIDHigh = settings.getLong("tri_uuid_high", 0);
        mUUIDLow = settings.getLong("tri_uuid_low", 0);
        mUniversalSessionId = settings.getString("tri_uuid_str", "NA");

        // A zero half or an "NA" string counts as no stored id, so a new UUID is made and all
        // three keys are rewritten together.
        if (0 == mUUIDHigh
                || 0 == mUUIDLow
                || "NA".equals(mUniversalSessionId)) {
            UUID uuid = UUID.randomUUID();
            mUUIDHigh = uuid.getMostSignificantBits();
            mUUIDLow = uuid.getLeastSignificantBits();
            mUniversalSessionId = uuid.toString();

            SharedPreferences.Editor editor = settings.edit();
            if (null != editor){
                editor.putLong("tri_uuid_high", mUUIDHigh);
                editor.putLong("tri_uuid_low", mUUIDLow);
                editor.putString("tri_uuid_str", mUniversalSessionId);
                // commit writes synchronously, so the new id is stored before initSessionState
                // continues.
                editor.commit();
            }
        }
    }


    /**
     * 获取单例
     *
     * @return 实例
     */
    public static SessionState getInstance() {
        // Double-checked locking: the volatile field lets later callers skip the lock once the
        // instance is published.
        if (sInstance == null) {
            synchronized (SessionState.class) {
                if (sInstance == null) {
                    sInstance = new SessionState();
                }
            }
        }
        return sInstance;
    }

    /**
     * Nothing in this class clears the flag again.
     */
    public void disableDomCDNURL() {
        mDisableDomCDNURL = true;
    }

    public boolean isDomCDNURLDiabled() {
        return mDisableDomCDNURL;
    }


}
