/*
 * Device ability whose single method returns the device CSN as a String.
 */
package com.cylalix.device.ability;

// 获取设备CSN号的接口
public interface DeviceCsnAbility extends DeviceAbility {
    String getDeviceCSN();
}
