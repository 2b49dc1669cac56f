package com.valneria.gpm.gem.core.connect;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.gem.core.speed.SpeedTestManagerTest;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTesterTest {
    @Test
    public void domainProbesReportEachDomainAndPort() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the probe to it is expected to fail.
        int closed;
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            NativeRecord.reset("domain=true", "domain1=127.0.0.1", "port1=" + open.getLocalPort(),
                    "domain2=127.0.0.1", "port2=" + closed);
            new GPMAgent().initContext(Robolectric.buildActivity(Activity.class).setup().get(), "1001", "unity", false, 0);
            // the probes run inside initContext
            Map<String, String> con = SpeedTestManagerTest.report("gsdk_report_con");
            // Each entry is the domain, a number, the address, -1, the port and the result; the
            // second field is only checked to be digits, since its value varies between runs.
            assertTrue(con.get("d1"), con.get("d1").matches("127\\.0\\.0\\.1_\\d+_127\\.0\\.0\\.1_-1_" + open.getLocalPort() + "_true"));
            // The closed port must end in false while the listening one ends in true.
            assertTrue(con.get("d2"), con.get("d2").endsWith("_127.0.0.1_-1_" + closed + "_false"));
            // unset: domain 0.0.0.0 on port 0
            for (String key : new String[]{"d3", "d4", "d5", "d6"}) {
                assertTrue(con.get(key), con.get(key).matches("0\\.0\\.0\\.0_\\d+_0\\.0\\.0\\.0_-1_0_false"));
            }
        }
    }
}
