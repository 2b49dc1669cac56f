package com.valneria.gpm.qcc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

abstract class AbstractGpuVendorBase {
    static class SeriesParam {
        int[] getParamValue() {
            return new int[0];
        }
    }

    static int sValidNumber;

    Map<String, SeriesParam> seriesMap = new LinkedHashMap<String, SeriesParam>();
    List<String> seriesInOrderList = new ArrayList<String>();

    AbstractGpuVendorBase(String confName, int clsLevels) {
    }

    abstract int checkDeviceClassByGpu(String[] gpuInfo, int[] defaultValues, int defLength);

    static boolean isValidInt(String s) {
        return false;
    }
}
