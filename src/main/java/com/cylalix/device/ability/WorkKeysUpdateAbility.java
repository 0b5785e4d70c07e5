/*
 * Device ability taking PIN, MAC and track keys as Strings, returning a boolean array.
 */
package com.cylalix.device.ability;

public interface WorkKeysUpdateAbility extends DeviceAbility {
    /**
     * 更新终端工作密钥
     */
	boolean[] updateWorkKeys(String pinKey, String macKey, String trackKey);
}
