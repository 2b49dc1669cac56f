package com.valneria.gpm.utils;

import android.os.Handler;
import android.os.Looper;

import com.valneria.gpm.messageobserver.ObserverMessage;

/**
 * Delivers observer messages to the game engine: to Unity's UnitySendMessage when the game runs
 * on Unity, otherwise to the native callback of the message's name.
 */
public class Platform {
    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
    private static volatile Platform sInstance;

    private final boolean mIsUnity;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private Platform() {
        boolean isUnity = false;
        try {
            Class.forName(UNITY_PLAYER_CLASS);
            isUnity = true;
        } catch (ClassNotFoundException e) {
            GPMLogger.d("not a unity game");
        }
        mIsUnity = isUnity;
    }

    public static Platform get() {
        if (sInstance == null) {
            synchronized (Platform.class) {
                if (sInstance == null) {
                    sInstance = new Platform();
                }
            }
        }
        return sInstance;
    }

    /**
     * Invalid messages are dropped. A message that asks for the UI thread is posted to the main
     * looper; any other runs on the calling thread.
     */
    public void sendMessage(final ObserverMessage msg) {
        if (!ObserverMessage.isValid(msg)) {
            return;
        }
        if (msg.needRunOnPlatformUiThread) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(msg);
                }
            });
        } else {
            deliver(msg);
        }
    }

    private void deliver(ObserverMessage msg) {
        try {
            if (mIsUnity) {
                RefInvoke.invokeStaticMethod(UNITY_PLAYER_CLASS, "UnitySendMessage",
                        new Class<?>[]{String.class, String.class, String.class},
                        new Object[]{ObserverMessage.UNITY_GAME_OBJ_NAME, msg.methodName, msg.content});
            } else {
                RefInvoke.invokeMethod(ObserverMessage.GPM_NATIVE_HELPER_JNI_ClASS, msg.methodName, null,
                        new Class<?>[]{String.class}, new Object[]{msg.content});
            }
        } catch (Exception e) {
            GPMLogger.e("sendMessage failed: " + msg.methodName + " " + e);
        }
    }
}
