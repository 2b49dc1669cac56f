/*
 * Forwards every received message to Platform.get().sendMessage, wrapped in an ObserverMessage
 * carrying the stored method name and UI-thread flag.
 */
package com.valneria.gpm.messageobserver;

import com.valneria.gpm.utils.Platform;

public class GeneralObserver implements IMessageObserver {
    private String mMethodName;
    private boolean mNeedRunUIThread;

    public GeneralObserver(String methodName, boolean needRunUIThread) {
        mMethodName = methodName;
        mNeedRunUIThread = needRunUIThread;
    }


    @Override
    public void onMessage(String msg) {
        Platform.get().sendMessage(new ObserverMessage(mMethodName, msg, mNeedRunUIThread));
    }
}
