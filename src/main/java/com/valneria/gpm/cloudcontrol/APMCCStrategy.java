/*
 * Holds the APM module's cloud-control switches and sampling intervals, and answers queries about
 * them. When the standalone build flag is set, the constructor first has the standalone CC helper
 * post its cached values. It then hands this object to GPMNativeHelper.initNativeCCStrategy, and
 * each field keeps its declared default unless that call changes it. After construction,
 * checkModuleEnabled and isFeatureEnabled read the boolean fields and the getters return the
 * intervals. resetEnabledQualcommGfx can only clear its switch, never set it.
 */
package com.valneria.gpm.cloudcontrol;

import android.content.Context;

import com.valneria.gpm.BuildConfig;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.standalonecc.CC;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.utils.GPMLogger;

import java.lang.reflect.Field;

/**
 * Every feature flag defaults to false, so a field the native initialisation leaves untouched
 * reports its feature as off.
 */
public class APMCCStrategy extends CCStrategyTemplate {

    // -----------------将以下属性进行native映射传递，注意参数类型！！！----------------------------------------
    // 模块开关规则
    private boolean mEnabledModule         = false;
    // 功能标识
    private boolean mEnabledInitFunc       = false;
    /**
     * Answers all three level-marking names in isFeatureEnabled: MARK_LEVEL_LOAD,
     * MARK_LEVEL_LOAD_COMPLETED and MARK_LEVEL_FIN.
     */
    private boolean mEnabledLevelFunc      = false;
    /**
     * Answers FEATURE_CHECK_DECLS_BY_STRING, CHECK_DECLS_BY_QCC and CHECK_DECLS_BY_QCC_SYNC
     * together.
     */
    private boolean mEnabledDCLSFunc       = false;
    /**
     * Answers the POST_EVENT name.
     */
    private boolean mEnabledDyeingEventFunc    = false;
    private boolean mEnabledStepEventFunc = false;
    private boolean mEnabledPostValueXXFunc= false;
    private boolean mEnabledTagFunc        = false;
    private boolean mEnabledExtTagFunc     = false;
    private boolean mEnabledPostFrameFunc    = false;
    private boolean mEnabledDebugModeFunc     = false;
    private boolean mEnabledExternalFlashFunc = false;
    // android 新增规则
    private boolean mEnabledLifeCycle = false;
    private boolean mEnabledBroadcastReceiver = false;
    private boolean mEnabledLaunchMsg = false;
    private boolean mEnableLocalSettle = false;
    /**
     * Answers X86_OPEN_COLLECT.
     */
    private boolean mExnableArchx86 = false;
    private boolean mEnabledLowMemStateReport = false;
    private boolean mEnabledProcessAliveMonitor = false;
    private boolean mEnabledThermalStatusChange = false;
    /**
     * resetEnabledQualcommGfx can clear this later but can never set it.
     */
    private boolean mEnabledQualcommGfx = false;
    /**
     * Answers TRACE_THREAD.
     */
    private boolean mEnableJankStackTrace = false;
    /**
     * The getters return these intervals with no range check, so zero or a negative value reaches
     * callers unchanged. The constructor's info log prints only the first three.
     */
    private int mPssIntervals = 8;
    private int mBatteryIntervals = 2;
    private int mNetTrafficIntervals = 1;
    private int mOomMemFactorIntervals = 2;
    private int mFreshRateIntervals = 10;

    /**
     * Suppresses the raw Class warning raised by the debug dump below.
     */
    @SuppressWarnings("rawtypes")
    public APMCCStrategy(boolean debug, Context context) {
        // The standalone flavour posts the cached cloud-control file first, so the native call
        // below sees its values.
        if (BuildConfig.standalone) {
            CC.getInstance().initNativeCCStrategyByStandalone(context);
        }
        // native函数调用
        GPMNativeHelper.initNativeCCStrategy(this);
        // 打印CC数据
        if (debug) {
            // getDeclaredFields covers only the fields declared in this class, not those of
            // CCStrategyTemplate.
            Class claz = APMCCStrategy.class;
            Field[] fields = claz.getDeclaredFields();
            if (fields != null) {
                for (Field f : fields) {
                    try {
                        String name = f.getName();
                        // Reading private fields works without setAccessible because the caller is
                        // the declaring class. Every field is a primitive, so the boxed value is
                        // never null.
                        String value = f.get(this).toString();
                        GPMLogger.d("CC VLAUE: " + name +"  " + value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Logs at info level whether or not debug is on. With the defaults untouched it prints
        // "intervals:  8 2 1  ".
        GPMLogger.i(String.format("intervals:  %d %d %d  ", mPssIntervals, mBatteryIntervals, mNetTrafficIntervals));
    }


    // 根据后台规则判断模块是否开启
    @Override
    public boolean checkModuleEnabled() {
        // False by default, so the module stays off unless native initialisation sets it.
        return mEnabledModule;
    }


    // 根据后台规则判断功能是否开启
    @Override
    public boolean isFeatureEnabled(String featureName) {
        // Stays false for any name that is not matched below.
        boolean retFeatureEnable = false;
        // The String switch matches exactly and case-sensitively, so callers must pass keys as
        // spelled here, such as BOARDCAST_RECEIVER. A null name throws NullPointerException.
        switch (featureName) {
            case "INIT":
                retFeatureEnable = mEnabledInitFunc;
                break;
            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN":
                retFeatureEnable = mEnabledLevelFunc;
                break;
            case "FEATURE_CHECK_DECLS_BY_STRING":
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC":
                retFeatureEnable = mEnabledDCLSFunc;
                break;
            case "TAG_FUNC":
                retFeatureEnable = mEnabledTagFunc;
                break;
            case "EXT_TAG_FUNC":
                retFeatureEnable = mEnabledExtTagFunc;
                break;
            case "POST_EVENT":
                retFeatureEnable = mEnabledDyeingEventFunc;
                break;
            case "POST_STEP_EVENT":
                retFeatureEnable = mEnabledStepEventFunc;
                break;
            case "POST_VALUE_XX":
                retFeatureEnable = mEnabledPostValueXXFunc;
                break;
            case "POST_FRAME":
                retFeatureEnable = mEnabledPostFrameFunc;
                break;
            case "ENABLED_DEBUG_MODE":
                retFeatureEnable = mEnabledDebugModeFunc;
                break;
            case "EXTERNAL_FLASH":
                retFeatureEnable = mEnabledExternalFlashFunc;
                break;
            case "LIFECYCLE":
                retFeatureEnable = mEnabledLifeCycle;
                break;
            case "BOARDCAST_RECEIVER":
                retFeatureEnable = mEnabledBroadcastReceiver;
                break;
            case "LAUNCH_MSG":
                retFeatureEnable = mEnabledLaunchMsg;
                break;
            case "LOCAL_SETTLE":
                retFeatureEnable = mEnableLocalSettle;
                break;
            case "X86_OPEN_COLLECT":
                retFeatureEnable = mExnableArchx86;
                break;
            case "LOW_MEM_STATE_REPORT":
                retFeatureEnable = mEnabledLowMemStateReport;
                break;
            case "PROCESS_ALIVE_MONITOR":
                retFeatureEnable = mEnabledProcessAliveMonitor;
                break;
            case "THERMAL_STATUS_CHANGE":
                retFeatureEnable = mEnabledThermalStatusChange;
                break;
            case "QUALCOMM_GFX":
                retFeatureEnable = mEnabledQualcommGfx;
                break;
            case "TRACE_THREAD":
                retFeatureEnable = mEnableJankStackTrace;
                break;

            // 以下接口，定义返回为true：POST_TRACK_STATE, DEF_DCLS, SET_OPENID, SET_QUALITY,POST_NETWORK_LATENCY, SET_VERSION_IDEN
            case "POST_TRACK_STATE":
            // These names return true no matter what native initialisation set.
            case "DEF_DCLS":
            case "SET_OPENID":
            case "SET_QUALITY":
            case "POST_NETWORK_LATENCY":
            case "SET_VERSION_IDEN":
                retFeatureEnable = true;
                break;
            // 以下接口，定义返回为false：DETECH_IN_TIMEOUT, SET_SERVERINFO
            case "DETECH_IN_TIMEOUT":
            // These return false without logging, unlike unknown names.
            case "SET_SERVERINFO":
                retFeatureEnable = false;
                break;
            default:
                // An unknown name is logged as an error and then returns false.
                GPMLogger.e("cannot find target rule: " + featureName);
                break;
        }
        return retFeatureEnable;
    }


    //-------------------------注意，以下参数为函数值相关---------------------------------------------

    public int getPssIntervals(){
        // Each interval getter returns the value set by native initialisation, or the declared
        // default.
        return mPssIntervals;
    }

    public int getBatteryIntervals(){
        return mBatteryIntervals;
    }

    public int getNetTrafficIntervals(){
        return mNetTrafficIntervals;
    }

    public int getOomMemFactorIntervals() {
        return mOomMemFactorIntervals;
    }

    public int getFreshRateIntervals(){
        return mFreshRateIntervals;
    }

    // 与传入的开关同时控制QualcommGfx，两个开关都开才能用gfx
    public void resetEnabledQualcommGfx(boolean autoSwitch) {
        // A boolean AND can only clear the flag: true &= false gives false, and once it is false a
        // later call with true leaves it false.
        mEnabledQualcommGfx &= autoSwitch;
    }
}
