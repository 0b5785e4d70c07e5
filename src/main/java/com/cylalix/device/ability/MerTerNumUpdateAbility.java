/*
 * Device ability updating merchant and terminal numbers from one String, returning success.
 */
package com.cylalix.device.ability;

public interface MerTerNumUpdateAbility extends DeviceAbility {

	/**
	 * 商户号和终端号更新
	 */
	boolean updateMerTerNum(String data);
}
