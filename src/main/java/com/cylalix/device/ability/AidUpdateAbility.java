/*
 * Device ability that takes AID data as any Object and reports success.
 */
package com.cylalix.device.ability;

//更新AID接口
public interface AidUpdateAbility extends DeviceAbility {
    boolean updateAID(Object aidsData);
}
