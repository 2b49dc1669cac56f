/*
 * Collects login stage events per category and hands them to a ReportHints callback, flattened
 * into string maps. init must run first. record then stores each event in the hub, and as soon as
 * an event fails or marks the sequence finished, it drains that category and reports it with
 * isBack 0. Separately, whenever an activity stops, a task posted to the report handler drains
 * every category whose latest event does not await authorization and reports it with isBack 1.
 * Custom parameters added per category are merged into that category's next report and then
 * cleared.
 */
package com.valneria.gpm.gem.core.login;

import android.app.Activity;
import android.os.Handler;

import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LoginEventRecorder {
    /**
     * Shared by record, which runs on the caller's thread, and by the stop task, which runs on the
     * report handler.
     */
    private static LoginEventHub sEventHub = new LoginEventHub();
    /**
     * Extra key/value pairs per category, merged into the category's next report map.
     */
    private static Map<String, Map<String, String>> customMap_InLogin = new ConcurrentHashMap<String, Map<String, String>>();
    private static ReportHints sReportHints = null;
    private static Handler sReportHandler = null;

    /**
     * Each call registers another lifecycle callback, so repeated calls flush once per
     * registration on every stop.
     */
    public static void init(Handler reportHandler, ReportHints reportHints) {
        if (null == reportHints) {
            throw new IllegalArgumentException("reportHints can not be null");
        }
        sReportHandler = reportHandler;
        sReportHints = reportHints;
        LoginEvent.init();

        ActivityLifecycleDetector.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper() {
            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                try {
                    // An exception thrown while posting is caught and dropped, so reporting
                    // problems never propagate out of the lifecycle callback.
                    sReportHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Set<String> eventCategories = sEventHub.getAllEventCategory();
                                // Iterates over a copy because consumeAll removes keys from the
                                // live key set during the loop.
                                for (final String eventCategory : new ArrayList<>(eventCategories)) {
                                    final LoginEvent lastEvent = sEventHub.getLastEvent(eventCategory);
                                    // Only categories whose last event needs no authorization are
                                    // flushed, with isBack 1. A category that fails this check
                                    // is skipped and stays queued.
                                    if (null != lastEvent && !lastEvent.nextStageNeedAuthorize) {
                                        List<LoginEvent> events = sEventHub.consumeAll(eventCategory);
                                        sReportHints.needReport(eventCategory, events2Map(eventCategory, events, true));
                                    } else {
                                        continue;
                                    }
                                }
                            } catch (Throwable e) {
                                GPMLogger.d("CallRecorder onActivityStopped exception: " + e);
                            }
                        }
                    });
                } catch (Throwable e) {
                }
            }
        });

    }

    /**
     * 用于记录事件，通知需要上报事件/结束事件
     *
     * @param stage     阶段(必填参数)
     * @param succeed   成功/失败(必填参数)
     * @param finished  完成(必填参数)
     * @param extraMsg  错误信息(选填)
     * @param nextStageNeedAuthorize(下一阶段需要登录授权)
     */
    public static void record(final String eventCategory, final int stage, final boolean succeed, final boolean finished, final String extraMsg, final boolean nextStageNeedAuthorize) {
        // Must follow init; the check comes before the event is built, so a rejected call leaves
        // the timing stamp untouched.
        if (null == sReportHints) {
            throw new IllegalStateException("LoginEventRecorder has not initialized yet");
        }
        // Building the event updates the category's timing stamp, so the next stage's delay is
        // measured from here.
        final LoginEvent event = new LoginEvent(eventCategory, stage, succeed, finished, extraMsg, nextStageNeedAuthorize);

        GPMLogger.d("postStepEvent Record " + event);
        try {
            sEventHub.put(eventCategory, event);
            // Example: stage 2 with succeed false ends the sequence even if finished is false, so
            // everything queued for the category, including this event, is reported at once.
            if (event.isEnd()) {
                if (event.succeeded) {
                    GPMLogger.dispatch(3, "SetEvent");
                } else {
                    GPMLogger.dispatch(2, "SetEvent");
                }

                // Drains the category, so a later background flush finds nothing for it.
                final List<LoginEvent> events = sEventHub.consumeAllAndReset(eventCategory);
                sReportHints.needReport(eventCategory, events2Map(eventCategory, events, false));
            } else {
                GPMLogger.dispatch(1, "SetEvent");
            }
        } catch (Exception e) {
            GPMLogger.w(e, "Record event failed");
        }
    }

    /**
     * An existing map for the category gets the new entries merged in; otherwise the caller's own
     * map is stored, and later merges and the clear after a report act on it.
     */
    public static void addCustomParams(String category, Map<String, String> customParams) {

        if (customMap_InLogin != null) {
            Map<String, String> curMap = customMap_InLogin.get(category);

            if (curMap != null) {
                curMap.putAll(customParams);
            } else {
                customMap_InLogin.put(category, customParams);
            }
        }
    }

    /**
     * An empty list yields an empty map and leaves the custom params untouched.
     */
    static private Map<String, String> events2Map(String eventCategory, List<LoginEvent> events, boolean isBackground) {
        if (events.isEmpty()) {
            return Collections.emptyMap();
        }

        int cusMapSize = 0;
        if (customMap_InLogin.get(eventCategory) != null) {
            cusMapSize = customMap_InLogin.get(eventCategory).size();
        }

        // Sized for isBack, two keys per event and the custom entries.
        Map<String, String> info = CollectionCompat.createMap(1 + 2 * events.size() + cusMapSize);
        info.put("isBack", String.valueOf(isBackground ? 1 : 0));

        for (LoginEvent event : events) {
            // Example: stage 3 succeeding with a null extraMsg gives s3 = true_null and t3 = its
            // delay in ms; a repeated stage number in one batch overwrites the earlier entry.
            info.put('s' + String.valueOf(event.stage), event.succeeded + "_" + event.extraMsg);
            info.put('t' + String.valueOf(event.stage), String.valueOf(event.delayFromLastStage));
        }

        Map<String, String> curMap = customMap_InLogin.get(eventCategory);
        if (curMap != null) {
            // Custom entries go in last, so a custom key such as isBack or s0 overrides the
            // computed one.
            info.putAll(curMap);

            // The map is cleared rather than removed, so the next report finds it empty and adds
            // no custom entries.
            curMap.clear();
        }

        return info;
    }

    /**
     * Called on record's thread for ending events and on the report handler thread for background
     * flushes.
     */
    public interface ReportHints {
        void needReport(String eventCategory, Map<String, String> info);
    }
}
