package com.valneria.gpm.gem.core.speed;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestStatTask implements Runnable {
    public static final SpeedTestStatTask HAVE_NOT_STARTED = new SpeedTestStatTask();

    public static boolean isTaskValid(SpeedTestStatTask task) {
        return false;
    }

    public void release() {
    }

    public List<Short> getSpeedTestResultList() {
        return new ArrayList<Short>();
    }

    public List<Short> getDelayList() {
        return new ArrayList<Short>();
    }

    public int getCurAvgDelay() {
        return -1;
    }

    @Override
    public void run() {
    }
}
