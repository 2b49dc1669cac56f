/*
 * Contract for measuring delay to an address and port within a timeout, reporting each result to a
 * listener and releasing resources.
 */
package com.valneria.gpm.gem.core.speed;

import java.net.InetAddress;

/**
 * Tester interface
 */
interface ISpeedTester {
    /**
     * Failure marker that the stat helper counts as a full timeout.
     */
    short GET_DELAY_FAILED = -1;

    void setOnDelayListener(IOnGetDelayListener getDelayListener);

    short getDelay(InetAddress ip, int port, int timeout);

    void release();
}
