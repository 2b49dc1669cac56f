/*
 * Reports the module, and every feature name including unknown or misspelled ones, as enabled.
 */
package com.valneria.gpm.cloudcontrol;

import com.valneria.gpm.template.CCStrategyTemplate;

public class GPMCCStrategy extends CCStrategyTemplate {
    @Override
    public boolean checkModuleEnabled() {
        return true;
    }

    @Override
    public boolean isFeatureEnabled(String featureName) {
        return true;
    }
}
