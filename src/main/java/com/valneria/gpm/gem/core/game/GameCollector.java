/*
 * Collects performance data for one game session on Android and reports it as events through
 * GemReportHelper. startCollect checks its dependencies and the ControllerInfo configuration, then
 * records baselines such as time, traffic, battery level and network counters. It also schedules
 * samplers on a single worker thread, and these append CPU, memory, temperature, GPU and signal
 * readings to per-session lists while a speed-test task gathers delays. Between start and end,
 * callers push frame-rate statistics through saveGSDKFps and extra key/value pairs through the
 * static addCustomParams. endCollect stops the samplers, turns lists and baselines into averages,
 * extremes and differences, and sends one summary event. For switches set to 2 it also sends
 * chunked raw-sample events, then releases and clears everything.
 */
package com.valneria.gpm.gem.core.game;

import android.content.Context;
import android.text.TextUtils;

import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.sys.BatteryListener;
import com.valneria.gpm.gem.base.sys.DevicesInfo;
import com.valneria.gpm.gem.base.sys.Hardware;
import com.valneria.gpm.gem.base.sys.NetStatHelper;
import com.valneria.gpm.gem.base.sys.NetworkUtils;
import com.valneria.gpm.gem.base.sys.SystemInfo;
import com.valneria.gpm.gem.base.utils.AtomicFloat;
import com.valneria.gpm.gem.core.speed.SpeedTestManager;
import com.valneria.gpm.gem.core.speed.SpeedTestStatTask;
import com.valneria.gpm.messageobserver.IMessageObserver;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GSDK上报
 */
public final class GameCollector {

    /**
     * Set to true only after every start check passes and reset as the very last step of
     * endCollect. It makes a second startCollect, or an endCollect without a started session, log
     * a -3 dispatch and return.
     */
    private boolean mIsCollecting = false;

    private final GemReportHelper mGemReportHelper;
    private final ControllerInfo mControllerInfo;
    private final Context mContext;
    private final DeviceInfoHelper mDeviceInfoHelper;
    /**
     * Sent as the "tag" key in the summary event and in every list event of the session.
     */
    private final String mSceneName;
    /**
     * Used both to pick an entry from the configured speedlist and as the reported "zoneid"; when
     * null, no speedlist entry can match.
     */
    private final String mZoneId;
    /**
     * Reported as "roomip", or as the string "-1" when null.
     */
    private final String mRoomIp;

    /**
     * A new single-thread executor is created by each successful startCollect; endCollect shuts it
     * down and helpGC sets it back to null.
     */
    private ScheduledExecutorService mScheduledExecutor = null;

    /**
     * Holds the HAVE_NOT_STARTED sentinel instead of null whenever no session task exists; helpGC
     * restores the sentinel after releasing a real task.
     */
    private SpeedTestStatTask mSpeedTestStatTask = SpeedTestStatTask.HAVE_NOT_STARTED;
    /**
     * Wall-clock milliseconds at session start; endCollect derives the "time" key from it in whole
     * seconds.
     */
    private long startTime;
    /**
     * Traffic baseline, read only when the netflow switch is on; endCollect subtracts it from a
     * fresh reading.
     */
    private long traffic;
    /**
     * Exists only while the battery switch is on during a session; endCollect reads its maximum
     * and then drops the reference.
     */
    private MaxBatteryTemperatureGetter mMaxBatteryTemperatureGetter;
    /**
     * Counter snapshot taken as the last step of startCollect and diffed against a snapshot taken
     * at the end.
     */
    private NetStatHelper.DevNetStat mPreNetStat;
    /**
     * Battery level at start; the reported drop is this minus the end level, unless either level
     * is -1.
     */
    private int startBatteryLevel;
    /**
     * Set to -1 only when the session starts on Wi-Fi with the wifi switch on; otherwise it keeps
     * whatever value it had, 0 on a fresh instance.
     */
    private int mDevices;
    /**
     * Holds only the latest RSSI written by the signal timer; the summary reports this last
     * sample, not an average.
     */
    private int mWifiRssi;
    /**
     * Replaced by the average of gateDelayList at end only when that list has samples; otherwise
     * the earlier value is reported.
     */
    private int mGateDelay;
    /**
     * These lists are recreated by initDataContainers at each start, appended to by the timers on
     * the worker thread, read by endCollect after the executor is shut down, and emptied by
     * helpGC.
     */
    private List<Integer> processCpuRateList;
    private List<Integer> totalCpuRateList;
    private List<Integer> cpuTempList;
    private List<Integer> gpuTempList;
    private List<Integer> mGPUusageList;
    private List<Long> processMemList;
    private List<Long> availMemList;
    private List<Integer> gateDelayList;
    private List<Integer> mobileSignalList;
    /**
     * Receives Wi-Fi RSSI readings or mobile signal levels, depending on the network state
     * captured at start, so one session's list can hold either kind.
     */
    private List<Integer> signalList;
    private List<Integer> wifiLinkSpeedList;
    /**
     * Frame-rate results: startCollect resets them to -1 and saveGSDKFps overwrites them, so a
     * session without saveGSDKFps reports -1 for every fps key.
     */
    private float mAvg;
    private int mMax;
    private int mMin;
    private int mTtimes;
    private int mHtimes;
    private int mLtimes;
    private int mCustimes;
    private int mNumOfLfps1;
    private int mNumOfLfps2;
    private int mNumOfLfps3;
    private String mFpsdots;
    /**
     * Static, so it is shared by every GameCollector instance; it is emptied at each startCollect
     * and again after being merged into the summary.
     */
    private static HashMap<String, String> customMap_InGame = new HashMap<>();

    /**
     * Only stores its arguments; ControllerInfo.get supplies the switches, cycles and speed-test
     * endpoint that both startCollect and endCollect read.
     */
    public GameCollector(Context context,
            CCStrategyTemplate strategyTemplate,
            DeviceInfoHelper deviceInfoHelper,
            GemReportHelper gemReportHelper,
            String sceneName,
            String zoneId,
            String roomIp) {
        mContext = context;
        mDeviceInfoHelper = deviceInfoHelper;
        mGemReportHelper = gemReportHelper;
        mControllerInfo = ControllerInfo.get(context, strategyTemplate);
        mSceneName = sceneName;
        mZoneId = zoneId;
        mRoomIp = roomIp;
    }

    public ControllerInfo getControllerInfo() {
        return mControllerInfo;
    }

    /**
     * 开始上报
     */
    public void startCollect(IMessageObserver fpsActionObserver) {
        // Dispatch codes: -2 for a missing context or report helper, -3 for a call in the wrong
        // state, 0 on success, or the controller's own negative errCode.
        if (null == mContext || null == mGemReportHelper) {
            GPMLogger.dispatch(-2, "Start");
            GPMLogger.w("[GameCollector] startCollect: null == mContext || null == mGemReportHelper");
            return;
        }

        if (mIsCollecting) {
            GPMLogger.dispatch(-3, "Start");
            GPMLogger.w("[GameCollector] startCollect: mIsCollecting == true");
            return;
        }

        // The configuration is reported before errCode is checked, so a failing configuration
        // still produces a gsdk_report_0 event.
        reportRequestResult(mControllerInfo.toString(), mControllerInfo.mControlSource);
        // A negative errCode aborts before mIsCollecting is set, so a later endCollect is refused
        // with -3.
        if (mControllerInfo.errCode < 0) {
            GPMLogger.dispatch(mControllerInfo.errCode, "Start");
            GPMLogger.w("[GameCollector] startCollect fail: errCode == " + mControllerInfo.errCode);
            return;
        }

        GPMLogger.dispatch(0, "Start");
        mIsCollecting = true;

        mAvg = -1;
        mMax = -1;
        mMin = -1;
        mTtimes = -1;
        mHtimes = -1;
        mLtimes = -1;
        mCustimes = -1;
        mNumOfLfps1 = -1;
        mNumOfLfps2 = -1;
        mNumOfLfps3 = -1;
        mFpsdots = "";

        // Clearing here discards parameters added before the session started; only those added
        // between startCollect and endCollect reach the summary.
        if (customMap_InGame != null) {
            customMap_InGame.clear();
        }

        // One worker thread runs every sampler in turn, so no two samplers append to the lists at
        // the same time. Each executor has its own counter, so threads are named gem-scheduled-0,
        // gem-scheduled-1 and so on per session.
        mScheduledExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

            private AtomicInteger mSeq = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "gem-scheduled-" + mSeq.getAndIncrement());
            }
        });
        startTime = System.currentTimeMillis();
        // The lists are replaced with new ones, not cleared, so each session starts with empty
        // samples before any sampler is scheduled.
        initDataContainers();

        // The baseline is taken only under the same switch that endCollect checks before
        // subtracting it.
        if (mControllerInfo.netflow > 0) {
            traffic = SystemInfo.getTraffic();
        }

        int fps = mControllerInfo.fps;
        int errno = mControllerInfo.errCode;
        int fcntx0 = mControllerInfo.fcntx0;
        int lfps1 = mControllerInfo.lfps1;
        int lfps2 = mControllerInfo.lfps2;
        int lfps3 = mControllerInfo.lfps3;
        int fps_cycle = mControllerInfo.fps_cycle;
        String errmsg = mControllerInfo.errMsg;
        String fpsString = "";
        // With fps on, errno 0, errmsg "ok", fcntx0 25, lfps1 20, lfps2 15, lfps3 10 and fps_cycle
        // 1000, the string is "0|ok|25|20|15|10|1000". With fps off, the last five fields become
        // 0, giving "0|ok|0|0|0|0|0". The observer is called without a null check, so it must not
        // be null.
        if (fps > 0) {
            fpsString +=
                    errno + "|" + errmsg + "|" + fcntx0 + "|" + lfps1 + "|" + lfps2 + "|" + lfps3 + "|" + fps_cycle;
        } else {
            fpsString += errno + "|" + errmsg + "|" + 0 + "|" + 0 + "|" + 0 + "|" + 0 + "|" + 0;
        }
        fpsActionObserver.onMessage(fpsString);

        // Records the starting battery level and samples the maximum battery temperature at the
        // configured battery cycle.
        if (mControllerInfo.battery > 0) {
            startBatteryLevel = BatteryListener.getBatteryListenerLevel();
            mMaxBatteryTemperatureGetter = new MaxBatteryTemperatureGetter(mContext);
            safeScheduleAtFixedRateMills(mMaxBatteryTemperatureGetter, mControllerInfo.mBatteryCycle);
        }

        long ping_cycle = mControllerInfo.frequency;
        // The speed test runs only when both the ping cycle and the ping switch are positive.
        if (ping_cycle > 0 && mControllerInfo.ping > 0) {

            String sip = mControllerInfo.sip;
            int sport = mControllerInfo.sport;

            // 使用规则配置中的ping
            String speedlist = mControllerInfo.speedlist;
            if (speedlist != null && !speedlist.equals("useDefaultValue")) {
                // 规则中不为空,并且规则配置中不要求用本地的默认值
                String[] speedListArr = speedlist.split(";");
                for (int i = 0; i < speedListArr.length; i++) {
                    String[] speedListArrWithZoneid = speedListArr[i].split("_");
                    if (speedListArrWithZoneid.length == 2) {
                        String zoneidInArr = speedListArrWithZoneid[0];
                        if (mZoneId != null && zoneidInArr.equals(mZoneId)) {
                            String[] ipPortArr = speedListArrWithZoneid[1].split(":");
                            if (ipPortArr.length == 2) {
                                sip = ipPortArr[0];
                                sport = Integer.parseInt(ipPortArr[1]);
                                GPMLogger.d("[GEM] Use SpeedList ip:" + sip + ",port:" + sport);
                            }
                        }
                    }
                }
            }

            // The chosen endpoint is written back into the shared ControllerInfo, which endCollect
            // reports as "speedip".
            mControllerInfo.sip = sip;
            mControllerInfo.sport = sport;

            // Any task held from before is released before a new one is fetched.
            if (mSpeedTestStatTask != null) {
                mSpeedTestStatTask.release();
            }
            mSpeedTestStatTask = SpeedTestManager.getUdpSpeedTestStatTask(sip, sport);

            // Only a valid task is scheduled; with an invalid one, statSpeedTest reports -1 for
            // every ping key.
            if (SpeedTestStatTask.isTaskValid(mSpeedTestStatTask)) {
                safeScheduleAtFixedRateMills(mSpeedTestStatTask, ping_cycle);
            }
        }
        /**
         * CPU定时采集的任务
         */
        long cpu_cycle = mControllerInfo.cpu_cycle;
        // One timer samples both memory and CPU, so the memory lists only fill when cpu_cycle is
        // positive, even if the mem switch is on.
        if (cpu_cycle > 0) {
            safeScheduleAtFixedRateMills(new MyCPUTimer(mControllerInfo), cpu_cycle);
        }

        // The network state is read once; the signal timer keeps this snapshot, so a network
        // change mid-session does not switch its branch.
        int state = DevicesInfo.getNetworkState(mContext);
        if (mControllerInfo.wifi > 0) {

            // 4: Wi-Fi
            if (state == 4) {
                // The gateway is pinged once, synchronously on the calling thread; a failure
                // records -1, and that -1 is included in the reported average.
                mDevices = -1;
                int gateDelay;
                try {
                    gateDelay = NetworkUtils.pingGateway(mContext);
                } catch (Exception e) {
                    gateDelay = -1;
                }
                if (gateDelayList != null) {
                    gateDelayList.add(gateDelay);
                }
            }

        }
        /**
         * signal定时采集的任务
         */
        long signal_cycle = mControllerInfo.signal_cycle;
        if (signal_cycle > 0) {
            // Fixed delay, not fixed rate: each signal sample starts one period after the previous
            // one finishes.
            safeScheduleWithFixedDelayMills(new MySignalTimer(mControllerInfo, state), signal_cycle);
        }

        // Taken last, so the reported counter differences cover from here to the end snapshot.
        mPreNetStat = NetStatHelper.getNetStat();
    }

    /**
     * A period below ControllerInfo.MIN_CYCLE_MILLS is raised to it, and the first run starts
     * immediately. mScheduledExecutor must already exist, which startCollect ensures before any
     * call.
     */
    private void safeScheduleAtFixedRateMills(Runnable command, long periodMills) {
        periodMills = Math.max(periodMills, ControllerInfo.MIN_CYCLE_MILLS);
        mScheduledExecutor.scheduleAtFixedRate(command, 0L, periodMills, TimeUnit.MILLISECONDS);
    }

    /**
     * Same clamping and immediate first run as the fixed-rate helper, but it waits a full period
     * after each run completes.
     */
    private void safeScheduleWithFixedDelayMills(Runnable command, long periodMills) {
        periodMills = Math.max(periodMills, ControllerInfo.MIN_CYCLE_MILLS);
        mScheduledExecutor.scheduleWithFixedDelay(command, 0L, periodMills, TimeUnit.MILLISECONDS);
    }

    /**
     * 采样service的采样结果上报
     *
     * @param result 采样结果
     */
    private void reportRequestResult(String result, int isCache) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("rcr", result);
        map.put("isCache", String.valueOf(isCache));//返回是否来自缓存数据
        GPMLogger.i(mControllerInfo.toString());
        reportEvent("gsdk_report_0", map);
    }

    /**
     * @param avg fps平均值
     * @param max fps最大值
     * @param min fps最小值
     * @param ttimes fps总次数
     * @param htimes 卡顿次数
     * @param ltimes 轻卡顿次数
     * @param custimes 自定义次数
     * @param numOfLfps1 自定义阈值fps1
     * @param numOfLfps2 自定义阈值fps2
     * @param numOfLfps3 自定义阈值fps3
     * @param fpsdots fps循环累计的点列表,以逗号分隔
     */

    public void saveGSDKFps(
            float avg,
            int max,
            int min,
            int ttimes,
            int htimes,
            int ltimes,
            int custimes,
            int numOfLfps1,
            int numOfLfps2,
            int numOfLfps3,
            String fpsdots) {
        mAvg = avg;
        mMax = max;
        mMin = min;
        mTtimes = ttimes;
        mHtimes = htimes;
        mLtimes = ltimes;
        mCustimes = custimes;
        mNumOfLfps1 = numOfLfps1;
        mNumOfLfps2 = numOfLfps2;
        mNumOfLfps3 = numOfLfps3;
        mFpsdots = fpsdots;

        GPMLogger.d("avg: " + mAvg);
        GPMLogger.d("max: " + mMax);
        GPMLogger.d("min: " + mMin);
        GPMLogger.d("total: " + mTtimes);
        GPMLogger.d("severeTimes: " + mHtimes);
        GPMLogger.d("liteTimes: " + mLtimes);
        GPMLogger.d("definedTimes: " + mCustimes);

        GPMLogger.d("lowFps1: " + mNumOfLfps1);
        GPMLogger.d("lowFps2: " + mNumOfLfps2);
        GPMLogger.d("lowFps3: " + mNumOfLfps3);

        GPMLogger.d("dots: " + mFpsdots);
    }

    /*******
     * 保存收集到的gpu详细信息
     *
     * @param gpu_model 例如Adreno (TM) 430, FP16-capable
     */
    public void saveGSDKGpuInfo(String gpu_model) {
        if (!TextUtils.isEmpty(gpu_model)) {
            Hardware.sGpuModel = gpu_model;
        }
    }

    /**
     * 上报诸如场景，错误码，其他信息打点信息
     *
     */
    public static void addCustomParams(Map<String, String> customParams) {
        // Later calls overwrite earlier values for the same key. In the summary these entries are
        // merged after the fps and tag keys, so they can replace those, but any key written after
        // the merge, such as "time" or "mem", takes precedence.
        if (customMap_InGame != null) {
            customMap_InGame.putAll(customParams);
        }
    }
    /**
     * 结束上报
     */
    public void endCollect() {
        if (null == mContext || null == mGemReportHelper) {
            GPMLogger.dispatch(-2, "End");
            GPMLogger.w("[GameCollector] endCollect: null == mContext || null == mGemReportHelper");
            return;
        }

        if (!mIsCollecting) {
            GPMLogger.dispatch(-3, "End");
            GPMLogger.w("[GameCollector] endCollect: mIsCollecting == false");
            return;
        }

        GPMLogger.dispatch(0, "End");
        // The samplers are stopped first so the lists stop growing while they are summarised. A
        // sample already running is waited for, up to a second.
        mScheduledExecutor.shutdownNow();
        try {
            mScheduledExecutor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // The counter differences cover the period since the snapshot taken at the end of
        // startCollect.
        NetStatHelper.DevNetStat curNetStat = NetStatHelper.getNetStat();
        NetStatHelper.DevNetStat diffNetStat = NetStatHelper.getNetStatDiff(curNetStat, mPreNetStat);

        long endTime = System.currentTimeMillis();
        // The number of process-memory samples is the divisor for the memory averages. If there
        // are no memory samples, those averages stay 0.
        int totalTimes = 0;
        if (null != processMemList) {
            totalTimes = processMemList.size();
        }
        String tag = mSceneName;

        HashMap<String, String> map = new HashMap<>();

        map.put("version", "8.0.16.2.2.12");
        map.put("zoneid", mZoneId);

        // Keys starting with "w" come from the wlan counters and keys starting with "m" from the
        // rmnet counters.
        map.put("wsndpkt", String.valueOf(diffNetStat.wlan_snd_packets));
        map.put("wrcvpkt", String.valueOf(diffNetStat.wlan_rcv_packets));
        map.put("wsnddrop", String.valueOf(diffNetStat.wlan_snd_drops));
        map.put("wrcvdrop", String.valueOf(diffNetStat.wlan_rcv_drops));
        map.put("wsnderr", String.valueOf(diffNetStat.wlan_snd_errs));
        map.put("wrcverr", String.valueOf(diffNetStat.wlan_rcv_errs));
        map.put("msndpkt", String.valueOf(diffNetStat.rmnet_snd_packets));
        map.put("mrcvpkt", String.valueOf(diffNetStat.rmnet_rcv_packets));
        map.put("msnddrop", String.valueOf(diffNetStat.rmnet_snd_drops));
        map.put("mrcvdrop", String.valueOf(diffNetStat.rmnet_rcv_drops));
        map.put("msnderr", String.valueOf(diffNetStat.rmnet_snd_errs));
        map.put("mrcverr", String.valueOf(diffNetStat.rmnet_rcv_errs));

        /**
         * 游戏运行过程中帧率的最小值
         */
        map.put("fmin", String.valueOf(mMin));
        /**
         * 游戏运行过程中帧率的最大值
         */
        map.put("fmax", String.valueOf(mMax));
        /**
         * 游戏运行过程中帧率的平均值
         */
        map.put("favg", String.valueOf(mAvg));

        /**
         * 游戏运行过程中卡顿次数
         */
        map.put("fheavy", String.valueOf(mHtimes));
        /**
         * 游戏运行过程中轻卡次数
         */
        map.put("flight", String.valueOf(mLtimes));
        /**
         * 游戏运行过程中总的帧率采样案例总数
         */
        map.put("ftotal", String.valueOf(mTtimes));
        /**
         * 游戏运行过程中在自定义阈值的帧率案例总数
         */
        map.put("fcntx0", String.valueOf(mCustimes));
        /**
         * 低于第一条自定义帧率阈值的统计
         */
        map.put("lfps1", String.valueOf(mNumOfLfps1));
        /**
         * 低于第二条自定义帧率阈值的统计
         */
        map.put("lfps2", String.valueOf(mNumOfLfps2));
        /**
         * 低于第三条自定义帧率阈值的统计
         */
        map.put("lfps3", String.valueOf(mNumOfLfps3));

        map.put("tag", tag);

        // 遍历集合
        if (customMap_InGame != null) {
            map.putAll(customMap_InGame);
            customMap_InGame.clear();
        }

        /**
         * 精确到秒
         */
        String etime = String.valueOf(endTime / 1000L);
        // Both values are whole seconds truncated by integer division; a start of 10000 ms and an
        // end of 73900 ms give a time of 63.
        long elapsedTime = (endTime - startTime) / 1000L;
        String time = String.valueOf(elapsedTime);
        map.put("etime", etime);
        map.put("time", time);

        //统计测速
        statSpeedTest(mControllerInfo, map);

        // With process memory samples [100, 300, 200], max_mem is 300, start_mem 100, end_mem 200
        // and mem is round(600 / 3) = 200. availmem is also divided by the process sample count,
        // which matches because MyCPUTimer appends to both lists together.
        if (mControllerInfo.mem > 0) {
            long start_mem = -1;
            long end_mem = -1;
            double sumMem = 0;
            double sumAvailMem = 0;
            long mem = 0;
            long availmem = 0;
            long totalmem = 0;

            // Starts at -1, so an empty sample list reports -1 for max, start and end while the
            // averages stay 0.
            long max_mem = -1;
            if (processMemList != null) {
                for (long i : processMemList) {
                    if (i > max_mem) {
                        max_mem = i;
                    }
                }
                if (processMemList.size() >= 1) {
                    start_mem = processMemList.get(0);
                    end_mem = processMemList.get(processMemList.size() - 1);
                }
                for (int i = 0; i < processMemList.size(); i++) {
                    sumMem += processMemList.get(i);
                }
            }

            if (availMemList != null) {
                for (int i = 0; i < availMemList.size(); i++) {
                    sumAvailMem += availMemList.get(i);
                }
            }

            if (totalTimes != 0) {
                mem = Math.round(sumMem / totalTimes);
                availmem = Math.round(sumAvailMem / totalTimes);
            }

            map.put("mem", String.valueOf(mem));
            map.put("availmem", String.valueOf(availmem));
            map.put("max_mem", String.valueOf(max_mem));
            map.put("start_mem", String.valueOf(start_mem));
            map.put("end_mem", String.valueOf(end_mem));
        } else {
            map.put("mem", String.valueOf(-1));
            map.put("availmem", String.valueOf(-1));
            map.put("max_mem", String.valueOf(-1));
            map.put("start_mem", String.valueOf(-1));
            map.put("end_mem", String.valueOf(-1));
        }

        // Averages are rounded and then clamped by correctCpuValue; samples [10, 11] give
        // round(10.5) = 11.
        if (mControllerInfo.cpu > 0) {
            long cpu = 0;
            long totcpu = 0;
            double sumCPU = 0;
            double sumTotalCPU = 0;

            if (processCpuRateList != null) {
                for (int i = 0; i < processCpuRateList.size(); i++) {
                    sumCPU += processCpuRateList.get(i);
                }
            }

            if (totalCpuRateList != null) {
                for (int i = 0; i < totalCpuRateList.size(); i++) {
                    sumTotalCPU += totalCpuRateList.get(i);
                }
            }

            // The CPU averages are taken over the CPU samples, which are taken with memory off too.
            int cpuTimes = null != processCpuRateList ? processCpuRateList.size() : 0;
            if (cpuTimes != 0) {
                cpu = Math.round(sumCPU / cpuTimes);
                totcpu = Math.round(sumTotalCPU / cpuTimes);
            }

            // Temperatures use integer division, so samples [40, 45, 42] give a max of 45 and an
            // average of 127 / 3 = 42; an empty list leaves both at -1.
            long sumTemp = 0;
            long maxTemp = -1;
            long avgTemp = -1;
            if (cpuTempList != null && cpuTempList.size() != 0) {
                maxTemp = cpuTempList.get(0);
                for (int temp : cpuTempList) {
                    if (temp > maxTemp) {
                        maxTemp = temp;
                    }
                    sumTemp += temp;
                }
                avgTemp = sumTemp / cpuTempList.size();
            }

            long sumGpuTemp = 0;
            long maxGpuTemp = -1;
            long avgGpuTemp = -1;
            if (gpuTempList != null && gpuTempList.size() != 0) {
                maxGpuTemp = gpuTempList.get(0);
                for (int temp : gpuTempList) {
                    if (temp > maxGpuTemp) {
                        maxGpuTemp = temp;
                    }
                    sumGpuTemp += temp;
                }
                avgGpuTemp = sumGpuTemp / gpuTempList.size();
            }

            // Averaged by integer division, so [30, 31] gives 30; -1 when nothing was sampled.
            long avgGpuUsage = -1;
            if (mGPUusageList != null && mGPUusageList.size() != 0) {
                long sumGpuUsage = 0;
                for (int usage : mGPUusageList) {
                    sumGpuUsage += usage;
                }
                avgGpuUsage = sumGpuUsage / mGPUusageList.size();
            }

            map.put("cpu", String.valueOf(correctCpuValue(cpu)));
            map.put("totcpu", String.valueOf(correctCpuValue(totcpu)));
            map.put("cpu_temp_max", String.valueOf(maxTemp));
            map.put("cpu_temp_avg", String.valueOf(avgTemp));
            map.put("gpu_temp_avg", String.valueOf(avgGpuTemp));
            map.put("gpu_temp_max", String.valueOf(maxGpuTemp));
            map.put("gpu", String.valueOf(avgGpuUsage));
        } else {
            map.put("cpu", String.valueOf(-1));
            map.put("totcpu", String.valueOf(-1));
            map.put("cpu_temp_max", String.valueOf(-1));
            map.put("cpu_temp_avg", String.valueOf(-1));
            map.put("gpu_temp_avg", String.valueOf(-1));
            map.put("gpu_temp_max", String.valueOf(-1));
            map.put("gpu", String.valueOf(-1));
        }

        // A level of 80 at start and 72 at end reports a drop of 8; if either reading is -1, the
        // drop is -1. "bt" is the temperature at this moment, while max_battery_temp is the
        // running maximum.
        if (mControllerInfo.battery > 0) {
            int battery = -1;
            int endBatteryLevel = BatteryListener.getBatteryListenerLevel();
            if (startBatteryLevel != -1 && endBatteryLevel != -1) {
                battery = startBatteryLevel - endBatteryLevel;
            }
            map.put("battery", String.valueOf(battery));
            map.put("start_battery", String.valueOf(startBatteryLevel));
            map.put("end_battery", String.valueOf(endBatteryLevel));

            map.put("bt", String.valueOf(SystemInfo.getBatteryTemperature(mContext)));
            map.put("bs", String.valueOf(BatteryListener.getBatteryListenerStatus()));

            // The reference is dropped once read, so a stale maximum cannot carry into another
            // session.
            if (mMaxBatteryTemperatureGetter != null) {
                map.put("max_battery_temp", String.valueOf(mMaxBatteryTemperatureGetter.mMaxBatteryTemperature.get()));
                mMaxBatteryTemperatureGetter = null;
            } else {
                map.put("max_battery_temp", String.valueOf(-1));
            }
        } else {
            map.put("battery", String.valueOf(-1));
            map.put("start_battery", String.valueOf(-1));
            map.put("end_battery", String.valueOf(-1));
            map.put("bt", String.valueOf(-1));
            map.put("bs", String.valueOf(-1));
            map.put("max_battery_temp", String.valueOf(-1));
        }

        if (mControllerInfo.netflow > 0) {
            // The difference is divided by 1024 with truncation, so a difference of 5000 becomes
            // 4.
            long netTraffic = (SystemInfo.getTraffic() - traffic) / 1024;
            map.put("netflow", String.valueOf(netTraffic));
        } else {
            map.put("netflow", String.valueOf(-1));
        }

        if (mControllerInfo.wifi > 0) {
            // The gate delay average uses integer division, so delays [20, 25] give 22; with no
            // samples mGateDelay keeps its earlier value.
            if (gateDelayList != null && gateDelayList.size() != 0) {
                int sumDelay = 0;
                for (int i = 0; i < gateDelayList.size(); i++) {
                    sumDelay += gateDelayList.get(i);
                }
                mGateDelay = sumDelay / gateDelayList.size();
            }
            map.put("devices", String.valueOf(mDevices));
            map.put("wifi_rssi", String.valueOf(mWifiRssi));
            // wifi_speed is the truncated average of the link-speed samples, or -1 when there are
            // none.
            if (wifiLinkSpeedList != null && wifiLinkSpeedList.size() != 0) {
                long sum = 0;
                long speed = 0;
                for (int i = 0; i < wifiLinkSpeedList.size(); i++) {
                    sum += wifiLinkSpeedList.get(i);
                }
                speed = sum / wifiLinkSpeedList.size();
                map.put("wifi_speed", String.valueOf(speed));
            } else {
                map.put("wifi_speed", String.valueOf(-1));
            }
            map.put("gate_delay", String.valueOf(mGateDelay));
        } else {
            map.put("devices", String.valueOf(-1));
            map.put("wifi_num", String.valueOf(-1));
            map.put("wifi_rssi", String.valueOf(-1));
            map.put("wifi_speed", String.valueOf(-1));
            map.put("gate_delay", String.valueOf(-1));
        }

        // Averaged from mobile samples alone, regardless of the wifi switch; -1 when the session
        // never sampled a mobile signal.
        if (mobileSignalList != null && mobileSignalList.size() != 0) {
            int sumLevel = 0;
            for (int i = 0; i < mobileSignalList.size(); i++) {
                sumLevel += mobileSignalList.get(i);
            }
            int mobileSignalLevel = sumLevel / mobileSignalList.size();
            map.put("signal_level", String.valueOf(mobileSignalLevel));
        } else {
            map.put("signal_level", String.valueOf(-1));
        }
        map.put("xg", DevicesInfo.getNetworkName(mContext));

        String roomip = mRoomIp;
        if (roomip != null) {
            map.put("roomip", roomip);
        } else {
            map.put("roomip", String.valueOf(-1));
        }

        map.put("speedip", mControllerInfo.sip);

        map.put("gpu_model", Hardware.sGpuModel);
        map.put("cpu_model", Hardware.sCpuModel);
        map.put("cpu_core", Hardware.sCpuCoreNum);
        map.put("cpu_freq", Hardware.sMaxCpuFreq);
        map.put("gpu_renderer", Hardware.sGpuRenderer);
        map.put("gpu_version", Hardware.sGpuVersion);
        map.put("gpu_vendor", Hardware.sGpuVendor);

        map.put("manufacturer", Hardware.MANUFACTURER);
        String brand;
        // Brand and model from DeviceInfoHelper take priority; the static Hardware values are used
        // only when no helper was supplied.
        if (null != mDeviceInfoHelper) {
            brand = mDeviceInfoHelper.mBrand;
        } else {
            brand = Hardware.BRAND;
        }
        map.put("brand", brand);

        String model;
        if (null != mDeviceInfoHelper) {
            model = mDeviceInfoHelper.mModel;
        } else {
            model = Hardware.MODEL;
        }
        map.put("model", model);
        map.put("emulator", Hardware.isEmulator() ? "1" : "0");
        map.put("resolution", Hardware.sScreenResolution);

        long freeStorage = SystemInfo.getFreeExternalStorage(mContext);

        map.put("total_storage", Hardware.sTotalStorage);
        map.put("free_storage", String.valueOf(freeStorage));
        map.put("totalmem", Hardware.sTotalMem);

        map.put("ldns", NetworkUtils.getLocalDnsServers(mContext));

        // The summary is sent before the list events. Cleanup and the reset of mIsCollecting come
        // after both, so a new session can start only after reporting is done.
        reportEvent("gsdk_report_1", map);
        reportGsdkList(mControllerInfo, tag, time, etime);
        helpGC();
        mIsCollecting = false;
    }

    /**
     * 初始化容器
     */
    private void initDataContainers() {
        availMemList = new ArrayList<>();
        processMemList = new ArrayList<>();
        totalCpuRateList = new ArrayList<>();
        processCpuRateList = new ArrayList<>();
        cpuTempList = new ArrayList<>();
        gpuTempList = new ArrayList<>();
        mGPUusageList = new ArrayList<>();
        gateDelayList = new ArrayList<>();
        mobileSignalList = new ArrayList<>();
        signalList = new ArrayList<>();
        wifiLinkSpeedList = new ArrayList<>();
    }

    //统计测速
    private void statSpeedTest(ControllerInfo ci, HashMap<String, String> map) {
        if (ci.ping > 0 && SpeedTestStatTask.isTaskValid(mSpeedTestStatTask)) {
            long socketJitter = 0;
            long heavyTimes = 0;
            long pcntx00Times = 0;
            List<Short> delayList = mSpeedTestStatTask.getSpeedTestResultList();
            for (int i = 0; i < delayList.size() - 1; i++) {
                socketJitter = delayList.get(i + 1) - delayList.get(i);
                if (socketJitter >= 100) {
                    heavyTimes++;
                }
                if (delayList.get(i) > ci.pcntx00) {
                    pcntx00Times++;
                }
            }
            if (delayList.size() > 0) {
                if (delayList.get(delayList.size() - 1) > ci.pcntx00) {
                    pcntx00Times++;
                }
            }
            if (delayList.isEmpty()) {
                map.put("pmin", String.valueOf(-1));
                map.put("pmax", String.valueOf(-1));
            } else {
                map.put("pmin", String.valueOf(Collections.min(delayList)));
                map.put("pmax", String.valueOf(Collections.max(delayList)));
            }
            map.put("pavg", String.valueOf(mSpeedTestStatTask.getCurAvgDelay()));
            map.put("pheavy", String.valueOf(heavyTimes));
            // Lost probes are the recorded results minus the entries in the task's delay list;
            // ptotal is the count of recorded results.
            map.put("plost", String.valueOf(mSpeedTestStatTask.getSpeedTestResultList().size() - mSpeedTestStatTask
                    .getDelayList().size()));
            map.put("ptotal", String.valueOf(mSpeedTestStatTask.getSpeedTestResultList().size()));
            map.put("pcntx00", String.valueOf(pcntx00Times));
        } else {
            map.put("pmin", String.valueOf(-1));
            map.put("pmax", String.valueOf(-1));
            map.put("pavg", String.valueOf(-1));
            map.put("pheavy", String.valueOf(-1));
            map.put("plost", String.valueOf(-1));
            map.put("ptotal", String.valueOf(-1));
            map.put("pcntx00", String.valueOf(-1));
        }
    }

    /**
     * Clamps into 0..10000: -5 becomes 0 and 12000 becomes 10000; values in range pass through
     * unchanged.
     */
    private int correctCpuValue(long originValue) {
        long newValue = originValue;
        if (originValue < 0) {
            newValue = 0;
        } else if (originValue > 10000) {
            newValue = 10000;
        }
        return (int) newValue;
    }

    /**
     * mGemReportHelper is non-null here because startCollect and endCollect return early when it
     * is null.
     */
    private void reportEvent(String eventName, Map<String, String> map) {
        mGemReportHelper.reportEvent(eventName, map);
    }

    /**
     * Runs on the worker thread with the wifi switch and the network state captured at start. On
     * Wi-Fi it records RSSI and link speed; otherwise, while connected, it records the mobile
     * signal level into both mobileSignalList and signalList.
     */
    private class MySignalTimer implements Runnable {

        private int wifi;
        private int state;

        public MySignalTimer(ControllerInfo info, int state) {
            this.wifi = info.wifi;
            this.state = state;
        }

        @Override
        public void run() {
            // 4: Wi-Fi
            if (wifi > 0 && state == 4) {
                mWifiRssi = DevicesInfo.getWifiRssi(mContext);
                if (signalList != null) {
                    signalList.add(mWifiRssi);
                }
                if (wifiLinkSpeedList != null) {
                    int speed = DevicesInfo.getWifiLinkSpeed(mContext);
                    wifiLinkSpeedList.add(speed);
                }
            } else if (DevicesInfo.isNetworkConnected(mContext) && state != 4) {
                int level = DevicesInfo.getSignalLevel();
                if (mobileSignalList != null) {
                    mobileSignalList.add(level);
                }
                if (signalList != null) {
                    signalList.add(level);
                }
            }
        }
    }

    /**
     * Captures the mem and cpu switches at construction. Each run appends available and process
     * memory together, so both memory lists always have the same length, then appends one CPU,
     * temperature and GPU usage sample when cpu is on.
     */
    private class MyCPUTimer implements Runnable {

        private int mem;
        private int cpu;

        public MyCPUTimer(ControllerInfo info) {
            this.mem = info.mem;
            this.cpu = info.cpu;
        }

        @Override
        public void run() {
            if (mem > 0) {
                availMemList.add(SystemInfo.getAvailableMemory(mContext));
                processMemList.add(SystemInfo.getProcessMemory(mContext));
            }
            if (cpu > 0) {
                if (totalCpuRateList != null) {
                    int tCpuRate = (int) SystemInfo.getTotalCPURate();
                    totalCpuRateList.add(tCpuRate);
                }
                if (processCpuRateList != null) {
                    int pCpuRate = (int) SystemInfo.getProcessCPURate();
                    processCpuRateList.add(pCpuRate);
                }
                if (cpuTempList != null) {
                    int temp = (int) SystemInfo.getCPUTemperature();
                    cpuTempList.add(temp);
                }
                if (gpuTempList != null) {
                    int temp = (int) SystemInfo.getGPUTemperature();
                    gpuTempList.add(temp);
                }
                if (mGPUusageList != null) {
                    int usage = SystemInfo.getGPUUsage();
                    mGPUusageList.add(usage);

                }
            }
        }
    }

    /**
     * Each switch set to 2 sends one gsdk_report_eventList event per raw list, carrying tag, time,
     * etime and listname. All except the fps list also carry the network name under "xg". Any
     * exception is logged and swallowed, so endCollect still reaches cleanup.
     */
    private void reportGsdkList(ControllerInfo ci, String tag, String time, String etime) {
        try {
            if (ci.cpu == 2) {
                HashMap<String, String> cpuMap = new HashMap<>();
                cpuMap.put("tag", tag);
                cpuMap.put("time", time);
                cpuMap.put("etime", etime);
                String cpuList = "";
                if (processCpuRateList != null && processCpuRateList.size() != 0) {
                    int i = 0;
                    for (Integer l : processCpuRateList) {
                        // The check leaves out the trailing comma. A chunk of 1022 characters plus
                        // a 2-digit value gives 1024, which is not above the limit, so that value
                        // and its comma are appended, giving 1025 characters. The next value
                        // starts a new chunk. Stored chunks can therefore exceed 1024 by one
                        // character.
                        int length = cpuList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            cpuMap.put("list" + i, cpuList);
                            cpuList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            cpuList += String.valueOf(l) + ",";
                        }
                        // When a 47th chunk would start, the loop stops and that chunk is dropped.
                        // At most list0 through list45 are sent.
                        if (i > 45) {
                            break;
                        }
                    }
                    if (cpuList.length() > 0 && i <= 45) {
                        cpuMap.put("list" + i, cpuList);
                    }
                } else {
                    // An empty list is sent under the plain key "list" with an empty string, not
                    // under "list0".
                    cpuMap.put("list", cpuList);
                }
                cpuMap.put("listname", "cpu_list");
                cpuMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", cpuMap);

                HashMap<String, String> cpuTempMap = new HashMap<>();
                cpuTempMap.put("tag", tag);
                cpuTempMap.put("time", time);
                cpuTempMap.put("etime", etime);
                String tempList = "";
                if (cpuTempList != null && cpuTempList.size() != 0) {
                    int i = 0;
                    for (Integer l : cpuTempList) {
                        int length = tempList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            cpuTempMap.put("list" + i, tempList);
                            tempList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            tempList += String.valueOf(l) + ",";
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (tempList.length() > 0 && i <= 45) {
                        cpuTempMap.put("list" + i, tempList);
                    }
                } else {
                    cpuTempMap.put("list", tempList);
                }
                cpuTempMap.put("listname", "cpu_temp_list");
                cpuTempMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", cpuTempMap);

                HashMap<String, String> gpuTempMap = new HashMap<>();
                gpuTempMap.put("tag", tag);
                gpuTempMap.put("time", time);
                gpuTempMap.put("etime", etime);
                String gtList = "";
                if (gpuTempList != null && gpuTempList.size() != 0) {
                    int i = 0;
                    for (Integer l : gpuTempList) {
                        int length = gtList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            gpuTempMap.put("list" + i, gtList);
                            gtList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            gtList += String.valueOf(l) + ",";
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (gtList.length() > 0 && i <= 45) {
                        gpuTempMap.put("list" + i, gtList);
                    }
                } else {
                    gpuTempMap.put("list", gtList);
                }
                gpuTempMap.put("listname", "gpu_temp_list");
                gpuTempMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", gpuTempMap);

                HashMap<String, String> gpuUsageMap = new HashMap<>();
                gpuUsageMap.put("tag", tag);
                gpuUsageMap.put("time", time);
                gpuUsageMap.put("etime", etime);
                String guList = "";
                if (mGPUusageList != null && mGPUusageList.size() != 0) {
                    int i = 0;
                    for (Integer l : mGPUusageList) {
                        int length = guList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            gpuUsageMap.put("list" + i, guList);
                            guList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            guList += String.valueOf(l) + ",";
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (guList.length() > 0 && i <= 45) {
                        gpuUsageMap.put("list" + i, guList);
                    }
                } else {
                    gpuUsageMap.put("list", guList);
                }
                gpuUsageMap.put("listname", "gpu_usage_list");
                gpuUsageMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", gpuUsageMap);
            }
            if (ci.mem == 2) {
                HashMap<String, String> memMap = new HashMap<>();
                memMap.put("tag", tag);
                memMap.put("time", time);
                memMap.put("etime", etime);
                String memList = "";
                if (processMemList != null && processMemList.size() != 0) {
                    int i = 0;
                    for (Long l : processMemList) {
                        int length = memList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            memMap.put("list" + i, memList);
                            memList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            memList += String.valueOf(l) + ",";
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (memList.length() > 0 && i <= 45) {
                        memMap.put("list" + i, memList);
                    }
                } else {
                    memMap.put("list", memList);
                }
                memMap.put("listname", "mem_list");
                memMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", memMap);
            }
            if (ci.fps == 2) {
                HashMap<String, String> fpsMap = new HashMap<>();
                fpsMap.put("tag", tag);
                fpsMap.put("time", time);
                fpsMap.put("etime", etime);
                String[] fpsArray = null;
                StringBuilder fpsList = new StringBuilder();
                if (mFpsdots != null) {
                    // fpsdots is split only when it contains a comma, so a single value without
                    // one is sent as an empty "list".
                    if (mFpsdots.contains(",")) {
                        fpsArray = mFpsdots.split(",");
                    }
                }
                if (fpsArray != null && fpsArray.length != 0) {
                    int i = 0;
                    for (String l : fpsArray) {
                        int length = fpsList.length() + l.length();
                        if (length > 1024) {
                            fpsMap.put("list" + i, fpsList.toString());
                            fpsList = new StringBuilder(l + ",");
                            i++;
                        } else {
                            fpsList.append(l).append(",");
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (fpsList.length() > 0 && i <= 45) {
                        fpsMap.put("list" + i, fpsList.toString());
                    }
                } else {
                    fpsMap.put("list", fpsList.toString());
                }
                fpsMap.put("listname", "fps_list");
                reportEvent("gsdk_report_eventList", fpsMap);
            }
            if (ci.ping == 2) {
                HashMap<String, String> udpMap = new HashMap<>();
                udpMap.put("tag", tag);
                udpMap.put("time", time);
                udpMap.put("etime", etime);
                String udpList = "";
                // Reads results from the speed-test task set by startCollect. The ping switch also
                // controls the signal and link-speed list events that follow.
                List<Short> speedTestResultList = mSpeedTestStatTask.getSpeedTestResultList();
                if (speedTestResultList != null && speedTestResultList.size() != 0) {
                    int i = 0;
                    for (short l : speedTestResultList) {
                        int length = udpList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            udpMap.put("list" + i, udpList);
                            udpList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            udpList += String.valueOf(l) + ",";
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (udpList.length() > 0 && i <= 45) {
                        udpMap.put("list" + i, udpList);
                    }
                } else {
                    udpMap.put("list", udpList);
                }
                udpMap.put("listname", "udp_list");
                udpMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", udpMap);

                HashMap<String, String> signalMap = new HashMap<>();
                signalMap.put("tag", tag);
                signalMap.put("time", time);
                signalMap.put("etime", etime);
                String sigList = "";
                if (signalList != null && signalList.size() != 0) {
                    int i = 0;
                    for (int l : signalList) {
                        int length = sigList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            signalMap.put("list" + i, sigList);
                            sigList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            sigList += String.valueOf(l) + ",";
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (sigList.length() > 0 && i <= 45) {
                        signalMap.put("list" + i, sigList);
                    }
                } else {
                    signalMap.put("list", sigList);
                }
                signalMap.put("listname", "signal_list");
                signalMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", signalMap);

                HashMap<String, String> linkSpeedMap = new HashMap<>();
                linkSpeedMap.put("tag", tag);
                linkSpeedMap.put("time", time);
                linkSpeedMap.put("etime", etime);
                String linkSpeedList = "";
                if (wifiLinkSpeedList != null && wifiLinkSpeedList.size() != 0) {
                    int i = 0;
                    for (int l : wifiLinkSpeedList) {
                        int length = linkSpeedList.length() + String.valueOf(l).length();
                        if (length > 1024) {
                            linkSpeedMap.put("list" + i, linkSpeedList);
                            linkSpeedList = String.valueOf(l) + ",";
                            i++;
                        } else {
                            linkSpeedList += String.valueOf(l) + ",";
                        }
                        if (i > 45) {
                            break;
                        }
                    }
                    if (linkSpeedList.length() > 0 && i <= 45) {
                        linkSpeedMap.put("list" + i, linkSpeedList);
                    }
                } else {
                    linkSpeedMap.put("list", linkSpeedList);
                }
                linkSpeedMap.put("listname", "link_speed_list");
                linkSpeedMap.put("xg", DevicesInfo.getNetworkName(mContext));
                reportEvent("gsdk_report_eventList", linkSpeedMap);
            }
        } catch (Exception e) {
            GPMLogger.e("reportGsdkList error:" + e.getMessage());
        }
    }

    /**
     * Runs after reporting: shuts the executor down again, which does nothing if it already
     * stopped, releases a real speed-test task and empties the lists. The lists are emptied, not
     * discarded, so later reads see empty lists rather than null.
     */
    private void helpGC() {
        if (null != mScheduledExecutor) {
            mScheduledExecutor.shutdownNow();
            mScheduledExecutor = null;
        }

        if (null != mMaxBatteryTemperatureGetter) {
            mMaxBatteryTemperatureGetter = null;
        }

        // The sentinel itself is never released; only a task obtained in startCollect is released
        // before the sentinel is restored.
        if (SpeedTestStatTask.HAVE_NOT_STARTED != mSpeedTestStatTask) {
            if (mSpeedTestStatTask != null) {
                mSpeedTestStatTask.release();
            }
            mSpeedTestStatTask = SpeedTestStatTask.HAVE_NOT_STARTED;
        }

        if (availMemList != null) {
            availMemList.clear();
        }
        if (processMemList != null) {
            processMemList.clear();
        }
        if (totalCpuRateList != null) {
            totalCpuRateList.clear();
        }
        if (processCpuRateList != null) {
            processCpuRateList.clear();
        }
        if (cpuTempList != null) {
            cpuTempList.clear();
        }
        if (gpuTempList != null) {
            gpuTempList.clear();
        }
        if (mGPUusageList != null) {
            mGPUusageList.clear();
        }
        if (gateDelayList != null) {
            gateDelayList.clear();
        }
        if (mobileSignalList != null) {
            mobileSignalList.clear();
        }
        if (signalList != null) {
            signalList.clear();
        }
        if (wifiLinkSpeedList != null) {
            wifiLinkSpeedList.clear();
        }

    }

    /**
     * Static nested sampler run at the battery cycle. It keeps the highest battery temperature
     * seen, with no reference to the outer collector.
     */
    private static class MaxBatteryTemperatureGetter implements Runnable {

        private static final int MAX_RETRY_TIMES = 10;
        /**
         * Until the first successful update, this initial value, -1 as for a failed reading, is
         * what endCollect reports as max_battery_temp.
         */
        private AtomicFloat mMaxBatteryTemperature = new AtomicFloat(-1);
        private Context mContext;

        public MaxBatteryTemperatureGetter(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            // Both values are read once per run. With a stored maximum of 36.5 and a reading of
            // 38.0, the new maximum is 38.0.
            float preMaxBatteryTemperature = mMaxBatteryTemperature.get();
            float curBatteryTemperature = SystemInfo.getBatteryTemperature(mContext);
            float maxBatteryTemperature = Math.max(curBatteryTemperature, preMaxBatteryTemperature);

            int retryTimes = 0;
            // compareAndSet is attempted at most MAX_RETRY_TIMES times with the same expected and
            // new values read above; the loop body is empty.
            while (retryTimes++ < MAX_RETRY_TIMES
                    && !mMaxBatteryTemperature.compareAndSet(preMaxBatteryTemperature, maxBatteryTemperature)) {
            }
        }
    }
}
