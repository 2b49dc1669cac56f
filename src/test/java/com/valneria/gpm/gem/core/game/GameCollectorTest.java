/*
 * Drives level collection through GPMAgent under Robolectric. Each test resets the recorded native
 * settings, initializes an agent, marks a level load and finish, and reads the reports recorded
 * for the native side. Tasks on the agent's gem-work HandlerThread, and what they post to the main
 * looper, only run when a test idles both loopers, so every assertion follows an idle() call. The
 * tests cover per-level figures and event lists, a new level closing the open one, where the
 * controller settings come from, CPU and free-storage figures, and the -1 value of switched-off
 * figures.
 */
package com.valneria.gpm.gem.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GameCollectorTest {
    private Activity mActivity;
    /**
     * Set by init(); idle() dereferences it, so init() must run first in any test that idles.
     */
    private HandlerThread mWork;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Inits a new agent and keeps the GEM work thread it starts. */
    private GPMAgent init(String... settings) {
        NativeRecord.reset(settings);
        // Snapshots the live threads so that only the gem-work thread started by this initContext
        // is picked, not one left running by an earlier agent.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        GPMAgent agent = new GPMAgent();
        // 0 is the success code of initContext.
        assertEquals(0, agent.initContext(mActivity, "1001", "unity", false, 0));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && "gem-work".equals(t.getName())) {
                mWork = (HandlerThread) t;
            }
        }
        return agent;
    }

    /** Runs what the GEM work thread has queued, then what it posted to the main thread. */
    private void idle() {
        // The work thread's tasks run first so that the main-thread posts they make are already
        // queued when the main looper is idled.
        shadowOf(mWork.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLevelReportsItsFigures() {
        GPMAgent agent = init("errno=0", "mem=2", "fps=2", "lfps1=10", "fps_cycle=3000");
        agent.setServerInfo("zone9", "10.0.0.9");
        agent.markLevelLoad("Level1");
        idle();
        // isCache 0 marks a controller config taken from the fresh settings, as opposed to 1 for
        // the cached one and -1 for defaults.
        assertEquals("0", NativeRecord.lastReport("gsdk_report_0").get("isCache"));
        // The notify string begins with errno and errmsg; lfps1=10 and fps_cycle=3000 from the
        // settings appear in place, and 8 and 15 match the lfps2 and lfps3 defaults seen in the
        // rcr of another test.
        assertEquals("0|useDefaultValue|20|10|8|15|3000", NativeRecord.calls("GPMOnFpsNotify").get(0)[0]);

        agent.saveGpuInfo("Adreno (TM) 650");
        // The report below still carries the first GPU name, so an empty name does not overwrite
        // one already saved.
        agent.saveGpuInfo("");
        agent.addCustomParamsInGame("{\"mode\":\"pvp\"}");
        agent.saveFps(50f, 55, 45, 3, 0, 0, 0, 0, 0, 0, "55,50,45,");
        // Only the second saveFps call's figures reach the report (favg 58.5, fmax 60, fmin 40,
        // ftotal 100), so the last call for a level wins.
        agent.saveFps(58.5f, 60, 40, 100, 2, 3, 1, 4, 5, 6, "60,58,40,");
        agent.markLevelFin();
        idle();
        Map<String, String> level = NativeRecord.lastReport("gsdk_report_1");
        String[] expected = {"tag", "Level1", "zoneid", "zone9", "roomip", "10.0.0.9", "gpu_model", "Adreno (TM) 650",
                "mode", "pvp", "favg", "58.5", "fmax", "60", "fmin", "40", "ftotal", "100", "fheavy", "2",
                "flight", "3", "fcntx0", "1", "lfps1", "4", "lfps2", "5", "lfps3", "6", "emulator", "0", "xg", "2g"};
        // The key doubles as the failure message, so a mismatch names its field.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], level.get(expected[i]));
        }
        List<String> lists = new ArrayList<>();
        for (Map<String, String> list : NativeRecord.reports("gsdk_report_eventList")) {
            lists.add(list.get("listname"));
            assertEquals("Level1", list.get("tag"));
        }
        // The level sends its mem_list before its fps_list, each tagged with the level name, and
        // the last list carries the FPS string of the last saveFps.
        assertEquals(Arrays.asList("mem_list", "fps_list"), lists);
        assertEquals("60,58,40,", NativeRecord.lastReport("gsdk_report_eventList").get("list0"));
    }

    @Test
    public void aNewLevelClosesTheOpenOneAndCustomParamsLastOneLevel() {
        GPMAgent agent = init("errno=0");
        // called at once, before the work thread has made the level's collector
        agent.markLevelLoad("L1");
        agent.addCustomParamsInGame(Collections.singletonMap("room", "r1"));
        agent.saveFps(30f, 31, 29, 3, 0, 0, 0, 0, 0, 0, "31,30,29,");
        // Loading L2 while L1 is open closes L1 first, so one markLevelFin yields two level
        // reports.
        agent.markLevelLoad("L2");
        agent.markLevelFin();
        idle();
        List<Map<String, String>> levels = NativeRecord.reports("gsdk_report_1");
        assertEquals(2, levels.size());
        assertEquals("L1", levels.get(0).get("tag"));
        // Params added while L1 was open stay with L1 only; L2 has no room key, and its favg is
        // -1.0 because no FPS was saved for it.
        assertEquals("r1", levels.get(0).get("room"));
        assertEquals("30.0", levels.get(0).get("favg"));
        assertEquals("L2", levels.get(1).get("tag"));
        assertFalse(levels.get(1).containsKey("room"));
        assertEquals("-1.0", levels.get(1).get("favg"));
    }

    @Test
    public void controllerInfoFromSettingsThenCacheThenDefaults() {
        // fps=0 and lfps1=3 are kept as given, but cpu_cycle=200 comes back as 1000 in rcr, so
        // that setting is not taken as given.
        GPMAgent agent = init("errno=0", "fps=0", "lfps1=3", "cpu_cycle=200");
        agent.markLevelLoad("remote");
        idle();
        Map<String, String> remote = NativeRecord.lastReport("gsdk_report_0");
        assertEquals("0", remote.get("isCache"));
        assertTrue(remote.get("rcr"), remote.get("rcr").contains("lfps1=3, lfps2=8, lfps3=15, wifi=1, fps_cycle=5000, cpu_cycle=1000,"));
        // fps 0 tells the engine zeros
        assertEquals("0|useDefaultValue|0|0|0|0|0", NativeRecord.calls("GPMOnFpsNotify").get(0)[0]);

        // a rejected config falls back to the last accepted one
        NativeRecord.reset("errno=2", "errmsg=busy", "lfps1=9");
        // errno=2 rejects the new settings, so lfps1=9 must not appear; the report is marked
        // isCache 1 and rcr holds the earlier accepted lfps1=3 with errno 0.
        agent.markLevelLoad("cached");
        idle();
        Map<String, String> cached = NativeRecord.lastReport("gsdk_report_0");
        assertEquals("1", cached.get("isCache"));
        assertTrue(cached.get("rcr"), cached.get("rcr").startsWith("{errno=0, errmsg=useDefaultValue,"));
        assertTrue(cached.get("rcr"), cached.get("rcr").contains("lfps1=3,"));

        // Clearing this preferences file removes the cached config while the settings are still
        // rejected, leaving built-in defaults: isCache -1, errno 1 and lfps1=5.
        RuntimeEnvironment.getApplication().getSharedPreferences("tri_gem_control_sp", 0).edit().clear().commit();
        agent.markLevelLoad("default");
        idle();
        Map<String, String> defaults = NativeRecord.lastReport("gsdk_report_0");
        assertEquals("-1", defaults.get("isCache"));
        assertTrue(defaults.get("rcr"), defaults.get("rcr").startsWith("{errno=1, errmsg=useDefaultValue,"));
        assertTrue(defaults.get("rcr"), defaults.get("rcr").contains("lfps1=5,"));
    }

    @Test
    public void cpuWithoutMemoryAndFreeStorageForEachLevel() throws Exception {
        // mem=0 with cpu=1 checks that CPU figures are collected while memory sampling is off.
        GPMAgent agent = init("errno=0", "mem=0", "cpu=1");
        agent.markLevelLoad("L1");
        idle();
        // keeps a core busy through the first CPU sample
        long busy = System.currentTimeMillis() + 900;
        while (System.currentTimeMillis() < busy) {
            Thread.onSpinWait();
        }
        agent.markLevelFin();
        idle();
        Map<String, String> first = NativeRecord.lastReport("gsdk_report_1");
        // totcpu must be positive; the busy loop above gives the sample load to measure.
        assertTrue(first.get("totcpu"), Integer.parseInt(first.get("totcpu")) > 0);

        // 16 MiB written between the levels
        File file = new File(mActivity.getFilesDir(), "sixteen");
        // 16 << 20 bytes is 16 MiB, and sync() forces them to disk before the next level reads
        // free storage.
        byte[] bytes = new byte[16 << 20];
        new Random().nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.getFD().sync();
        }
        try {
            agent.markLevelLoad("L2");
            idle();
            agent.markLevelFin();
            idle();
            // The first level's free_storage minus the second's must be at least 8, a loose bound
            // against the 16 MiB written in between.
            long used = Long.parseLong(first.get("free_storage"))
                    - Long.parseLong(NativeRecord.lastReport("gsdk_report_1").get("free_storage"));
            assertTrue(String.valueOf(used), used >= 8);
        } finally {
            // Deleted in finally so a failed assertion does not leave 16 MiB in the files
            // directory.
            file.delete();
        }
    }

    @Test
    public void switchedOffFiguresAreMinusOne() {
        // Every sampler switch is off, no ping target or server info is set and no FPS is saved,
        // so each listed figure is expected as -1.
        GPMAgent agent = init("errno=0", "mem=0", "cpu=0", "battery=0", "netflow=0", "wifi=0");
        agent.markLevelLoad("L1");
        idle();
        agent.markLevelFin();
        idle();
        Map<String, String> level = NativeRecord.lastReport("gsdk_report_1");
        for (String key : new String[]{"mem", "availmem", "max_mem", "start_mem", "end_mem", "cpu", "totcpu",
                "cpu_temp_max", "cpu_temp_avg", "gpu_temp_avg", "gpu_temp_max", "gpu", "battery", "start_battery",
                "end_battery", "bt", "bs", "max_battery_temp", "netflow", "devices", "wifi_num", "wifi_rssi",
                "wifi_speed", "gate_delay", "roomip", "fmax", "fmin", "ftotal", "fheavy", "flight",
                "fcntx0", "lfps1", "lfps2", "lfps3", "pmin", "pmax", "pavg", "pheavy", "plost", "ptotal", "pcntx00"}) {
            assertEquals(key, "-1", level.get(key));
        }
        // favg is reported as a float, so its unset value reads -1.0.
        assertEquals("-1.0", level.get("favg"));
    }
}
