/*
 * Device ability that takes main-key data as any Object and reports success.
 */
package com.cylalix.device.ability;

// 更新主密钥接口
public interface MainKeyUpdateAbility extends DeviceAbility {
    boolean updateMainKey(Object secretData);
}
