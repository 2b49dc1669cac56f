/*
 * Assembles game-monitoring settings (feature switches, thresholds, sampling periods and a probe
 * server address) from a remote strategy, with a local SharedPreferences copy as fallback. get
 * starts from an instance holding defaults and tries fetchFromRemoteControl. When the strategy
 * reports errno 0, every key is copied in and saveToLocalControl persists the result; otherwise
 * loadFromLocalControl restores the last persisted copy. mControlSource records which path filled
 * the fields, and limitTheMinCycle raises short periods to MIN_CYCLE_MILLS before the instance is
 * returned. Callers read the fields directly, with no getters.
 */
package com.valneria.gpm.gem.core.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.constants.GemConstant.GameConfig;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.utils.GPMLogger;

public class ControllerInfo {

    /**
     * Lower bound in milliseconds for sampling periods; a configured 200 becomes 1000 once
     * clamped.
     */
    public static final int MIN_CYCLE_MILLS = 1000;

    /**
     * Values for mControlSource. It stays -1 until a remote or local load passes its errno check,
     * then becomes 0 for remote or 1 for local; toString prints it as isCache.
     */
    private static final int CONTROL_FROM_DEFAULT_VALUE = -1;
    private static final int CONTROL_FROM_REMOTE = 0;
    private static final int CONTROL_FROM_LOCAL = 1;

    /**
     * Each field starts at a GameConfig default, so any key that no source supplied keeps its
     * default value.
     */
    int errCode = GameConfig.CLOUD_DEFAULT_ERROR_CODE;
    String errMsg = "useDefaultValue";
    String sip = "";
    int sport = GameConfig.UDP_SPEED_TEST_PORT_DEFAULT_VALUE;
    int fps = GameConfig.FPS_SWITCH_DEFAULT_VALUE;
    int ping = GameConfig.UDP_SPEED_TEST_SWITCH_DEFAULT_VALUE;
    int cpu = GameConfig.CPU_GPU_SWITCH_DEFAULT_VALUE;
    int mem = GameConfig.MEM_SWITCH_DEFAULT_VALUE;
    int battery = GameConfig.BATTERY_SWITCH_DEFAULT_VALUE;
    int netflow = GameConfig.TRAFFIC_SWITCH_DEFAULT_VALUE;
    int frequency = GameConfig.UDP_SPEED_TEST_PERIOD_DEFAULT_VALUE;
    /**
     * fcntx0 and lfps1, lfps2 and lfps3 are public, while the other fields are package-private, so
     * only these thresholds are readable from outside the package.
     */
    public int fcntx0 = GameConfig.CUS_JITTER_THRESHOLD_DEFAULT_VALUE;
    int pcntx00 = GameConfig.UDP_SPEED_TEST_HIGH_DELAY_DEFAULT_VALUE;
    public int lfps1 = GameConfig.FPS_LOW_THRESHOLD_DEFAULT_VALUE;
    public int lfps2 = GameConfig.FPS_MID_THRESHOLD_DEFAULT_VALUE;
    public int lfps3 = GameConfig.FPS_HIGH_THRESHOLD_DEFAULT_VALUE;
    int wifi = GameConfig.WIFI_SWITCH_DEFAULT_VALUE;
    int fps_cycle = GameConfig.FPS_PERIOD_DEFAULT_VALUE;
    int cpu_cycle = GameConfig.CPU_GPU_MEM_PERIOD_DEFAULT_VALUE;
    int signal_cycle = GameConfig.SIGNAL_PERIOD_DEFAULT_VALUE;
    /**
     * Stays "useDefaultValue" when no source supplied a value, the same marker used as the
     * fallback for errMsg.
     */
    String speedlist = "useDefaultValue";
    /**
     * Battery period of 30000 ms. No constructor, fetch or load in this class assigns it, so it
     * keeps this value and is neither persisted nor clamped.
     */
    int mBatteryCycle = 30 * 1000;


    /**
     * marks where this controller info comes from: default value, remote control or local cache.
     */
    int mControlSource = CONTROL_FROM_DEFAULT_VALUE;

    /**
     * Builds an instance from explicit values and clamps frequency, fps_cycle, cpu_cycle and
     * signal_cycle to at least MIN_CYCLE_MILLS. mControlSource stays -1 and mBatteryCycle stays
     * 30000 because neither is a parameter.
     */
    public ControllerInfo(int errCode, String errMsg, String sip, int sport, int fps, int ping, int cpu, int mem, int battery, int netflow, int frequency, int fcntx0, int pcntx00, int lfps1, int lfps2, int lfps3, int wifi, int fps_cycle, int cpu_cycle, int signal_cycle, String speedlist) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.sip = sip;
        this.sport = sport;
        this.fps = fps;
        this.ping = ping;
        this.cpu = cpu;
        this.mem = mem;
        this.battery = battery;
        this.netflow = netflow;
        this.frequency = Math.max(frequency, MIN_CYCLE_MILLS);
        this.fcntx0 = fcntx0;
        this.pcntx00 = pcntx00;
        this.lfps1 = lfps1;
        this.lfps2 = lfps2;
        this.lfps3 = lfps3;
        this.wifi = wifi;
        this.fps_cycle = Math.max(fps_cycle, MIN_CYCLE_MILLS);
        this.cpu_cycle = Math.max(cpu_cycle, MIN_CYCLE_MILLS);
        this.signal_cycle = Math.max(signal_cycle, MIN_CYCLE_MILLS);
        this.speedlist = speedlist;
    }

    /**
     * Used only by get; every field keeps its declared default.
     */
    private ControllerInfo() {
    }

    /**
     * Never returns null. With a null context the SharedPreferences lookup yields null, so save
     * and load both return early; after a failed fetch, only errCode and errMsg then differ from
     * the defaults. Persisting happens before limitTheMinCycle, so stored periods are the raw
     * remote values: a remote frequency of 500 is saved as 500 and clamped to 1000 again on every
     * load.
     */
    public static ControllerInfo get(Context context, CCStrategyTemplate strategy) {
        ControllerInfo controllerInfo = new ControllerInfo();
        if (null == strategy) {
            GPMLogger.e("GEM strtegy is null");
            // With a null strategy nothing is read from or written to local storage, but clamping
            // still runs so the defaults obey the same minimum.
            limitTheMinCycle(controllerInfo);
            return controllerInfo;
        }

        // 先从远程云控获取数据信息
        if (fetchFromRemoteControl(controllerInfo, strategy)) {
            // 若能成功获取，将其保存到 "tri_gem_control_sp" 的设置信息文件中
            saveToLocalControl(controllerInfo, getGemControlSharedPreferences(context));
        } else {
            // 若不能成功获取，就尝试从本地设置中获取
            loadFromLocalControl(controllerInfo, getGemControlSharedPreferences(context));
        }
        // 确保各个任务循环周期大于最小值 MIN_CYCLE_MILLS
        limitTheMinCycle(controllerInfo);
        // 返回获取的云控信息类
        return controllerInfo;
    }


    /**
     * Clamps frequency, fps_cycle and cpu_cycle in place. signal_cycle is left as read, unlike in
     * the public constructor, so a remote or stored signal_cycle below 1000 passes through get
     * unchanged.
     */
    private static void limitTheMinCycle(ControllerInfo controllerInfo) {
        if (controllerInfo == null) {
            return;
        }

        controllerInfo.frequency = Math.max(controllerInfo.frequency, MIN_CYCLE_MILLS);
        controllerInfo.fps_cycle = Math.max(controllerInfo.fps_cycle, MIN_CYCLE_MILLS);
        controllerInfo.cpu_cycle = Math.max(controllerInfo.cpu_cycle, MIN_CYCLE_MILLS);
    }


    /**
     * 从远程云控获取ControllerInfo信息的方法
     *
     * @param controllerInfo  控制信息
     * @param strategy CC云控策略类
     * @return 获取成功且无错误时返回 true
     */
    private static boolean fetchFromRemoteControl(ControllerInfo controllerInfo,
                                           CCStrategyTemplate strategy) {
        // The -400 code is only logged for the null-argument case; it is not stored in errCode.
        if ((null == controllerInfo) || (null == strategy)) {
            GPMLogger.w("GEM REMOTE CONTROL ERROR CODE: -400");
            return false;
        }

        // 获取各种信息并赋值到 controllerInfo 中
        // 未配置时使用getXXX第二参数的默认值
        controllerInfo.errCode = strategy.getInt("errno", GameConfig.CLOUD_DEFAULT_ERROR_CODE);
        // errCode and errMsg are written before the errno check, so a failed fetch leaves the
        // remote error in the instance until a local load replaces it.
        GPMLogger.w("GEM REMOTE CONTROL ERROR CODE: " + controllerInfo.errCode);
        controllerInfo.errMsg = strategy.getString("errmsg", "useDefaultValue", "useDefaultValue");

        // 仅在获取数据没有错误时才返回 true
        if (0 != controllerInfo.errCode) {
            // Any errno other than 0 stops here. None of the remaining keys are read and
            // mControlSource stays -1, so get falls back to the local copy.
            return false;
        }
        // The source is marked before the copy. Each read falls back to the matching GameConfig
        // default when the strategy lacks the key, and the periods are taken unclamped.
        controllerInfo.mControlSource = CONTROL_FROM_REMOTE;
        controllerInfo.ping = strategy.getInt("ping", GameConfig.UDP_SPEED_TEST_SWITCH_DEFAULT_VALUE);
        controllerInfo.frequency = strategy.getInt("frequency", GameConfig.UDP_SPEED_TEST_PERIOD_DEFAULT_VALUE);
        controllerInfo.pcntx00 = strategy.getInt("pcntx00", GameConfig.UDP_SPEED_TEST_HIGH_DELAY_DEFAULT_VALUE);
        controllerInfo.sip = strategy.getString("sip", "", "");
        controllerInfo.sport = strategy.getInt("sport", GameConfig.UDP_SPEED_TEST_PORT_DEFAULT_VALUE);
        controllerInfo.fps = strategy.getInt("fps", GameConfig.FPS_SWITCH_DEFAULT_VALUE);
        controllerInfo.fps_cycle = strategy.getInt("fps_cycle", GameConfig.FPS_PERIOD_DEFAULT_VALUE);
        controllerInfo.lfps1 = strategy.getInt("lfps1", GameConfig.FPS_LOW_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.lfps2 = strategy.getInt("lfps2", GameConfig.FPS_MID_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.lfps3 = strategy.getInt("lfps3", GameConfig.FPS_HIGH_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.cpu = strategy.getInt("cpu", GameConfig.CPU_GPU_SWITCH_DEFAULT_VALUE);
        controllerInfo.mem = strategy.getInt("mem", GameConfig.MEM_SWITCH_DEFAULT_VALUE);
        controllerInfo.cpu_cycle = strategy.getInt("cpu_cycle", GameConfig.CPU_GPU_MEM_PERIOD_DEFAULT_VALUE);
        controllerInfo.wifi = strategy.getInt("wifi", GameConfig.WIFI_SWITCH_DEFAULT_VALUE);
        controllerInfo.signal_cycle = strategy.getInt("signal_cycle", GameConfig.SIGNAL_PERIOD_DEFAULT_VALUE);
        controllerInfo.battery = strategy.getInt("battery", GameConfig.BATTERY_SWITCH_DEFAULT_VALUE);
        controllerInfo.netflow = strategy.getInt("netflow", GameConfig.TRAFFIC_SWITCH_DEFAULT_VALUE);
        controllerInfo.fcntx0 = strategy.getInt("fcntx0", GameConfig.CUS_JITTER_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.speedlist = strategy.getString("speedlist", "useDefaultValue", "useDefaultValue");
        // 成功获取返回 true
        return true;
    }


    /**
     * Returns null for a null context, which both save and load treat as nothing to do. Both sides
     * use the same file name, so they read and write one store.
     */
    private static SharedPreferences getGemControlSharedPreferences(Context context) {
        if (null != context) {
            return context.getSharedPreferences("tri_gem_control_sp", Context.MODE_PRIVATE);
        } else {
            GPMLogger.e("getGemControlSharedPreferences error for context is null");
            return null;
        }
    }

    private static void saveToLocalControl(ControllerInfo controllerInfo,
                                           SharedPreferences sharedPreferences) {
        if ((null == controllerInfo) || (null == sharedPreferences)) {
            return;
        }

        // 打开此本地设置信息文件的编辑功能
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // 将相应的设置信息写入本地设置信息文件
        sharedPreferencesEditor.putInt("errno", controllerInfo.errCode);
        // Keys match those read from the strategy and in loadFromLocalControl, so renaming a key
        // means renaming it in all three places.
        sharedPreferencesEditor.putString("errmsg", controllerInfo.errMsg);
        sharedPreferencesEditor.putInt("ping", controllerInfo.ping);
        sharedPreferencesEditor.putInt("frequency", controllerInfo.frequency);
        sharedPreferencesEditor.putInt("pcntx00", controllerInfo.pcntx00);
        sharedPreferencesEditor.putString("sip", controllerInfo.sip);
        sharedPreferencesEditor.putInt("sport", controllerInfo.sport);
        sharedPreferencesEditor.putInt("fps", controllerInfo.fps);
        sharedPreferencesEditor.putInt("fps_cycle", controllerInfo.fps_cycle);
        sharedPreferencesEditor.putInt("lfps1", controllerInfo.lfps1);
        sharedPreferencesEditor.putInt("lfps2", controllerInfo.lfps2);
        sharedPreferencesEditor.putInt("lfps3", controllerInfo.lfps3);
        sharedPreferencesEditor.putInt("cpu", controllerInfo.cpu);
        sharedPreferencesEditor.putInt("mem", controllerInfo.mem);
        sharedPreferencesEditor.putInt("cpu_cycle", controllerInfo.cpu_cycle);
        sharedPreferencesEditor.putInt("wifi", controllerInfo.wifi);
        sharedPreferencesEditor.putInt("signal_cycle", controllerInfo.signal_cycle);
        sharedPreferencesEditor.putInt("battery", controllerInfo.battery);
        sharedPreferencesEditor.putInt("netflow", controllerInfo.netflow);
        sharedPreferencesEditor.putInt("fcntx0", controllerInfo.fcntx0);
        // apply below updates the in-memory preferences at once but writes the file
        // asynchronously.
        sharedPreferencesEditor.putString("speedlist", controllerInfo.speedlist);
        // 异步存储到文件中
        sharedPreferencesEditor.apply();
    }

    /**
     * Returns false without copying the remaining keys when an argument is null or the stored
     * errno is not 0. get ignores the boolean and returns the instance as it stands.
     */
    private static boolean loadFromLocalControl(ControllerInfo controllerInfo,
                                                SharedPreferences sharedPreferences) {
        if ((null == controllerInfo) || (null == sharedPreferences)) {
            return false;
        }

        // 从本地设置信息文件中获取相应的设置信息并赋值
        controllerInfo.errCode = sharedPreferences.getInt("errno", GameConfig.CLOUD_DEFAULT_ERROR_CODE);
        GPMLogger.w("GEM LOCAL CONTROL ERROR CODE: " + controllerInfo.errCode);
        // Missing keys fall back to CLOUD_DEFAULT_ERROR_CODE and "useDefaultValue", the same
        // fallbacks the remote read uses.
        controllerInfo.errMsg = sharedPreferences.getString("errmsg", "useDefaultValue");

        // 仅在获取数据没有错误时才返回 true
        if (0 != controllerInfo.errCode) {
            return false;
        }
        // Save is only reached after a remote errno of 0, so a store written by this class holds
        // errno 0 and passes the check above.
        controllerInfo.mControlSource = CONTROL_FROM_LOCAL;
        controllerInfo.ping = sharedPreferences.getInt("ping", GameConfig.UDP_SPEED_TEST_SWITCH_DEFAULT_VALUE);
        controllerInfo.frequency = sharedPreferences.getInt("frequency", GameConfig.UDP_SPEED_TEST_PERIOD_DEFAULT_VALUE);
        controllerInfo.pcntx00 = sharedPreferences.getInt("pcntx00", GameConfig.UDP_SPEED_TEST_HIGH_DELAY_DEFAULT_VALUE);
        controllerInfo.sip = sharedPreferences.getString("sip", "");
        controllerInfo.sport = sharedPreferences.getInt("sport", GameConfig.UDP_SPEED_TEST_PORT_DEFAULT_VALUE);
        controllerInfo.fps = sharedPreferences.getInt("fps", GameConfig.FPS_SWITCH_DEFAULT_VALUE);
        controllerInfo.fps_cycle = sharedPreferences.getInt("fps_cycle", GameConfig.FPS_PERIOD_DEFAULT_VALUE);
        controllerInfo.lfps1 = sharedPreferences.getInt("lfps1", GameConfig.FPS_LOW_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.lfps2 = sharedPreferences.getInt("lfps2", GameConfig.FPS_MID_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.lfps3 = sharedPreferences.getInt("lfps3", GameConfig.FPS_HIGH_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.cpu = sharedPreferences.getInt("cpu", GameConfig.CPU_GPU_SWITCH_DEFAULT_VALUE);
        controllerInfo.mem = sharedPreferences.getInt("mem", GameConfig.MEM_SWITCH_DEFAULT_VALUE);
        controllerInfo.cpu_cycle = sharedPreferences.getInt("cpu_cycle", GameConfig.CPU_GPU_MEM_PERIOD_DEFAULT_VALUE);
        controllerInfo.wifi = sharedPreferences.getInt("wifi", GameConfig.WIFI_SWITCH_DEFAULT_VALUE);
        controllerInfo.signal_cycle = sharedPreferences.getInt("signal_cycle", GameConfig.SIGNAL_PERIOD_DEFAULT_VALUE);
        controllerInfo.battery = sharedPreferences.getInt("battery", GameConfig.BATTERY_SWITCH_DEFAULT_VALUE);
        controllerInfo.netflow = sharedPreferences.getInt("netflow", GameConfig.TRAFFIC_SWITCH_DEFAULT_VALUE);
        controllerInfo.fcntx0 = sharedPreferences.getInt("fcntx0", GameConfig.CUS_JITTER_THRESHOLD_DEFAULT_VALUE);
        controllerInfo.speedlist = sharedPreferences.getString("speedlist", "useDefaultValue");
        // 成功获取返回 true
        return true;
    }


    @Override
    public String toString() {
        // mControlSource is printed under the name isCache, as -1, 0 or 1.
        return "{" +
                "errno=" + errCode +
                ", errmsg=" + errMsg +
                ", sip=" + sip +
                ", sport=" + sport +
                ", fps=" + fps +
                ", ping=" + ping +
                ", cpu=" + cpu +
                ", mem=" + mem +
                ", battery=" + battery +
                ", netflow=" + netflow +
                ", frequency=" + frequency +
                ", fcntx0=" + fcntx0 +
                ", pcntx00=" + pcntx00 +
                ", lfps1=" + lfps1 +
                ", lfps2=" + lfps2 +
                ", lfps3=" + lfps3 +
                ", wifi=" + wifi +
                ", fps_cycle=" + fps_cycle +
                ", cpu_cycle=" + cpu_cycle +
                ", signal_cycle=" + signal_cycle +
                ", speedlist=" + speedlist +
                ", isCache=" + mControlSource +
                '}';
    }
}
