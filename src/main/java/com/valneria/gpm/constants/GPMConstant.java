/*
 * Collects fixed keys, names, integer result codes and an engine-type enum. The strings and ints
 * are compile-time constants, so code using them gets the values inlined and must be recompiled
 * after a change.
 */
package com.valneria.gpm.constants;

public class GPMConstant {
    public static final String BUGLU_KEY           = "YOUR_BUGLY_APP_ID";
    public static final String BUGLY_SDK_INFO = "BuglySdkInfos";

    public static final String TRI_UUID_STR         = "tri_uuid_str";
    public static final String TRI_UUID_LOW         = "tri_uuid_low";
    public static final String TRI_UUID_HIGH        = "tri_uuid_high";
    public static final String TRI_UUID_LINKED      = "tri_linked_uuid";
    public static final String TRI_UUID             = "tri_uuid";

    public static final String TRI_CFG_NAME         = "tri_cfg";
    public static final String GPM_SO_NAME          = "GPM";
    public static final String TRI_GEM_CONTROL_LOCAL_SP_NAME = "tri_gem_control_sp";

    public static final int DUPLICATE_INIT         = 10001; //重复初始化
    public static final int CONTEXT_IS_NULL        = 10002; //上下文为空
    public static final int DISABLED_BY_CC         = 10003; // 被CC管控拒绝
    public static final int EXCEPTION_OCCUR        = 10004; //发生异常情况

    /**
     * Ordinals follow declaration order, from none as 0 to Cocos2dx as 3, so reordering changes
     * ordinal(). Name lookups depend on the exact spelling, including lowercase none and UnReal.
     */
    public enum EngineType {
        none,
        Unity,
        UnReal,
        Cocos2dx
    }

}
