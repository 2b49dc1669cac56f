/*
 * Stand-in for the TDataMaster SDK's DeviceInfo, which is not served by any registry: a value
 * looked up by key, with the status of the lookup (0 or 1 when the value is good).
 */
package com.tdatamaster.tdm.device;

public class DeviceInfo<T> {
    public int status;
    public T value;

    public DeviceInfo(int status, T value) {
        this.status = status;
        this.value = value;
    }
}
