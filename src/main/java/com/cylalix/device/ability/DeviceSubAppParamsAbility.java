/*
 * Device ability returning the device's sub-application parameters as one String.
 */
package com.cylalix.device.ability;

// 获取设备子应用参数的接口
public interface DeviceSubAppParamsAbility extends DeviceAbility {
    String getDeviceSubApplicationParams();
}
