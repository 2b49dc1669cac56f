/*
 * Passes three identifiers to a crash-reporting class through reflection, so this code builds and
 * runs without that library. If the library is missing, the failure is only logged at debug level.
 */
package com.valneria.gpm.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeSightConnection {
    public static void setConnectionUUids(String deviceUuid, String sessionUuid, String sceneUuid) {
        try{

            Class csClz = Class.forName("com.uqm.crashsight.crashreport.CrashReport");

            // All three methods are looked up before any is called, so if one is missing, none of
            // the identifiers is set.
            Method setTraceUUIDMethod = csClz.getMethod("setTraceUUID", String.class);

            Method setSessionUUIDMethod = csClz.getMethod("setSessionUUID", String.class);

            Method setMatchUUIDMethod = csClz.getMethod("setMatchUUID", String.class);

            // A null receiver requires these methods to be static. deviceUuid goes to the trace
            // setter and sceneUuid to the match setter.
            setTraceUUIDMethod.invoke(null,deviceUuid);

            setSessionUUIDMethod.invoke(null,sessionUuid);

            setMatchUUIDMethod.invoke(null,sceneUuid);

        }
        catch (ClassNotFoundException e) {
            GPMLogger.d("set uuid error: " + e.getMessage());
        }
        catch (NoSuchMethodException e) {
            GPMLogger.d("set uuid error: " + e.getMessage());
        }
        catch (IllegalAccessException e) {
            GPMLogger.d("set uuid error: " + e.getMessage());
        }
        catch (InvocationTargetException e) {
            GPMLogger.d("set uuid error: " + e.getMessage());
        }
    }
}
