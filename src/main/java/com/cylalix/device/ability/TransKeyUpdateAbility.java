/*
 * Device ability that takes transport-key data as any Object and reports success.
 */
package com.cylalix.device.ability;

// 更新传输密钥的接口
public interface TransKeyUpdateAbility extends DeviceAbility {
    boolean updateTransKey(Object secretData);
}
