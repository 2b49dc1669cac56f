/*
 * Acts as the Java side of a performance-monitoring module. It starts native monitoring once,
 * checks each public call against cloud-control feature flags, and forwards scene, tag, event and
 * device data to GPMNativeHelper. initContext must succeed first, because it sets the strategy and
 * the init flag that validCheck requires. It also builds the routine, receiver, trim-memory and
 * thermal helpers and registers them for activity lifecycle changes. Scenes follow markLevelLoad,
 * markLevelLoadCompleted and markLevelFin, which share the current scene name, the per-scene index
 * and a tag stack; a static semaphore lets startUpFinish post startup timing only once initContext
 * has finished.
 */
package com.valneria.gpm.apm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.valneria.gpm.BuildConfig;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.constants.GPMConstant;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.matrix.backtrace.Backtrace;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.qcc.QccAgent;
import com.valneria.gpm.receiver.ReceiverMgr;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.service.ServiceAgent;
import com.valneria.gpm.standalonecc.CCFetcher;
import com.valneria.gpm.stepevent.StepEventPortal;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.template.GPMModuleTemplate;
import com.valneria.gpm.utils.ActivityHelper;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.FileUtil;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.WeSightConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class ApmModule extends GPMModuleTemplate {
    /**
     * Elapsed-realtime stamp of the first startUpFinish call; zero means that call has not
     * happened yet, and any nonzero value makes later calls return at once.
     */
    private static long sStartUpTime = 0L;
    /**
     * Starts with zero permits, so the startUpFinish thread blocks in acquire until initContext
     * releases a permit at the end of a successful init.
     */
    private static Semaphore sInitSem = new Semaphore(0);
    /**
     * Written by initContext just before the semaphore is released, so the startUpFinish thread
     * reads the final value after its acquire returns.
     */
    private static boolean sIsFirstLaunch = false;

    /**
     * Set by setOpenId; initCachedOpenId persists it when it is non-null, and otherwise restores
     * the last stored name from preferences.
     */
    private String mOpenId = null;
    /**
     * Remains null unless the strategy passed to the constructor is an APMCCStrategy; validCheck
     * and the checkDCLS methods reject every call while it is null.
     */
    private APMCCStrategy mAPMCCStrategy = null;
    /**
     * Each markLevelLoad copies this value into mBackwardStartIdx and then increments it. The
     * first scene gets index 30000, the next 30001, and so on.
     */
    private int mForwardStartIdx = 30000;
    /**
     * Before any scene has been loaded this equals the starting value 30000. After each
     * markLevelLoad it holds that scene's index, which completed, fin and tag calls all send to
     * native code.
     */
    private int mBackwardStartIdx = mForwardStartIdx;
    /**
     * Non-null exactly while a scene is open: markLevelLoad sets it and markLevelFin clears it,
     * and the tag and ext-tag calls need it to be set.
     */
    private String mCurrentSceneName = null;
    /**
     * Guards markLevelLoadCompleted so it reports at most once per scene; both load and fin reset
     * it to false.
     */
    private boolean mIsLevelLoaded = false;
    private boolean mIsLevelFin = false;
    /**
     * Last value given to setQulaity; markLevelLoad sends it to native code with each new scene.
     */
    private int mFusionQuality = 0;
    private QccAgent mQccAgent = null;
    /**
     * Makes the GPU info block in markLevelLoad run only on the first scene in the process.
     */
    private boolean mIsGpuInfoNativeSet = false;
    /**
     * Nesting of beginTag and endTag within the current scene; markLevelLoad empties it, but
     * markLevelFin does not.
     */
    private Stack<String> mTagStack = new Stack<String>();
    private Routine mRoutine = null;
    private ReceiverMgr mReceiverMgr = null;
    private TrimMemMgr mTrimMemMgr = null;
    private StepEventPortal mStepPortal = null;
    /**
     * True only after initContext has passed every cloud-control check and started monitoring;
     * validCheck rejects all gated calls until then.
     */
    private boolean mApmModelInit = false;
    /**
     * Set on the first initContext call, before any check that can fail, so any later call returns
     * -1 even when the first one was disabled by cloud control.
     */
    private boolean mApmModelDuplicateInit = false;
    private boolean mBuglySet = false;
    /**
     * Both values are in seconds, as syncServerTime stores them.
     */
    private long mSyncServerTime = 0;
    private long mSyncLocalTime = 0;
    private ServiceAgent mServiceAgent = new ServiceAgent();
    private ThermalStatusMgr mThermalStatusMgr = null;
    /**
     * Wall-clock milliseconds at the end of markLevelLoad; markLevelLoadCompleted subtracts it to
     * get mSceneLoadTime.
     */
    private long mSceneLoadTimestamp = 0;
    private int mSceneLoadTime = 0;

    public ApmModule(String moduleName, String appId, CCStrategyTemplate cc, TDMReportExecStatusHelper reporter,
                     SessionState sessionState, DeviceInfoHelper helper) {
        super(moduleName, appId, cc, reporter, sessionState, helper);
    }

    /**
     * Creates the private file "tri_init", or truncates it to empty if it exists, then closes it
     * at once. Failures are only printed, so init continues either way.
     */
    private void preCreateFile() {
        FileOutputStream fos = null;
        try {
            fos = mContext.openFileOutput("tri_init", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared gate for the feature calls, checked in this order: strategy present, init finished,
     * then feature flag tagName enabled. Each failure logs funcName and returns false, so the
     * caller returns without doing anything.
     */
    private boolean validCheck(String funcName, String tagName) {
        if (mAPMCCStrategy == null) {
            GPMLogger.e("funcname: " + funcName + " cc is null");
            return false;
        }

        if (!mApmModelInit) {
            GPMLogger.e("APM module inited failed");
            return false;
        }

        if (!mAPMCCStrategy.isFeatureEnabled(tagName)) {
            GPMLogger.v("funcname: " + funcName + " disabled by qcc");
            return false;
        }

        return true;
    }

    @Override
    public void postDyeingEvent(int key, String info) {
        if (!validCheck("postDyeingEvent", "POST_EVENT")) {
            return;
        }

        // Blank or whitespace-only text and the exact string "NA" are sent to native code as null.
        // For example "  " and "NA" become null, while "na" is sent unchanged.
        if (info != null) {
            if (info.trim().length() == 0 || "NA".equals(info)) {
                info = null;
            }
        }
        GPMNativeHelper.postEvent(key, info);
    }

    /**
     * Makes sure the stored value for the given key matches the constant below. It writes only
     * when the stored value is missing or different. mBuglySet is set only after a write, so a
     * later call with a matching value reads the preferences again.
     */
    private void buglyShare() {
        if (mContext == null) {
            return;
        }

        if (!mBuglySet) {
            SharedPreferences buglysettings = mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            if (buglysettings != null) {
                String buglyIden = buglysettings.getString("b563002ef4", "N/A");
                // The null and "N/A" tests are covered by the last test, so in effect this writes
                // whenever the stored value differs from the constant.
                if (buglyIden == null || buglyIden.equals("N/A") || !buglyIden.equals("8.0.16.2.2.12")) {
                    SharedPreferences.Editor editor = buglysettings.edit();
                    editor.putString("b563002ef4", "8.0.16.2.2.12");
                    editor.commit();
                    mBuglySet = true;
                }
            }
        }
    }

    /**
     * Needs mContext to be non-null, since it is used here without a check. initContext calls this
     * only after mContext has already been used by earlier steps.
     */
    private void initCachedOpenId() {
        if (mOpenId != null) {
            SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", mOpenId);
                    editor.commit();
                }
            }
        }

        // With no open id set in this process, native code gets the name stored by an earlier
        // setOpenId, or "APM_HN" if none was ever stored.
        if (mOpenId == null) {
            SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (settings != null) {
                String DEFAULT_USER_ID = "APM_HN";
                String lastLoginUserName = settings.getString("apm_user_name", DEFAULT_USER_ID);
                GPMLogger.d("retrive last login name : " + lastLoginUserName);
                if (lastLoginUserName != null) {
                    GPMNativeHelper.setOpenId(lastLoginUserName);
                }
            }
        }
    }

    private static void manualOpenVerboseMode() {
        GPMLogger.v("verbose mode");
        GPMLogger.enableDebugMode();
        GPMLogger.enableVerboseMode();
        GPMNativeHelper.enableDebugMode();
        GPMNativeHelper.enableVerboseMode();
    }

    /**
     * Fallback for doCheckVerboseMode: a marker file at this fixed device path also turns verbose
     * mode on.
     */
    private static void checkVerboseMode() {
        File file = new File("/data/local/tmp/__apmtmode");
        if (file != null) {
            if (file.exists()) {
                manualOpenVerboseMode();
            }
        }
    }

    /**
     * The app-private marker file is checked first; if it exists, the fixed path is not looked at.
     * Either file switches both Java and native logging to debug and verbose.
     */
    private void doCheckVerboseMode(Context context) {
        File transparentModeFile = context.getFileStreamPath("__apmtmode");
        if (transparentModeFile != null) {
            if (transparentModeFile.exists()) {
                manualOpenVerboseMode();
            } else {
                checkVerboseMode();
            }
        } else {
            checkVerboseMode();
        }
    }

    /**
     * @param serverTime server time in seconds
     */
    @Override
    public void syncServerTime(long serverTime) {
        mSyncServerTime = serverTime;
        // Integer division drops the milliseconds, so local time 1,234,567 ms becomes 1234 s,
        // matching the seconds unit of serverTime.
        mSyncLocalTime = System.currentTimeMillis() / 1000;
        GPMNativeHelper.syncServerTime(mSyncServerTime, mSyncLocalTime);
    }

    @Override
    public int initContext(String appId, String engine, boolean debug) {
        // Only the first call goes further; see mApmModelDuplicateInit.
        if (mApmModelDuplicateInit) {
            return -1;
        }

        // Runs before the duplicate flag is set, so it runs only on the first call.
        buglyShare();

        mApmModelDuplicateInit = true;

        // The standalone flavour fetches its cloud-control file for the next start.
        if (BuildConfig.standalone) {
            new CCFetcher(mContext, appId).asynFetch();
        }

        // Created before any cloud-control check, so the checkDCLS methods have an agent even when
        // a check below ends init early.
        if (mQccAgent == null) {
            mQccAgent = new QccAgent(mContext, appId, mDeviceInfoHelper);
        }

        doCheckVerboseMode(mContext);

        if (debug) {
            enableDebugMode();
        }

        preCreateFile();

        // GPU info is sent to native code here during init and again on the first markLevelLoad.
        // The native call is wrapped in a try block so a failure here does not stop init.
        EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, true);
        try {
            GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
        } catch (Exception e) {
            GPMLogger.e("NativeSetGfxInfo Error");
        }

        if (mCCStrategyTemplate instanceof APMCCStrategy) {
            mAPMCCStrategy = (APMCCStrategy) mCCStrategyTemplate;
        }

        // Relies on mAPMCCStrategy being set by the instanceof test above; from here on it is
        // dereferenced without a null check.
        if (DeviceInfoHelper.isArch86() && !mAPMCCStrategy.isFeatureEnabled("X86_OPEN_COLLECT")) {
            GPMLogger.e("x86 collection disabled by cc");
            return GPMConstant.DISABLED_BY_CC;
        }

        // The startup message is sent on its own thread before the module-enabled and INIT checks,
        // so it can be sent even when a later check returns DISABLED_BY_CC.
        if (mAPMCCStrategy.isFeatureEnabled("LAUNCH_MSG")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds one startup packet that carries the network state, the current
                        // time, a random value and the session ids from mSessionState. Any
                        // exception is only logged, so the boot thread ends quietly.
                        GPMNativeHelper.packetAndSendByTDM("apm_startup", 0, 0, 0, "NA",
                                NetworkUtil.getNetworkState(mContext),
                                System.currentTimeMillis(),
                                0, new Random().nextInt(), mSessionState.getSessionId(),
                                mSessionState.getUniversalSessionId(), mSessionState.getUniversalSessionId(), "NA");
                    } catch (Exception e) {
                        GPMLogger.e("SendbootMsg error: " + e.getMessage());
                    }
                }
            };

            Thread bootThread = new Thread(runnable);
            bootThread.setName("APM-startupThread");
            bootThread.start();
        }

        // These two checks come after the duplicate flag is set, so a disabled module cannot be
        // started by calling initContext again.
        if (!mAPMCCStrategy.checkModuleEnabled()) {
            GPMLogger.e("disabled by CC Strategy, init failed");
            return GPMConstant.DISABLED_BY_CC;
        }

        if (!mAPMCCStrategy.isFeatureEnabled("INIT")) {
            GPMLogger.e("init disabled by CC strategy, init failed");
            return GPMConstant.DISABLED_BY_CC;
        }

        GPMLogger.v("APM SDK VERSION: 816");

        FileUtil.cleanSpace(mContext);
        initCachedOpenId();

        // Each helper is created only if missing and is given the same strategy, so their features
        // follow the same cloud-control flags.
        if (mReceiverMgr == null) {
            mReceiverMgr = new ReceiverMgr();
            mReceiverMgr.registerStatusReceiver(mContext);
        }

        if (mRoutine == null) {
            mRoutine = new Routine(mContext, mAPMCCStrategy);
        }

        if (mTrimMemMgr == null) {
            mTrimMemMgr = new TrimMemMgr(mContext, mAPMCCStrategy);
        }

        // ThermalStatusMgr exists only on Android 10 (API 29) and above; on older devices it stays
        // null and is left out of the lifecycle list.
        if (mThermalStatusMgr == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mThermalStatusMgr = new ThermalStatusMgr(mContext, mAPMCCStrategy);
        }

        String gameActivityName = ActivityHelper.getCurrentActivityName();
        GPMNativeHelper.setGameActivity(gameActivityName);

        // List order is routine, receiver, trim-memory, then thermal when present. LifeCycleMgr
        // gets all of them in one registration.
        List<ActivityStatusChangedInterface> notificationList = new ArrayList<>();
        notificationList.add(mRoutine);
        notificationList.add(mReceiverMgr);
        notificationList.add(mTrimMemMgr);
        if (mThermalStatusMgr != null) {
            notificationList.add(mThermalStatusMgr);
        }

        LifeCycleMgr.registerLifeCycle(mContext, notificationList);

        // The routine and native monitoring start only after lifecycle registration, so the
        // helpers already receive activity changes by the time monitoring runs.
        mRoutine.start();
        GPMNativeHelper.startNativeMonitoring();

        if (mAPMCCStrategy.isFeatureEnabled("TRACE_THREAD")) {
            try {
                GPMLogger.i("init with backtrace");
                // Catching Throwable also covers the UnsatisfiedLinkError that loadLibrary throws
                // when the library is missing, so init still succeeds without backtrace support.
                System.loadLibrary("ApmBacktrace");
                Backtrace.instance().configure(mContext.getApplicationContext()).commit();
            } catch (Throwable ex) {
                GPMLogger.i("failed to find backtrace lib");
            }
        }

        GPMLogger.i("ValneRia INIT SUCCESSED");

        // Set only once every check above has passed, so validCheck accepts gated calls only after
        // a successful init.
        mApmModelInit = true;
        // Must run before the release below, because the waiting startUpFinish thread reads
        // sIsFirstLaunch as soon as it gets the permit.
        sIsFirstLaunch = checkFirstLaunch();
        // Reached at most once per instance because of the duplicate guard, so it frees one
        // waiting startUpFinish thread.
        sInitSem.release();

        mServiceAgent.init(mContext, mAPMCCStrategy);

        return 0;
    }

    /**
     * Returns true when the stored "apm_version_check" value differs from
     * "distVersion#buildVersion", which includes a fresh install where the default "N/A" is read.
     * It always stores the current value, so only the first launch after a version change returns
     * true. For example, stored "1.2#40" against current "1.2#41" returns true once. With a null
     * context it returns false and stores nothing.
     */
    private boolean checkFirstLaunch() {
        boolean ret = false;

        String currentVersion = mDeviceInfoHelper.mAppDistVersion + "#" + mDeviceInfoHelper.mAppBuildVersion;
        String oldVersion = "";

        if (mContext != null) {
            SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (null != settings) {
                oldVersion = settings.getString("apm_version_check", "N/A");
                if (!oldVersion.equals(currentVersion)) {
                    ret = true;
                }

                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString("apm_version_check", currentVersion);
                    editor.commit();

                }
            }
        }

        GPMLogger.d("currentVersion :" + currentVersion + " " + oldVersion + " " + ret);

        return ret;
    }

    @Override
    public void enableDebugMode() {
        GPMLogger.enableDebugMode();
        GPMNativeHelper.enableDebugMode();
    }

    @Override
    public void setServerInfo(String zoneId, String roomId) {
    }

    /**
     * Opens a new scene: it closes any open scene, assigns the next index, and sends the scene to
     * native code with a fresh match UUID and the current quality.
     */
    @Override
    public void markLevelLoad(String sceneName) {
        if (!validCheck("markLevelLoad", "MARK_LEVEL_LOAD")) {
            return;
        }

        if (null == sceneName) {
            GPMLogger.e("MarkLevelLoad ERROR, sceneName is null");
            return;
        }

        // A new UUID is made on every call and sent both to WeSightConnection and to levelControl,
        // so both carry the same match id.
        UUID matchUuid = UUID.randomUUID();
        WeSightConnection.setConnectionUUids(mSessionState.getUniversalSessionId(),
                mSessionState.getSessionId(), matchUuid.toString());

        // The stack is emptied even when the call is later filtered as a repeated scene, so tags
        // from an open scene are dropped in that case too.
        if (mTagStack != null) {
            mTagStack.clear();
        }

        if (!mIsGpuInfoNativeSet) {
            EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, false);
            GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
            GPMLogger.d(gpuInfo.getVendor() + " " +
                    gpuInfo.getRender() + "  " + gpuInfo.getVersion());
            // The Qualcomm graphics feature is reset from the GPU vendor, compared without regard
            // to case, and only on API 29 and above. The routine's EGL PSS setting then follows
            // whatever the strategy reports for "QUALCOMM_GFX".
            mAPMCCStrategy.resetEnabledQualcommGfx(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && "qualcomm".equalsIgnoreCase(gpuInfo.getVendor()));
            mRoutine.setEglPssEnable(mAPMCCStrategy.isFeatureEnabled("QUALCOMM_GFX"));
            mIsGpuInfoNativeSet = true;
        }

        // An empty name is replaced with "A_DEF_NULL_" so native code always receives a non-empty
        // scene name, and a repeated empty name is filtered like any other.
        if (sceneName.length() == 0) {
            sceneName = "A_DEF_NULL_";
        }

        // While a scene is open, a second load with the same name is ignored, and the first scene
        // stays open with its index.
        if ((null != mCurrentSceneName) && (sceneName.equals(mCurrentSceneName)) && !mIsLevelFin) {
            GPMLogger.e("MarkLevelLoad: scene name is the same, sceneName : " + mCurrentSceneName);
            GPMLogger.dispatch(-1, "markLevelLoad repeated: " + sceneName + ", filtered");
            return;
        }

        // A different name while a scene is open ends the old scene through markLevelFin first, so
        // its fin is sent under the old index before the index moves on.
        if (null != mCurrentSceneName) {
            markLevelFin();
            GPMLogger.dispatch(0, "markLevelLoad without markLevelFin: " + sceneName + " , auto markLevelFin");
        }

        mIsLevelFin = false;
        mIsLevelLoaded = false;

        mCurrentSceneName = sceneName;
        mReceiverMgr.setCurrentSceneName(sceneName);
        // For example, after two scenes mForwardStartIdx is 30002 and this scene gets 30002,
        // leaving 30003 for the next one.
        mBackwardStartIdx = mForwardStartIdx;
        mForwardStartIdx++;

        // The network type and game activity are refreshed for each scene before levelControl
        // opens it.
        int networkType = NetworkUtil.getNetworkState(mContext);
        GPMNativeHelper.setNativeNetworkType(networkType);

        String gameActivityName = ActivityHelper.getCurrentActivityName();
        GPMLogger.d(" main activity :" + gameActivityName);
        GPMNativeHelper.setGameActivity(gameActivityName);

        GPMNativeHelper.levelControl(mBackwardStartIdx, 1, mFusionQuality,
                sceneName, matchUuid.toString());

        // mAPMCCStrategy cannot be null here because validCheck passed; the test only reads the
        // feature flag.
        if ((mAPMCCStrategy != null) && mAPMCCStrategy.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            GPMNativeHelper.readLowMemInfoMmap();
        }

        GPMLogger.i("MarkLevelLoad, Level : " + sceneName);

        if (mRoutine != null) {
            mRoutine.markLevel();
        }

        // Taken after all native setup, so the load time measured later does not include this
        // method's own work.
        mSceneLoadTimestamp = System.currentTimeMillis();

        GPMLogger.dispatch(0, "markLevelLoad: " + sceneName);
    }

    @Override
    public void markLevelLoadCompleted() {
        if (!validCheck("markLevelLoadCompleted", "MARK_LEVEL_LOAD_COMPLETED")) {
            return;
        }

        if (mCurrentSceneName == null) {
            GPMLogger.e("MarkLevelloadCompleted:  no current scene marked");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "MarkLevelloadCompleted:  no current scene marked");
            }
            return;
        }

        // A second completion for the same scene is rejected until a new markLevelLoad resets the
        // flag.
        if (mIsLevelLoaded) {
            GPMLogger.e("MarkLevelloadCompleted:  the current level is loaded, " + mCurrentSceneName);
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "MarkLevelloadCompleted:  the current level is loaded, " + mCurrentSceneName);
            }
            return;
        }

        mIsLevelLoaded = true;
        GPMNativeHelper.levelControl(mBackwardStartIdx, 2, 0,
                mCurrentSceneName, "");

        // Elapsed wall-clock milliseconds since markLevelLoad; for example, a load at 10,000 ms
        // and completion at 12,350 ms give 2350. The int cast wraps only beyond about 24.8 days.
        mSceneLoadTime = (int) (System.currentTimeMillis() - mSceneLoadTimestamp);

        GPMLogger.i("scene loaded time: " + mCurrentSceneName + " " + mSceneLoadTime);

        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "MarkLevelloadCompleted:  " + mCurrentSceneName);
        }
    }

    /**
     * Closes the current scene under its index, tells native code the scene ended, and clears the
     * scene name here and in ReceiverMgr. The index itself is kept until the next load.
     */
    @Override
    public void markLevelFin() {
        if (!validCheck("markLevelFin", "MARK_LEVEL_FIN")) {
            return;
        }

        if (null == mCurrentSceneName) {
            GPMLogger.e("markLevelFin, no scene marked");
            GPMLogger.dispatch(-1, "markLevelFin, no scene marked");
            return;
        }

        // After this, markLevelLoadCompleted fails its no-scene check until another scene is
        // loaded.
        mIsLevelFin = true;
        mIsLevelLoaded = false;

        int networkType = NetworkUtil.getNetworkState(mContext);
        // Unlike the load and completed calls, the third argument here is the current network
        // type.
        GPMNativeHelper.levelControl(mBackwardStartIdx, 3, networkType,
                mCurrentSceneName, "");

        GPMLogger.i("markLevelFin, Level : " + mCurrentSceneName + " " + networkType);

        GPMNativeHelper.endScene();

        // Kept only for the final dispatch message, since the field is cleared next.
        String tempName = mCurrentSceneName;
        mCurrentSceneName = null;
        mReceiverMgr.setCurrentSceneName(null);

        if (mRoutine != null) {
            mRoutine.markLevelFin();
        }

        GPMLogger.dispatch(0, "markLevelFin, sceneName: " + tempName);
    }

    /**
     * Not gated by validCheck, so it works before init. The id is stored under the same key
     * initCachedOpenId reads, so later starts can use it before it is set again.
     */
    @Override
    public void setOpenId(String openId) {
        if (null == openId) {
            return;
        }

        mOpenId = openId;
        if (mContext != null) {
            SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", mOpenId);
                    editor.commit();
                }
            }
        }
        GPMNativeHelper.setOpenId(openId);

        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "setOpenId: " + openId);
        }
    }

    /**
     * Goes straight to native code; the stored value is also sent with the next markLevelLoad.
     */
    @Override
    public void setQulaity(int quality) {
        mFusionQuality = quality;
        GPMNativeHelper.setQuality(quality);
    }

    @Override
    public void postEvent(String eventName, Map<String, String> eventParams) {
    }

    /**
     * The portal is created lazily on first use and shared with linkStepEventSession, which uses
     * the same "POST_STEP_EVENT" flag.
     */
    @Override
    public void postStepEvent(String eventCategory, int stepId, int status, int code, String msg, String extraKey,
                              boolean authorize, boolean finish) {
        if (!validCheck("postStepEvent", "POST_STEP_EVENT")) {
            return;
        }

        if (mStepPortal == null) {
            mStepPortal = new StepEventPortal(mContext, mSessionState);
        }

        mStepPortal.postStepEvent(eventCategory, stepId, status, code, msg, extraKey);
    }

    @Override
    public void linkStepEventSession(String category) {
        if (!validCheck("linkStepEventSession", "POST_STEP_EVENT")) {
            return;
        }

        if (mStepPortal == null) {
            mStepPortal = new StepEventPortal(mContext, mSessionState);
        }

        if (mStepPortal != null) {
            mStepPortal.linkSession(category);
        } else {
            GPMLogger.e("linkStepEventSession error, portal is null");
        }
    }

    @Override
    public void postCoordinates(float x, float y, float z,
                                float pitch, float yaw, float roll) {
        if (!validCheck("postCoordinates", "POST_TRACK_STATE")) {
            return;
        }

        GPMNativeHelper.postCoordinates(x, y, z, pitch, yaw, roll);
    }

    @Override
    public void postNetLatency(int netLatency) {
        if (!validCheck("postNetLatency", "POST_NETWORK_LATENCY")) {
            return;
        }

        GPMNativeHelper.postNTL(netLatency);
    }

    /**
     * Like the other two checkDCLS methods, this needs only the strategy and the "DEF_DCLS" flag,
     * not a finished init. Each failed check returns -1; otherwise the agent's result is returned
     * as is.
     */
    @Override
    public int checkDCLSByString(String configName, String vendor, String renderer, String json) {
        if (mAPMCCStrategy == null) {
            GPMLogger.e("checkDCLSByString: cc is null");
            return -1;
        }

        if (!mAPMCCStrategy.isFeatureEnabled("DEF_DCLS")) {
            GPMLogger.e("checkDCLSByString: disabled by qcc");
            return -1;
        }

        return mQccAgent.checkDCLSByString(configName, vendor, renderer, json);
    }

    @Override
    public int checkDCLSByQcc(String configName, String vendor, String renderer) {
        if (mAPMCCStrategy == null) {
            GPMLogger.e("checkDCLSByQcc: cc is null");
            return -1;
        }

        if (!mAPMCCStrategy.isFeatureEnabled("DEF_DCLS")) {
            GPMLogger.e("checkDCLSByQcc: disabled by qcc");
            return -1;
        }

        if (mQccAgent == null) {
            return -1;
        }

        return mQccAgent.checkDCLSByQcc(configName, vendor, renderer);
    }

    @Override
    public int checkDCLSByQccSync(String configName, String vendor, String renderer) {
        if (mAPMCCStrategy == null) {
            GPMLogger.e("checkDCLSByQcc: cc is null");
            return -1;
        }

        if (!mAPMCCStrategy.isFeatureEnabled("DEF_DCLS")) {
            GPMLogger.e("checkDCLSByQcc: disabled by qcc");
            return -1;
        }

        if (mQccAgent == null) {
            return -1;
        }

        return mQccAgent.checkDCLSByQccSync(configName, vendor, renderer);
    }

    /**
     * Passes metadata about the engine on to the engine meta info handler.
     *
     * @param engine 0x1 for unity, 0x2 for unreal, anything else for unknown
     */
    @Override
    public void setEngineMetaInfo(int engine, String engineVersion, int graphicsApi, String vendor,
                            String render, String version, int graphicsMemSize, int graphicsMT, int supportRendertargetCount, int isOpenGLES) {
        // Stays UnKnow for any engine value other than 1 or 2, for example 0 or 3.
        EngineMetaInfoHandler.EngineType engineType = EngineMetaInfoHandler.EngineType.UnKnow;
        switch (engine) {
            case 1: {
                engineType = EngineMetaInfoHandler.EngineType.Unity;
                break;
            }
            case 2: {
                engineType = EngineMetaInfoHandler.EngineType.Unreal;
                break;
            }
            default: {
                break;
            }
        }
        EngineMetaInfoHandler.setEngineMetaInfo(engineType, engineVersion, graphicsApi, vendor, render,
                version, graphicsMemSize, graphicsMT, supportRendertargetCount, isOpenGLES);
    }

    /**
     * Not gated by validCheck, so it is forwarded even before init.
     */
    @Override
    public void setTargetFramerate(int target) {
        GPMNativeHelper.setTargetFramerate(target);
    }

    /**
     * Passes a custom device class on to native monitoring.
     *
     * @param deviceClass device class value
     */
    @Override
    public void setDefinedDeviceClass(int deviceClass) {
        GPMNativeHelper.setDeviceClass(deviceClass);
    }

    /**
     * Ext tags are not pushed onto mTagStack, so they are not limited by the nesting cap, and
     * endExtTag must be given the name to close.
     */
    @Override
    public void beginExtTag(String tagName) {
        if (!validCheck("beginExtTag", "EXT_TAG_FUNC")) {
            return;
        }

        if (null == mCurrentSceneName) {
            GPMLogger.e("beginExtTag error, there's no scene been marked");
            return;
        }

        if (null == tagName) {
            GPMLogger.e("AddTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(mBackwardStartIdx, 15, 0, tagName, "");

        GPMLogger.i("beginExtTag: " + tagName + " in Level " + mCurrentSceneName);
    }

    /**
     * Unlike beginExtTag, this does not require an open scene.
     */
    @Override
    public void endExtTag(String tagName) {
        if (!validCheck("endExtTag", "EXT_TAG_FUNC")) {
            return;
        }

        if (null == tagName) {
            GPMLogger.e("endExtTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(mBackwardStartIdx, 16, 0, tagName, "");
        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "endTag");
        }
    }

    @Override
    public void beginTag(String tagName) {
        if (!validCheck("beginTag", "TAG_FUNC")) {
            return;
        }

        if (null == mCurrentSceneName) {
            GPMLogger.e("AddTag ERROR, no current scene marked");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "beginTagError, no scene marked");
            }
            return;
        }

        if (null == tagName) {
            GPMLogger.e("AddTag ERROR, TagName is null");
            return;
        }

        // A stack at the cap rejects new tags until endTag pops one.
        if (mTagStack.size() >= Constant.MAX_NESTED_TAG) {
            GPMLogger.e("AddTag ERROR, reaches max limit 8, return");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "AddTag ERROR, reaches max limit 8");
            }
            return;
        }

        // Only a repeat of the innermost tag is rejected: "A" then "A" fails, but "A", "B", "A" is
        // allowed.
        if (0 != mTagStack.size()) {
            if (mTagStack.peek().equals(tagName)) {
                GPMLogger.e("AddTag ERROR, equals the last TagName : " + tagName);
                if (GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "AddTag ERROR, equals the last TagName : " + tagName);
                }
                return;
            }
        }

        mTagStack.push(tagName);

        GPMNativeHelper.levelControl(mBackwardStartIdx, 11, 0, tagName, "");

        GPMLogger.i("BeginTag: " + tagName + " in Level " + mCurrentSceneName);
        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "BeginTag: " + tagName);
        }
    }

    /**
     * Closes the innermost open tag in last-in, first-out order and sends its name with the
     * current scene index; an open scene is not required.
     */
    @Override
    public void endTag() {
        if (!validCheck("endTag", "TAG_FUNC")) {
            return;
        }

        if (0 == mTagStack.size()) {
            GPMLogger.e("EndTag ERROR, there's no tag marked");
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "EndTag ERROR, there's no tag marked");
            }
            return;
        }

        String lastTag = mTagStack.pop();
        GPMNativeHelper.levelControl(mBackwardStartIdx, 13, 0, lastTag, "");
        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "endTag");
        }
    }

    /**
     * @param versionName revised version name passed to native code
     */
    @Override
    public void setVersionIden(String versionName) {
        // A null or empty name is only logged and is still passed to native code.
        if ((versionName == null) || versionName.isEmpty()) {
            GPMLogger.e("VersionName is NULL or is empty");
        }

        GPMNativeHelper.setRevisedVersion(versionName);
    }

    /**
     * Not gated by validCheck or init; passed straight to native code, as is endExclude.
     */
    @Override
    public void beignExclude() {
        GPMNativeHelper.beignExclude();
    }

    @Override
    public void endExclude() {
        GPMNativeHelper.endExclude();
    }

    /**
     * Runs at most once per process, since a nonzero sStartUpTime blocks later calls. The post
     * waits on sInitSem, so it happens only after a successful initContext.
     */
    public static void startUpFinish() {
        if (0 != sStartUpTime) {
            return;
        }

        // Taken on the caller's thread before the worker starts, so the stamp marks this call, not
        // the later post.
        sStartUpTime = SystemClock.elapsedRealtime();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    long startElapsedRealtime = 0;
                    // The process start time is read only on API 25 and above; on older versions 0
                    // is sent in its place.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        startElapsedRealtime = android.os.Process.getStartElapsedRealtime();
                    }

                    // wait until initContext has finished
                    sInitSem.acquire();
                    GPMNativeHelper.postStartUpTime(sStartUpTime, startElapsedRealtime, sIsFirstLaunch);
                } catch (Exception e) {
                    GPMLogger.e("post startUpTime error: " + e.getMessage());
                }
            }
        };

        // A separate thread is needed because acquire blocks; it stays blocked until a successful
        // initContext releases the permit.
        Thread bootThread = new Thread(runnable);
        bootThread.setName("APM-startUpFinishThread");
        bootThread.start();
    }

    /**
     * Codes are grouped by call: 100 to 104 markLevelLoad, 110 to 113 completed, 120 to 123 fin,
     * and 130 to 133 initContext. Code 0 gives an empty string, and anything else, such as 105,
     * gives "unknown error: 105".
     */
    @Override
    public String getErrorMsg(int errorCode) {
        switch (errorCode) {
            case 0: {
                return "";
            }
            case 100: {
                return "MarkLevelLoad, AppId is null";
            }
            case 101: {
                return "MarkLevelLoad, context is null";
            }
            case 102: {
                return "MarkLevelLoad, SceneName is null";
            }
            case 103: {
                return "MarkLevelLoad, CC disabled";
            }
            case 104: {
                return "MarkLevelLoad, Same scene name";
            }

            case 110: {
                return "MarkLevelLoadCompleted, AppId is null";
            }
            case 111: {
                return "MarkLevelLoadCompleted, apm disabled";
            }
            case 112: {
                return "MarkLevelloadCompleted, no scene set";
            }
            case 113: {
                return "MarkLevelloadCompleted, current level is loaded";
            }

            case 120: {
                return "MarkLevelFin, appid is null";
            }
            case 121: {
                return "MarkLevelFin, apm disabled";
            }
            case 122: {
                return "MarkLevelFin, no scene set";
            }
            case 123: {
                return "MarkLevelFin, context is null";
            }

            case 130: {
                return "InitContext, init more than once";
            }
            case 131: {
                return "InitContext, context is null";
            }
            case 132: {
                return "InitContext, CC disabled";
            }
            case 133: {
                return "InitContext, exception occurred";
            }

            default: {
                return "unknown error: " + errorCode;
            }
        }
    }
}
