package com.valneria.gpm.gem.core.speed;

import android.content.Context;

import com.valneria.gpm.gem.base.report.GemReportHelper;

public class SpeedTestManager {
    public static void init(Context context, GemReportHelper reportHelper, String tcpTargets, String udpTargets) {
    }

    public static void startTest(String channel) {
    }

    public static void testTcpSpeed() {
    }

    public static SpeedTestStatTask getUdpSpeedTestStatTask(String ip, int port) {
        return SpeedTestStatTask.HAVE_NOT_STARTED;
    }
}
