package com.cylalix.device.ability;

import java.util.HashMap;

/**
 * 刷卡设备的全部能力
 */
public interface IDeviceTotalAbility extends AidUpdateAbility, BatchFlowNumAbility,
		BatchFlowNumUpdateAbility, DeviceCsnAbility, DeviceMacAbility, DeviceNameAbility,
		DeviceSnAbility, DeviceSubAppParamsAbility, DeviceSubAppParamsUpdateAbility,
		EncPinblockAbility, MainKeyStatusAbility, MainKeyUpdateAbility, MerTerNumAbility,
		MerTerNumUpdateAbility, PowerAbility, RidUpdateAbility, SwipeCardAbility,
		TradeResponseAbility, TransKeyUpdateAbility, UserDefinedInfoAbility,
		UserDefinedInfoUpdateAbility, WorkKeysStatusAbility, WorkKeysUpdateAbility {

	/**
	 * 计算MAC，mode为P2（0x00或0x80），结果含"resultMac"与"generalRandom"
	 */
	HashMap<String, String> calculateMac(Object data, byte mode, Object... random);

	/**
	 * 交易确认，可带一条不超过10个字的提示信息
	 */
	boolean confirmTransaction(String... message);
}
