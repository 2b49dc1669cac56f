package com.valneria.gpm.gem.core.speed;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * One probe to a fixed target per run; the samples gather in a SpeedTestStatHelper. A task whose
 * target could not be resolved is not valid and probes nothing.
 */
public class SpeedTestStatTask implements Runnable {
    public static final SpeedTestStatTask HAVE_NOT_STARTED = new SpeedTestStatTask(null, null, 0, 0);

    private final ISpeedTester mSpeedTester;
    private final InetAddress mAddress;
    private final int mPort;
    private final int mTimeout;
    private final SpeedTestStatHelper mStatHelper;

    SpeedTestStatTask(ISpeedTester speedTester, InetAddress address, int port, int timeout) {
        mSpeedTester = speedTester;
        mAddress = address;
        mPort = port;
        mTimeout = timeout;
        mStatHelper = new SpeedTestStatHelper(timeout);
        if (null != speedTester) {
            speedTester.setOnDelayListener(mStatHelper);
        }
    }

    public static boolean isTaskValid(SpeedTestStatTask task) {
        return null != task && HAVE_NOT_STARTED != task && null != task.mAddress;
    }

    public void release() {
        if (null != mSpeedTester) {
            mSpeedTester.release();
        }
    }

    /**
     * Every sample, a lost probe counted as the timeout.
     */
    public List<Short> getSpeedTestResultList() {
        mStatHelper.mReadLock.lock();
        try {
            return new ArrayList<Short>(mStatHelper.mSpeedTestResultList);
        } finally {
            mStatHelper.mReadLock.unlock();
        }
    }

    /**
     * Only the probes answered within the timeout.
     */
    public List<Short> getDelayList() {
        mStatHelper.mReadLock.lock();
        try {
            return new ArrayList<Short>(mStatHelper.mDelayList);
        } finally {
            mStatHelper.mReadLock.unlock();
        }
    }

    /**
     * The average of the answered probes, -1 while there is none.
     */
    public int getCurAvgDelay() {
        mStatHelper.mReadLock.lock();
        try {
            if (mStatHelper.mDelayList.isEmpty()) {
                return -1;
            }
            return (int) (mStatHelper.mDelaySum / mStatHelper.mDelayList.size());
        } finally {
            mStatHelper.mReadLock.unlock();
        }
    }

    @Override
    public void run() {
        if (isTaskValid(this)) {
            mSpeedTester.getDelay(mAddress, mPort, mTimeout);
        }
    }
}
