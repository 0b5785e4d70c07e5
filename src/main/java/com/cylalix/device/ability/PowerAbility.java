/*
 * Device ability whose single method returns the power level as an int.
 */
package com.cylalix.device.ability;

public interface PowerAbility extends DeviceAbility {
    /**
     * 查询电量
     */
    int queryPower();
}
