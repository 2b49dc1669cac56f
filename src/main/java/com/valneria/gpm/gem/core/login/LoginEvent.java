/*
 * Records one step of a login flow per category and measures the time since the previous step of
 * that category. A static map shared by all instances holds, per category, the uptime at which the
 * last event was built. Each constructor reads that time, stores the gap, then overwrites the
 * entry with the current time.
 */
package com.valneria.gpm.gem.core.login;

import android.os.SystemClock;

import java.util.HashMap;

final class LoginEvent
{
    /**
     * Shared by every instance and keyed by category; each constructor reads and then replaces its
     * category's entry.
     */
    private static HashMap<String, Long> stageTimeMillsMap = new HashMap<String, Long>();

    public final int stage;
    public final boolean succeeded;//此步骤成功或失败
    public final boolean finished;//所有步骤完成
    public final String eventCategory;
    public final long delayFromLastStage;
    public final String extraMsg;
    public final boolean nextStageNeedAuthorize;

    public static void init() {
    }

    public LoginEvent(String category, int stage, boolean succeeded, boolean finished, final String extraMsg, final boolean nextStageNeedAuthorize)
    {
        this.eventCategory = category;
        final long curTimeMills = SystemClock.uptimeMillis();
        // With no earlier event in the category this stays 0, so the delay is the whole uptime
        // since boot (uptime 5000 gives delay 5000).
        long lastStageTimeMills = 0;

        if (stageTimeMillsMap.get(category) != null)
        {
            lastStageTimeMills = stageTimeMillsMap.get(category);
        }

        this.stage = stage;
        this.succeeded = succeeded;
        this.finished = finished;
        this.delayFromLastStage = curTimeMills - lastStageTimeMills;
        this.extraMsg = extraMsg;
        this.nextStageNeedAuthorize = nextStageNeedAuthorize;

        // Written after the delay is computed, so the next event in this category measures from
        // this one.
        stageTimeMillsMap.put(category, curTimeMills);
    }

    /**
     * True on any failed step, or on a successful final step; succeeded=true with finished=false
     * gives false.
     */
    public boolean isEnd()
    {
        return !succeeded || finished;
    }

    @Override
    public String toString()
    {
        return "LoginEvent{" +
                "stage=" + stage +
                ", succeeded=" + succeeded +
                ", finished=" + finished +
                ", delayFromLastStage=" + delayFromLastStage +
                ", extraMsg='" + extraMsg + '\'' +
                ", nextStageNeedAuthorize=" + nextStageNeedAuthorize +
                '}';
    }
}
