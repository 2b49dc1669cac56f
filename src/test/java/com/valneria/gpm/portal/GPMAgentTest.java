/*
 * Tests GPMAgent's public entry points under Robolectric, with NativeRecord reset before each
 * test: initContext and its return codes, the module mask, version and error texts, the device id,
 * disk and APM figures, and what reaches the native side. report() scans the recorded lines for
 * the first report of an event. In the mask, 1 leaves out native monitoring and 2 leaves out the
 * gsdk_init event.
 */
package com.valneria.gpm.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.valneria.gpm.NativeRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPMAgentTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        NativeRecord.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String report(String name) {
        for (String line : NativeRecord.lines()) {
            // Recorded lines are tab-separated; the trailing tab stops an event name from matching
            // a longer name that starts with it.
            if (line.startsWith("report\t" + name + "\t")) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void initContextStartsBothModulesOnce() {
        GPMAgent agent = new GPMAgent();
        assertEquals(0, agent.initContext(mActivity, "1001", "unity", false, 0));
        // A second initContext on the same agent returns 10001.
        assertEquals(10001, agent.initContext(mActivity, "1001", "unity", false, 0));
        // The native start is awaited rather than read at once.
        NativeRecord.await("startNativeMonitoring");
        assertTrue(report("gsdk_init") != null);
    }

    @Test
    public void initContextFindsTheApplicationWithoutAContext() {
        // A null context is accepted and init still returns 0.
        assertEquals(0, new GPMAgent().initContext(null, "1001", "unity", false, 0));
        NativeRecord.await("startNativeMonitoring");
    }

    @Test
    public void maskLeavesAModuleOut() {
        GPMAgent noApm = new GPMAgent();
        assertEquals(0, noApm.initContext(mActivity, "1001", "unity", false, 1));
        assertTrue(NativeRecord.calls("startNativeMonitoring").isEmpty());
        // The text for 10001 depends on the modules: with GEM in it reads duplicate init, and
        // without it the generic unknown-error form with the code.
        assertEquals("duplicate init", noApm.getErrorMsg(10001));

        NativeRecord.reset();
        GPMAgent noGem = new GPMAgent();
        assertEquals(0, noGem.initContext(mActivity, "1001", "unity", false, 2));
        assertEquals(null, report("gsdk_init"));
        assertEquals("unknown error: 10001", noGem.getErrorMsg(10001));
    }

    @Test
    public void apmSwitchedOffAnswers10003AndDoesNothing() {
        // mEnabledModule=false makes init return 10003, after which markLevelLoad sends no
        // levelControl call.
        NativeRecord.reset("mEnabledModule=false");
        GPMAgent agent = new GPMAgent();
        assertEquals(10003, agent.initContext(mActivity, "1001", "unity", false, 2));
        agent.markLevelLoad("scene");
        assertTrue(NativeRecord.calls("levelControl").isEmpty());
    }

    @Test
    public void versionErrorTextAndDeviceId() {
        GPMAgent agent = new GPMAgent();
        assertEquals("8.0.16.2.2.12", agent.getSDKVersion());
        assertEquals("", agent.getSDKDefinedDeviceID());
        agent.initContext(mActivity, "1001", "unity", false, 0);
        assertEquals("InitContext, init more than once", agent.getErrorMsg(130));

        // After init the id is no longer empty, is not NA, and a second agent reads the same id.
        String id = agent.getSDKDefinedDeviceID();
        assertNotEquals("NA", id);
        GPMAgent second = new GPMAgent();
        second.initContext(mActivity, "1001", "unity", false, 0);
        assertEquals(id, second.getSDKDefinedDeviceID());
    }

    @Test
    public void diskSizeAndApmInfo() {
        GPMAgent agent = new GPMAgent();
        // Before initContext both figures are -1.
        assertEquals(-1, agent.getDiskStorageAvailableSizeInKiB());
        assertEquals(-1, agent.getApmInfo(1, true));
        NativeRecord.reset("battery_temp=352");
        agent.initContext(mActivity, "1001", "unity", false, 0);
        // 512000 free blocks of 4096 bytes make 2000 MiB
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024000, 512000, 512000);
        // 2000 << 10 is 2000 MiB in KiB, 2048000.
        assertEquals(2000 << 10, agent.getDiskStorageAvailableSizeInKiB());
        // battery_temp=352 reads back as 35 for type 5, so the value is divided by 10 with the
        // fraction dropped.
        assertEquals(35, agent.getApmInfo(5, false));
        for (int type = 1; type <= 4; type++) {
            assertTrue(agent.getApmInfo(type, true) >= 0);
        }
        // Type 6 is outside types 1 to 5 and returns -2.
        assertEquals(-2, agent.getApmInfo(6, true));
    }

    @Test
    public void engineMetaInfoReachesTheNativeSide() {
        GPMAgent agent = new GPMAgent();
        // Meta info set before initContext still reaches nativeSetGfxInfo, which gets the vendor,
        // renderer and version strings.
        agent.setEngineMetaInfo(1, "2021.3", 1, "Qualcomm", "Adreno (TM) 650", "OpenGL ES 3.2", 2048, 1, 8, 1);
        agent.initContext(mActivity, "1001", "unity", false, 0);
        assertArrayEquals(new String[]{"Qualcomm", "Adreno (TM) 650", "OpenGL ES 3.2"},
                NativeRecord.await("nativeSetGfxInfo"));
    }

    @Test
    public void syncServerTimeSendsServerAndLocalSeconds() {
        GPMAgent agent = new GPMAgent();
        agent.initContext(mActivity, "1001", "unity", false, 0);
        // The local seconds sent must lie between readings taken before and after the call.
        long before = System.currentTimeMillis() / 1000;
        agent.syncServerTime(1700000000L);
        String[] args = NativeRecord.await("syncServerTime");
        assertEquals("1700000000", args[0]);
        long local = Long.parseLong(args[1]);
        assertTrue(local >= before && local <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void debugDispatchesReachTheEngineAsGPMOnLog() {
        GPMAgent agent = new GPMAgent();
        agent.initContext(mActivity, "1001", "unity", false, 0);
        agent.enableDebugMode();
        agent.markLevelLoad("Level1");
        shadowOf(Looper.getMainLooper()).idle();
        List<String[]> logs = NativeRecord.calls("GPMOnLog");
        assertTrue(logs.size() > 0);
        // The first log is [GPM], then 0, two underscores, the call name and its argument.
        assertEquals("[GPM]0__markLevelLoad: Level1", logs.get(0)[0]);
    }

    @Test
    public void gemInitEventCarriesTheOpenId() {
        // An openid saved in tri_cfg before init appears in the gsdk_init report.
        mActivity.getSharedPreferences("tri_cfg", 0).edit().putString("openid", "player-7").commit();
        new GPMAgent().initContext(mActivity, "1001", "unity", false, 0);
        String line = report("gsdk_init");
        assertTrue(line, line.contains("\topenid=player-7"));
        assertTrue(line, line.contains("\tdebug=false"));
        assertTrue(line, line.contains("\tcreate_time="));
    }
}
