/*
 * Fills this object's public fields with device attributes once, during construction. The
 * constructor scans the class's public fields. For each field marked with DeviceAnnotation, it
 * uses the annotation value as the key for the device-info service. The field's declared type
 * decides whether it calls the long query or the string query. A lookup whose status is not 0 or 1
 * leaves "" or 0, and the values are never refreshed afterward.
 */
package com.valneria.gpm.utils;

import com.tdatamaster.tdm.TDataMaster;
import com.tdatamaster.tdm.device.DeviceInfo;

import java.lang.reflect.Field;

public class TDMInfoHelper {
    @DeviceAnnotation("AndroidID")
    public String mAndroidId = "";
    @DeviceAnnotation("DeviceID")
    public String mDeviceId = "";
    @DeviceAnnotation("MacAddr")
    public String mMacAddr = "";
    @DeviceAnnotation("TotalSpace")
    public long mTotalSpace = 0;
    @DeviceAnnotation("QIMEI")
    public String mQIMEI = "";

    public TDMInfoHelper() {
        Class clz = TDMInfoHelper.class;
        // getFields returns only public fields, so an annotated field that is not public would be
        // skipped.
        Field[] fields  = clz.getFields();
        for(Field field : fields)
        {
            if( field.isAnnotationPresent(DeviceAnnotation.class))
            {
                DeviceAnnotation mapper = field.getAnnotation(DeviceAnnotation.class);
                String tdmFieldMapperValue = mapper.value();
                // Only a primitive long field reports "long"; every other field gets a String, so
                // new annotated fields should be long or String.
                String type = field.getType().getName();
                try {
                    if ("long".equals(type)) {
                        field.set(this, getTDMValueLong(tdmFieldMapperValue));
                        // The log line calls the getter again, which queries the service a second
                        // time.
                        GPMLogger.d(tdmFieldMapperValue + "  " + getTDMValueLong(tdmFieldMapperValue));
                    }
                    else {
                        field.set(this, getTDMValueString(tdmFieldMapperValue));
                        GPMLogger.d(tdmFieldMapperValue + "  " + getTDMValueString(tdmFieldMapperValue));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    GPMLogger.e(e, "Dynamic set value failed: " + field.getName());
                }
            }
        }
    }

    private String getTDMValueString(String key) {
        DeviceInfo<String> deviceInfo = TDataMaster.getInstance().getStringDeviceInfo(key);
        // Status 0 or 1 counts as a usable value; any other status falls back to the empty string.
        if (deviceInfo.status == 0 || deviceInfo.status == 1) {
            return deviceInfo.value;
        }else {
            return "";
        }
    }

    private long getTDMValueLong(String key) {
        DeviceInfo<Long> deviceInfo = TDataMaster.getInstance().getLongDeviceInfo(key);
        if (deviceInfo.status == 0 || deviceInfo.status == 1) {
            return deviceInfo.value;
        }else {
            return 0;
        }
    }

}
