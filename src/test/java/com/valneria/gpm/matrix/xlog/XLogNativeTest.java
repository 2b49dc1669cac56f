/*
 * Checks that XLogNative.setXLogger passes its library path unchanged to the native
 * setXLoggerNative call recorded by NativeRecord.
 */
package com.valneria.gpm.matrix.xlog;

import static org.junit.Assert.assertArrayEquals;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XLogNativeTest {
    @Test
    public void setXLoggerHandsThePathToTheNativeSide() {
        // Clears the recorded calls so that await sees only this test's call.
        NativeRecord.reset();
        // libGPM, which also holds the xlog entry, is loaded by the agent.
        new GPMAgent();
        XLogNative.setXLogger("/data/app/lib/arm64/libmarsxlog.so");
        assertArrayEquals(new String[]{"/data/app/lib/arm64/libmarsxlog.so"}, NativeRecord.await("setXLoggerNative"));
    }
}
