/*
 * Checks that a level's GEM report carries the growth of wireless and mobile packet, error and
 * drop counters across the level, read from a /proc/net/dev style file. The test points
 * NetStatHelper at a temporary file, writes one snapshot before markLevelLoad and another before
 * markLevelFin, and runs the gem-work looper after each so the file is read at those points. The
 * second snapshot adds interfaces and a short line, and the expected values show how these count.
 */
package com.valneria.gpm.gem.base.sys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NetStatHelperTest {
    /**
     * The two header lines of /proc/net/dev; the interface lines follow them.
     */
    private static final String HEADER = "Inter-|   Receive                                                |  Transmit\n"
            + " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed\n";

    /** A /proc/net/dev line: rx packets, errs, drops and tx packets, errs, drops. */
    private static String dev(String name, int rp, int re, int rd, int tp, int te, int td) {
        // Byte fields are fixed at 9999 and 8888, and the fifo, frame, compressed and multicast
        // fields are 0, so only packets, errors and drops vary.
        return String.format("%6s: 9999 %d %d %d 0 0 0 0 8888 %d %d %d 0 0 0 0\n", name, rp, re, rd, tp, te, td);
    }

    @Test
    public void levelReportHasTheWlanAndRmnetCounterGrowth() throws Exception {
        File netDev = File.createTempFile("net", "dev");
        // The static path is swapped for the temporary file and restored in the finally block, so
        // later tests read the usual path.
        String saved = NetStatHelper.sNetDevPath;
        NetStatHelper.sNetDevPath = netDev.getPath();
        try {
            Files.write(netDev.toPath(), (HEADER + dev("lo", 5, 5, 5, 5, 5, 5) + dev("wlan0", 100, 1, 2, 50, 3, 4)
                    + dev("rmnet0", 10, 0, 0, 20, 0, 0)).getBytes(StandardCharsets.UTF_8));
            NativeRecord.reset("errno=0");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Snapshot of the threads so the gem-work thread started by this agent can be found.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            GPMAgent agent = new GPMAgent();
            agent.initContext(activity, "1001", "unity", false, 0);
            HandlerThread work = null;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && "gem-work".equals(t.getName())) {
                    work = (HandlerThread) t;
                }
            }
            agent.markLevelLoad("L1");
            // Runs the work thread so the first snapshot is read before the file is rewritten.
            shadowOf(work.getLooper()).idle();
            // wlan1 and rmnet_data1 appear only in the second snapshot, and the eth0 line has too
            // few fields.
            Files.write(netDev.toPath(), (HEADER + dev("lo", 9, 9, 9, 9, 9, 9) + dev("wlan0", 160, 2, 4, 80, 6, 8)
                    + dev("wlan1", 7, 1, 1, 7, 1, 1) + dev("rmnet0", 15, 1, 0, 30, 0, 2)
                    + dev("rmnet_data1", 5, 0, 1, 5, 1, 0) + "eth0: 1 2\n").getBytes(StandardCharsets.UTF_8));
            agent.markLevelFin();
            shadowOf(work.getLooper()).idle();

            // Keeps the last gsdk_report_1 call, since more than one may be recorded.
            String[] level = null;
            for (String[] args : NativeRecord.calls("report")) {
                if (args[0].equals("gsdk_report_1")) {
                    level = args;
                }
            }
            List<String> fields = Arrays.asList(level);
            // Trace: wlan receive packets were 100 and are now 160 plus 7, giving 67; mobile were
            // 10 and are now 15 plus 5, giving 10; lo's growth is left out of every total.
            for (String field : new String[]{"wrcvpkt=67", "wrcverr=2", "wrcvdrop=3", "wsndpkt=37", "wsnderr=4",
                    "wsnddrop=5", "mrcvpkt=10", "mrcverr=1", "mrcvdrop=1", "msndpkt=15", "msnderr=1", "msnddrop=2"}) {
                assertEquals(field, true, fields.contains(field));
            }
        } finally {
            NetStatHelper.sNetDevPath = saved;
            netDev.delete();
        }
    }
}
