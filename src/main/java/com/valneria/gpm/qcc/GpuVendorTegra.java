/*
 * Rates a Tegra-style GPU by exact lookup: the first token after index 0 that is a seriesMap key
 * selects the thresholds. No frequency is parsed, so gpuFreq stays 0.
 */
package com.valneria.gpm.qcc;

/**
 * GPU型号为nvidia Tegra的配置参数
 *
 */

public class GpuVendorTegra extends AbstractGpuVendorBase {

    GpuVendorTegra(String confName, int clsLevels) {
        super(confName, clsLevels);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuInfo, int[] defaultValues, int defLength) {
        int gpuFreq = 0; //默认初始化值为0，没有检测到gpu频率
        int classType = defaultValues[0];
        SeriesParam paramSet = null;

        for (int i = 1; i < gpuInfo.length; i++) {
            String id = gpuInfo[i];
            if (seriesMap.containsKey(id)) {
                paramSet = seriesMap.get(id);
                break;
            }
        }

        if (paramSet != null) {
            int[] values = paramSet.getParamValue();
            if (values == null) {
                return defaultValues[0];
            }

            int j = 0;
            classType = defaultValues[0];

            // With gpuFreq at 0, the class climbs for each threshold of 0 or below and stops at
            // the first positive one. E.g. values {0,0,5} with defaults {1,2,3} give 3. With no
            // match, defaultValues[0] is returned.
            for (; j < defLength; j++) {
                //根据频率和参数数组获取级别
                if (gpuFreq < values[j])
                    return classType;

                if ((j + 1) < defLength) {
                    classType = defaultValues[j + 1];
                } else {
                    break;
                }
            }
        }

        return classType;
    }
}
