/*
 * Runs a performance and telemetry module that measures game frame rates per level, records login
 * steps and calls, runs speed and connectivity tests, and reports events through a
 * GemReportHelper. initContext must succeed first: it creates the report helper and a single
 * "gem-work" HandlerThread, and starts the system listeners and the login, call, speed-test and
 * connectivity parts. Public calls do cheap checks on the caller's thread and queue the real work
 * on that thread, so tasks run one at a time in the order they were posted. markLevelLoad and
 * markLevelFin bracket the GameCollector that saveFps and saveGpuInfo feed, and most public calls
 * are counted by the CallRecorder.
 */
package com.valneria.gpm.gem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.valneria.gpm.apm.Routine;
import com.valneria.gpm.constants.GPMConstant;
import com.valneria.gpm.constants.GemConstant;
import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.sys.BatteryListener;
import com.valneria.gpm.gem.base.sys.DevicesInfo;
import com.valneria.gpm.gem.base.sys.Hardware;
import com.valneria.gpm.gem.base.sys.NetworkUtils;
import com.valneria.gpm.gem.base.sys.SystemInfo;
import com.valneria.gpm.gem.base.utils.AppInfoHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.gem.core.call.CallRecorder;
import com.valneria.gpm.gem.core.connect.ConnectivityTester;
import com.valneria.gpm.gem.core.game.ControllerInfo;
import com.valneria.gpm.gem.core.game.GameCollector;
import com.valneria.gpm.gem.core.login.LoginEventRecorder;
import com.valneria.gpm.gem.core.speed.SpeedTestManager;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.template.GPMModuleTemplate;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GemModule extends GPMModuleTemplate {
    /**
     * Set once by the first initContext call that gets past the context check, and never cleared,
     * so every later call returns DUPLICATE_INIT.
     */
    private AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    /**
     * Stays null until initContext starts the work thread; until then postSafeInWorkHandler drops
     * every task.
     */
    private Handler mWorkHandler = null;
    private GemReportHelper mGemReportHelper = null;
    private String mOpenId = null;
    private String mZoneId = null;
    private String mRoomIp = null;
    /**
     * Read from the "login" strategy key in init4Biz, default true; when false, step events and
     * their custom params are refused with dispatch code 0.
     */
    private boolean mLoginSwitch = true;
    private CallRecorder mCallRecorder = null;
    private AtomicBoolean mIsTimeOutDetecting = new AtomicBoolean(false);
    /**
     * Volatile so that reads off the work thread see the latest value; only tasks running on the
     * work thread assign it.
     */
    private volatile GameCollector mGameCollector = null;

    public GemModule(String moduleName, String appId, CCStrategyTemplate cc,
                     TDMReportExecStatusHelper reporter, SessionState sessionState,
                     DeviceInfoHelper helper)
    {
        super(moduleName, appId, cc, reporter, sessionState, helper);
    }

    @Override
    public int initContext(String appId, String engine, boolean debug)
    {
        // Any exception during setup returns EXCEPTION_OCCUR, which getErrorMsg has no text for
        // and reports as "unknown: " plus the code.
        try {
            if (null == mContext)
            {
                return GPMConstant.CONTEXT_IS_NULL;
            }

            // Runs before the duplicate check, so a repeated call with debug true still turns on
            // debug logging.
            if (debug) {
                enableDebugMode();
            }

            if (mIsInitialized.get()) {
                return GPMConstant.DUPLICATE_INIT;
            }
            // Marked before the rest of setup runs, so even a call that follows a failed setup
            // gets DUPLICATE_INIT.
            mIsInitialized.set(true);

            // 日志上报上报初始化, 先初始化以便后面上日志
            mGemReportHelper = new GemReportHelper(debug, this);

            // The report helper exists before the work thread and other parts, so their setup can
            // already report; the init event carries the first-run time from getCreateTimeSec.
            mGemReportHelper.reportInitEvent(getCreateTimeSec(), debug);

            // 初始化工作线程
            HandlerThread workThread = new HandlerThread("gem-work");
            workThread.start();
            // The handler must exist before init4Biz, which posts tasks to it and hands it to
            // LoginEventRecorder and CallRecorder.
            mWorkHandler = new Handler(workThread.getLooper());

            // 系统信息初始化
            init4SysInfo();

            // Installs the detector before the callback is registered below.
            ActivityLifecycleDetector.install(mContext);

            // 业务信息初始化 
            init4Biz();
            // Counted only after init4Biz has created mCallRecorder; the enableDebugMode call made
            // earlier in this method is not counted.
            recordCall("initContext");

            ActivityLifecycleDetector.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper() {
                @Override
                public void onActivityDestroyed(Activity activity) {
                    super.onActivityDestroyed(activity);
                    // Any destroyed activity stops the battery listener that init4SysInfo started.
                    BatteryListener.stopBatteryListener();
                }
            });

            return 0;
        }
        catch (Exception ignore)
        {
            return GPMConstant.EXCEPTION_OCCUR;
        }
    }

    @Override
    public void enableDebugMode()
    {
        recordCall("enableDebugMode");
        // Also routes log output to mLogActionObserver; when initContext calls this, mCallRecorder
        // does not exist yet, so that call is not counted.
        GPMLogger.enableDebugMode();
        GPMLogger.setLogObserver(mLogActionObserver);
    }

    @Override
    public void setServerInfo(String zoneId, String roomIp)
    {
        recordCall("setServerInfo");
        // Only stored; each later markLevelLoad passes the values held at that moment into its new
        // GameCollector.
        mZoneId = zoneId;
        mRoomIp = roomIp;
    }

    @Override
    public void markLevelLoad(String sceneName) {
        recordCall("markLevelLoad");
        // The finishing task is queued first, so on the single work thread the previous level's
        // collector is summarized and ended before the new one is created.
        finishLevel();

        // Both are null until initContext has run, and then no collector is created; the failure
        // is reported with dispatch code -1 under "Start".
        if (null == mContext || null == mGemReportHelper)
        {
            GPMLogger.dispatch(-1, "Start");
            GPMLogger.w("[GemModule] markLevelLoad: null == mContext || null == mGemReportHelper");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // mGameCollector is written and null-checked on the work thread, so calls queued
                // right after this one already find the new collector.
                mGameCollector = new GameCollector(mContext,
                        mCCStrategyTemplate, mDeviceInfoHelper, mGemReportHelper,
                        sceneName, mZoneId, mRoomIp);
                mGameCollector.startCollect(mFpsActionObserver);
            }
        });
    }

    private void collectFpsSync()
    {
        try
        {
            // Read once into a local so the whole summary uses one collector.
            GameCollector gameCollector = mGameCollector;
            if (gameCollector == null)
            {
                GPMLogger.w("[GemModule] collectFpsSync: null == mGameCollector");
                return;
            }

            ControllerInfo ci = gameCollector.getControllerInfo();
            List<Float> fpsList = Routine.getFpsList();
            // Returning on an empty list also keeps the average below from dividing by zero.
            if (fpsList.size() == 0 || ci == null)
            {
                GPMLogger.w("frames buffer is zero");
                return;
            }

            float fpsAvg = 0;
            // Starts high so the first sample always becomes the minimum.
            float fpsMin = 10000000;
            float fpsMax = 0;
            int underFpsThreshold1Cnt = 0;
            int underFpsThreshold2Cnt = 0;
            int underFpsThreshold3Cnt = 0;
            int heavyLagCount = 0;
            int lightLagCount = 0;
            int customLagCount = 0; //帧间差值小于断定帧跳级
            float lastFps = -1;

            StringBuilder fpsStr = new StringBuilder();
            // Fixed lag bands on the change from the previous sample: a drop of more than 10 fps
            // is heavy, and a drop of 4 to 10 is light, counting a drop of exactly 10 but not
            // exactly 4.
            int severe_fcntx = -10;
            int light_fcntx_gte =-10;
            int light_fcntx_lt = -4;

            for (float fps : fpsList)
            {
                fpsAvg += fps;
                if(fpsMin > fps) fpsMin = fps;
                if (fpsMax < fps) fpsMax = fps;

                // Each sample falls into at most one band, the first of lfps1, lfps2, lfps3 it is
                // below, checked in that order.
                if (fps < ci.lfps1)
                    underFpsThreshold1Cnt++;
                else if (fps < ci.lfps2)
                    underFpsThreshold2Cnt++;
                else if (fps < ci.lfps3)
                    underFpsThreshold3Cnt++;

                // Builds a comma-terminated list, e.g. samples 60 and 58.5 give "60.0,58.5,".
                fpsStr.append("" + fps + ",");
                // lastFps starts at -1, so the first sample has no predecessor. A sample of zero
                // or below is also never used as the base for a diff.
                if (lastFps > 0)
                {
                    float diff = fps - lastFps;
                    // Example: 60 then 45 gives a diff of -15, which is heavy; 60 then 54 gives
                    // -6, which is light; 60 then 57 gives -3, which is neither.
                    if (diff < severe_fcntx) heavyLagCount++;
                    else if (diff >= light_fcntx_gte && diff < light_fcntx_lt) lightLagCount++;
                    // Counted on its own, so one diff can add to both this count and the heavy or
                    // light count.
                    if (diff <= ci.fcntx0) customLagCount++;
                }
                lastFps = fps;

            }
            // Example: samples 60, 50 and 40 sum to 150 over 3 samples, for an average of 50.
            fpsAvg /= fpsList.size();
            // Max and min are cast to int and lose their fraction, e.g. 59.7 becomes 59.
            saveFpsSync(fpsAvg, (int) fpsMax, (int)fpsMin, fpsList.size(),
                    heavyLagCount, lightLagCount, customLagCount,
                    underFpsThreshold1Cnt, underFpsThreshold2Cnt, underFpsThreshold3Cnt,
                    fpsStr.toString());
        }
        catch (Throwable tr) {}
    }

    private void saveFpsSync(float fps_avg, int fpsMax, int fpsMin, int frameCount,
                        int heavyJitterCount, int lightJitterCount, int definedJitterCount,
                        int lt1Cnt, int lt2Cnt, int lt3Cnt, String fpsStr)
    {
        try
        {
            GameCollector gameCollector = mGameCollector;
            if (null != gameCollector)
            {
                // Called from the summary in collectFpsSync and from the caller-supplied values in
                // saveFps; it does nothing when no level is active.
                gameCollector.saveGSDKFps(fps_avg, fpsMax, fpsMin, frameCount,
                        heavyJitterCount, lightJitterCount, definedJitterCount,
                        lt1Cnt, lt2Cnt, lt3Cnt, fpsStr);
            }
        }
        catch (Throwable tr) {}
    }

    @Override
    public void markLevelFin() {
        recordCall("markLevelFin");
        // Counted here and not in markLevelLoad, which also calls finishLevel.
        finishLevel();
    }

    /**
     * markLevelFin's work, which markLevelLoad also does without counting as a markLevelFin call.
     */
    private void finishLevel() {
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // Checked on the work thread, where a level loaded just before already has its
                // collector and an earlier queued markLevelFin may have cleared it. The fps
                // summary must be saved before endCollect.
                if(null != mGameCollector){
                    collectFpsSync();
                    mGameCollector.endCollect();
                    mGameCollector = null;
                } else {
                    GPMLogger.dispatch(-1, "End");
                    GPMLogger.w("[GemModule] markLevelFin: null == mGameCollector");
                }
            }
        });
    }

    @Override
    public void saveFps(final float avg, final int max, final int min, final int ttimes, final int htimes, final int ltimes, final int custimes, final int numOfLfps1, final int numOfLfps2,final int numOfLfps3, final String fpsdots)
    {
        recordCall("saveFps");
        // The caller's own frame statistics go straight to the collector, without the calculation
        // that collectFpsSync does.
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // Checked on the work thread, where a level loaded just before already has its
                // collector.
                if (null == mGameCollector)
                {
                    GPMLogger.dispatch(-1, "saveFps");
                    GPMLogger.w("[GemModule] saveFps: null == mGameCollector");
                    return;
                }
                saveFpsSync(avg, max, min, ttimes, htimes, ltimes, custimes, numOfLfps1, numOfLfps2, numOfLfps3, fpsdots);
            }
        });
    }

    @Override
    public void saveGpuInfo(final String gpuInfo)
    {
        recordCall("saveGpuInfo");
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // Checked on the work thread, like saveFps.
                if (null == mGameCollector)
                {
                    GPMLogger.dispatch(-1, "saveGpuInfo");
                    GPMLogger.w("[GemModule] saveGpuInfo: null == mGameCollector");
                    return;
                }
                // The GPU string goes to the current level's collector only; without an active
                // level it is dropped and reported under "saveGpuInfo".
                mGameCollector.saveGSDKGpuInfo(gpuInfo);
            }
        });

    }

    @Override
    public void setOpenId(String openId) {
        recordCall("setOpenId");
        // The in-memory value is set even without a context, so getOpenId returns it in that case
        // too.
        mOpenId = openId;
        if (null == mContext)
        {
            GPMLogger.w("[GemModule] setOpenId: null == mContext");
            return;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        // Stored in the same "tri_cfg" preferences that getOpenId reads when no id is held in
        // memory; apply writes in the background.
        sharedPreferences.edit().putString("openid", openId).apply();
    }

    @Override
    public void setQulaity(int quality) {
        // Only counted; the quality value is not used.
        recordCall("setQulaity");

    }

    @Override
    public String getErrorMsg(int code) {
        recordCall("getErrorMsg");
        // Only these three codes have text; any other code, including EXCEPTION_OCCUR, gets
        // "unknown: " plus the number.
        switch (code) {
            case GPMConstant.DUPLICATE_INIT:
                return "duplicate init";
            case GPMConstant.CONTEXT_IS_NULL:
                return "context is null";
            case GPMConstant.DISABLED_BY_CC:
                return "disabled by cc";
            default:
                return "unknown: " + code;
        }
    }

    @Override
    public void postEvent(String eventName, Map<String, String> param) {
        recordCall("postEvent");
        if (null != mContext && null != mGemReportHelper) {
            if (null == param) {
                // A null map is replaced so the network fields below can still be added.
                param = CollectionCompat.createMap(2);
            }
            // These keys are added to the caller's map and overwrite any "xg" or "ldns" the caller
            // set.
            param.put("xg", DevicesInfo.getNetworkName(mContext));
            param.put("ldns", NetworkUtils.getLocalDnsServers(mContext));
            mGemReportHelper.reportEvent(eventName, param);
        }
        else
        {
            GPMLogger.w("[GemModule] setOpenId: null == mContext || null == mGemReportHelper");
            GPMLogger.dispatch(-1, "ReportEvent");
        }
    }

    @Override
    public void postEvent(String eventName, String param) {
        try {
            // Input that is null or not a JSON object throws; the exception is caught and logged,
            // and no event is posted.
            JSONObject paramJsonObj = new JSONObject(param);
            Map<String, String> paramMap = new HashMap<>();
            Iterator<String> paramKeyIterator = paramJsonObj.keys();
            while (paramKeyIterator.hasNext()) {
                String key = paramKeyIterator.next();
                // Every value becomes text with String.valueOf, e.g. a number 3 becomes "3" and a
                // nested object becomes its JSON text.
                paramMap.put(key, String.valueOf(paramJsonObj.get(key)));
            }
            postEvent(eventName, paramMap);
        } catch (Throwable tr) {
            GPMLogger.w("[GemModule] postEvent parse json failed");
        }
    }

    @Override
    public void addCustomParamsInStepEvent(final String eventCategory, final Map<String, String> eventParams) {
        recordCall("addCustomParamsInStepEvent");
        // A missing work handler or null params is reported with code -1000, while a disabled
        // login switch is reported with code 0.
        if (null == mWorkHandler || null == eventParams) {
            GPMLogger.w("[GemModule] addCustomParamsInStepEvent: null == mWorkHandler || null == eventParams");
            GPMLogger.dispatch(-1000, "SetEvent");
            return;
        }
        if (!mLoginSwitch) {
            GPMLogger.d("[GemModule] addCustomParamsInStepEvent: mLoginSwitch == false");
            GPMLogger.dispatch(0, "SetEvent");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // Runs on the work thread, where LoginEventRecorder was set up by the task that
                // init4Biz queued before any of these.
                LoginEventRecorder.addCustomParams(eventCategory, eventParams);
            }
        });
    }

    @Override
    public void addCustomParamsInStepEvent(String eventCategory, String eventParams) {
        try {
            JSONObject paramJsonObj = new JSONObject(eventParams);
            Map<String, String> paramMap = new HashMap<>();
            Iterator<String> paramKeyIterator = paramJsonObj.keys();
            while (paramKeyIterator.hasNext()) {
                String key = paramKeyIterator.next();
                paramMap.put(key, String.valueOf(paramJsonObj.get(key)));
            }
            addCustomParamsInStepEvent(eventCategory, paramMap);
        } catch (Throwable tr) {
            GPMLogger.w("[GemModule] addCustomParamsInStepEvent parse json failed");
        }
    }

    @Override
    public void addCustomParamsInGame(final Map<String, String> eventParams) {
        recordCall("addCustomParamsInGame");
        if(null == mContext || null == mGemReportHelper || null==eventParams){
            GPMLogger.dispatch(-1000, "Start");
            GPMLogger.w("[GemModule] addCustomParamsInGame: null == mContext || null == mGemReportHelper || null == eventParams");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // Goes to a static method on GameCollector, so it does not need a level to be
                // loaded.
                GameCollector.addCustomParams(eventParams);
            }
        });
    }

    @Override
    public void addCustomParamsInGame(String eventParams) {
        try {
            JSONObject paramJsonObj = new JSONObject(eventParams);
            Map<String, String> paramMap = new HashMap<>();
            Iterator<String> paramKeyIterator = paramJsonObj.keys();
            while (paramKeyIterator.hasNext()) {
                String key = paramKeyIterator.next();
                paramMap.put(key, String.valueOf(paramJsonObj.get(key)));
            }
            addCustomParamsInGame(paramMap);
        } catch (Throwable tr) {
            GPMLogger.w("[GemModule] addCustomParamsInGame parse json failed");
        }
    }

    @Override
    public void postStepEvent(final String eventCategory, final int stepId, final int status, final int code, final String msg, final String extraKey, final boolean authorize, final boolean finish) {
        recordCall("postStepEvent");
        // An event without a category or before initContext is reported with dispatch code -1
        // under "SetEvent".
        if (null == mWorkHandler || null == eventCategory) {
            GPMLogger.w("[GemModule] postStepEvent: null == mWorkHandler || null == eventCategory");
            GPMLogger.dispatch(-1, "SetEvent");
            return;
        }
        if (!mLoginSwitch) {
            GPMLogger.d("[GemModule] postStepEvent: mLoginSwitch == false");
            GPMLogger.dispatch(0, "SetEvent");
            return;
        }
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // A status of 0 is passed as success and any other value as failure.
                LoginEventRecorder.record(eventCategory, stepId, 0 == status, finish, msg, authorize);
            }
        });
    }

    @Override
    public void detectInTimeout() {
        recordCall("detectInTimeout");
        // Allows only one detection at a time. The flag is cleared on the work thread after the
        // TCP test returns or throws.
        if (mIsTimeOutDetecting.get()) {
            GPMLogger.dispatch(-1, "DetectInTimeout");
            GPMLogger.w("[GemModule] detectInTimeout: mIsTimeOutDetecting == true");
            return;
        }
        mIsTimeOutDetecting.set(true);
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dispatch code of 0 is sent only when the test returns normally; if it
                    // throws, the work-handler wrapper logs the throwable.
                    SpeedTestManager.testTcpSpeed();
                    GPMLogger.dispatch(0, "DetectInTimeout");
                } finally {
                    mIsTimeOutDetecting.set(false);
                }
            }
        });
    }

    private int getCreateTimeSec() {
        // Reads the first-run time in seconds from "tri_cfg", so the same value comes back on
        // every start after the first one.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        int createTimeSec = sharedPreferences.getInt("create_time", GemConstant.APP_CREATE_TIME_SEC_DEFAULT_VALUE);
        // The default value marks a first run: the current time is saved and returned, and later
        // calls read that saved time back.
        if (GemConstant.APP_CREATE_TIME_SEC_DEFAULT_VALUE == createTimeSec) {
            // Milliseconds are converted to whole seconds before the cast to int.
            int curTimeSec = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            sharedPreferences.edit().putInt("create_time", curTimeSec).apply();
            createTimeSec = curTimeSec;
        }
        return createTimeSec;
    }

    private void init4SysInfo() {
        DevicesInfo.startMobileSignalListener(mContext);
        BatteryListener.startBatteryListener(mContext);
        Hardware.init(mContext, mDeviceInfoHelper);
    }

    private void init4Biz() {
        try {
            // 登录小模块初始化
            mLoginSwitch = mCCStrategyTemplate.getBool("login", true);
            postSafeInWorkHandler(new Runnable() {
                @Override
                public void run() {
                    // Queued on the work thread, so this setup runs before any login task that a
                    // later public call queues.
                    LoginEventRecorder.init(mWorkHandler, new LoginEventRecorder.ReportHints() {
                        @Override
                        public void needReport(String eventCategory, Map<String, String> loginInfo) {
                            // Sized for the caller's entries plus the fixed fields added below.
                            Map<String, String> loginReportInfo = CollectionCompat.createMap(loginInfo.size() + 12);
                            loginReportInfo.putAll(loginInfo);
                            GPMLogger.i("[loginInfo] " + loginInfo.toString());
                            loginReportInfo.put("version", "8.0.16.2.2.12");
                            loginReportInfo.put("devices", "-1");
                            loginReportInfo.put("wifi_rssi", String.valueOf(DevicesInfo.getWifiRssi(mContext)));
                            loginReportInfo.put("gate_delay", "-1");
                            loginReportInfo.put("wifi_speed", String.valueOf(DevicesInfo.getWifiLinkSpeed(mContext)));
                            loginReportInfo.put("free_storage", String.valueOf(SystemInfo.getFreeExternalStorage(mContext)));
                            loginReportInfo.put("total_storage", String.valueOf(SystemInfo.getTotalExternalStorage(mContext)));
                            loginReportInfo.put("signal_level", String.valueOf(DevicesInfo.getSignalLevel()));
                            loginReportInfo.put("xg", DevicesInfo.getNetworkName(mContext));
                            loginReportInfo.put("totalmem", String.valueOf(SystemInfo.getTotalMemory(mContext)));
                            loginReportInfo.put("ldns", NetworkUtils.getLocalDnsServers(mContext));
                            loginReportInfo.put("AppChannel", String.valueOf(AppInfoHelper.getTdmChannelId(mContext)));
                            // The report name is built from the category, e.g. "login" becomes
                            // "gsdk_report_login".
                            String eventName = "gsdk_report_" + eventCategory;
                            // Skipped while the report helper is null, so nothing is sent in that
                            // case.
                            if (mGemReportHelper != null)
                                mGemReportHelper.reportEvent(eventName, loginReportInfo);
                        }
                    });
                }
            });

            // 通话小模块初始化
            mCallRecorder = new CallRecorder(mWorkHandler, mGemReportHelper, CallRecorder.DEFAULT_CALL_REPORT_INTERVAL_MILLS);
            // Created with its default interval, then changed to the "mode_freq" strategy value,
            // which is given in seconds.
            int callReportIntervalSec = mCCStrategyTemplate.getInt("mode_freq", GemConstant.LoginConfig.CALL_REPORT_INTERVAL_SEC_DEFAULT_VALUE);
            // Multiplying by 1000L does the math in long, so 60 seconds becomes 60000 ms and large
            // values do not overflow int.
            mCallRecorder.setCallReportIntervalMills(callReportIntervalSec * 1000L);

            // 测速小模块初始化
            String tcpDetectTargets = mCCStrategyTemplate.getString("tcp", "", "");
            String udpDetectTargets = mCCStrategyTemplate.getString("udp", "", "");
            SpeedTestManager.init(mContext, mGemReportHelper, tcpDetectTargets, udpDetectTargets);
            postSafeInWorkHandler(new Runnable() {
                @Override
                public void run() {
                    // The channel is read on the work thread, with "down" as the default; the test
                    // then starts on that thread.
                    String startDetectChannel = mCCStrategyTemplate.getString("up_protocol", "down", "down");
                    SpeedTestManager.startTest(startDetectChannel);
                }
            });

            // 连通小模块初始化
            ConnectivityTester connectivityTester = new ConnectivityTester(mCCStrategyTemplate, mGemReportHelper);
            // Runs on the thread that called initContext, not on the work thread.
            connectivityTester.testConnectivity();
        } catch (Exception e) {
            GPMLogger.e("[GemModule] init4Biz: exception:" + e);
        }
    }

    public String getOpenId() {
        // Loads and caches the id only once; the fallback "UNKNOWN" is cached too and stays until
        // setOpenId replaces it.
        if (null == mOpenId) {
            if (null == mContext) {
                mOpenId = "UNKNOWN";
            } else {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
                mOpenId = sharedPreferences.getString("openid", "UNKNOWN");
            }
        }
        return mOpenId;
    }

    /**
     * Counts one public API call for the call statistics; calls before initContext are not counted.
     * The JSON overloads count through the Map ones they hand on to.
     */
    private void recordCall(String name) {
        // Read into a local once, so the null check and the call use the same recorder.
        CallRecorder callRecorder = mCallRecorder;
        if (null != callRecorder) {
            callRecorder.record(name);
        }
    }

    public void postSafeInWorkHandler(final Runnable runnable) {
        // Before initContext the handler is null and the task is dropped without any log.
        if (mWorkHandler != null) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable tr) {
                        GPMLogger.e("[GemModule] postSafeInWorkHandler: exception:" + tr);
                    }
                }
            });
        }
    }
}
