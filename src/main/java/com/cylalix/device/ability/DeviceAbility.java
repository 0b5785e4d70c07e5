package com.cylalix.device.ability;

/**
 * 设备能力的公共父接口，各项能力接口均继承它
 */
public interface DeviceAbility {
}
