/*
 * Static wrapper that hands a path string straight to the native method setXLoggerNative.
 */
package com.valneria.gpm.matrix.xlog;

public class XLogNative {
    public static void setXLogger(String pathOfXlogSo) {
        setXLoggerNative(pathOfXlogSo);
    }

    private static native void setXLoggerNative(String pathOfXlogSo);
}
