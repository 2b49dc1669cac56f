/*
 * Builds one native report per event. The given string pairs are added to a TDMReportHelper,
 * followed by the player's open id read from the GEM module at send time, and the helper is then
 * sent and released.
 */
package com.valneria.gpm.gem.base.report;

import com.valneria.gpm.constants.GemConstant;
import com.valneria.gpm.gem.GemModule;
import com.valneria.gpm.reporter.TDMReportHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends GEM's events through the native reporter, each one carrying the player's open id.
 */
public class GemReportHelper {
    private final GemModule mModule;

    /**
     * The debug flag is not kept; only the module is stored, for its open id.
     */
    public GemReportHelper(boolean debug, GemModule module) {
        mModule = module;
    }

    public void reportInitEvent(int createTimeSec, boolean debug) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(GemConstant.INIT_EVENT_APP_CREATE_TIME_SEC_KEY, String.valueOf(createTimeSec));
        params.put(GemConstant.INIT_EVENT_DEBUG_KEY, String.valueOf(debug));
        reportEvent(GemConstant.INIT_EVENT_NAME, params);
    }

    public void reportEvent(String eventName, Map<String, String> params) {
        TDMReportHelper event = new TDMReportHelper(eventName);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                event.addSS(entry.getKey(), entry.getValue());
            }
        }
        // The open id is added last and read at send time, so each event carries the module's
        // current value.
        event.addSS(GemConstant.OPEN_ID_KEY, mModule.getOpenId());
        event.report();
        // Each event gets its own helper, released right after reporting, so none is reused.
        event.destory();
    }
}
