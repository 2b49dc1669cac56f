/*
 * Tests GEM step recording through postStepEvent: the steps of a category are gathered into one
 * report named gsdk_report_ plus the category, sent when a step finishes the category, when a step
 * fails, or when an activity stops. reports() waits for those native report calls and wraps each
 * one's arguments in tabs, so a field is matched whole as tab, key=value, tab. Custom params and
 * the login switch are checked against the same reports.
 */
package com.valneria.gpm.gem.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** GEM's step recording through GPMAgent. Each test has its own categories: the recorder is static. */
@RunWith(RobolectricTestRunner.class)
public class LoginEventRecorderTest {

    /** A GEM-only agent on a started activity, with the given settings. */
    private static GPMAgent gem(String... settings) {
        NativeRecord.reset(settings);
        GPMAgent agent = new GPMAgent();
        // Mask 1 is the one GPMAgentTest shows to skip startNativeMonitoring, so only GEM starts
        // here.
        agent.initContext(Robolectric.buildActivity(Activity.class).setup().get(), "1001", "unity", false, 1);
        return agent;
    }

    /** The reports of the event sent from GEM's work thread, once there are n. */
    private static List<String> reports(String event, int n) {
        List<String> reports = new ArrayList<>();
        for (String[] args : NativeRecord.await("report", event, n)) {
            // The leading and trailing tabs let a tab-wrapped field match the first and last
            // arguments too, not only those in the middle.
            reports.add("\t" + String.join("\t", args) + "\t");
        }
        // Fails if the count received differs from n; with n of 0 the test expects no report at
        // all.
        assertEquals(n, reports.size());
        return reports;
    }

    @Test
    public void finishedStepReportsTheCategoryStages() throws Exception {
        GPMAgent agent = gem();
        // The last flag set to true finishes the category and triggers the report; each stage
        // reads s followed by the step, then true with zero codes and the message.
        agent.postStepEvent("signin", 1, 0, 0, "ok", "k", false, false);
        agent.postStepEvent("signin", 2, 0, 0, "done", "k", false, true);
        String line = reports("gsdk_report_signin", 1).get(0);
        // Besides the stages, the report carries the SDK version, -1 for devices and gate_delay,
        // UNKNOWN as openid when none is saved, and isBack=0 when no activity stop sent it.
        for (String field : new String[]{"isBack=0", "s1=true_ok", "s2=true_done", "version=8.0.16.2.2.12",
                "devices=-1", "gate_delay=-1", "openid=UNKNOWN"}) {
            assertTrue(line, line.contains("\t" + field + "\t"));
        }
        // t1 and t2 are only checked to be whole numbers, since their values vary between runs.
        assertTrue(line, line.matches(".*\tt1=\\d+\t.*\tt2=\\d+\t.*"));
    }

    @Test
    public void failedStepEndsTheCategory() throws Exception {
        GPMAgent agent = gem();
        agent.postStepEvent("pay", 1, 0, 0, "ok", "", false, false);
        // Non-zero codes end the category without the finish flag, and the stage reads false with
        // the message.
        agent.postStepEvent("pay", 2, 3, 408, "timeout", "", false, false);
        String line = reports("gsdk_report_pay", 1).get(0);
        assertTrue(line, line.contains("\tisBack=0\t") && line.contains("\ts1=true_ok\t")
                && line.contains("\ts2=false_timeout\t"));
    }

    @Test
    public void pendingStepsGoOutWhenTheActivityStops() throws Exception {
        GPMAgent agent = gem();
        agent.postStepEvent("back", 1, 0, 0, "ok", "", false, false);
        // A different activity from the one given to initContext is stopped, and the report still
        // goes out with isBack=1.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        String line = reports("gsdk_report_back", 1).get(0);
        assertTrue(line, line.contains("\tisBack=1\t") && line.contains("\ts1=true_ok\t"));

        // a step that waits for the player's authorization is kept through the stop, and the
        // categories after it still go out: equal hash codes keep "heldAa" before "heldBB" in the hub
        agent.postStepEvent("heldAa", 1, 0, 0, "wait", "", true, false);
        agent.postStepEvent("heldBB", 1, 0, 0, "begin", "", false, false);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        line = reports("gsdk_report_heldBB", 1).get(0);
        assertTrue(line, line.contains("\tisBack=1\t") && line.contains("\ts1=true_begin\t"));
        // Finishing heldAa after the stop sends its report with isBack=0, and it still holds the
        // s1 stage recorded before the stop.
        agent.postStepEvent("heldAa", 2, 0, 0, "done", "", false, true);
        line = reports("gsdk_report_heldAa", 1).get(0);
        assertTrue(line, line.contains("\tisBack=0\t") && line.contains("\ts1=true_wait\t"));
    }

    @Test
    public void customParamsGoIntoTheNextReportOnly() throws Exception {
        GPMAgent agent = gem();
        Map<String, String> params = new HashMap<>();
        params.put("zone", "7");
        // A map and a JSON string merge into the next report; the malformed JSON and the null map
        // are expected to be passed over without an exception.
        agent.addCustomParamsInStepEvent("shop", params);
        agent.addCustomParamsInStepEvent("shop", "{\"server\":3}");
        agent.addCustomParamsInStepEvent("shop", "{not json");
        agent.addCustomParamsInStepEvent("shop", (Map<String, String>) null);
        agent.postStepEvent("shop", 1, 0, 0, "ok", "", false, true);
        // The second finished report of the same category carries none of the params, so one
        // report consumes them.
        agent.postStepEvent("shop", 1, 0, 0, "again", "", false, true);
        List<String> reports = reports("gsdk_report_shop", 2);
        assertTrue(reports.get(0), reports.get(0).contains("\tzone=7\t") && reports.get(0).contains("\tserver=3\t"));
        assertFalse(reports.get(1), reports.get(1).contains("zone=") || reports.get(1).contains("server="));
    }

    @Test
    public void loginSwitchedOffRecordsNothing() throws Exception {
        // login=false switches step recording off.
        GPMAgent agent = gem("login=false");
        agent.postStepEvent("off", 1, 0, 0, "ok", "", false, true);
        // A fixed wait gives the work thread time to send anything before the check that nothing
        // arrived.
        Thread.sleep(200);
        assertTrue(reports("gsdk_report_off", 0).isEmpty());
    }
}
