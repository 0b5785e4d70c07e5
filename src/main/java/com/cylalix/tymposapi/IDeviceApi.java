package com.cylalix.tymposapi;

import java.util.HashMap;

/**
 * Card-reader operations implemented by DeviceApi: device setup and connection, card reading, key
 * loading, PIN block and MAC calculation, and transaction confirmation.
 */
public interface IDeviceApi {

	public boolean initDevice(String deviceName);

	public boolean connectDevice(String deviceIdentifier);

	public boolean disconnectDevice();

	public boolean isConnected();
	/**
	 * 读卡
	 * @param cardType 卡类型
	 * @param preCode 预输入的条码
	 * @param keyId 密钥ID
	 * @param timeout 超时
	 * @param reserve 保留字段
	 * @return 读卡结果，设备PN获取失败时返回null
	 */
	public HashMap readCard(String cardType, String preCode, byte keyId, byte timeout, Object... reserve);

	public boolean[] updateWorkingKey(String workIndex, String pweWorkKey, String kcv);

	public boolean updateMainKey(byte[] keys);

	/**
	 * DeviceApi treats the first argument as the PIN digits and returns the encrypted PIN block,
	 * or null for null or empty input.
	 */
	public String getEncPinblock(String pinLength, Object... reserve);

	public String getMacWithMKIndex(int mkIndex, byte[] macData);

	public boolean confirmTransaction();

	public boolean confirmTransaction(String scriptResult);

	public void cancel();

	public String getVersion();

	public String getDeviceCSN();

	public String getDeviceSN();

	public boolean confirmTradeResponse(String responseData);

	/**
	 * Optional; without a delegate, results come only from return values.
	 */
	public void setDelegate(IDeviceDelegate delegate);

}
