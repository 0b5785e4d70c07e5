/*
 * Device ability that takes a new device name and reports whether setting it worked.
 */
package com.cylalix.device.ability;

public interface DeviceNameAbility extends DeviceAbility {
    /**
     * 设置名称接口
     */
    boolean setDeviceName(String deviceName);
}
