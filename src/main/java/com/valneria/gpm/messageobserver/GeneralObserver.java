/*
 * Observer bound to a fixed method name and UI-thread flag. Each onMessage wraps the incoming text
 * in an ObserverMessage with those two values and passes it to Platform.get().sendMessage.
 */
package com.valneria.gpm.messageobserver;

import com.valneria.gpm.utils.Platform;

public class GeneralObserver implements IMessageObserver {
    private String mMethodName;
    private boolean mNeedROUIThread;

    public GeneralObserver(String methodName, boolean needRunUIThread) {
        mMethodName = methodName;
        mNeedROUIThread = needRunUIThread;
    }


    @Override
    public void onMessage(String msg) {
        ObserverMessage temp = new ObserverMessage(mMethodName, msg, mNeedROUIThread);
        Platform.get().sendMessage(temp);
    }
}
