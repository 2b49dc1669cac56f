package com.valneria.gpm.qcc;

import java.io.InputStream;

class QccJudgerMultiVersion {
    static class QCCParam {
        String manu;
        String model;
        String gpuVendor;
        String gpuRenderer;
        String socPlat;
        String socHardware;
        int ram;
        int cpuCore;
        int cpuFreq;
        int resolution;
    }

    boolean parseQccFile(InputStream in) {
        return false;
    }

    int judgeDcls(QCCParam param, String config) {
        return -1;
    }
}
