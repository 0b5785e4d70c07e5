/*
 * Device ability accepting sub-application parameters as any Object and returning success.
 */
package com.cylalix.device.ability;

// 更新设备子应用参数的接口
public interface DeviceSubAppParamsUpdateAbility extends DeviceAbility {
    boolean updateDeviceSubApplicationParams(Object params);
}
