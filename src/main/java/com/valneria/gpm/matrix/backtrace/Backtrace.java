package com.valneria.gpm.matrix.backtrace;

import android.content.Context;

import java.io.File;

/**
 * Front of the optional libApmBacktrace: configure picks the directory where the library keeps
 * its backtraces, and commit hands it to the library.
 */
public class Backtrace {
    private static final Backtrace sInstance = new Backtrace();
    private String mBacktraceDir;

    public static Backtrace instance() {
        return sInstance;
    }

    public Backtrace configure(Context context) {
        mBacktraceDir = new File(context.getFilesDir(), "apm_backtrace").getAbsolutePath();
        return this;
    }

    public void commit() {
        new File(mBacktraceDir).mkdirs();
        nativeInit(mBacktraceDir);
    }

    private static native void nativeInit(String backtraceDir);
}
