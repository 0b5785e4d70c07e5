/*
 * Device ability whose boolean result tells whether the main key was updated.
 */
package com.cylalix.device.ability;

public interface MainKeyStatusAbility extends DeviceAbility {

	/**
	 * 获取主密钥状态
	 */
	boolean queryMainKeyUpdated();
}
