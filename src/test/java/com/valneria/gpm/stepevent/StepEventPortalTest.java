/*
 * Tests that GPMAgent.postStepEvent hands each step to a processor thread that sends it through
 * packetAndSendByTDM, checked by waiting on the record per category. Each sent step is an array of
 * string fields: the first five echo the post's arguments, followed by network type, time, span
 * since the previous step, a random number, and the two session ids taken from initNativeSession.
 * linkStepEventSession on a category puts the universal session id into field 11 of steps posted
 * after the link, where "NA" appears otherwise.
 */
package com.valneria.gpm.stepevent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepEventPortalTest {
    private GPMAgent mAgent;
    private String[] mSession;

    @Before
    public void setUp() {
        NativeRecord.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mAgent = new GPMAgent();
        mAgent.initContext(activity, "1001", "unity", false, 2); // APM only
        // initNativeSession(appId, ..., sessionId, universalSessionId, ...)
        mSession = NativeRecord.calls("initNativeSession").get(0);
    }

    /** The steps of the category sent by the processor's thread, once there are n. */
    private static List<String[]> steps(String category, int n) {
        // await waits for n calls of the category; the size check makes a short list fail here
        // rather than at an index.
        List<String[]> steps = NativeRecord.await("packetAndSendByTDM", category, n);
        assertEquals(n, steps.size());
        return steps;
    }

    @Test
    public void postStepEventSendsTheStepWithSessionAndSpan() throws Exception {
        long before = System.currentTimeMillis();
        mAgent.postStepEvent("pay", 1, 0, 0, "start", "k1", false, false);
        // The pause guarantees at least 10 ms between the two times checked below.
        Thread.sleep(10);
        mAgent.postStepEvent("pay", 2, 1, 404, "fail", "k2", false, true);
        List<String[]> steps = steps("pay", 2);
        String[] first = steps.get(0);
        String[] second = steps.get(1);

        // Category, step number, the two integers and the message come back unchanged, in the
        // order they were posted.
        assertArrayEquals(new String[]{"pay", "1", "0", "0", "start"}, Arrays.copyOfRange(first, 0, 5));
        assertArrayEquals(new String[]{"pay", "2", "1", "404", "fail"}, Arrays.copyOfRange(second, 0, 5));
        Integer.parseInt(first[5]); // network type, as NetworkUtil gives it
        long time1 = Long.parseLong(first[6]);
        long time2 = Long.parseLong(second[6]);
        assertTrue(before <= time1 && time1 + 10 <= time2 && time2 <= System.currentTimeMillis());
        // The span of the first step is 0, and that of the second is its time minus the first's,
        // e.g. 1010 ms after 1000 gives 10.
        assertEquals("0", first[7]);
        assertEquals(String.valueOf(time2 - time1), second[7]);
        Integer.parseInt(first[8]); // random
        // Fields 9 and 10 are initNativeSession's session and universal session ids, field 11 is
        // "NA" while unlinked, and field 12 is the post's key.
        assertArrayEquals(new String[]{mSession[9], mSession[10], "NA", "k1"}, Arrays.copyOfRange(first, 9, 13));
        assertEquals("k2", second[12]);
    }

    @Test
    public void linkAppliesToTheCategoryStepsQueuedAfterIt() throws Exception {
        mAgent.postStepEvent("login", 1, 0, 0, "a", "", false, false);
        // The link comes after step 1 is posted, so step 1 keeps "NA" while steps 2 and 3 carry
        // the universal id.
        mAgent.linkStepEventSession("login");
        mAgent.postStepEvent("login", 2, 0, 0, "b", "", false, false);
        mAgent.postStepEvent("other", 1, 0, 0, "c", "", false, false);
        mAgent.postStepEvent("login", 3, 0, 0, "d", "", false, true);
        List<String[]> login = steps("login", 3);
        String universal = mSession[10];
        assertEquals("1", login.get(0)[1]);
        assertEquals("NA", login.get(0)[11]);
        assertEquals("2", login.get(1)[1]);
        assertEquals(universal, login.get(1)[11]);
        assertEquals("3", login.get(2)[1]);
        assertEquals(universal, login.get(2)[11]);
        // A step of another category posted after the link is not affected by it.
        assertEquals("NA", steps("other", 1).get(0)[11]);
    }
}
