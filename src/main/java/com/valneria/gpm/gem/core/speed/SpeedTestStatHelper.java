/*
 * Listener that accumulates delay samples from a tester under a write lock. Every sample goes into
 * the result list and sum, with failures counted as the full timeout. Only samples below the
 * timeout also go into the delay list and sum, so that pair excludes failures and timeouts.
 */
package com.valneria.gpm.gem.core.speed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SpeedTestStatHelper implements IOnGetDelayListener {
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Read lock exposed to the package for readers of the lists and sums.
     */
    final ReentrantReadWriteLock.ReadLock mReadLock = mReadWriteLock.readLock();
    final ReentrantReadWriteLock.WriteLock mWriteLock = mReadWriteLock.writeLock();

    private int mTimeout;
    /**
     * Starts as the shared immutable empty list; the first sample replaces it with an ArrayList,
     * detected by identity.
     */
    List<Short> mSpeedTestResultList = Collections.emptyList();
    List<Short> mDelayList = Collections.emptyList();
    long mSpeedTestResultSum = 0;
    long mDelaySum = 0;

    SpeedTestStatHelper(int timeout) {
        mTimeout = timeout;
    }

    @Override
    public void onGetDelay(short delay) {
        if (ISpeedTester.GET_DELAY_FAILED == delay) {
            delay = (short) mTimeout;
        }
        final Short delayWrapper = delay;

        try {
            mWriteLock.lock();
            // mSpeedTestResultList
            if (mSpeedTestResultList == (List) Collections.emptyList()) {
                mSpeedTestResultList = new ArrayList<Short>();
            }
            mSpeedTestResultList.add(delayWrapper);
            mSpeedTestResultSum += delay;

            // mDelayList
            if (ISpeedTester.GET_DELAY_FAILED != delay && delay < mTimeout) {
                if (mDelayList == (List) Collections.emptyList()) {
                    mDelayList = new ArrayList<Short>();
                }
                mDelayList.add(delayWrapper);
                mDelaySum += delay;
            }
        } finally {
            mWriteLock.unlock();
        }
    }
}
