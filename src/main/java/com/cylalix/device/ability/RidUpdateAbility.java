/*
 * Device ability that takes RID data as any Object and reports success.
 */
package com.cylalix.device.ability;

// 更新RID的接口
public interface RidUpdateAbility extends DeviceAbility {
    boolean updateRID(Object ridsData);
}
