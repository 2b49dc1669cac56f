/*
 * Builds the device profile that the QCC judger matches configuration rules against. A subclass
 * passes a context and a DeviceInfoHelper to the constructor, then calls initQccParam. That method
 * fills one QCCParam from the helper, the given GPU strings, the native platform query and the
 * hardware info, trimming and lowercasing each text field. The profile is built on the first call
 * only and is kept in mDeviceParam for every later call.
 */
package com.valneria.gpm.qcc;

import android.content.Context;

import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.util.Locale;

public class QccHandlerBase {
    protected Context mContext = null;
    protected DeviceInfoHelper mDeviceInfoHelper = null;
    /**
     * Stays null until initQccParam first runs, and is not rebuilt after that.
     */
    protected QccJudgerMultiVersion.QCCParam mDeviceParam = null;

    protected QccHandlerBase(Context c, DeviceInfoHelper dh) {
        mContext = c;
        mDeviceInfoHelper = dh;
    }

    /**
     * Once mDeviceParam exists the whole body is skipped, so vendor and renderer passed on later
     * calls have no effect.
     */
    protected void initQccParam(String vendor, String renderer) {

        if (mDeviceParam == null) {
            mDeviceParam = new QccJudgerMultiVersion.QCCParam();

            mDeviceParam.manu = mDeviceInfoHelper.mQccBrand.trim().toLowerCase(Locale.ENGLISH);
            if (mDeviceParam.manu == null) {
                mDeviceParam.manu = "na";
            }
            mDeviceParam.model = mDeviceInfoHelper.mModel.trim().toLowerCase(Locale.ENGLISH);
            if (mDeviceParam.model == null) {
                mDeviceParam.model = "na";
            }

            if (vendor != null) {
                mDeviceParam.gpuVendor = vendor.trim().toLowerCase(Locale.ENGLISH);
            }
            if (renderer != null) {
                mDeviceParam.gpuRenderer = renderer.trim().toLowerCase(Locale.ENGLISH);
            }
            // If either caller string is null, both vendor and renderer are taken from the
            // engine's GPU query, so a vendor that was supplied is replaced when only the renderer
            // is missing.
            if (mDeviceParam.gpuVendor == null || mDeviceParam.gpuRenderer == null) {
                EngineMetaInfoHandler.GpuInfo info = EngineMetaInfoHandler.getGpuInfo(mContext, false);
                mDeviceParam.gpuVendor = info.getVendor().trim().toLowerCase(Locale.ENGLISH);
                mDeviceParam.gpuRenderer = info.getRender().trim().toLowerCase(Locale.ENGLISH);
            }
            if (mDeviceParam.gpuVendor == null) {
                mDeviceParam.gpuVendor = "na";
            }
            if (mDeviceParam.gpuRenderer == null) {
                mDeviceParam.gpuRenderer = "na";
            }
            GPMLogger.w(String.format("Vendor: %s, Render: %s", mDeviceParam.gpuVendor,
                    mDeviceParam.gpuRenderer));


            mDeviceParam.socPlat = GPMNativeHelper.getPlatformInfo();
            if (mDeviceParam.socPlat == null) {
                mDeviceParam.socPlat = "na";
            }
            // The "na" fallback comes first, so this trim always has a non-null string.
            mDeviceParam.socPlat = mDeviceParam.socPlat.trim().toLowerCase(Locale.ENGLISH);

            mDeviceParam.socHardware = DeviceInfoHelper.getHardwareInfo();
            if (mDeviceParam.socHardware == null) {
                mDeviceParam.socHardware = "na";
            }
            mDeviceParam.socHardware = mDeviceParam.socHardware.trim().toLowerCase(Locale.ENGLISH);

            // round total memory up to a multiple of 1024
            mDeviceParam.ram = ((int) mDeviceInfoHelper.mTotalMem + 1023) / 1024 * 1024;
            mDeviceParam.cpuCore = (int) mDeviceInfoHelper.mCpuCore;
            mDeviceParam.cpuFreq = (int) mDeviceInfoHelper.mMaxCpuFreq;
            // Readings under 100 are replaced with 3000.
            if (mDeviceParam.cpuFreq < 100) {
                mDeviceParam.cpuFreq = 3000;
            }
            // Resolution is a fixed 1024 and is not read from the device.
            mDeviceParam.resolution = 1024;

            GPMLogger.d(mDeviceParam.toString());

        }
    }

}
