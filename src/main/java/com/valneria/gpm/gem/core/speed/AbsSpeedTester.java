/*
 * Template for delay testers: getDelay runs the subclass probe and passes each result, including a
 * failure value, to the registered listener before returning it.
 */
package com.valneria.gpm.gem.core.speed;

import java.net.InetAddress;

/**
 * Tester abstract
 */
abstract class AbsSpeedTester implements ISpeedTester {
    protected abstract short getDelayInternal(InetAddress ip, int port, int timeout);

    private IOnGetDelayListener mOnGetDelayListener;

    protected long getCurrentTimeMills() {
        // Monotonic milliseconds from nanoTime, unaffected by wall-clock changes; only differences
        // between two calls are meaningful.
        return System.nanoTime() / 1000000;
    }

    @Override
    public void setOnDelayListener(IOnGetDelayListener onGetDelayListener) {
        mOnGetDelayListener = onGetDelayListener;
    }

    @Override
    public short getDelay(InetAddress ip, int port, int timeout) {
        final short delay = getDelayInternal(ip, port, timeout);
        if (mOnGetDelayListener != null) {
            mOnGetDelayListener.onGetDelay(delay);
        }
        return delay;
    }

}
