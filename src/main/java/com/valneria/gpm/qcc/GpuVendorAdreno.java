/*
 * Rates an Adreno-style GPU by taking the first numeric token after index 0 as its frequency. That
 * value, rounded down to hundreds, is the series key, and the series' thresholds pick a class from
 * defaultValues. With no numeric token, defaultValues[0] is returned.
 */
package com.valneria.gpm.qcc;

/**
 * GPU型号为高通Adreno的配置参数
 *
 */

public class GpuVendorAdreno extends AbstractGpuVendorBase{

    GpuVendorAdreno(String confName, int clsLevels) {
        super(confName, clsLevels);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuInfo, int[] defaultValues, int defLength) {

        int gpuFreq = 0; //没有检测到实际频率
        int classType = defaultValues[0];
        int next = 1;

        //1.解析出频率
        for (int i = 1; i < gpuInfo.length; i++) {
            if (isValidInt(gpuInfo[i])) {
                gpuFreq = sValidNumber;
                // Integer division drops the last two digits, e.g. 640 gives key "600".
                String series = String.valueOf((gpuFreq / 100) * 100);
                if (seriesMap != null && seriesMap.containsKey(series)) {
                    SeriesParam paramSet = seriesMap.get(series);

                    int[] values = paramSet.getParamValue();
                    if (values == null) {
                        return defaultValues[0];
                    }

                    //2.根据系列名称获取不同的参数数组，并根据再根据频率和参数数组获取级别
                    for (int j = 0; j < defLength; j++) {
                        // Each threshold reached moves the class one step up. E.g. defaults
                        // {1,2,3}, values {400,600,700} and frequency 640 go 1, 2, 3, then 640 <
                        // 700 returns 3. values needs at least defLength entries.
                        if (gpuFreq < values[j]) return classType;
                        if (next < defLength) {
                            classType = defaultValues[next++];
                        } else {
                            break;
                        }
                    }
                    return classType;

                } else {
                    // A frequency whose rounded series is unknown gets the highest class, and
                    // later tokens are not tried.
                    return defaultValues[defLength-1];
                }
            }
        }

        //解析不到频率， 直接返回默认值
        return defaultValues[0];
    }
}
