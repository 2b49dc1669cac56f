/*
 * Decides the Gem module's switches by reading named boolean settings through the inherited
 * getBool, each with a fallback taken from GemConstant.FeatureConfig. isFeatureEnabled maps
 * feature names onto those settings. A fixed set of names is always on and another is always off.
 * Names it does not list return false without logging.
 */
package com.valneria.gpm.cloudcontrol;

import com.valneria.gpm.constants.GemConstant;
import com.valneria.gpm.template.CCStrategyTemplate;

public class GemCCStrategy extends CCStrategyTemplate {
    @Override
    public boolean checkModuleEnabled() {
        // Reads the "gem" switch, falling back to true.
        return getBool(GemConstant.FeatureConfig.GEM_SWITCH_NAME, GemConstant.FeatureConfig.GEM_SWITCH_DEFAULT_VALUE);
    }

    @Override
    public boolean isFeatureEnabled(String featureName) {
        boolean retFeatureEnable = false;
        // A null name throws NullPointerException from the String switch.
        switch (featureName) {
            case "INIT":
                retFeatureEnable = getBool(GemConstant.FeatureConfig.GEM_INIT_SWITCH_NAME, GemConstant.FeatureConfig.GEM_INIT_SWITCH_DEFAULT_VALUE);
                break;
            case "POST_STEP_EVENT":
                // POST_STEP_EVENT reads the gem_set_event setting.
                retFeatureEnable = getBool(GemConstant.FeatureConfig.GEM_LOGIN_RECORD_SWITCH_NAME, GemConstant.FeatureConfig.GEM_LOGIN_RECORD_SWITCH_DEFAULT_VALUE);
                break;
            case "POST_EVENT":
                retFeatureEnable = getBool(GemConstant.FeatureConfig.GEM_CUS_REPORT_EVENT_SWITCH_NAME, GemConstant.FeatureConfig.GEM_CUS_REPORT_EVENT_SWITCH_DEFAULT_VALUE);
                break;
            case "DETECH_IN_TIMEOUT":
                retFeatureEnable = getBool(GemConstant.FeatureConfig.GEM_DETECT_IN_TIMEOUT_SWITCH_NAME, GemConstant.FeatureConfig.GEM_DETECT_IN_TIMEOUT_SWITCH_DEFAULT_VALUE);
                break;

            // The level marks and SAVE_FPS all share the gem_start setting, so turning it off
            // disables all four.
            case "MARK_LEVEL_FIN":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_LOAD":
            case "SAVE_FPS":
                retFeatureEnable = getBool(GemConstant.FeatureConfig.GEM_GAME_COLLECT_SWITCH_NAME, GemConstant.FeatureConfig.GEM_GAME_COLLECT_SWITCH_DEFAULT_VALUE);
                break;

            //始终开启的接口
            case "ENABLED_DEBUG_MODE":
            case "SET_SERVERINFO":
            case "SET_OPENID":
                retFeatureEnable = true;
                break;

            //不支持的接口
            case "POST_VALUE_XX":
            case "POST_FRAME":
            case "POST_TRACK_STATE":
            case "SET_QUALITY":
            case "DEF_DCLS":
            case "POST_NETWORK_LATENCY":
            case "SET_VERSION_IDEN":
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC":
            case "TAG_FUNC":
                // These give the same false as the default branch.
                retFeatureEnable = false;
                break;
            default:
                break;
        }
        return retFeatureEnable;
    }
}
