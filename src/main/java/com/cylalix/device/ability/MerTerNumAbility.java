/*
 * Device ability returning merchant and terminal numbers as a String-to-String map.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

public interface MerTerNumAbility extends DeviceAbility {
	/**
	 * 获取商户号及终端号信息
	 */
	HashMap<String, String> getMerTerNum();
}
