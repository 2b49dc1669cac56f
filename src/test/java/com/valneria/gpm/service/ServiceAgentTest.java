/*
 * Checks that starting a GPMAgent with process-alive monitoring on makes two real services each
 * hand four indicator files to nativeDaemonInit exactly once. The agent is started while
 * Robolectric binds real services, and the test polls the record because the init calls arrive on
 * other threads. inits reduces each recorded call to its file names so that the directory and the
 * order can be checked separately. A further bind of ResidentService must not add a third call.
 */
package com.valneria.gpm.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceAgentTest {

    /** Each nativeDaemonInit call as its four file names. */
    private static List<String> inits() {
        List<String> inits = new ArrayList<>();
        for (String[] a : NativeRecord.calls("nativeDaemonInit")) {
            StringBuilder names = new StringBuilder();
            for (String path : a) {
                names.append(new File(path).getName()).append(' ');
            }
            inits.add(names.toString().trim());
        }
        return inits;
    }

    @Test
    public void bothServicesHandTheIndicatorFilesToTheNativeDaemonOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // once per process; an earlier test's bind may have set it
        ResidentService.isNativeDaemonInit = false;
        // The record starts over with mEnabledProcessAliveMonitor set to true, which this test
        // needs for the daemon to be set up.
        NativeRecord.reset("mEnabledProcessAliveMonitor=true");
        // Robolectric creates and binds the real services only with this property
        System.setProperty("robolectric.bindRealServices", "true");
        // The property is cleared in finally so that later tests in the same JVM do not bind real
        // services.
        try {
            assertEquals(0, new GPMAgent().initContext(activity, "1001", "unity", false, 2));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
        // The init calls come from other threads, so poll every 20 ms for up to 10 s until two are
        // recorded.
        long end = System.currentTimeMillis() + 10000;
        while (inits().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        File dir = activity.getDir("indicators", Context.MODE_PRIVATE);
        // The first file of the first call must live in the app's private "indicators" directory.
        assertEquals(dir.getAbsolutePath(), new File(NativeRecord.calls("nativeDaemonInit").get(0)[0]).getParent());

        // a second bind of the resident service does not start the native daemon again
        Robolectric.buildService(ResidentService.class).create().bind();
        // A fixed wait, because a wrongly repeated init would also arrive on another thread.
        Thread.sleep(300);
        List<String> inits = inits();
        assertEquals(2, inits.size());
        // The two services pass the same four files in mirrored order: one leads with indicator_d,
        // the other with indicator_p.
        assertEquals(true, inits.contains("indicator_d indicator_p observer_d observer_p"));
        assertEquals(true, inits.contains("indicator_p indicator_d observer_p observer_d"));
    }
}
