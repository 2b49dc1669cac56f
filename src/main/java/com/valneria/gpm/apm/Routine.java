/*
 * Runs a once-per-second sampling loop on its own thread and posts each metric to the native
 * helper: PSS memory, battery, network traffic, memory trim level and display refresh rate. Each
 * metric has its own interval from the cloud-control strategy. When local settlement is enabled,
 * the loop also turns the native frame counter into FPS samples, which are kept in a static list
 * that getFpsList drains. The loop blocks until markLevel is called and while the app is in the
 * background. markLevel, markLevelFin, backgroud and foreground flip volatile flags from other
 * threads, and two semaphores wake the loop when those flags change.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.view.WindowManager;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.receiver.BatteryMgr;
import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Routine implements Runnable, ActivityStatusChangedInterface {

    /**
     * Intervals count loop iterations (about one second each), and zero disables the metric; a
     * metric is sampled when counter % interval == 0, so an interval of 5 samples at counters 0,
     * 5, 10 and so on.
     */
    private int mPssIntervals;
    private int mBatteryIntervals;
    private int mNetTrafficIntervals;
    private int mOomMemFactorIntervals;
    private int mFreshRateIntervals;

    /**
     * Static and shared by every instance; it is guarded by synchronizing on the list itself,
     * filled by run and emptied by getFpsList.
     */
    private static List<Float> sFpsList = new ArrayList<>();
    /**
     * The frame count and time of the previous FPS sample; zero means there is no earlier sample
     * to measure against.
     */
    private static int sPreFrames = 0;
    private static long sPreTimestamp = 0;

    private boolean mEnableLocalSettle = false;

    /**
     * Both semaphores start with no permits, so acquire blocks until the matching foreground or
     * markLevel call releases one.
     */
    private Semaphore mFbSem; // for background foreground switch
    private Semaphore mLevelMarkSem; // for scene mark and finished mark synchronize

    private volatile boolean mIsBackgroud;
    private Context mContext;
    private volatile boolean mIsLevelEnabled; // for scene mark

    /**
     * Highest PSS seen since run began; it is reset to zero when run starts.
     */
    private volatile int maxPSS;

    /**
     * Stays -1 if the package lookup fails, which makes run skip the per-app traffic report.
     */
    private int mUid = -1;

    private volatile boolean mEnableEglPss = false;

    public Routine(Context context, APMCCStrategy cc) {
        mPssIntervals = cc.getPssIntervals();
        mBatteryIntervals = cc.getBatteryIntervals();
        mNetTrafficIntervals = cc.getNetTrafficIntervals();
        mOomMemFactorIntervals = cc.getOomMemFactorIntervals();
        mFreshRateIntervals = cc.getFreshRateIntervals();
        mEnableEglPss = cc.isFeatureEnabled("QUALCOMM_GFX");

        mIsBackgroud = false;
        mContext = context;
        mIsLevelEnabled = false;
        maxPSS = 0;
        mFbSem = new Semaphore(0);
        mLevelMarkSem = new Semaphore(0);

        mEnableLocalSettle = cc.isFeatureEnabled("LOCAL_SETTLE");
        if (mEnableLocalSettle) {
            GPMLogger.v("local settlement enabled");
        } else {
            GPMLogger.v("local settlement disabled");
        }

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
                mUid = pi.applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
                GPMLogger.e("failed to get Uid");
            }
        }
    }

    /**
     * The thread is only started when the PSS, battery or traffic interval is non-zero; the
     * memory-factor and refresh-rate intervals alone do not start it.
     */
    public void start() {
        if (mPssIntervals != 0 || mBatteryIntervals != 0 || mNetTrafficIntervals != 0) {
            Thread thread = new Thread(this);
            thread.setName("APM-RoutineThread");
            thread.start();
        }
    }

    /**
     * Returns a copy and clears the shared list under the same lock, so each FPS sample is handed
     * out exactly once.
     */
    public static List<Float> getFpsList() {
        List<Float> cloneList = new ArrayList<>();
        synchronized (sFpsList) {
            cloneList.addAll(sFpsList);
            sFpsList.clear();
        }
        return cloneList;
    }

    public void run() {
        int counter = 0;
        maxPSS = 0;
        int cacheFreshRate = 0;
        MemInfoFetcher.PssInfo cachePssInfo = new MemInfoFetcher.PssInfo();
        while (true) {
            if (mEnableLocalSettle) {
                int currentFrames = GPMNativeHelper.getNativeFrames();
                long currentTimestamp = System.currentTimeMillis();
                // A sample is taken only when there is an earlier reading and both frames and time
                // went forward; for example, 600 to 660 frames over 1000 ms gives 60 / 1.0 = 60
                // fps.
                if (sPreFrames != 0 && currentFrames > sPreFrames && sPreTimestamp != 0 && currentTimestamp > sPreTimestamp) {
                    float fps = (currentFrames - sPreFrames) / ((currentTimestamp - sPreTimestamp) / 1000f);
                    synchronized (sFpsList) {
                        sFpsList.add(fps);
                    }
                }
                sPreFrames = currentFrames;
                sPreTimestamp = currentTimestamp;
            }
            // The flag is checked again after each wake-up or interrupt, so the loop keeps waiting
            // until markLevel has actually set it.
            while (!mIsLevelEnabled) {
                try {
                    GPMLogger.i("level is not mark, wait");
                    mLevelMarkSem.acquire();
                    GPMLogger.i("level is marked, wakeup");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // foreground releases a permit only on a true-to-false change, so one acquire matches
            // each return from the background.
            while (mIsBackgroud) {
                try {
                    GPMLogger.i("Routine current state is background, wait");
                    mFbSem.acquire();
                    GPMLogger.i("Routine current state wakwup");
                } catch (InterruptedException e) {
                    GPMLogger.w("acquire mFbSem " + e.getMessage());
                }
            }

            // When PSS is not being sampled, the last cached values are posted again, so the
            // native side still gets a PSS value every iteration.
            if (mPssIntervals != 0) {
                if ((counter%mPssIntervals) == 0) {
                    cachePssInfo = MemInfoFetcher.getPssMemorySize(mContext, mEnableEglPss);
                    GPMNativeHelper.postPssValue(cachePssInfo.mPss,
                            cachePssInfo.mGraphic,
                            cachePssInfo.mEGL,
                            cachePssInfo.mSwap);
                    if (cachePssInfo.mPss > maxPSS) {
                        maxPSS = cachePssInfo.mPss;
                    }
                    GPMLogger.d("PSS SZ: " + cachePssInfo.mPss);
                } else {
                    GPMNativeHelper.postPssValue(cachePssInfo.mPss,
                            cachePssInfo.mGraphic,
                            cachePssInfo.mEGL,
                            cachePssInfo.mSwap);
                }
            }

            if (mBatteryIntervals != 0) {
                if ((counter%mBatteryIntervals) == 0) {
                    BatteryMgr.postBatteryInfoManual(mContext);
                }
            }

            // Per-app counters are posted only on API 28 and later with a known uid; device totals
            // are posted in every case, and any exception is logged without stopping the loop.
            if (mNetTrafficIntervals != 0) {
                if ((counter%mNetTrafficIntervals) == 0) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mUid != -1) {
                            long txBytes = TrafficStats.getUidTxBytes(mUid);
                            long txPackets = TrafficStats.getUidTxPackets(mUid);
                            long rxBytes = TrafficStats.getUidRxBytes(mUid);
                            long rxPackets = TrafficStats.getUidRxPackets(mUid);
                            GPMNativeHelper.postNetTraffic(Constant.NETWORK_APP, txBytes, txPackets, rxBytes, rxPackets);
                        }
                        long txBytes = TrafficStats.getTotalTxBytes();
                        long txPackets = TrafficStats.getTotalTxPackets();
                        long rxBytes = TrafficStats.getTotalRxBytes();
                        long rxPackets = TrafficStats.getTotalRxPackets();
                        GPMNativeHelper.postNetTraffic(Constant.NETWORK_DEVICE, txBytes, txPackets, rxBytes, rxPackets);
                    } catch(Exception e) {
                        GPMLogger.e("System error while get traffic stats");
                    }
                }
            }

            if (mOomMemFactorIntervals != 0) {
                if ((counter%mOomMemFactorIntervals) == 0) {
                    int memFactor = MemInfoFetcher.getMemTrimLevel();
                    GPMNativeHelper.postOomMemFactor(memFactor);
                }
            }

            // The refresh rate is read only on sample iterations but posted every iteration; it
            // stays 0 until the first successful read and keeps its last value if a read fails.
            if (mFreshRateIntervals != 0) {
                if ((counter%mFreshRateIntervals) == 0) {
                    try {
                        WindowManager windowManager = (WindowManager)mContext.getSystemService("window");
                        cacheFreshRate = (int)windowManager.getDefaultDisplay().getRefreshRate();
                    } catch (Exception e) {
                        GPMLogger.d(e.getMessage());
                    }
                }
                GPMNativeHelper.postFreshRate(cacheFreshRate);
            }

            // The counter is increased before sleeping, and an interrupted sleep simply starts the
            // next iteration early.
            try {
                counter++;
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The flag is set before the release, so the woken loop sees true and leaves its wait.
     */
    public void markLevel() {
        mIsLevelEnabled = true;
        mLevelMarkSem.release();
    }

    /**
     * Only clears the flag; the loop pauses at its next level check, after finishing the current
     * iteration.
     */
    public void markLevelFin() {
        mIsLevelEnabled = false;
    }

    /**
     * Sets the flag only; the loop pauses at its next background check rather than partway through
     * an iteration.
     */
    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        if (mIsBackgroud) {
            mIsBackgroud = false;
            mFbSem.release();
        }
    }

    @Override
    public void onDestroy()  {

    }

    /**
     * Highest PSS seen so far, written by the sampling thread.
     */
    public int getSceneMaxPss() {
        return maxPSS;
    }

    /**
     * Used from the next PSS sample onward.
     */
    public void setEglPssEnable(boolean enable) {
        mEnableEglPss = enable;
    }
}
