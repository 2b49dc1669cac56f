package com.valneria.gpm.qcc;

import com.valneria.gpm.utils.GPMLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

/**
 * Judges the device class from a QCC document such as
 * {"version": 1, "configs": {"graphics": {"classes": [1, 2, 3], "model": {"pixel 6": 3},
 * "soc": {"mt6765": 1}, "gpu": {"adreno": {"600": [640, 650, 0]}}, "ramCpu": [{"ram": 6144,
 * "cpuCore": 8, "cpuFreq": 2000, "class": 3}]}}}. The gpu tables are "adreno", "mali",
 * "powervr" and "tegra", each series with one threshold for each class.
 */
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

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH,
                    "manu: %s, model: %s, gpu: %s %s, soc: %s %s, ram: %d, cpu: %d x %d, resolution: %d",
                    manu, model, gpuVendor, gpuRenderer, socPlat, socHardware, ram, cpuCore, cpuFreq,
                    resolution);
        }
    }

    // the renderer names the family, and the family picks the vendor class
    private static final String[] GPU_FAMILIES = {"adreno", "mali", "powervr", "tegra"};

    private int mVersion = 0;
    private JSONObject mConfigs = null;

    boolean parseQccFile(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readsize = 0;
            while ((readsize = in.read(buffer)) != -1) {
                out.write(buffer, 0, readsize);
            }
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            mConfigs = root.getJSONObject("configs");
            mVersion = root.optInt("version", 0);
            return true;
        } catch (Exception e) {
            GPMLogger.e("parseQccFile error: " + e.getMessage());
            return false;
        }
    }

    int getVersion() {
        return mVersion;
    }

    /**
     * The rules are tried in order: model, SoC, GPU series, RAM and CPU, then the first class.
     * -1007 when the file has no classes for the config.
     */
    int judgeDcls(QCCParam param, String config) {
        JSONObject conf = mConfigs == null ? null : mConfigs.optJSONObject(config);
        int[] classes = conf == null ? null : toInts(conf.optJSONArray("classes"), 1);
        if (classes == null) {
            GPMLogger.e("judgeDcls: no classes for " + config);
            return -1007;
        }

        // 1. model
        JSONObject rule = conf.optJSONObject("model");
        if (rule != null && rule.has(param.model)) {
            return rule.optInt(param.model);
        }

        // 2. SoC: platform, then hardware
        rule = conf.optJSONObject("soc");
        if (rule != null && rule.has(param.socPlat)) {
            return rule.optInt(param.socPlat);
        }
        if (rule != null && rule.has(param.socHardware)) {
            return rule.optInt(param.socHardware);
        }

        // 3. GPU series and number
        rule = conf.optJSONObject("gpu");
        for (int i = 0; rule != null && i < GPU_FAMILIES.length; i++) {
            JSONObject table = rule.optJSONObject(GPU_FAMILIES[i]);
            if (table == null || !param.gpuRenderer.contains(GPU_FAMILIES[i])) {
                continue;
            }
            AbstractGpuVendorBase vendor = newGpuVendor(GPU_FAMILIES[i], config, classes.length);
            Iterator<String> keys = table.keys();
            while (keys.hasNext()) {
                String series = keys.next();
                vendor.seriesInOrderList.add(series);
                vendor.seriesMap.put(series, new AbstractGpuVendorBase.SeriesParam(
                        toInts(table.optJSONArray(series), classes.length)));
            }
            return vendor.checkDeviceClassByGpu(param.gpuRenderer.split("[^a-z0-9]+"), classes,
                    classes.length);
        }

        // 4. RAM and CPU: the first entry the device meets
        JSONArray list = conf.optJSONArray("ramCpu");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && param.ram >= item.optInt("ram")
                    && param.cpuCore >= item.optInt("cpuCore")
                    && param.cpuFreq >= item.optInt("cpuFreq")) {
                return item.optInt("class");
            }
        }

        // 5. the first class
        return classes[0];
    }

    private static AbstractGpuVendorBase newGpuVendor(String family, String config, int levels) {
        switch (family) {
            case "adreno":
                return new GpuVendorAdreno(config, levels);
            case "mali":
                return new GpuVendorMali(config, levels);
            case "powervr":
                return new GpuVendorPowerVR(config, levels);
            default:
                return new GpuVendorTegra(config, levels);
        }
    }

    // null when the array is missing or shorter than minLength
    private static int[] toInts(JSONArray array, int minLength) {
        if (array == null || array.length() < minLength) {
            return null;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i);
        }
        return values;
    }
}
