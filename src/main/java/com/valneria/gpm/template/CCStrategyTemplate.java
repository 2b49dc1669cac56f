/*
 * Defines the feature-name keys and configuration getters shared by strategy subclasses.
 * Subclasses decide whether the module and each named feature are switched on through
 * checkModuleEnabled and isFeatureEnabled. The typed getters are final and each one calls the
 * matching CC service method in GPMNativeHelper, passing the key and the caller's default. As a
 * result, every subclass reads configuration through the same calls.
 */
package com.valneria.gpm.template;

import com.valneria.gpm.jni.GPMNativeHelper;

public abstract class CCStrategyTemplate {

	/**
	 * These are plain string keys for isFeatureEnabled. Callers and subclasses must agree on the
	 * exact strings, so changing a value here changes the key that every lookup uses.
	 */
	public static final String FEATURE_EXTERNAL_FLASH = "EXTERNAL_FLASH";
	public static final String FEATURE_LIFECYCLE = "LIFECYCLE";
	public static final String FEATURE_BOARDCAST_RECEIVER = "BOARDCAST_RECEIVER";
	public static final String FEATURE_LAUNCHMSG = "LAUNCH_MSG";
	public static final String FEATURE_SAVE_FPS = "SAVE_FPS";
	public static final String FEATURE_LOCAL_SETTLE = "LOCAL_SETTLE";
	public static final String FEATURE_X86_OPEN_COLLECT = "X86_OPEN_COLLECT";

	public static final String FEATURE_LOW_MEM_STATE_REPORT = "LOW_MEM_STATE_REPORT";
	public static final String FEATURE_PROCESS_ALIVE_MONITOR = "PROCESS_ALIVE_MONITOR";
	public static final String FEATURE_THERMAL_STATUS_CHANGE = "THERMAL_STATUS_CHANGE";

	// 高通gfx库扩展功能开关
	public static final String FEATURE_QUALCOMM_GFX = "QUALCOMM_GFX";
	public static final String FEATURE_TRACE_THREAD = "TRACE_THREAD";

	/**
	 * This is the module-wide switch, which subclasses implement separately from the per-feature
	 * answers of isFeatureEnabled.
	 */
	public abstract boolean checkModuleEnabled();

	/**
	 * Expects one of the FEATURE_ names. What an unknown name returns is decided entirely by the
	 * subclass.
	 */
	public abstract boolean isFeatureEnabled(String featureName);

	/**
	 * These keys are named after entry points such as initialisation, level marks, quality, openId
	 * and event or frame posting.
	 */
	public static final String FEATURE_INIT = "INIT";
	public static final String FEATURE_ENABLED_DEBUG_MODE = "ENABLED_DEBUG_MODE";
	public static final String FEATURE_SET_SERVERINFO = "SET_SERVERINFO";
	public static final String FEATURE_MARK_LEVEL_LOAD = "MARK_LEVEL_LOAD";
	public static final String FEATURE_MARK_LEVEL_LOAD_COMPLETED = "MARK_LEVEL_LOAD_COMPLETED";
	public static final String FEATURE_MARK_LEVEL_FIN = "MARK_LEVEL_FIN";
	public static final String FEATURE_SET_OPENID = "SET_OPENID";
	public static final String FEATURE_SET_QUALITY = "SET_QUALITY";
	public static final String FEATURE_POST_EVENT = "POST_EVENT";
	public static final String FEATURE_POST_STEP_EVENT = "POST_STEP_EVENT";
	public static final String FEATURE_DETECH_IN_TIMEOUT = "DETECH_IN_TIMEOUT";
	public static final String FEATURE_POST_VALUE_XX = "POST_VALUE_XX";
	public static final String FEATURE_POST_NETWORK_LATENCY = "POST_NETWORK_LATENCY";
	public static final String FEATURE_POST_FRAME = "POST_FRAME";
	public static final String FEATURE_POST_TRACK_STATE = "POST_TRACK_STATE";

	public static final String FEATURE_CHECK_DECLS_BY_QCC = "CHECK_DECLS_BY_QCC";
	public static final String FEATURE_CHECK_DECLS_BY_STRING = "FEATURE_CHECK_DECLS_BY_STRING";
	public static final String FEATURE_CHECK_DECLS_BY_QCC_SYNC = "CHECK_DECLS_BY_QCC_SYNC";
	public static final String FEATURE_DEF_DCLS = "DEF_DCLS";

	public static final String FEATURE_TAG_FUNC = "TAG_FUNC";
	public static final String FEATURE_EXT_TAG_FUNC = "EXT_TAG_FUNC";
	public static final String FEATURE_SET_VERSION_IDEN = "SET_VERSION_IDEN";

	/**
	 * Final, so subclasses cannot change where values come from: each getter hands key and defVal
	 * unchanged to GPMNativeHelper.
	 */
	public final int getInt(String key, int defVal) {
		return GPMNativeHelper.getIntByCCService(key, defVal);
	}

	public final long getLong(String key, long defVal) {
		return GPMNativeHelper.getLongByCCService(key, defVal);
	}

	public final double getDouble(String key, double defVal) {
		return GPMNativeHelper.getDoubleByCCService(key, defVal);
	}

	public final boolean getBool(String key, boolean defVal) {
		return GPMNativeHelper.getBoolByCCService(key, defVal);

	}

	public final String getString(String key, String json, String defVal) {
		return GPMNativeHelper.getStringByCCService(key, defVal);
	}

}
