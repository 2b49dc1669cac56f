/*
 * Abstract base for a monitoring module that subclasses fill in. The constructor stores the shared
 * collaborators it is given and builds four message observers, each with its own event name. Six
 * operations are abstract and must be implemented: initContext, enableDebugMode, markLevelLoad,
 * markLevelFin, setOpenId and getErrorMsg. Every other hook does nothing by default, and the three
 * checkDCLS methods return 0 unless overridden. addLifeCycleCallbacks reads the context field, so
 * setContext must run before it.
 */
package com.valneria.gpm.template;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.valneria.gpm.messageobserver.GeneralObserver;
import com.valneria.gpm.messageobserver.IMessageObserver;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.utils.ApplicationProvider;
import com.valneria.gpm.utils.DeviceInfoHelper;

import java.util.Map;

public abstract class GPMModuleTemplate {

    /**
     * Holds the application context set by setContext. It stays null until that call, because the
     * constructor does not set it.
     */
    protected Context mContext;

    protected String mModuleName;

    protected CCStrategyTemplate mCCStrategyTemplate;

    protected TDMReportExecStatusHelper mTdmReporterExecStatusHelper;

    protected String mAppId;

    protected SessionState mSessionState;

    protected DeviceInfoHelper mDeviceInfoHelper;

    /**
     * Created once per instance in the constructor. They are protected so subclasses can reach
     * them, and nothing in this class reads them.
     */
    protected IMessageObserver mMarkLevelActionObserver;
    protected IMessageObserver mSetQualityActionObserver;
    protected IMessageObserver mLogActionObserver;
    protected IMessageObserver mFpsActionObserver;

    /**
     * Stores each argument as given, with no null checks. The context is not among them and must
     * be supplied later through setContext.
     */
    public GPMModuleTemplate(String moduleName, String appId, CCStrategyTemplate ccStrategy, TDMReportExecStatusHelper tdmReporterHelper, SessionState sessionState, DeviceInfoHelper deviceInfoHelper) {
        mModuleName = moduleName;
        mAppId = appId;
        mCCStrategyTemplate = ccStrategy;
        mTdmReporterExecStatusHelper = tdmReporterHelper;
        this.mSessionState = sessionState;
        this.mDeviceInfoHelper = deviceInfoHelper;
        mMarkLevelActionObserver = new GeneralObserver("GPMOnMarkLevelLoad", true);
        mSetQualityActionObserver = new GeneralObserver("GPMOnSetQuality", true);
        mLogActionObserver = new GeneralObserver("GPMOnLog", true);
        mFpsActionObserver = new GeneralObserver("GPMOnFpsNotify", true);
    }

    /**
     * The argument must not be null, because getApplicationContext is called on it directly.
     */
    public void setContext(Context context) {
        // 防止activity引用被持有，context取application context
        this.mContext = context.getApplicationContext();
    }

    public String getModuleName() {
        return mModuleName;
    }

    /**
     * The annotation marks the method as needing API 14, the level where
     * registerActivityLifecycleCallbacks first exists on Application.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void addLifeCycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        // This uses mContext, so before setContext the lookup is made with null. When no
        // Application is found, the callbacks are dropped without any error.
        final Application app = ApplicationProvider.get(this.mContext);
        if (null != app) {
            app.registerActivityLifecycleCallbacks(callbacks);
        }
    }

    /**
     * The int result is a status code whose meaning each subclass defines; getErrorMsg is the
     * matching place to turn a code into text.
     */
    public abstract int initContext(String appId, String engine, boolean debug);

    public abstract void enableDebugMode();

    /**
     * Optional hook, and the empty body makes it a no-op for modules that skip it. The same holds
     * for every non-abstract void method below.
     */
    public void setServerInfo(String zoneId, String roomId) {
    }

    public abstract void markLevelLoad(String sceneName);

    public void markLevelLoadCompleted() {
    }

    public abstract void markLevelFin();

    public abstract void setOpenId(String openId);

    public void setQulaity(int quality) {
    }

    public abstract String getErrorMsg(int errorCode);

    public void saveFps(float fpsAvg, int fpsMax, int fpsMin, int ttimes, int hTimes, int lTimes, int custimes, int numOfLfps1, int numOfLfps2, int numOfLfps3, String fpsQueue) {
    }

    public void saveGpuInfo(String gpuInfo) {
    }

    public void postEvent(String eventMsg, Map<String, String> customInfo) {
    }

    public void postEvent(final String eventMsg, String customInfoStr) {
    }

    public void postDyeingEvent(int eventNo, String customInfo) {
    }

    public void addCustomParamsInStepEvent(String eventCategory, Map<String, String> customInfo) {
    }

    public void addCustomParamsInStepEvent(String eventCategory, String customInfoStr) {
    }

    public void addCustomParamsInGame(Map<String, String> customInfo) {
    }

    public void addCustomParamsInGame(String customInfoStr) {

    }

    public void postStepEvent(final String eventCategory, final int stepId, final int status, final int code, final String msg, final String extraKey, final boolean authorize, final boolean finish) {
    }

    public void linkStepEventSession(String category) {
    }

    public void detectInTimeout() {
    }

    public void postCoordinates(float posX, float posY, float posZ, float directionX, float directionY, float directionZ) {
    }

    /**
     * This default of 0 is shared by checkDCLSByQcc and checkDCLSByQccSync, so a module that
     * overrides none of the three gives the same result for every query.
     */
    public int checkDCLSByString(String configName, String vendor, String renderer, String json) {
        return 0;
    }

    public int checkDCLSByQcc(String configName, String vendor, String renderer) {
        return 0;
    }

    public int checkDCLSByQccSync(String configName, String vendor, String renderer) {
        return 0;
    }

    public void postNetLatency(int netLatency) {
    }

    public void setDefinedDeviceClass(int deviceClass) {
    }

    public void beginTag(String tagName) {
    }

    public void endTag() {
    }

    public void setVersionIden(String version) {
    }

    public void beignExclude() {
    }

    public void endExclude() {
    }

    public void setEngineMetaInfo(int engine, String engineVersion, int graphicsApi, String vendor, String render, String version, int graphicsMemSize, int graphicsMT, int supportRendertargetCount, int isOpenGLES) {
    }

    public void beginExtTag(String tagName) {
    }

    public void endExtTag(String tagName) {
    }

    public void syncServerTime(long timeStamp) {
    }

    public void setTargetFramerate(int targetFps) {
    }


    /**
     * Returns the very strategy object passed to the constructor, not a copy, so callers share it
     * with this module.
     */
    public CCStrategyTemplate getCCStrategy() {
        return mCCStrategyTemplate;
    }


}
