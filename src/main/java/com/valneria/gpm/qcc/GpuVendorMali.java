/*
 * Rates a Mali-style GPU by scanning tokens after index 0 for the first one that starts with a
 * seriesMap key. It then takes the first run of digits in that token, or in a later one, as the
 * frequency. That frequency is mapped through the series' thresholds to a class from
 * defaultValues. With no series match, defaultValues[0] is returned.
 */
package com.valneria.gpm.qcc;

import java.util.Map;

/**
 * GPU型号为ARM mail的配置参数
 *
 */

public class GpuVendorMali extends AbstractGpuVendorBase{

    GpuVendorMali(String confName, int clsLevels) {
        super(confName, clsLevels);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuInfo, int[] defaultValues, int defLength) {

        int gpuFreq = 0; //没有检测到实际频率
        String series = "";
        int classType = defaultValues[0];

        SeriesParam paramSet = null;
        //1.解析出series用的token

        for (int i = 1; i < gpuInfo.length; i++) {
            String token = gpuInfo[i];
            if (token == null || token.length() == 0) continue;
            // The series is fixed by the first matching token, and later tokens are only scanned
            // for digits. When several keys match, the map's iteration order decides which one
            // wins.
            if ("".equals(series) && paramSet == null) {
                for (Map.Entry<String, SeriesParam> item : seriesMap.entrySet()) {
                    if (token.startsWith(item.getKey())) {
                        series = item.getKey();
                        paramSet = item.getValue();
                        break;
                    }
                }
            }

            if (paramSet == null) continue;

            String freqStr = "";

            // A start index of -1 means no digit seen yet. For example, "t880" and "880" yield
            // "880".
            int sIndex = -1;
            int eIndex = 0;

            for (int index = 0; index < token.length(); index++) {
                char nChar = token.charAt(index);

                if (!Character.isDigit(nChar) && sIndex == -1) {
                    continue;
                }

                if (Character.isDigit(nChar)) {
                    if (sIndex == -1) {
                        sIndex = index;
                        eIndex = index;
                    } else {
                        eIndex = index;
                    }
                } else {
                    break;
                }
            }

            if (eIndex >= token.length()) eIndex = token.length() - 1;

            //检测频率失败，返回默认值
            if (eIndex == 0) {
                return defaultValues[0];
            }

            if (eIndex >= sIndex && eIndex < token.length()) {
                freqStr = token.substring(sIndex, eIndex + 1);
            } else {
                continue;
            }

            if (freqStr == null || freqStr.length() == 0) {
                return defaultValues[0];
            }

            // A digit run that isValidInt rejects moves on to the next token. If no token passes,
            // gpuFreq stays 0 and the walk below still runs.
            if (isValidInt(freqStr)) {
                gpuFreq = sValidNumber;
                break;
            }
        }

        //2.根据系列名称获取不同的参数数组
        if (paramSet != null) {

            int[] values = paramSet.getParamValue();
            if (values == null) {
                return defaultValues[0];
            }

            int j = 0;
            classType = defaultValues[0];


            // Each threshold reached moves the class one step up. E.g. defaults {1,2,3}, values
            // {0,500,800} and frequency 880 end at 3.
            for (; j < defLength; j++) {
                //根据频率和参数数组获取级别
                if (gpuFreq < values[j]) {
                    break;
                }
                if ((j + 1) < defLength) {
                    classType = defaultValues[j + 1];
                } else {
                    break;
                }
            }

            return classType;
        } else {
            return classType;
        }
    }
}
