/*
 * Counts named calls in a synchronized map and reports the counts as one event on a repeating
 * Handler task, clearing them after each report. The constructor posts the task for one interval
 * later, and the task reschedules itself each run using whatever interval is current. An
 * activity-stop callback also posts the task at once, so pending counts go out whenever an
 * activity stops. record is the only writer of counts; callStat2String reads and empties the map
 * under the same lock, so each counted call is reported once. If the Handler or helper passed in
 * is null, nothing is scheduled and record only accumulates counts.
 */
package com.valneria.gpm.gem.core.call;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.utils.GPMLogger;

import java.util.Map;

/**
 * @class CallRecorder 主调记录器类
 */
public final class CallRecorder {

    /**
     * 记录器的默认上报间隔时间（单位为毫秒）
     */
    public static final long DEFAULT_CALL_REPORT_INTERVAL_MILLS = 60L * 1000;

    /**
     * Event name passed to the report helper; the joined count string goes under CALL_STAT_KEY in
     * that event's map.
     */
    private static final String CALL_STAT_EVENT_NAME = "gsdk_model_call_stat";
    private static final String CALL_STAT_KEY = "mode";

    /**
     * Rough per-entry character estimate used only to size the StringBuilder; appending beyond it
     * just grows the buffer.
     */
    private static final int EACH_CALL_MIN_CAPACITY = 4;

    // 事件上报的处理器
    private Handler mReportHandler = null;
    // 在构造函数中初始化
    private GemReportHelper mGemReportHelper;
    // 在构造函数中初始化
    private volatile long mCallReportIntervalMills;

    // 保存主调名和其对应调用次数信息的map表
    private final Map<String, Integer> mCall2CountMap =
            CollectionCompat.createMap();

    // 定时上报任务
    private final Runnable mCallReportTask = new Runnable() {
        // Removing callbacks before postDelayed matters when this run came from the activity-stop
        // post: the earlier delayed copy is still queued, and without the removal two chains would
        // keep running and report twice as often.
        @Override
        public void run() {
            try {
                report();
                mReportHandler.removeCallbacks(mCallReportTask);
                mReportHandler.postDelayed(
                        mCallReportTask, mCallReportIntervalMills);
            } catch (Throwable e) {
            }
        }
    };

    /**
     * A non-positive interval falls back to the default, e.g. 0 or -5 becomes 60,000 ms. On null
     * arguments the fields stay unset and no task or lifecycle callback is registered.
     */
    public CallRecorder(Handler reportHandler,
                        GemReportHelper gemReportHelper,
                        long callReportIntervalMills) {
        if (null == reportHandler || null == gemReportHelper) {
            return;
        }
        if (0 >= callReportIntervalMills) {
            callReportIntervalMills = DEFAULT_CALL_REPORT_INTERVAL_MILLS;
        }

        try {
            mReportHandler = reportHandler;
            mGemReportHelper = gemReportHelper;
            mCallReportIntervalMills = callReportIntervalMills;
            // First report is sent one full interval after construction, not immediately.
            mReportHandler.postDelayed(mCallReportTask, mCallReportIntervalMills);
            // Each constructed recorder registers its own callback, so every activity stop
            // triggers an extra immediate report on top of the timed one.
            ActivityLifecycleDetector.registerActivityLifecycleCallbacks(
                    new ActivityLifecycleCallbacksWrapper() {
                        @Override
                        public void onActivityStopped(Activity activity) {
                            super.onActivityStopped(activity);
                            try {
                                mReportHandler.post(mCallReportTask);
                            } catch (Throwable e) {
                            }
                        }
                    }
            );
        } catch (Throwable e) {
        }
    }

    /**
     * The field is volatile and read by the task only when it reschedules, so the new value
     * applies after the already-pending delay fires. Non-positive values become 60,000 ms.
     */
    public void setCallReportIntervalMills(long callReportIntervalMills) {
        if (0 >= callReportIntervalMills) {
            callReportIntervalMills = DEFAULT_CALL_REPORT_INTERVAL_MILLS;
        }
        mCallReportIntervalMills = callReportIntervalMills;
    }

    /**
     * 记录一次主调
     *
     * @param call 主调名
     */
    public void record(String call) {
        // 若主调名为空
        if (TextUtils.isEmpty(call)) {
            // 直接返回
            return;
        }
        // 否则记录它
        GPMLogger.d("CallRecorder record: " + call);
        // 使用 synchronized 锁 mCall2CountMap 对象
        // 保证同一时刻只有一个线程访问此对象和其中的数据
        synchronized (mCall2CountMap) {
            // 若该主调已存在
            if (mCall2CountMap.containsKey(call)) {
                // 当前调用数加一
                int origCount = mCall2CountMap.get(call);
                // Pre-increment stores the old count plus one, e.g. a stored 3 becomes 4.
                mCall2CountMap.put(call, ++origCount);
            } else {
                // 首次调用，记为1次
                mCall2CountMap.put(call, 1);
            }
        }
    }

    /**
     * The empty check and the string building take the lock separately, so calls recorded in
     * between are included in this report.
     */
    private void report() {
        synchronized (mCall2CountMap) {
            // 若主调信息表为空
            if (mCall2CountMap.isEmpty()) {
                // 直接返回
                return;
            }
        }
        // Null only when the constructor returned early.
        if (null == mGemReportHelper) {
            return;
        }
        // 创建一个key value键值对
        Map<String, String> reportInfos =
                CollectionCompat.createMap(1);
        // 获取主调统计字符串
        String callStatValue = callStat2String();
        // 将其放入键值对
        reportInfos.put(CALL_STAT_KEY, callStatValue);
        // 报告该事件的信息
        mGemReportHelper.reportEvent(CALL_STAT_EVENT_NAME, reportInfos);
    }

    /**
     * @return 形如 "call:count,call:count" 的主调统计字符串
     */
    private String callStat2String() {
        // 创建主调信息表和其相应次数的字符串对象
        // 初始容量为 EACH_CALL_MIN_CAPACITY * (主调数Size)
        StringBuilder callStatStringBuilder =
                new StringBuilder(EACH_CALL_MIN_CAPACITY * mCall2CountMap.size());
        // 并将主调信息保存
        synchronized (mCall2CountMap) {
            // 每一个Entry对象都存储着 一对键值 => (call,number)对象
            for (Map.Entry<String, Integer> entry : mCall2CountMap.entrySet()) {
                // 分别加到 StringBuilder 中
                callStatStringBuilder.append(entry.getKey()).append(':').append(entry.getValue()).append(',');
            }
            // 清空统计，避免重复上报
            mCall2CountMap.clear();
        }
        // 去除最后的逗号
        callStatStringBuilder.setLength(callStatStringBuilder.length() - 1);
        // 返回所有主调数据的字符串对象
        return callStatStringBuilder.toString();
    }

}
