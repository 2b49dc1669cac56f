/*
 * Drives GPMAgent under Robolectric with APM on and checks, through NativeRecord, which native
 * calls its level markers, tags, pass-through setters, lifecycle, memory, battery, thermal and
 * sampler paths produce. Each test builds its agent through start(), which resets the record and
 * settings before construction, so the assertions see only the calls made after that point. setUp
 * connects a Wi-Fi network first, so network-dependent arguments are fixed. Calls made from
 * sampler or worker threads are read with NativeRecord.await, and broadcast-driven posts need the
 * main looper idled before the record is read.
 */
package com.valneria.gpm.apm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ApmModuleTest {
    /**
     * Built and resumed in setUp before any agent exists, so its own create and resume callbacks
     * happen before the agent is initialised.
     */
    private ActivityController<Activity> mMain;
    private Application mApp;

    /**
     * A second activity type, so that in postFbStatus its callbacks can be told apart from the
     * main activity's by class name.
     */
    public static class OtherActivity extends Activity {
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the agent is always
        // handed a resumed activity.
        mMain = Robolectric.buildActivity(Activity.class).setup();
        mApp = mMain.get().getApplication();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked connected before any agent reads the network, so every test sees the
        // same network state in level-finish and battery posts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** APM alone (GEM masked out), with the given settings on top of NativeRecord.APM_ON. */
    private GPMAgent start(String... settings) {
        // The reset comes before the agent is built, so the calls initContext makes itself are
        // recorded.
        NativeRecord.reset(settings);
        GPMAgent agent = new GPMAgent();
        // initContext must return 0 here; each test relies on a successful init before it makes
        // any marker call.
        assertEquals(0, agent.initContext(mMain.get(), "1001", "unity", false, 2));
        return agent;
    }

    /** levelControl calls as "index op arg name". */
    private static List<String> levels() {
        // Joins the first four recorded arguments, for example "30000 3 4 A" for scene A's finish.
        List<String> ops = new ArrayList<>();
        for (String[] a : NativeRecord.calls("levelControl")) {
            ops.add(a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
        }
        return ops;
    }

    /** How many calls of the method have first as their first argument. */
    static int posts(String method, String first) {
        int n = 0;
        for (String[] a : NativeRecord.calls(method)) {
            // Counts matches on the first argument only; the other arguments are not checked.
            n += a[0].equals(first) ? 1 : 0;
        }
        return n;
    }

    static Intent battery(int status, int plugged) {
        // The level of 42 on a scale of 100, plugged 0, voltage 4123 and temperature 315 come back
        // unchanged as arguments of postBatteryInfo in routineSamplesWhileALevelIsMarked.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, 2).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
    }

    @Test
    public void levelsTakeOneIndexPerScene() {
        // Each markLevelLoad takes the next index from 30000; op 1 is load, 2 load completed and 3
        // finish, so scene B, which is never marked completed, has no op 2.
        GPMAgent agent = start();
        agent.markLevelLoad("A");
        agent.markLevelLoadCompleted();
        agent.markLevelFin();
        agent.markLevelLoad("B");
        agent.markLevelFin();
        // op 3 carries the network state: 4, Wi-Fi
        assertEquals(Arrays.asList("30000 1 0 A", "30000 2 0 A", "30000 3 4 A", "30001 1 0 B", "30001 3 4 B"),
                levels());
        // setGameActivity gets the class name of the activity passed to initContext.
        assertEquals("android.app.Activity", NativeRecord.calls("setGameActivity").get(0)[0]);
    }

    @Test
    public void levelRepeatsAndMissingScenes() {
        GPMAgent agent = start();
        // Finish and load-completed before any scene, and a null scene name, must record nothing.
        agent.markLevelFin();
        agent.markLevelLoadCompleted();
        agent.markLevelLoad(null);
        agent.markLevelLoad("A");
        // A repeated load of the scene already open records nothing, and the second load-completed
        // is dropped as well.
        agent.markLevelLoad("A");
        agent.markLevelLoadCompleted();
        agent.markLevelLoadCompleted();
        // Loading B while A is still open first closes A with op 3, then opens B at 30001, as the
        // expected list shows.
        agent.markLevelLoad("B");
        assertEquals(Arrays.asList("30000 1 0 A", "30000 2 0 A", "30000 3 4 A", "30001 1 0 B"), levels());
    }

    @Test
    public void tagsAndExtTags() {
        GPMAgent agent = start();
        agent.markLevelLoad("A");
        agent.beginTag("fight");
        agent.endTag();
        agent.beginExtTag("team");
        agent.endExtTag("team");
        // Plain tags use ops 11 and 13 and extended tags ops 15 and 16; endTag carries the name of
        // the open tag although it takes no argument.
        assertEquals(Arrays.asList("30000 1 0 A", "30000 11 0 fight", "30000 13 0 fight", "30000 15 0 team",
                "30000 16 0 team"), levels());
    }

    @Test
    public void tagsNeedASceneAndStopAtEight() {
        GPMAgent agent = start();
        // A tag begun before any scene is dropped.
        agent.beginTag("early");
        agent.markLevelLoad("A");
        agent.beginTag("t0");
        agent.beginTag("t0");
        for (int i = 1; i <= 8; i++) {
            agent.beginTag("t" + i);
        }
        agent.endTag();
        List<String> ops = levels();
        // Trace: A's load, t0 once (the repeated t0 is skipped), t1 to t7, and the end of t7 make
        // 10; t8 would be a ninth tag and is dropped.
        assertEquals(10, ops.size());
        assertEquals("30000 11 0 t7", ops.get(8));
        assertEquals("30000 13 0 t7", ops.get(9));
    }

    @Test
    public void callsThatGoStraightThrough() {
        GPMAgent agent = start();
        agent.setOpenId("player-9");
        agent.setQulaity(3);
        // A blank string and "NA" both reach the library as null, while "hit" goes through as it
        // is.
        agent.postEvent(7, " ");
        agent.postEvent(8, "NA");
        agent.postEvent(9, "hit");
        agent.postCoordinates(1, 2, 3, 4, 5, 6);
        agent.setTargetFramerate(60);
        agent.setDefinedDeviceClass(2);
        agent.setVersionIden("1.2");
        agent.beignExclude();
        agent.endExclude();
        List<String> lines = NativeRecord.lines();
        // Several agent methods reach the library under other names, such as setQulaity as
        // setQuality and setVersionIden as setRevisedVersion.
        for (String line : new String[]{"setOpenId\tplayer-9", "setQuality\t3", "postEvent\t7\tnull",
                "postEvent\t8\tnull", "postEvent\t9\thit", "setTargetFramerate\t60", "setDeviceClass\t2",
                "setRevisedVersion\t1.2", "beignExclude", "endExclude"}) {
            assertTrue(line, lines.contains(line));
        }
        assertEquals(1, NativeRecord.calls("postCoordinates").size());

        // After the record is emptied, a fresh agent's init must send the earlier open id again
        // without setOpenId being called.
        NativeRecord.reset();
        new GPMAgent().initContext(mMain.get(), "1001", "unity", false, 2);
        assertArrayEquals(new String[]{"player-9"}, NativeRecord.calls("setOpenId").get(0));
    }

    @Test
    public void netLatencyReachesPostNTL() {
        // The latency goes to postNTL as its only argument.
        start().postNetLatency(87);
        assertArrayEquals(new String[]{"87"}, NativeRecord.calls("postNTL").get(0));
    }

    @Test
    public void startUpFinishPostsOnceWithTheFirstLaunchFlag() {
        start();
        // startUpFinish is static and called twice; only one postStartUpTime may follow, with
        // "true" as its third argument.
        GPMAgent.startUpFinish();
        GPMAgent.startUpFinish();
        assertEquals("true", NativeRecord.await("postStartUpTime")[2]);
        assertEquals(1, NativeRecord.calls("postStartUpTime").size());
    }

    @Test
    public void launchMessageGoesOutThroughTDM() {
        GPMAgent agent = start("mEnabledLaunchMsg=true");
        // The message is sent from another thread, so the test waits for it; argument 10 must
        // equal the agent's own device id.
        String[] args = NativeRecord.await("packetAndSendByTDM");
        assertEquals("apm_startup", args[0]);
        assertEquals("4", args[5]);
        assertEquals(agent.getSDKDefinedDeviceID(), args[10]);
    }

    @Test
    public void routineSamplesWhileALevelIsMarked() {
        // Sticky, and sent before start, so the sampler can read the battery state as soon as the
        // level begins.
        mApp.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        start().markLevelLoad("A");
        for (String method : new String[]{"postPssValue", "postNetTraffic", "postOomMemFactor", "postFreshRate"}) {
            NativeRecord.await(method);
        }
        // Waits for a post whose first argument is "2"; the values after it are the intent's
        // status, health, level, scale, plugged, voltage and temperature.
        assertArrayEquals(new String[]{"2", "3", "2", "42", "100", "0", "4123", "315"},
                NativeRecord.await("postBatteryInfo", "2", 1).get(0));
    }

    @Test
    public void routineWithPssAndBatteryOffSamplesNetTrafficAlone() {
        // The thread snapshot is taken before start, so only sampler threads created by this test
        // count.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // PSS and battery intervals of 0 leave net traffic, at interval 1, as the only routine
        // sample expected.
        GPMAgent agent = start("mPssIntervals=0", "mBatteryIntervals=0", "mNetTrafficIntervals=1");
        agent.markLevelLoad("Arena");
        // Pausing and resuming while a level is marked must still leave net traffic sampled
        // afterwards.
        mMain.pause();
        mMain.resume();
        NativeRecord.await("postNetTraffic");
        // the new sampler thread is still alive: earlier tests' samplers post too
        Set<Thread> now = new HashSet<>(Thread.getAllStackTraces().keySet());
        now.removeAll(before);
        boolean alive = false;
        for (Thread thread : now) {
            alive |= thread.getName().equals("APM-RoutineThread");
        }
        assertTrue(alive);
        // Ends the level before the test returns, so the sampler started here does not stay in a
        // marked level.
        agent.markLevelFin();
    }

    /** The FPS samples the sampler has taken, waiting up to ms for the first one. */
    private static List<Float> fps(long ms) throws InterruptedException {
        // Polls Routine.getFpsList every 20 ms until it is non-empty or the deadline passes; it
        // may return an empty list.
        long end = System.currentTimeMillis() + ms;
        List<Float> fps = Routine.getFpsList();
        while (fps.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            fps = Routine.getFpsList();
        }
        return fps;
    }

    @Test
    public void localSettleSamplesFpsAtTheNativeFrameRate() throws InterruptedException {
        // frame_rate=30 in the settings sets the native frame rate, and the first FPS sample must
        // come within 3 of 30.
        GPMAgent agent = start("mEnableLocalSettle=true", "frame_rate=30");
        agent.markLevelLoad("A");
        List<Float> fps = fps(10000);
        agent.markLevelFin();
        // the sampler takes one more before it waits for the next level: leave none to later tests
        fps(2000);
        assertEquals(30, fps.get(0), 3);
    }

    @Test
    public void lifecyclePostsEveryCallbackAndMovesTheMonitors() {
        GPMAgent agent = start("mEnabledLowMemStateReport=true");
        agent.markLevelLoad("A");
        // The agent is already running when OtherActivity goes through its lifecycle, so each of
        // its callbacks is recorded from create to destroy.
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
        other.pause().stop().destroy();
        List<String> codes = new ArrayList<>();
        for (String[] a : NativeRecord.calls("postFbStatus")) {
            // Every postFbStatus call, checked one by one, must name OtherActivity as its third
            // argument, so the main activity posts none.
            assertEquals(OtherActivity.class.getName(), a[2]);
            codes.add(a[0]);
        }
        assertEquals(Arrays.asList("1", "2", "3", "4", "6", "5"), codes);
    }

    @Test
    public void pausingTheMainActivitySendsTheMonitorsToTheBackground() {
        GPMAgent agent = start("mEnabledLowMemStateReport=true");
        agent.markLevelLoad("A");
        // While the main activity is paused, a trim-memory call and a charging broadcast must
        // produce no posts.
        mMain.pause();
        mApp.onTrimMemory(15);
        mApp.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 1));
        // Idling the main looper delivers the broadcast before the record is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeRecord.calls("postLowMemoryStatus").isEmpty());
        assertEquals(0, posts("postBatteryInfo", "1"));

        // After resume the same two events must post once each.
        mMain.resume();
        mApp.onTrimMemory(15);
        mApp.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeRecord.calls("postLowMemoryStatus").size());
        assertEquals(1, posts("postBatteryInfo", "1"));
    }

    @Test
    public void trimMemoryPostsOncePerThrottle() {
        start("mEnabledLowMemStateReport=true");
        // onLowMemory straight after onTrimMemory falls inside the throttle and adds no second
        // post; the one post carries "1" and the trim level 15.
        mApp.onTrimMemory(15);
        mApp.onLowMemory();
        List<String[]> posts = NativeRecord.calls("postLowMemoryStatus");
        assertEquals(1, posts.size());
        assertEquals("1", posts.get(0)[0]);
        assertEquals("15", posts.get(0)[1]);
    }

    @Test
    public void thermalChangesArePosted() {
        start("mEnabledThermalStatusChange=true");
        // The thermal change is posted synchronously, so the record is read at once without await.
        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(3);
        assertArrayEquals(new String[]{"3"}, NativeRecord.calls("postThermalStatus").get(0));
    }

    @Test
    public void traceThreadHandsTheBacktraceDirToTheLibrary() {
        start("mEnableJankStackTrace=true");
        File dir = new File(mApp.getFilesDir(), "apm_backtrace");
        // nativeInit is called from the trace thread, so the test waits for it; its only argument
        // is the absolute path of apm_backtrace under the files dir.
        assertArrayEquals(new String[]{dir.getAbsolutePath()}, NativeRecord.await("nativeInit"));
        assertTrue(dir.isDirectory());
    }

    @Test
    public void apmInfoReadsTheBatteryCurrent() {
        BatteryManager bm = (BatteryManager) mApp.getSystemService(Context.BATTERY_SERVICE);
        // A current of 512000 must come back as 500 from getApmInfo(2, false), which is 512000
        // divided by 1024.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 512000);
        assertEquals(500, start().getApmInfo(2, false));
    }

    @Test
    public void cleanSpaceRemovesOnlyTheHalfDownloadedQccFile() throws Exception {
        // Creates all three cache files before start; init must delete only apm_qcc_preonce_cache
        // and keep the other two.
        for (String name : new String[]{"apm_qcc_preonce_cache", "apm_qcc_preonce", "apm_qcc_finally"}) {
            assertTrue(mApp.getFileStreamPath(name).createNewFile());
        }
        start();
        assertFalse(mApp.getFileStreamPath("apm_qcc_preonce_cache").exists());
        assertTrue(mApp.getFileStreamPath("apm_qcc_preonce").exists());
        assertTrue(mApp.getFileStreamPath("apm_qcc_finally").exists());
    }
}
