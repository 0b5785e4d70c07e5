/*
 * Device ability whose single method returns batch and flow numbers as a String.
 */
package com.cylalix.device.ability;

public interface BatchFlowNumAbility extends DeviceAbility {

	/**
	 * 获取当前批次号流水号
	 */
	String getBatchFlowNum();
}
