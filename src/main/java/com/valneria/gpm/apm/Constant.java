/*
 * Gathers the shared string and number constants of the apm package: error markers, preference
 * file names and keys, activity lifecycle codes and type selectors. Other classes use them as keys
 * and codes, so changing a value changes what is stored or sent elsewhere.
 */
package com.valneria.gpm.apm;

public class Constant {
    public static final String STR_ERROR = "N/A";
    public static final int INT_ERROR = -1;

    // qcc
    public static final String QCC_CDN_URL_DOM_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0LnFxLmNvbS9jdWJlL2NvbS9hcG1jYy8=";
    public static final String QCC_CDN_URL_OVERSEA_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0Lm5ldC9jdWJlL2NvbS9hcG1jYy8=";
    public static final String QCC_PREPUB_CDN_URL_DOM_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0LnFxLmNvbS9jdWJlL2NvbS9hcG1jYy9QUkVfUFVCXw==";
    public static final String QCC_PREPUB_CDN_URL_OVERSEA_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0Lm5ldC9jdWJlL2NvbS9hcG1jYy9QUkVfUFVCXw==";
    public static final String APM_STANDALONE_SUFFIX = "_new";
    public static final String APM_STANDALONE_CC = "apm_standalone_cc";
    public static final String APM_STANDALONE_CC_MANIFEST = "VALNERIA.CC_URL";

    public static final String QUALITY_CONTROL_PREFIX = "QCC_";
    public static final String APM_QCC_WORKING = "apm_qcc";
    public static final String APM_QCC_FINAL_FALLBACK = "apm_qcc_finally";
    public static final String APM_QCC_FILENAME_PRE_DOWNLOAD = "apm_qcc_preonce";
    public static final String APM_QCC_FILENAME_PRE_DOWNLOAD_CACHE = "apm_qcc_preonce_cache";
    public static final String APM_USER_NAME_KEY = "apm_user_name";
    public static final String APM_QCC_GRAY_KEY = "qcc_gray";
    public static final String APM_USERNAME_DEFAULT_VALUE = "APM_HN";

    // 测试模式
    public final static String APM_T_MODE = "__apmtmode";

    // for vendor & gfxrender
    public final static String APM_GPU_FILE = "/data/local/tmp/__apm_gpu";
    /**
     * Preference keys under which EngineMetaInfoHandler caches GPU vendor, renderer and version in
     * the apm_cfg file; the read and write sides must use the same keys or the cache is never
     * found.
     */
    public static final String APM_CFG_GPU_VENDOR = "gpuvendor";
    public static final String APM_CFG_GPU_RENDERER = "gpurender";
    public static final String APM_CFG_GPU_VERSION = "gpuversion";
    /**
     * Placeholder for an unknown GPU string; GpuInfo.isValid treats any field equal to it as
     * missing.
     */
    public static final String APM_CFG_GPU_NA = "NA";
    public static final String APM_CFG_VERSION_CHECK = "apm_version_check";

    public final static int MAX_NESTED_TAG = 8;

    /**
     * Codes posted to native code by LifeCycleMgr for each activity callback; stopped is 6 while
     * destroyed is 5, so the numbers do not follow lifecycle order.
     */
    public final static int ACTIVITY_CREATED = 1;
    public final static int ACTIVITY_START = 2;
    public final static int ACTIVITY_RESUMED = 3;
    public final static int ACTIVITY_PAUSED = 4;
    public final static int ACTIVITY_DESTROYED = 5;
    public final static int ACTIVITY_STOPPED = 6;

    public static final int BATTREY_INFO_TYPE_NOTIFICATION = 1;

    public static final int BATTREY_INFO_TYPE_MANUAL = 2;

    public static final int NETWORK_APP = 1;

    public static final int NETWORK_DEVICE = 2;

    public static final String QCC_PRE_PUB = "QCC_PRE_PUB";
	
    // qcc cache内存字段
    public static String QCC_CACHE_FILE_SP = "apm_qcc_cache_sp";
    public static String QCC_CACHE_VERSION_KEY = "apm_qcc_cache_version";
    public static int CC_MAX_SEED_VALUE = 10000;
}
