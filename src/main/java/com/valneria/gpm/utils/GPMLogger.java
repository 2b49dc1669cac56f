/*
 * Static logging front end: messages go to the native logger through GPMNativeHelper.nativeLogger,
 * tagged with one of the level constants, and some overloads also go to Android's Log under
 * LOG_TAG. dispatch sends text to a single registered observer. enableVerboseMode gates Android
 * debug output, and enableDebugMode gates observer delivery; neither flag can be turned off again.
 */
package com.valneria.gpm.utils;

import android.util.Log;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.messageobserver.IMessageObserver;

public class GPMLogger {

    public final static int VERBOSE = 1;
    public final static int INFO = 2;
    public final static int WARN = 3;
    public final static int ERROR = 4;
    public final static int VITAL = 5;

    public final static String LOG_TAG = "GPMSDK";

    public static boolean sEnableDebugLog = false;
    private static boolean sVerboseMode = false;

    private static IMessageObserver sLogObserver = null;
    /**
     * Only the first non-null observer is kept; once one is set, later calls change nothing.
     */
    public static void setLogObserver(IMessageObserver logObserver) {
        if (sLogObserver == null) {
            sLogObserver = logObserver;
        }
    }

    public static void enableVerboseMode() {
        sVerboseMode = true;
    }

    public static void enableDebugMode() {
        sEnableDebugLog = true;
    }

    public static boolean isDebugMode() {
        return sEnableDebugLog;
    }

    /**
     * Reaches the observer only in debug mode, formatted like "[GPM]7__msg" for code 7; it never
     * goes to the native logger.
     */
    public static void dispatch(int errorCode, String msg) {
        if(msg == null) {
            return;
        }
        if (sEnableDebugLog) {
            doObserver(Log.ERROR, String.format("[GPM]%d__%s", errorCode, msg), null);
        }
    }

    /**
     * Writes only to Android's Log and only in verbose mode; nothing reaches the native logger.
     */
    public static void d(String msg) {
        if (msg == null) {
            return;
        }
        if (sVerboseMode) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Unlike d(String), this always forwards to the native logger at VERBOSE, with the exception
     * message on a new line.
     */
    public static void d(Exception e, String msg) {
        if (msg == null) {
            return;
        }
        if (sVerboseMode) {
            Log.d(LOG_TAG, msg);
        }
        GPMNativeHelper.nativeLogger(VERBOSE, msg + "\n " + e.getMessage());
    }

    public static void w(String msg) {
        if (msg == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(WARN, msg);
    }

    public static void w(Exception e, String msg) {
        if (msg == null) {
            return;
        }
        Log.w(LOG_TAG, msg);
        GPMNativeHelper.nativeLogger(WARN, msg + "\n " + e.getMessage());
    }

    public static void i(String msg) {
        if (msg == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(INFO, msg);
    }

    public static void i(Exception e, String msg) {
        if (msg == null) {
            return;
        }

        GPMNativeHelper.nativeLogger(INFO, msg + "\n " + e.getMessage());
    }

    /**
     * Sends at level VITAL, not VERBOSE.
     */
    public static void v(String msg) {
        if (msg == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(VITAL, msg);
    }

    public static void e(String msg) {
        if (msg == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(ERROR, msg);
    }

    public static void e(Exception e, String msg) {
        if (msg == null) {
            return;
        }
        GPMNativeHelper.nativeLogger(ERROR,  msg + "\n " + e.getMessage());
    }

    /**
     * Appends tr's stack trace when one is given, then passes the text to the observer if one is
     * registered.
     */
    private static void doObserver(int priority, String msg, Throwable tr) {

        if (null != tr) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }

        if (null != sLogObserver) {
            sLogObserver.onMessage(msg);
        }

    }
}
