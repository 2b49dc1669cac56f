/*
 * Stand-in for the CrashSight crash reporter, which is not served by any registry. The SDK hands
 * it the ids of the device, the session and the match; it keeps them.
 */
package com.uqm.crashsight.crashreport;

public class CrashReport {
    private static volatile String sTraceUUID;
    private static volatile String sSessionUUID;
    private static volatile String sMatchUUID;

    public static void setTraceUUID(String uuid) {
        sTraceUUID = uuid;
    }

    public static void setSessionUUID(String uuid) {
        sSessionUUID = uuid;
    }

    public static void setMatchUUID(String uuid) {
        sMatchUUID = uuid;
    }
}
