/*
 * Serves as the Java front end of a monitoring SDK. It loads the native library, resolves an
 * application context, prepares the shared session and device info, and builds an ordered list of
 * feature modules: an APM module, then a GEM module, either of which a bit mask can leave out.
 * Almost every public method fans one call out to those modules. Each call is gated twice by a
 * feature key, first on the agent's own cloud-control strategy and then on each module's strategy.
 * initContext must run first and succeeds at most once; before it the module list is empty, so
 * forwarding methods do nothing and the context-based getters return their "no context" values.
 */
package com.valneria.gpm.portal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.ApmInfoMgr;
import com.valneria.gpm.apm.ApmModule;
import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.cloudcontrol.GPMCCStrategy;
import com.valneria.gpm.cloudcontrol.GemCCStrategy;
import com.valneria.gpm.constants.GPMConstant;
import com.valneria.gpm.gem.GemModule;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.messageobserver.GeneralObserver;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.template.GPMModuleTemplate;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Pair;
import com.valneria.gpm.utils.WeSightConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Its state (context, module list, init flag) is written by initContext and then read by the
 * forwarding and query methods; the static instance from getInstance is the shared copy, though
 * the public constructor lets other code build separate agents.
 */
public class GPMAgent {

    /**
     * Only the ordinals matter: None is 0, DisableAPM is 1 and DisableGEM is 2, and initContext
     * ANDs the caller's mask with the last two ordinals, so they act as bit flags 1 and 2.
     */
    enum GPMComponentDisableOption {
        GPMComponentDisableNone,
        GPMComponentDisableAPM,
        GPMComponentDisableGEM
    }

    static {
        // Runs once when the class is first initialized, before any agent exists; if the library
        // cannot be found the JVM throws UnsatisfiedLinkError and the class is unusable.
        System.loadLibrary("GPM");
    }

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed agent rather than a partly built one.
     */
    private static volatile GPMAgent sInstance;

    /**
     * Caches the Application found by reflection in getApplication; static, so it is shared by all
     * callers and stays set once found.
     */
    private static Application sApplication = null;
    /**
     * Stays null until initContext stores the application context here; the query methods at the
     * end of the class test this field to detect an uninitialized agent.
     */
    private Context mContext;
    private SessionState mSessionState;

    private DeviceInfoHelper mDeviceInfoHelper;
    private TDMReportExecStatusHelper mTdmReporterExecStatusHelper;
    /**
     * Modules receive forwarded calls in insertion order, APM before GEM; the list is filled only
     * by initContext, so it is empty before that call.
     */
    private List<GPMModuleTemplate> mSDKKitList;

    /**
     * Becomes true only after a usable context is found, so calls that returned DISABLED_BY_CC or
     * CONTEXT_IS_NULL can be retried, while any call after a success returns DUPLICATE_INIT.
     */
    private boolean mIsInitContext;


    /**
     * Agent-level cloud-control gate checked before any module-level check; when it refuses a
     * feature key no module is asked at all.
     */
    private CCStrategyTemplate mCCStrategy;

    public GPMAgent() {
        mSessionState = null;
        mSDKKitList = new ArrayList<GPMModuleTemplate>();
        mCCStrategy = new GPMCCStrategy();
        // The reporter helper is a shared instance, and initContext passes this same reference
        // into each module it builds.
        mTdmReporterExecStatusHelper = TDMReportExecStatusHelper.getInstance();
        mIsInitContext = false;
    }

    /**
     * GPM Start up finish
     */
    public static void startUpFinish() {
        // Static and independent of initContext: it goes straight to ApmModule instead of through
        // the module list, so neither the disable mask nor any cloud-control key affects it.
        ApmModule.startUpFinish();
    }

    /**
     * Get GPM Instance
     *
     * @return
     */
    public static GPMAgent getInstance() {
        // The first, unlocked test lets calls after creation skip the lock; the second test inside
        // the lock stops two threads that both saw null from each building an agent.
        if (sInstance == null) {
            synchronized (GPMAgent.class) {
                if (sInstance == null) {
                    sInstance = new GPMAgent();
                }
            }
        }
        return sInstance;
    }


    /**
     * Store the SDK version in the Bugly shared preferences
     */
    private void initBuglyShareReport() {
        final String BUGLY_KEY_SDK_IDEN ="b563002ef4";
        final String BUGLY_VERSION = "8.0.16.2.2.12";
        // initContext assigns mContext immediately before calling this method, so this guard only
        // matters if it is called from elsewhere.
        if (null == mContext) {
            GPMLogger.e("Init Bugly failed");
            return;
        }
        SharedPreferences buglysettings = mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        if (null != buglysettings) {
            // A missing key reads back as "N/A", which differs from the version literal, so the
            // first run always writes the version.
            String buglyIden = buglysettings.getString(BUGLY_KEY_SDK_IDEN, "N/A");
            // The null and "N/A" tests are covered by the final inequality, so in effect the
            // version is written whenever the stored value differs; a stored older version is
            // overwritten, and a matching value causes no write.
            if (buglyIden == null
                    || buglyIden.equals("N/A")
                    || !buglyIden.equals(BUGLY_VERSION)) {
                SharedPreferences.Editor editor = buglysettings.edit();
                editor.putString(BUGLY_KEY_SDK_IDEN, BUGLY_VERSION);
                // commit writes synchronously and returns only after the value is stored, unlike
                // apply, which writes in the background.
                editor.commit();
            }
        }
    }

    /**
     * GPM SDK version
     *
     * @return Version String
     */
    public String getSDKVersion() {
        GPMLogger.v("GetSDKVersion");
        // Same literal as the version initBuglyShareReport writes to shared preferences.
        return "8.0.16.2.2.12";
    }

    /**
     * sync server time
     *
     * @param serverTime server time
     */
    public void syncServerTime(long serverTime) {
        GPMLogger.d("syncServerTime");
        // No cloud-control check here: every module in the list gets the server time, and before
        // initContext the loop has nothing to visit.
        for (GPMModuleTemplate module : mSDKKitList) {
            module.syncServerTime(serverTime);
        }
    }

    /**
     * 设置TDM海外上报URL
     */
    public void disableDomCDNDomain() {
        // Uses the SessionState singleton directly, so it can run before initContext; it acts on
        // the same object that initContext later initializes.
        mSessionState = SessionState.getInstance();
        mSessionState.disableDomCDNURL();
        GPMLogger.v("Overseas URL");
    }

    /**
     * Public and static, so it works before any agent exists; initContext calls it only when the
     * caller passes a null context.
     */
    public static Application getApplication() {

        GPMLogger.e("begin to call get  context");
        // Reflection runs only while nothing is cached; a failed attempt leaves sApplication null,
        // so the next call tries again.
        if (sApplication == null) {
            try {
                // Reaches android.app.ActivityThread by name: currentActivityThread is static,
                // hence invoke(null), and getApplication is then called on the object it returns.
                Class<?> activityThreadClass =
                        Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentActivityThread");
                Object currentActivityThread = method.invoke(null);//获取currentActivityThread 对象
                Method method2 = activityThreadClass.getMethod("getApplication");
                sApplication = (Application) method2.invoke(currentActivityThread);//获取 Context对象
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context " + e.getMessage());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context " + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context " + e.getMessage());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context " + e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                GPMLogger.e("begin to call get  context " + e.getMessage());
            }
        }

        return sApplication;
    }

    /**
     * Init GPM SDK
     *
     * @param context  for Android App. 1) Can input any valid Context for SDK to get
     *                 valid Application Context. 2) if you do not have valid Context, please
     *                 input null (SDK will try to acquire context via reflection).
     * @param gid      product ID
     * @param engine   game engine type
     * @param debug    For debug: GPM will enable native debug mode.
     * @param mask     Components Disable Option. 1. APM  Disable  , 2 .GEM Disable,
     * @return 0:succeed, otherwise an error code
     */
    public int initContext(Context context, String gid, String engine, boolean debug, int mask) {

        //set log filter
        GPMLogger.setLogObserver(new GeneralObserver("GPMOnLog", false));

        // "INIT" is checked before the duplicate test, so while the agent strategy refuses it even
        // a repeated call returns DISABLED_BY_CC rather than DUPLICATE_INIT.
        if (!mCCStrategy.isFeatureEnabled("INIT")) {
            GPMLogger.e("ignored by cc");
            return GPMConstant.DISABLED_BY_CC;
        }

        if (mIsInitContext) {
            GPMLogger.e("InitContext has benn invoked");
            return GPMConstant.DUPLICATE_INIT;
        }

        Context parsedContext = null;
        // A null context falls back to reflection; a non-null one is used as given and narrowed to
        // its application context below.
        if (null == context) {
            parsedContext = getApplication();
            if (null == parsedContext) {
                GPMLogger.e("get Context is null");
                // not usable context, cannot enable SDK
                return GPMConstant.CONTEXT_IS_NULL;
            }
        } else {
            parsedContext = context;
        }

        //init global variables
        int retValue = 0;
        // From here on the method has no early return, so setting the flag now still marks this
        // call as the one successful init.
        mIsInitContext = true;

        // The application context lives as long as the process, so storing it here does not hold
        // on to an Activity.
        mContext = parsedContext.getApplicationContext();

        // Must follow the mContext assignment, because initBuglyShareReport logs an error and
        // returns when mContext is null.
        initBuglyShareReport();

        // Built before SessionState because the session is initialized from this helper's bundle
        // id and app version fields.
        mDeviceInfoHelper = new DeviceInfoHelper(mContext, "1.0");

        //prepare SessionState
        mSessionState = SessionState.getInstance();
        // The session ids handed to WeSightConnection right after are read from this object, so
        // this initialization has to come first.
        mSessionState.initSessionState(mContext, gid,
                mDeviceInfoHelper.mBundleId, mDeviceInfoHelper.mAppDistVersion,
                mDeviceInfoHelper.mAppBuildVersion, engine);

        //init connection module
        WeSightConnection.setConnectionUUids(mSessionState.getUniversalSessionId(),
                mSessionState.getSessionId(), "");

        //init native module
        if (debug) {
            // Native debug mode is switched on before any module is built or initialized.
            GPMNativeHelper.enableDebugMode();
        }

        // add APM services to SDKKitList
        if ((mask & GPMComponentDisableOption.GPMComponentDisableAPM.ordinal()) == 0) {

            // Reached when bit 1 of the mask is clear: mask 0 or 2 adds APM, mask 1 or 3 leaves it
            // out; the module gets the shared session, device helper and reporter plus its own
            // cloud-control strategy.
            GPMModuleTemplate tapmProxy = new ApmModule(
                    "APM",
                    gid,
                    new APMCCStrategy(debug, mContext),
                    mTdmReporterExecStatusHelper,
                    mSessionState,
                    mDeviceInfoHelper);
            mSDKKitList.add(tapmProxy);
        }

        // add GEM to SDKKitList
        if ((mask & GPMComponentDisableOption.GPMComponentDisableGEM.ordinal()) == 0) {

            // Reached when bit 2 is clear: mask 0 or 1 adds GEM, mask 2 or 3 leaves it out; it is
            // added after APM, so it comes second in every fan-out.
            GPMModuleTemplate gemProxy = new GemModule(
                    "GEM",
                    gid,
                    new GemCCStrategy(),
                    mTdmReporterExecStatusHelper,
                    mSessionState,
                    mDeviceInfoHelper);
            mSDKKitList.add(gemProxy);
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            // Each module's own "INIT" switch decides whether it gets a context and is
            // initialized; a skipped module stays in the list and still receives later calls,
            // subject to its per-feature checks.
            if (module.getCCStrategy().isFeatureEnabled("INIT")) {
                module.setContext(mContext);
                // retValue is overwritten by each module that runs, so the result is the last
                // initialized module's code; for example APM returning 0 and GEM returning 5 gives
                // 5, and with mask 3 no module runs and 0 is returned.
                retValue = module.initContext(gid, engine, debug);
            } else {
                GPMLogger.e("initContext ignored by " + module.getModuleName());
            }
        }

        GPMLogger.w("GPM init finished");
        return retValue;
    }


    /**
     * Simulate all SDKKitList enableDebugMode()
     */
    public void enableDebugMode() {
        // Same two-level gate as the other forwarders: the agent key first, then each module's own
        // key, and here a module whose key is off is skipped without logging.
        if (!mCCStrategy.isFeatureEnabled("ENABLED_DEBUG_MODE")) {
            // ignored by cc
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("ENABLED_DEBUG_MODE")) {
                module.enableDebugMode();
            }
        }
    }

    /**
     * Set zoneID & roomID
     *
     * @param zoneID Zone ID is used to differentiate between different areas/zones.
     * @param roomID Room ID is used to differentiate between players from different instance/room
     *               of the game.
     */
    public void setServerInfo(String zoneID, String roomID) {

        if (!mCCStrategy.isFeatureEnabled("SET_SERVERINFO")) {
            return;
        }
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("SET_SERVERINFO")) {
                module.setServerInfo(zoneID, roomID);
            }
        }
    }

    /**
     * mark when user start scene
     *
     * @param sceneName The type of behavior
     */
    public void markLevelLoad(String sceneName) {

        // A refusal at agent level is logged as an error here, while most other forwarders return
        // silently.
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD")) {
            GPMLogger.e("MarkLevelLoad disabled by cc");
            return;
        }
        GPMLogger.v("MarkLevelLoad: " + sceneName);
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {
                module.markLevelLoad(sceneName);
            } else {
                GPMLogger.e("MarkLevelLoad ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * mark when user finish last scene
     */
    public void markLevelFin() {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }
        GPMLogger.v("MarkLevelFin: ");
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                module.markLevelFin();
            } else {
                GPMLogger.e("markLevelFin ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * Save Client FPS data during scene
     *
     * @param avgFps                     FPS average value
     * @param maxFps                     FPS max value
     * @param minFps                     FPS min value
     * @param totalCount                 FPS statistical counts
     * @param gtTargetCount              numbers of FPS greater then target value
     * @param leTargetCount              numbers of FPS less then target value
     * @param engineRenderEventCount     numbers of dyeing dots
     * @param lowerThan10Fps             Numbers of Fps lower than 10fps
     * @param lowerThan7Fps              Numbers of Fps lower than 7fps
     * @param lowerThan5Fps              Numbers of Fps lower than 5fps
     * @param engineRenderEventDotsDelay delay data during scene
     */
    public void saveFps(float avgFps, int maxFps, int minFps, int totalCount, int gtTargetCount,
                        int leTargetCount, int engineRenderEventCount, int lowerThan10Fps,
                        int lowerThan7Fps, int lowerThan5Fps, String engineRenderEventDotsDelay) {

        if (!mCCStrategy.isFeatureEnabled("SAVE_FPS")) {
            return;
        }
        GPMLogger.v("SaveFps: " + engineRenderEventDotsDelay);

        // All eleven FPS statistics are passed to each enabled module unchanged; the agent itself
        // does no validation or arithmetic on them.
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("SAVE_FPS")) {
                module.saveFps(avgFps, maxFps, minFps, totalCount, gtTargetCount,
                        leTargetCount, engineRenderEventCount, lowerThan10Fps, lowerThan7Fps,
                        lowerThan5Fps, engineRenderEventDotsDelay);
            } else {
                GPMLogger.w("saveFps ignored by " + module.getModuleName());
            }
        }
    }


    /**
     * saveGpuInfo
     *
     * @param gpuModel gpu model info
     */
    public void saveGpuInfo(String gpuModel) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD")) {
            return;
        }
        GPMLogger.i("SaveGpuInfo: " + gpuModel);
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {
                module.saveGpuInfo(gpuModel);
            } else {
                GPMLogger.i("saveFps ignored by " + module.getModuleName());
            }
        }
    }


    /**
     * set OpenID for querying in GPM platform
     *
     * @param openID openID of user
     */
    public void setOpenId(String openID) {

        if (!mCCStrategy.isFeatureEnabled("SET_OPENID")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("SET_OPENID")) {
                module.setOpenId(openID);
            }
        }
    }

    /**
     *
     * @param quality
     *            quality - game quality level
     */
    public void setQulaity(int quality) {

        if (!mCCStrategy.isFeatureEnabled("SET_QUALITY")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("SET_QUALITY")) {
                module.setQulaity(quality);
            } else {
                GPMLogger.d("setQulaity ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 设置标准事件上报接口
     *
     * @param eventName 事件字符串
     * @param map       事件map
     */
    public void postEvent(String eventName, Map<String, String> map) {

        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_EVENT")) {
                // The map and string overloads of postEvent both go to the module's same-named
                // postEvent, under one shared POST_EVENT key.
                module.postEvent(eventName, map);
            } else {
                GPMLogger.d("postEvent map ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 设置标准事件上报接口
     *
     * @param eventName   事件字符串名称
     * @param eventParams 事件参数
     */
    public void postEvent(String eventName, String eventParams) {

        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_EVENT")) {
                module.postEvent(eventName, eventParams);
            } else {
                GPMLogger.d("postEvent ss ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 上报染色事件
     *
     * @param key        事件key
     * @param eventValue 事件值
     */
    public void postEvent(int key, String eventValue) {

        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_EVENT")) {
                // This int-keyed overload shares the POST_EVENT key but calls postDyeingEvent, not
                // postEvent, on each module.
                module.postDyeingEvent(key, eventValue);
            } else {
                GPMLogger.d("postEvent is ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 设置步骤事件上报接口
     *
     * @param eventCategory 事件类别
     * @param stepId        步骤id
     * @param status        步骤状态
     * @param code          步骤结果码
     * @param msg           描述
     * @param extraKey      额外key
     * @param authorize     authorize
     * @param finish        finish
     */
    public void postStepEvent(String eventCategory, int stepId, int status, int code,
                              String msg, String extraKey, boolean authorize, boolean finish) {

        // POST_STEP_EVENT also gates both addCustomParamsInStepEvent overloads and
        // linkStepEventSession, so turning that key off stops all of these calls together.
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                module.postStepEvent(eventCategory, stepId, status, code, msg, extraKey,
                        authorize, finish);
            } else {
                GPMLogger.d("postStepEvent ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * detect in timeout
     */
    public void detectInTimeout() {

        if (!mCCStrategy.isFeatureEnabled("DETECH_IN_TIMEOUT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("DETECH_IN_TIMEOUT")) {
                module.detectInTimeout();
            }
        }
    }

    /**
     * mark level load completed
     */
    public void markLevelLoadCompleted() {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED")) {
            return;
        }
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED")) {
                module.markLevelLoadCompleted();
            } else {
                GPMLogger.e("markLevelLoadCompleted ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 添加过程自定义参数
     * @param map 自定义参数map
     */
    public void addCustomParamsInGame(Map<String, String> map) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                module.addCustomParamsInGame(map);
            } else {
                GPMLogger.e("addCustomParamsInGame ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 添加过程自定义参数
     * @param eventParams 自定义参数字符串
     */
    public void addCustomParamsInGame(String eventParams) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                module.addCustomParamsInGame(eventParams);
            } else {
                GPMLogger.e("addCustomParamsInGame ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 添加过程自定义参数
     * @param eventCategory 事件类别
     * @param eventParams   自定义参数map
     */
    public void addCustomParamsInStepEvent(String eventCategory, Map<String, String> eventParams) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                module.addCustomParamsInStepEvent(eventCategory, eventParams);
            } else {
                GPMLogger.e("addCustomParamsInStepEvent ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 添加过程自定义参数
     *
     * @param eventCategory 事件类别
     * @param eventParams   自定义参数字符串
     */
    public void addCustomParamsInStepEvent(String eventCategory, String eventParams) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                module.addCustomParamsInStepEvent(eventCategory, eventParams);
            } else {
                GPMLogger.e("addCustomParamsInStepEvent ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * post Coordinates
     *
     * @param x     x
     * @param y     y
     * @param z     z
     * @param pitch pitch
     * @param yaw   yaw
     * @param roll  roll
     */
    public void postCoordinates(float x, float y, float z,
                                float pitch, float yaw, float roll) {

        if (!mCCStrategy.isFeatureEnabled("POST_TRACK_STATE")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_TRACK_STATE")) {
                // The six position and rotation values pass through unchanged to each module whose
                // POST_TRACK_STATE key is on.
                module.postCoordinates(x, y, z, pitch, yaw, roll);
            } else {
                GPMLogger.d("postCoordinates ignored by " + module.getModuleName());
            }
        }
    }


    /**
     * GEM CheckDCLSByQcc
     *
     * @param configName 配置名
     * @param vendor     GPU vendor
     * @param renderer   GPU renderer
     */
    public int checkDCLSByQcc(String configName, String vendor, String renderer) {

        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC")) {
            // -1 is returned both when the agent key is off and, below, when no module allows the
            // key.
            return -1;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC")) {
                // Returns at the first module whose strategy allows the key, so later modules are
                // never asked; when both allow it, APM answers because it comes first.
                return module.checkDCLSByQcc(configName, vendor, renderer);
            } else {
                GPMLogger.d("checkDCLSByQcc ignored by " + module.getModuleName());
            }
        }
        return -1;
    }


    /**
     * GEM CheckDCLSByString
     *
     * @param configName 配置名
     * @param vendor     GPU vendor
     * @param renderer   GPU renderer
     * @param json       配置内容
     */
    public int checkDCLSByString(String configName, String vendor, String renderer, String json) {
        if (!mCCStrategy.isFeatureEnabled("FEATURE_CHECK_DECLS_BY_STRING")) {
            return -1;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("FEATURE_CHECK_DECLS_BY_STRING")) {
                // Same first-enabled-module rule as checkDCLSByQcc, under its own key, with -1
                // when nothing answers.
                return module.checkDCLSByString(configName, vendor, renderer, json);
            } else {
                GPMLogger.d("checkDCLSByString ignored by " + module.getModuleName());
            }
        }
        return -1;
    }

    /**
     * GEM CheckDCLSByQccSync
     *
     * @param configName 配置名
     * @param vendor     GPU vendor
     * @param renderer   GPU renderer
     */
    public int checkDCLSByQccSync(String configName, String vendor, String renderer) {

        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC")) {
            return -1;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC")) {
                // Same first-enabled-module rule again, with its own key and the same -1 fallback.
                return module.checkDCLSByQccSync(configName, vendor, renderer);
            } else {
                GPMLogger.d("checkDCLSByQccSync ignored by " + module.getModuleName());
            }
        }
        return -1;
    }


    /**
     * APM post Net Latency
     *
     * @param delayTime Delay Time
     */
    public void postNetLatency(int delayTime) {

        if (!mCCStrategy.isFeatureEnabled("POST_NETWORK_LATENCY")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_NETWORK_LATENCY")) {
                module.postNetLatency(delayTime);
            } else {
                GPMLogger.d("postNetLatency ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 手动指定设备等级
     *
     * @param dcls 设备等级
     */
    public void setDefinedDeviceClass(int dcls) {

        if (!mCCStrategy.isFeatureEnabled("DEF_DCLS")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("DEF_DCLS")) {
                module.setDefinedDeviceClass(dcls);
            }
        }
    }

    /**
     * setTargetFramerate
     *
     * @param fps
     */
    public void setTargetFramerate(int fps) {
        // No cloud-control check at all: every module in the list receives the rate, including a
        // module whose INIT switch was off.
        for (GPMModuleTemplate module : mSDKKitList) {
            module.setTargetFramerate(fps);
        }
    }


    /**
     * 开始额外对局类型
     *
     * @param tag 额外对局类型
     */
    public void beginExtTag(String tag) {

        // beginExtTag and endExtTag share EXT_TAG_FUNC, so under a given strategy state both are
        // allowed or both refused.
        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {
                module.beginExtTag(tag);
            } else {
                GPMLogger.d("beginExtTag ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 结束额外对局类型
     *
     * @param tag 额外对局类型
     */
    public void endExtTag(String tag) {

        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {
                module.endExtTag(tag);
            } else {
                GPMLogger.d("endExtTag ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 设置当前对局类型
     *
     * @param tag 对局类型
     */
    public void beginTag(String tag) {

        // beginTag and endTag share TAG_FUNC in the same way.
        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("TAG_FUNC")) {
                module.beginTag(tag);
            } else {
                GPMLogger.d("beginTag ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 取消设置当前对局类型
     */
    public void endTag() {

        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("TAG_FUNC")) {
                module.endTag();
            } else {
                GPMLogger.d("endTag ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 设置版本号
     *
     * @param versionIden
     */
    public void setVersionIden(String versionIden) {

        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")) {
            return;
        }
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {
                module.setVersionIden(versionIden);
            }
        }
    }

    /**
     * 开始 Exclude
     */
    public void beignExclude() {

        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")) {
            return;
        }
        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {
                module.beignExclude();
            }
        }
    }

    /**
     * 结束 Exclude
     */
    public void endExclude() {

        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {
                module.endExclude();
            }
        }
    }

    /**
     * 初始化Step埋点事件上下文
     */
    public void initStepEventContext() {

    }

    /**
     * Link Step Event Session
     *
     * @param category Category
     */
    public void linkStepEventSession(String category) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }

        for (GPMModuleTemplate module : mSDKKitList) {
            if (module.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                // Forwarded under the shared POST_STEP_EVENT key, like postStepEvent.
                module.linkStepEventSession(category);
            } else {
                GPMLogger.d("linkStepEventSession ignored by " + module.getModuleName());
            }
        }
    }

    /**
     * 释放Step埋点事件上下文
     */
    public void releaseStepEventContext() {

    }

    /**
     * get Error Msg
     *
     * @param code return's code
     * @return error message of the first module
     */
    public String getErrorMsg(int code) {

        // The loop body returns on its first pass, so only the first module in the list (APM
        // unless masked out) supplies the message, with no cloud-control check.
        for (GPMModuleTemplate module : mSDKKitList) {
            return module.getErrorMsg(code);
        }
        // Reached only when the list is empty, for example before initContext; code 7 gives
        // "unknow error: 7".
        return "unknow error: " + code;
    }

    /**
     * @param engineType              engine type
     * @param engineVer               engine verion
     * @param graphicApi              Graphics API
     * @param graphicsDeviceVender    GraphicsDeviceVender
     * @param graphicsDeviceRender    Graphics Device Render
     * @param graphicsDeviceVersion   Graphics Device Version
     * @param graphicsMemoryMB        Graphics Memory size(MB)
     * @param graphicsMultiThreaded   Graphics Multi Threaded
     * @param maxSimultaneousRTs      Max Simultaneous RTs
     * @param graphicsUseGLESVersions Graphics UseGLES Versions
     */
    public void setEngineMetaInfo(int engineType, String engineVer, int graphicApi,
                                  String graphicsDeviceVender, String graphicsDeviceRender,
                                  String graphicsDeviceVersion, int graphicsMemoryMB,
                                  int graphicsMultiThreaded, int maxSimultaneousRTs,
                                  int graphicsUseGLESVersions) {

        EngineMetaInfoHandler.EngineType enType = EngineMetaInfoHandler.EngineType.UnKnow;
        // Maps the numeric engine type: 1 becomes Unity, 2 becomes Unreal, and any other value,
        // such as 0 or 3, stays UnKnow.
        switch (engineType) {
            case 1:
                enType = EngineMetaInfoHandler.EngineType.Unity;
                break;
            case 2:
                enType = EngineMetaInfoHandler.EngineType.Unreal;
                break;
            default:
                break;
        }

        // The handler is reached through static calls, so this works without initContext and
        // ignores every cloud-control key; the value getEngineMetaInfo returns is not used.
        EngineMetaInfoHandler.getEngineMetaInfo();
        EngineMetaInfoHandler.setEngineMetaInfo(enType,
                engineVer, graphicApi,
                graphicsDeviceVender, graphicsDeviceRender,
                graphicsDeviceVersion, graphicsMemoryMB,
                graphicsMultiThreaded, maxSimultaneousRTs, graphicsUseGLESVersions);
    }

    /**
     * Get Disk Storage Available Size (KiB)
     *
     * @return Disk Storage Available Size(KiB) <0 means failed
     */
    public int getDiskStorageAvailableSizeInKiB() {

        // -1 means initContext has not yet set a context; -2 below means the device query threw.
        if (null == mContext) {
            return -1;
        }

        int v = -1;
        try {
            Pair<Long, Long> ret = DeviceInfoHelper.getInternalFlashSz(mContext);
            // The pair's right element is narrowed to int and shifted left by 10, which multiplies
            // it by 1024; for example 3 becomes 3072. The shift is int arithmetic, so any value of
            // 2^21 or more exceeds the int range and wraps.
            v = ret.getRight().intValue() << 10;
            GPMLogger.d("FreeDisk size: " + v);
        } catch (Exception e) {
            GPMLogger.e("getDiskStorageAvailableSizeInKiB: " + e.getMessage());
            return -2;
        }

        return v;
    }


    /**
     * Get APM Related Info
     *
     * @param infoType  Type of APM information
     * @param useCache  whether a cached value may be used
     * @return integer type APM info, -1 if the SDK has no context
     */
    public int getApmInfo(int infoType, boolean useCache) {

        // Returns -1 without a context, like the disk query; otherwise the info manager's shared
        // instance answers, with useCache passed through.
        if (null == mContext) {
            return -1;
        }
        return ApmInfoMgr.getInstance().getInfo(mContext, infoType, useCache);
    }

    public String getSDKDefinedDeviceID() {

        // Returns an empty string before initContext; afterwards it returns the universal session
        // id from the SessionState singleton, the same id initContext gave WeSightConnection.
        if (null == mContext) {
            return "";
        }

        return SessionState.getInstance().getUniversalSessionId();
    }
}
