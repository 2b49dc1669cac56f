/*
 * Holds two compile-time string constants, inlined into any class that uses them, so those classes
 * must be recompiled after a change.
 */
package com.valneria.gpm.constants;

public class APMConstant {
    // cc配置文件名
    public final static String APM_CFG_NAME = "apm_cfg";
    // 应用版本字段键名
    public final static String APM_CFG_APPVERSION  = "APP_VERSION";
}
