package com.valneria.gpm.qcc;

import com.valneria.gpm.utils.GPMLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * The series table of one GPU family in one config. QccJudgerMultiVersion fills seriesMap and
 * seriesInOrderList in the order of the file.
 */
abstract class AbstractGpuVendorBase {
    /**
     * The thresholds of one series, one for each device class. Null when the file gives fewer.
     */
    static class SeriesParam {
        private int[] mValues;

        SeriesParam(int[] values) {
            mValues = values;
        }

        int[] getParamValue() {
            return mValues;
        }
    }

    // the number that isValidInt accepted last
    static int sValidNumber = 0;

    Map<String, SeriesParam> seriesMap = new LinkedHashMap<String, SeriesParam>();
    List<String> seriesInOrderList = new ArrayList<String>();

    AbstractGpuVendorBase(String confName, int clsLevels) {
        GPMLogger.d(getClass().getSimpleName() + " for " + confName + ", levels: " + clsLevels);
    }

    abstract int checkDeviceClassByGpu(String[] gpuInfo, int[] defaultValues, int defLength);

    /**
     * True when the whole string is a decimal int, which is then kept in sValidNumber.
     */
    static boolean isValidInt(String s) {
        try {
            sValidNumber = Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
