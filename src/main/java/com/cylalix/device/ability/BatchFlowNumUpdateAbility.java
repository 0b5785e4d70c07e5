/*
 * Device ability that writes batch and flow numbers from a String, returning success.
 */
package com.cylalix.device.ability;

public interface BatchFlowNumUpdateAbility extends DeviceAbility {

	/**
	 * 更新当前批次号流水号
	 */
	boolean updateBatchFlowNum(String data);
}
