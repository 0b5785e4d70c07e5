/*
 * Device ability that takes a MAC address String and reports whether setting it worked.
 */
package com.cylalix.device.ability;

public interface DeviceMacAbility extends DeviceAbility {
    /**
     * 设置设备MAC地址
     */
    boolean setDeviceMAC(String mac);
}
