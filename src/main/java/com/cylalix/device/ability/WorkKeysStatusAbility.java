/*
 * Device ability whose boolean array reports the update state of working keys.
 */
package com.cylalix.device.ability;

public interface WorkKeysStatusAbility extends DeviceAbility {
    /**
     * 获取终端工作密钥更新状态
     */
	boolean [] queryWorkKeysUpdated();
}
