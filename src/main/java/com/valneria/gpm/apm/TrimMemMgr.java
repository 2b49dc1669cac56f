/*
 * Forwards the system's trim-memory and low-memory callbacks to the native helper together with
 * the cached PSS value. The callbacks are registered only when the low-memory report feature is
 * enabled and the API level is at least 14. Posts are dropped while in the background. Both
 * callback types share one throttle timestamp, so a post of either kind holds back the other.
 * onDestroy unregisters the callbacks when they were registered.
 */
package com.valneria.gpm.apm;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;

public class TrimMemMgr implements ActivityStatusChangedInterface {
    /**
     * The throttle uses whole seconds and a strict greater-than test, so after a post at second
     * 100 the next post is allowed at 102; at 101 it is dropped.
     */
    private static final int INTERVALS = 1;
    private ComponentCallbacks2 mComponentCallbacks2;
    private Context mContext;
    private boolean mIsBackgroud;
    /**
     * -1 means nothing has been posted yet, so the first callback always goes through.
     */
    private long mLastPostTime;

    public TrimMemMgr(Context context, APMCCStrategy cc) {
        mContext = context;
        mLastPostTime = -1;
        mIsBackgroud = false;
        // mComponentCallbacks2 stays null when this condition fails, which onDestroy checks before
        // unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && cc.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            mComponentCallbacks2 = new ComponentCallbacks2() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }

                @Override
                public void onLowMemory() {
                    // The first argument tells the native side which callback fired; onLowMemory
                    // has no level, so 0 is sent.
                    if (!mIsBackgroud) {
                        long tmpTime = System.currentTimeMillis() / 1000;
                        if (mLastPostTime == -1 || tmpTime - mLastPostTime > INTERVALS) {
                            int pss = MemInfoFetcher.getPssCache();
                            // 2: triggered by onLowMemory
                            GPMNativeHelper.postLowMemoryStatus(2, 0, pss);
                            mLastPostTime = tmpTime;
                        }
                    }
                }

                @Override
                public void onTrimMemory(int level) {
                    // The system's trim level is passed through unchanged as the second argument.
                    if (!mIsBackgroud) {
                        long tmpTime = System.currentTimeMillis() / 1000;
                        if (mLastPostTime == -1 || tmpTime - mLastPostTime > INTERVALS) {
                            int pss = MemInfoFetcher.getPssCache();
                            // 1: triggered by onTrimMemory
                            GPMNativeHelper.postLowMemoryStatus(1, level, pss);
                            mLastPostTime = tmpTime;
                        }
                    }
                }
            };
            mContext.registerComponentCallbacks(mComponentCallbacks2);
        }
    }

    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        if (mIsBackgroud) {
            mIsBackgroud = false;
        }
    }

    /**
     * Only undoes the registration made in the constructor; calling it when nothing was registered
     * has no effect.
     */
    @Override
    public void onDestroy() {
        if (mComponentCallbacks2 != null) {
            mContext.unregisterComponentCallbacks(mComponentCallbacks2);
        }
    }
}
