package com.valneria.gpm.gem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.apm.Routine;
import com.valneria.gpm.portal.GPMAgent;
import com.valneria.gpm.utils.DeviceInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks the GEM reports GPMAgent sends as NativeRecord "report" calls: init, per-level battery,
 * hardware, network and FPS fields, event fields with DNS and open id, login fields, and call
 * statistics. init() resets the settings, starts an agent and finds the gem-work HandlerThread it
 * creates. idle() then runs the main looper, that thread and the main looper again, so that work
 * queued across both threads ends up in the record before assertions. battery() stands in for the
 * system by sending sticky battery broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class GemModuleTest {
    /**
     * Robolectric's application for this test, used for broadcasts, system services and
     * preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Created and resumed as the instance is built, before init, so the agent always gets a
     * resumed activity.
     */
    private final ActivityController<Activity> mActivity = Robolectric.buildActivity(Activity.class).setup();
    /**
     * Set by init; idle() cannot run before init has found this thread.
     */
    private HandlerThread mWork;

    /** Inits a new agent and keeps the GEM work thread it starts. */
    private GPMAgent init(String... settings) {
        NativeRecord.reset(settings);
        // Copy of the live threads before init, so that a gem-work thread left by an earlier test
        // is not picked up.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        GPMAgent agent = new GPMAgent();
        assertEquals(0, agent.initContext(mActivity.get(), "1001", "unity", false, 0));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && "gem-work".equals(t.getName())) {
                mWork = (HandlerThread) t;
            }
        }
        // Runs init's queued work so the gsdk_init report is recorded before the agent is
        // returned.
        idle();
        return agent;
    }

    /** Runs what the main thread and the GEM work thread have queued. */
    private void idle() {
        // The main looper runs first so work it hands to gem-work is queued; the last pass runs
        // anything gem-work posted back.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mWork.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // A scale of 200 halves the level: 160 gives 80 and 130 gives 65.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 200);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        // Sticky, so a receiver registered later still gets the last state; idling the main looper
        // delivers it now.
        mApp.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initReportsAndFillsBatteryAndHardware() {
        battery(160, BatteryManager.BATTERY_STATUS_CHARGING);
        // Hardware "ranchu" must make the level report's emulator field "1".
        ShadowBuild.setHardware("ranchu");
        GPMAgent agent = init("errno=0");
        // initContext was given false as its fourth argument, and gsdk_init's debug field must be
        // "false".
        assertEquals("false", NativeRecord.lastReport("gsdk_init").get("debug"));

        agent.markLevelLoad("L1");
        idle();
        // The level ends at 130 of 200, which is 65; the battery field is 80 minus 65, that is 15,
        // and bs takes the last intent's status.
        battery(130, BatteryManager.BATTERY_STATUS_DISCHARGING);
        agent.markLevelFin();
        idle();
        Map<String, String> level = NativeRecord.lastReport("gsdk_report_1");
        assertEquals("80", level.get("start_battery"));
        assertEquals("65", level.get("end_battery"));
        assertEquals("15", level.get("battery"));
        assertEquals(String.valueOf(BatteryManager.BATTERY_STATUS_DISCHARGING), level.get("bs"));
        assertEquals(String.valueOf(DeviceInfoHelper.getCpuCoreNum()), level.get("cpu_core"));
        assertEquals(String.valueOf(DeviceInfoHelper.getMemoryinMB()), level.get("totalmem"));
        // No GPU vendor is available under Robolectric, so the report must carry "NA".
        assertEquals("NA", level.get("gpu_vendor"));
        assertEquals("1", level.get("emulator"));
        assertTrue(level.get("resolution").matches("\\d+x\\d+"));
        assertTrue(Long.parseLong(level.get("total_storage")) > 0);
    }

    @Test
    public void postEventCarriesNetworkDnsAndOpenId() throws Exception {
        GPMAgent agent = init();
        LinkProperties properties = new LinkProperties();
        // Two DNS servers on the active network must appear in order, joined with a comma, as
        // ldns.
        properties.addDnsServer(InetAddress.getByName("127.0.0.53"));
        properties.addDnsServer(InetAddress.getByName("127.0.0.54"));
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
        agent.setOpenId("player-9");
        // setOpenId must also store the id in the tri_cfg preferences under openid.
        assertEquals("player-9", mApp.getSharedPreferences("tri_cfg", 0).getString("openid", null));

        agent.postEvent("buy", new HashMap<>(Collections.singletonMap("item", "sword")));
        // JSON fields become report fields; the number 2 comes out as the string "2".
        agent.postEvent("sell", "{\"item\":\"shield\",\"n\":2}");
        // Malformed JSON must produce no report at all.
        agent.postEvent("broken", "{not json");
        Map<String, String> buy = NativeRecord.lastReport("buy");
        assertEquals("sword", buy.get("item"));
        // With the network Robolectric sets up by default, xg must be "2g".
        assertEquals("2g", buy.get("xg"));
        assertEquals("127.0.0.53,127.0.0.54", buy.get("ldns"));
        assertEquals("player-9", buy.get("openid"));
        Map<String, String> sell = NativeRecord.lastReport("sell");
        assertEquals("shield", sell.get("item"));
        assertEquals("2", sell.get("n"));
        assertEquals(0, NativeRecord.reports("broken").size());
    }

    @Test
    public void networkNames() {
        // the generations themselves are APM's network state, tested in ReceiverMgrTest
        GPMAgent agent = init();
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // Each row is network type, subtype, connected flag and the expected xg value.
        Object[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0, true, "wifi"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, "4g"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, true, "none"},
                {ConnectivityManager.TYPE_WIFI, 0, false, "none"},
        };
        for (Object[] c : cases) {
            // The third value of each row sets whether the network is connected, so Wi-Fi that is
            // not connected must give "none".
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    (Integer) c[0], (Integer) c[1], true, (Boolean) c[2]));
            agent.postEvent("net", (Map<String, String>) null);
            assertEquals(c[3], NativeRecord.lastReport("net").get("xg"));
        }
        // With no active network at all, xg must also be "none".
        shadowOf(cm).setActiveNetworkInfo(null);
        agent.postEvent("net", (Map<String, String>) null);
        assertEquals("none", NativeRecord.lastReport("net").get("xg"));
    }

    @Test
    public void loginReportHasWifiSignalAndChannel() throws Exception {
        Bundle metaData = new Bundle();
        // The channel is read from the application's metadata key VALNERIA.CHANNEL and reported as
        // AppChannel.
        metaData.putInt("VALNERIA.CHANNEL", 10086);
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData = metaData;
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf(wifi).setLinkSpeed(300);
        // Wi-Fi info is set before init; the RSSI and link speed must reach the login report as
        // they are.
        shadowOf(mApp.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        GPMAgent agent = init();
        // The signal strength is set only after init, so it has to be read when the login report
        // is built; getLevel is overridden to return 3.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength() {
            @Override
            public int getLevel() {
                return 3;
            }
        });

        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, true);
        // The login report is built on the worker thread, so both loopers are idled before it is
        // read.
        idle();
        Map<String, String> login = NativeRecord.lastReport("gsdk_report_login");
        assertEquals("-55", login.get("wifi_rssi"));
        assertEquals("300", login.get("wifi_speed"));
        assertEquals("3", login.get("signal_level"));
        assertEquals("10086", login.get("AppChannel"));
    }

    private static Map<String, String> counts(String mode) {
        Map<String, String> counts = new HashMap<>();
        // Splits a mode value such as "setOpenId:2,postEvent:1" into call names and counts.
        for (String call : mode.split(",")) {
            counts.put(call.split(":")[0], call.split(":")[1]);
        }
        return counts;
    }

    /** Whether some call statistics report counted exactly these calls (other tests' recorders report too). */
    private static boolean callStat(String... nameCounts) {
        Map<String, String> expected = new HashMap<>();
        // Arguments alternate name and count, so there must be an even number of them.
        for (int i = 0; i < nameCounts.length; i += 2) {
            expected.put(nameCounts[i], nameCounts[i + 1]);
        }
        for (Map<String, String> report : NativeRecord.reports("gsdk_model_call_stat")) {
            if (counts(report.get("mode")).equals(expected)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callStatisticsReportEveryModeFreqAndOnStop() {
        // mode_freq=5 sets the gap between later reports to 5 seconds.
        GPMAgent agent = init("mode_freq=5");
        agent.setServerInfo("1", "2");
        agent.setServerInfo("1", "2");
        agent.postEvent("e", "{}");
        agent.markLevelLoad("L1");
        // the first report waits the default minute, later ones mode_freq
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        idle();
        // After 59 seconds no statistics report may exist yet.
        assertEquals(0, NativeRecord.reports("gsdk_model_call_stat").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        // The repeated setServerInfo counts 2, so counts add up per method within one report.
        assertTrue(callStat("initContext", "1", "setServerInfo", "2", "postEvent", "1", "markLevelLoad", "1"));

        agent.markLevelFin();
        agent.setOpenId("a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
        // Only calls made after the previous report are counted, so the earlier methods are absent
        // here.
        assertTrue(callStat("markLevelFin", "1", "setOpenId", "1"));

        agent.setOpenId("b");
        agent.setOpenId("c");
        // Stopping the activity sends a report at once, without waiting for the 5-second gap.
        mActivity.pause().stop();
        idle();
        assertTrue(callStat("setOpenId", "2"));
    }

    @Test
    public void fpsCountsComeFromLocalSettlement() throws Exception {
        // lfps1 to lfps3 are the FPS band limits and fcntx0 the drop threshold counted separately.
        String[] base = {"mEnableLocalSettle=true", "errno=0", "lfps1=20", "lfps2=35", "lfps3=55", "fcntx0=-20"};
        GPMAgent agent = init(settings(base, 60));
        // Lets the sampler take a reading at 60 before the level starts, then calls
        // Routine.getFpsList and resets the record.
        NativeRecord.await("getNativeFrames");
        Thread.sleep(100);
        Routine.getFpsList();
        NativeRecord.reset(settings(base, 60));
        agent.markLevelLoad("L1");
        idle();
        // Saves an FPS record through the agent; the level report counts below must still come out
        // as listed.
        agent.saveFps(30f, 30, 30, 1, 0, 0, 0, 0, 0, 0, "30,");
        // Routine takes a sample a second, at the rate of frames since the one before
        for (int rate : new int[]{45, 38, 12, 14, 25, 0}) {
            // Each reset empties the record, so the next await waits for a fresh getNativeFrames
            // call, made after the rate from the previous pass was set.
            NativeRecord.await("getNativeFrames");
            NativeRecord.reset(settings(base, rate));
        }
        // Gives the sampler time to read the final rate before the level ends.
        Thread.sleep(100);
        agent.markLevelFin();
        idle();
        // 60 45 38 12 14 25: jumps of -15 and -26 are heavy, -7 light, -26 below fcntx0
        Map<String, String> level = NativeRecord.lastReport("gsdk_report_1");
        assertEquals("6", level.get("ftotal"));
        assertEquals("2", level.get("fheavy"));
        assertEquals("1", level.get("flight"));
        assertEquals("1", level.get("fcntx0"));
        assertEquals("2", level.get("lfps1"));
        assertEquals("1", level.get("lfps2"));
        assertEquals("2", level.get("lfps3"));
    }

    /**
     * Returns base with a frame_rate line appended, so each reset keeps the thresholds and changes
     * only the rate.
     */
    private static String[] settings(String[] base, int frameRate) {
        String[] all = Arrays.copyOf(base, base.length + 1);
        all[base.length] = "frame_rate=" + frameRate;
        return all;
    }
}
