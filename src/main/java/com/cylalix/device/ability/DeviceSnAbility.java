/*
 * Device ability whose single method returns the device serial number as a String.
 */
package com.cylalix.device.ability;

// 获取设备SN号的接口
public interface DeviceSnAbility extends DeviceAbility {
    String getDeviceSN();
}
