/*
 * Rates a PowerVR-style GPU by scanning tokens after index 0 for the first one that starts with a
 * name from seriesInOrderList that is also a seriesMap key. It reads a frequency in a way that
 * depends on the series, then maps it through that series' thresholds to a class from
 * defaultValues. With no match, defaultValues[0] is returned.
 */
package com.valneria.gpm.qcc;

import com.valneria.gpm.utils.GPMLogger;

/**
 * GPU型号为imagination powerVR的配置参数
 *
 */

public class GpuVendorPowerVR extends AbstractGpuVendorBase{

    GpuVendorPowerVR(String confName, int clsLevels) {
        super(confName, clsLevels);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuInfo, int[] defaultValues, int defLength) {

        int gpuFreq = 0; //没有检测到实际频率
        //需要匹配的token
        String series = "";
        int classType = defaultValues[0];

        SeriesParam paramSet = null;
        //1.解析出新旧版本名称，并检测频率值
        for (int i = 1; i < gpuInfo.length; i++) {
            String token = gpuInfo[i];
            if (token == null || token.length() == 0) continue;

            //循环遍历所有可能的PowerVR系列，直到找到匹配
            if ("".equals(series) && paramSet == null) {
                // List order matters because "g" is a prefix of both "gx" and "ge". Each
                // comparison is logged.
                for (String tempSeries : seriesInOrderList) {
                    GPMLogger.d(tempSeries + " == " + token);
                    if (token.startsWith(tempSeries)
                            && seriesMap.containsKey(tempSeries)) {
                        series = tempSeries;
                        paramSet = seriesMap.get(series);
                        break;
                    }
                }
            }

            if ("".equals(series) || paramSet == null) continue;

            if ("gx".equals(series) || "g".equals(series) || "ge".equals(series)) {
                //新版本名称匹配成功，系列名称后为数字
                if (token.length() == series.length()) {
                    GPMLogger.d("token length is equals series");
                    return defaultValues[0];
                }

                // For these series the digits follow the prefix in the same token, e.g. "ge8300"
                // with series "ge" gives "8300". A token that is only the series name returns
                // defaultValues[0].
                String freqStr = token.substring(series.length());

                if (isValidInt(freqStr)) {
                    gpuFreq = sValidNumber;
                    break;
                }
            } else if ("sgx".equals(series)) {
                if (isValidInt(token)) {
                    gpuFreq = sValidNumber;
                    break;
                }
            }
        }

        //2.根据版本名称和频率获取不同的参数数组并获取级别
        if (!"".equals(series) && paramSet != null) {
            int j = 0;
            int[] values = paramSet.getParamValue();
            if (values == null) {
                return defaultValues[0];

            }

            for (; j < defLength; j++) {
                //根据频率和参数数组获取级别
                if (gpuFreq < values[j]) break;
                if ((j + 1) < defLength) {
                    classType = defaultValues[j + 1];
                } else {
                    break;
                }
            }

            return classType;
        } else {
            return defaultValues[0];
        }
    }
}
