/*
 * Mutable holder for one callback: the method name to invoke, its string payload, and whether it
 * should run on the platform UI thread. It also carries constant names for a Unity target object
 * and the JNI helper class.
 */
package com.valneria.gpm.messageobserver;

import com.valneria.gpm.jni.GPMNativeHelper;

public final class ObserverMessage {

    public final static String UNITY_GAME_OBJ_NAME = "UnityGPMCallBackGameObejct";
    public final static Class GPM_NATIVE_HELPER_JNI_ClASS = GPMNativeHelper.class;

    public String methodName;
    public String content;
    public boolean needRunOnPlatformUiThread;

    public ObserverMessage(String methodName, String content, boolean needRunOnPlatformUiThread) {
        this.methodName = methodName;
        this.content = content;
        this.needRunOnPlatformUiThread = needRunOnPlatformUiThread;
    }

    /**
     * Only null checks are made, so an empty methodName or content still counts as valid.
     */
    public static boolean isValid(ObserverMessage msg) {
        return ((null != msg)
                && ( null != msg.methodName)
                && (null != msg.content)
        );
    }
}
