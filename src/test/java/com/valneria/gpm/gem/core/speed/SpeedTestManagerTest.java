/*
 * Tests the network probes GPMAgent starts. Settings name UDP and TCP targets on loopback; Echo
 * threads answer, drop or hold UDP probes, and the tests read the delays from the recorded
 * reports. Echo counts every probe on a semaphore so a test can wait for a number of probes, and
 * an optional latch holds replies to keep the agent's work thread busy. Every socket opened goes
 * into mServers and is closed after each test, which also ends the Echo threads. report() is
 * public and is reused by ConnectivityTesterTest.
 */
package com.valneria.gpm.gem.core.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestManagerTest {
    /**
     * Closing an Echo socket here makes its blocking receive throw, which ends that thread.
     */
    private final List<AutoCloseable> mServers = new ArrayList<>();

    /** A UDP echo on 127.0.0.1 that counts every probe and leaves the first `drop` unanswered. */
    private final class Echo extends Thread {
        /**
         * A field initializer, so the socket is bound before the constructor calls start().
         */
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final Semaphore probes = new Semaphore(0);
        /**
         * Replies wait on this latch; the default latch of count 0 never blocks.
         */
        final CountDownLatch hold;
        /**
         * Leading probes left unanswered: 0 answers all, Integer.MAX_VALUE answers none, and 1
         * drops only the first.
         */
        final int drop;
        /**
         * The sender port of the latest probe, written by the echo thread and read by the test,
         * which later tries to bind it.
         */
        volatile int clientPort;

        Echo(int drop, CountDownLatch hold) throws Exception {
            this.drop = drop;
            this.hold = hold != null ? hold : new CountDownLatch(0);
            mServers.add(socket);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // The loop only leaves through an exception, normally the one raised when tearDown
            // closes the socket.
            try {
                for (int n = 0; ; n++) {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    socket.receive(p);
                    clientPort = p.getPort();
                    // Released before any reply, so await() counts probes that are dropped or held
                    // as well.
                    probes.release();
                    // Probe n counts from 0 and is echoed once n reaches drop; with drop 1, probe
                    // 0 gets no answer and probe 1 is echoed.
                    if (n >= drop) {
                        hold.await();
                        socket.send(p);
                    }
                }
            } catch (Exception closed) {
            }
        }

        int port() {
            return socket.getLocalPort();
        }

        void await(int n) throws InterruptedException {
            // Takes n permits, failing if they have not all arrived within 10 s.
            assertTrue("no probe", probes.tryAcquire(n, 10, TimeUnit.SECONDS));
        }
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable s : mServers) {
            s.close();
        }
    }

    private GPMAgent start(String... settings) {
        NativeRecord.reset(settings);
        GPMAgent agent = new GPMAgent();
        assertEquals(0, agent.initContext(Robolectric.buildActivity(Activity.class).setup().get(),
                "1001", "unity", false, 0));
        return agent;
    }

    private ServerSocket listener() throws Exception {
        ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mServers.add(s);
        return s;
    }

    /**
     * The port is free again once the method returns, so a connect to it is expected to be
     * refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** The fields of the first report of the event that has all the given fields, waiting up to 10 s. */
    public static Map<String, String> report(String event, String... fields) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s, scanning every recorded report call
        // each time.
        for (int i = 0; i < 500; i++) {
            for (String[] args : NativeRecord.calls("report")) {
                List<String> all = Arrays.asList(args);
                // Fields must appear as whole key=value strings; with none given, the first report
                // of the event matches.
                if (args[0].equals(event) && all.containsAll(Arrays.asList(fields))) {
                    Map<String, String> map = new HashMap<>();
                    // args[0] is the event name and is skipped; each field is split at its first
                    // '=', so a value may itself contain '='.
                    for (String field : all.subList(1, all.size())) {
                        map.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
                    }
                    return map;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no report " + event);
    }

    private static void assertDelay(String delay) {
        int ms = Integer.parseInt(delay);
        // Loopback answers are expected well under 1000, the value a refused connect or lost probe
        // reports.
        assertTrue(delay, ms >= 0 && ms < 1000);
    }

    @Test
    public void startTestMeasuresTheTargetsOfItsChannel() throws Exception {
        Echo echo = new Echo(0, null);
        Echo deaf = new Echo(Integer.MAX_VALUE, null);
        // up_protocol=udp picks the UDP target list for the start test; the tcp list is given but
        // must not be probed.
        start("up_protocol=udp", "udp=127.0.0.1:" + echo.port() + ";127.0.0.1:" + deaf.port(),
                "tcp=127.0.0.1:" + listener().getLocalPort());
        Map<String, String> udp = report("gsdk_report_udp");
        assertDelay(udp.get("127.0.0.1:" + echo.port()));
        // The deaf echo never answers, so its target reports -1.
        assertEquals("-1", udp.get("127.0.0.1:" + deaf.port()));
        assertFalse(NativeRecord.calls("report").stream().anyMatch(r -> r[0].equals("gsdk_report_tcp")));
    }

    @Test
    public void detectInTimeoutMeasuresTheTcpTargetsOneRunAtATime() throws Exception {
        // the start test's UDP probe holds the work thread until both calls are made
        CountDownLatch hold = new CountDownLatch(1);
        Echo echo = new Echo(0, hold);
        int open = listener().getLocalPort();
        int closed = closedPort();
        GPMAgent agent = start("up_protocol=udp", "udp=127.0.0.1:" + echo.port(),
                "tcp=127.0.0.1:" + open + ";127.0.0.1:" + closed);
        // Debug mode makes the agent post GPMOnLog messages, checked at the end.
        agent.enableDebugMode();
        // Waiting for the first probe makes sure the start test is running and held before
        // detectInTimeout is called.
        echo.await(1);
        agent.detectInTimeout();
        // Both calls are made while the held UDP probe keeps the work thread busy.
        agent.detectInTimeout();
        hold.countDown();
        Map<String, String> tcp = report("gsdk_report_tcp");
        assertDelay(tcp.get("127.0.0.1:" + open));
        // The refused TCP connect reports 1000, unlike the -1 of an unanswered UDP target.
        assertEquals("1000", tcp.get("127.0.0.1:" + closed));
        // GPMOnLog goes through the main looper, which must be idled before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeRecord.calls("GPMOnLog").stream().anyMatch(a -> a[0].equals("[GPM]-1__DetectInTimeout")));
    }

    @Test
    public void levelPingTimesEchoedProbesAndReleasesItsSocket() throws Exception {
        Echo echo = new Echo(0, null);
        // ping=2 with sip and sport points the level's ping at the echo.
        GPMAgent agent = start("errno=0", "ping=2", "frequency=1000", "sip=127.0.0.1", "sport=" + echo.port());
        agent.markLevelLoad("Level1");
        // the second probe starts after the first one's sample is kept
        echo.await(2);
        agent.markLevelFin();
        Map<String, String> level = report("gsdk_report_1");
        // No probe is lost, so plost is 0, and pheavy and pcntx00 are expected 0 when every
        // loopback probe is answered.
        assertEquals("0", level.get("plost"));
        assertTrue(Integer.parseInt(level.get("ptotal")) >= 1);
        assertDelay(level.get("pmin"));
        assertDelay(level.get("pmax"));
        assertDelay(level.get("pavg"));
        assertEquals("0", level.get("pheavy"));
        assertEquals("0", level.get("pcntx00"));
        // The udp_list event carries the delays as comma-terminated numbers.
        assertTrue(report("gsdk_report_eventList", "listname=udp_list").get("list0").matches("(\\d+,)+"));
        // release closed the socket: its port can be bound again
        for (int i = 0; ; i++) {
            try (DatagramSocket again = new DatagramSocket(echo.clientPort)) {
                break;
            } catch (java.net.BindException stillOpen) {
                // Bind attempts are retried up to 250 times 20 ms, about 5 s, to let
                // markLevelFin's release finish.
                assertTrue("socket not released", i < 250);
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void zoneEntryOfTheSpeedlistIsProbedAndALostProbeCounts() throws Exception {
        // The first probe is dropped so exactly one loss is counted.
        Echo echo = new Echo(1, null);
        // sip points at a closed port and speedlist entry 1 too, yet the echo is probed: entry 2
        // matches the zone id that setServerInfo sets to "2".
        GPMAgent agent = start("errno=0", "ping=1", "frequency=1000", "sip=127.0.0.1", "sport=" + closedPort(),
                "speedlist=1_127.0.0.1:" + closedPort() + ";2_127.0.0.1:" + echo.port());
        agent.setServerInfo("2", "room");
        agent.markLevelLoad("Level1");
        echo.await(2);
        agent.markLevelFin();
        Map<String, String> level = report("gsdk_report_1");
        assertEquals("1", level.get("plost"));
        // The lost probe shows up as 1000 in pmax.
        assertEquals("1000", level.get("pmax"));
        assertTrue(Integer.parseInt(level.get("pcntx00")) >= 1);
    }

    @Test
    public void aTargetThatCannotBeResolvedMakesNoTask() throws Exception {
        // A task that has not started is not valid.
        assertFalse(SpeedTestStatTask.isTaskValid(SpeedTestStatTask.HAVE_NOT_STARTED));
        // a malformed IPv6 literal fails at once, without a DNS lookup
        GPMAgent agent = start("errno=0", "ping=1", "sip=[::1", "sport=17000");
        agent.markLevelLoad("Level1");
        // Waiting for the level-load report makes sure the level has started before it is
        // finished.
        report("gsdk_report_0");
        agent.markLevelFin();
        Map<String, String> level = report("gsdk_report_1");
        // With no task made, every ping figure reads -1.
        for (String key : new String[]{"pmin", "pmax", "pavg", "pheavy", "plost", "ptotal", "pcntx00"}) {
            assertEquals(key, "-1", level.get(key));
        }
    }
}
