package com.valneria.gpm.gem.core.speed;

import android.content.Context;
import android.text.TextUtils;

import com.valneria.gpm.constants.GemConstant;
import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.utils.GPMLogger;

import java.net.InetAddress;
import java.util.Map;

/**
 * Targets are lists in the form of speedlist without the zone: "host:port;host:port". Each test
 * reports "gsdk_report_tcp" or "gsdk_report_udp" with one key per target, "host:port" = delay in
 * ms: TCP gives 1000 and UDP -1 for a target that did not answer, and either gives -1 for a
 * target that cannot be resolved.
 */
public class SpeedTestManager {
    private static final int TCP_TIMEOUT_MILLS = 1000;
    private static final int UDP_TIMEOUT_MILLS = 1000;

    private static GemReportHelper sGemReportHelper = null;
    private static String sTcpTargets = "";
    private static String sUdpTargets = "";

    public static void init(Context context, GemReportHelper reportHelper, String tcpTargets, String udpTargets) {
        sGemReportHelper = reportHelper;
        sTcpTargets = tcpTargets;
        sUdpTargets = udpTargets;
    }

    /**
     * Runs on the caller's thread and blocks for every target in turn.
     */
    public static void startTest(String channel) {
        if (GemConstant.LoginConfig.DetectChannel.TCP.equals(channel)) {
            testTcpSpeed();
        } else if (GemConstant.LoginConfig.DetectChannel.UDP.equals(channel)) {
            testSpeed(channel, sUdpTargets, new UdpSpeedTester(), UDP_TIMEOUT_MILLS);
        }
    }

    public static void testTcpSpeed() {
        testSpeed(GemConstant.LoginConfig.DetectChannel.TCP, sTcpTargets, new TcpSpeedTester(), TCP_TIMEOUT_MILLS);
    }

    /**
     * An empty ip gives an invalid task: InetAddress would take it for the loopback address.
     */
    public static SpeedTestStatTask getUdpSpeedTestStatTask(String ip, int port) {
        return new SpeedTestStatTask(new UdpSpeedTester(), resolve(ip), port, UDP_TIMEOUT_MILLS);
    }

    private static void testSpeed(String channel, String targets, ISpeedTester speedTester, int timeout) {
        if (null == sGemReportHelper || TextUtils.isEmpty(targets)) {
            GPMLogger.w("[SpeedTestManager] testSpeed: null == sGemReportHelper || no " + channel + " targets");
            return;
        }
        String[] targetArr = targets.split(";");
        Map<String, String> delays = CollectionCompat.createMap(targetArr.length);
        for (String target : targetArr) {
            String[] ipPortArr = target.split(":");
            if (ipPortArr.length != 2) {
                GPMLogger.w("[SpeedTestManager] testSpeed: bad target " + target);
                continue;
            }
            short delay = ISpeedTester.GET_DELAY_FAILED;
            InetAddress address = resolve(ipPortArr[0]);
            if (null != address) {
                try {
                    delay = speedTester.getDelay(address, Integer.parseInt(ipPortArr[1]), timeout);
                } catch (NumberFormatException e) {
                    GPMLogger.w("[SpeedTestManager] testSpeed: bad port " + target);
                }
            }
            delays.put(target, String.valueOf(delay));
        }
        speedTester.release();
        sGemReportHelper.reportEvent("gsdk_report_" + channel, delays);
    }

    private static InetAddress resolve(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        try {
            return InetAddress.getByName(ip);
        } catch (Exception e) {
            GPMLogger.w("[SpeedTestManager] resolve " + ip + " failed: " + e.getMessage());
            return null;
        }
    }
}
