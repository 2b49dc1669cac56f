package com.valneria.gpm.reporter;

import com.valneria.gpm.jni.GPMNativeHelper;

public class TDMReportHelper {
    /**
     * Native handle from createReportEvent, passed to every add and report call. destory hands it
     * to destroyReportEvent but does not clear the field, so later calls still pass the same
     * value.
     */
    private long mEventPtr;

    public TDMReportHelper(final String eventName) {
        mEventPtr = GPMNativeHelper.createReportEvent(eventName);
    }

    /**
     * add key-value with type string.
     */
    public void addSS(final String key, final String value) {
        GPMNativeHelper.addSS(mEventPtr, key, value);
    }

    /**
     * add key-value with integer key and string value.
     */
    public void addIS(final int key, final String value) {
        GPMNativeHelper.addIS(mEventPtr, key, value);
    }

    /**
     * add key-value with type long.
     */
    public void addIL(final int key, final long value) {
        GPMNativeHelper.addIL(mEventPtr, key, value);
    }

    public void report() {
        GPMNativeHelper.report(mEventPtr);
    }

    public void destory() {
        GPMNativeHelper.destroyReportEvent(mEventPtr);
    }
}
