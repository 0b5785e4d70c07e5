/*
 * Wraps the singleton DeviceManager behind IDeviceApi and reports outcomes to an optional
 * IDeviceDelegate. After a successful connect it pushes sub-application info built from the
 * manager's parameter string to the manager. readCard queries the device PN over transcommand
 * before swiping and returns null without swiping if that query fails. Most interface methods pass
 * straight through to the manager, and several then call the delegate with the result they return,
 * whether it is success or failure.
 */
package com.cylalix.tymposapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.device.facade.TYDeviceType;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

import java.util.HashMap;

/**
 * DeviceApi 负责和刷卡设备交互，包括设备的初始化，数据的选择以及发送，数据的处理。
 * 
 */
public class DeviceApi implements IDeviceApi {

	private DeviceManager manager;
	private Context context;
	private String logTag = DeviceApi.class.getSimpleName();
	/**
	 * Optional; when null, no callbacks are made.
	 */
	private IDeviceDelegate delegate;

	public DeviceApi(Context context) {
		this.context = context;
		this.manager = DeviceManager.getInstance(this.context); // 初始化单例管理类
	}

	/**
	 * 读卡之前获取设备PN
	 * 
	 * @return 设备PN，失败时返回null
	 */
	private String getDevicePNNo() {
		String ret = null;
		byte[] recBuff = new byte[300];
		byte[] cmdReadPNNo = { (byte) 0xfe, 0x01, 0x01, 0x03, 0x00 };
		// Replies end in the status bytes 0x90 0x00; those two bytes are stripped and the rest is
		// parsed for tag 0x03.
		int recLen = manager.transcommand(cmdReadPNNo, cmdReadPNNo.length, recBuff, 3000);
		if (recLen > 2 && recBuff[recLen - 1] == 0x00 && recBuff[recLen - 2] == (byte) 0x90) {
			byte[] dataOutBuff = new byte[recLen - 2];
			TLVParser tlvParser = new TLVParser(new byte[] { 0x03 });

			System.arraycopy(recBuff, 0, dataOutBuff, 0, recLen - 2);
			TLV[] tlvs = tlvParser.getTLVs(dataOutBuff);
			// When the first TLV has no data, the result is the hex of the whole payload;
			// otherwise each data byte is cast to a char, giving the PN as text.
			ret = GPMethods.bytesToHexString(dataOutBuff);
			if (tlvs[0].getData() != null && tlvs[0].getData().length > 0) {
				byte[] byt = GPMethods.str2bytes(GPMethods.bytesToHexString(tlvs[0].getData()));
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < byt.length; i++) {
					sb.append((char) byt[i]);
				}
				ret = sb.toString();
			}
			Log.e("设备pn：", ret);
		}
		return ret;
	}

	private String getSubApplicationInfo(int ver) {
		String appID = "E7E8A6EB"; // AID
		String label = "00"; // Label
		String priority = "00"; // 优先级
		String bckLanguage = "00";
		String language_content = "00";
		String ec;
		if (ver > 0) {
			label = "87"; // Label
		}
		// 从接口获取终端paramter
		String deviceParams = manager.getDeviceSubApplicationParams();
		Log.d(logTag, "subApplicationInfo:" + deviceParams);
		if (deviceParams != null && deviceParams.length() > 0) {
			int dataLen = deviceParams.length();
			int currentDataLen = dataLen - 4;
			// Fields are read at fixed character offsets, so the string needs at least 60
			// characters or substring throws. The AID is at 8-16, the label at 18-20, sixteen
			// two-character entries at 22-54, the priority at 54-56 and the fallback language at
			// 58-60.
			appID = deviceParams.substring(8, 16);
			String paramLabel = deviceParams.substring(18, 20);
			String labelList = deviceParams.substring(22, 54);

			// 统计labelList中与paramLabel相同的字节数
			int language = 0;
			for (int i = 0; i < 16; i++) {
				if (paramLabel.equals(labelList.substring(i * 2, i * 2 + 2))) {
					language++;
				}
			}

			// The match count, 0 to 16, becomes two hex digits: 5 gives "05" and 16 gives "10".
			if (language < 16) {
				language_content = "0" + Integer.toHexString(language);
			} else {
				language_content = Integer.toHexString(language);
			}
			priority = deviceParams.substring(54, 56); // 优先级
			bckLanguage = deviceParams.substring(58, 60);

			// ec is read from characters 220-222 only when the string is at least 226 characters
			// long; otherwise it defaults to "07".
			if (222 <= currentDataLen)
			{
				ec = deviceParams.substring(220, 222);
			} else {
				ec = "07";
			}
		} else {
			ec = "07";
		}

		// 拼接参数
		String resultDeviceParams = appID + label + language_content + priority + bckLanguage + language_content
				+ language_content + ec;

		// The result is the 8-character AID followed by seven two-character fields, 22 characters
		// in all, with the match count used three times.
		Log.d(logTag, "deviceParams:" + resultDeviceParams);

		return resultDeviceParams;
	}

	/**
	 * 读取设备版本及子应用参数
	 * 
	 * @return
	 */
	public String getDeviceSubApplicationParams() {
		String ret = null;
		byte[] recBuff = new byte[300];
		byte[] cmdReadPNNo = { (byte) 0xfe, 0x01, 0x01, 0x04, 0x00 };
		int recLen = manager.transcommand(cmdReadPNNo, cmdReadPNNo.length, recBuff, 3000);
		if (recLen > 2 && recBuff[recLen - 1] == 0x00 && recBuff[recLen - 2] == (byte) 0x90) {
			// Drops the first two bytes and the trailing status bytes: with recLen 10, bytes 2 to
			// 7 are kept.
			byte[] dataOutBuff = new byte[recLen - 4];

			System.arraycopy(recBuff, 2, dataOutBuff, 0, recLen - 4);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < dataOutBuff.length; i++) {
				sb.append((char) dataOutBuff[i]);
			}
			ret = sb.toString();
			Log.d(logTag, "设备版本：" + ret);
		}
		String deviceParams = manager.getDeviceSubApplicationParams();
		// String concatenation turns a null side into the text "null", so one missing half still
		// yields a result; null is returned only when both halves are null.
		if (deviceParams != null || ret != null) {
			ret = deviceParams + "\n" + ret;
		}
		return ret;
	}

	/**************************************************** interface *************************************************/
	@Override
	public boolean initDevice(String deviceName) {

		boolean result = false;
		if (!TextUtils.isEmpty(deviceName)) {
			TYDeviceType deviceType = null;
			if ("AudioDevice".equals(deviceName)) {
				deviceType = TYDeviceType.AUDIO_DEVICE;
			} else if ("BlueToothDevice".equals(deviceName)) {
				deviceType = TYDeviceType.BT_DEVICE;
			} else if ("USBDevice".equals(deviceName)) {
				deviceType = TYDeviceType.USB_DEVICE;
			}
			// Names other than the three listed pass a null device type to the manager; a null or
			// empty name returns false without calling the manager.
			result = manager.initDevice(deviceType);
		}
		return result;
	}

	@Override
	public boolean connectDevice(String deviceIdentifier) {

		boolean result = manager.connectDevice(deviceIdentifier, true);
		if (result) {
			// Version 0 keeps the default label "00".
			String subApplicationInfo = this.getSubApplicationInfo(0);
			manager.setSubApplicationInfo(subApplicationInfo);
		}
		if (delegate != null) {
			delegate.onConnectedDevice(result);
		}
		return result;
	}

	@Override
	public boolean disconnectDevice() {
		boolean result = false;
		result = manager.disconnectDevice();
		if (delegate != null) {
			delegate.onDisconnectedDevice(result);
		}
		return result;
	}

	@Override
	public boolean isConnected() {
		return manager.isDeviceConnected();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public HashMap readCard(String cardType, String preCode, byte keyId, byte timeout, Object... reserve) {

		HashMap source = null;
		String pnNum = this.getDevicePNNo(); // 获取设备的pn号码
		Log.d(logTag, "pnNum:" + pnNum);
		// No PN means no swipe and no delegate callback.
		if (pnNum == null) {
			return null;
		}

		source = this.manager.swipeCard(cardType, preCode, keyId, timeout, reserve);
		// Errors 9001 and 9002 get exactly one retry.
		if (source != null && ("9001".equals(source.get("errorCode")) || "9002".equals(source.get("errorCode")))) {
			source = this.manager.swipeCard(cardType, preCode, keyId, timeout, reserve);
		}
		// 获取pin密码

		if (!pnNum.endsWith("63250")) {

			if (source != null && "9000".equals(source.get("errorCode"))) {
				HashMap pinData = this.manager.getEncPinblock(null, (byte) 0x00);
				if (pinData != null) {

					source.put("pin", pinData.get("encPinblock"));

				} else {
					Log.d(logTag, "get pin failed!");
					source.put("errorCode", "0013");
				}

			} else {
				Log.d(logTag, "get card infomation failed!");
			}
		}
		// The delegate gets the map even when the swipe returned null.
		if (delegate != null) {
			delegate.onReadCard(source);
		}
		return source;
	}

	@Override
	public boolean[] updateWorkingKey(String index, String pweWorkKey, String kcv) {

		boolean[] result = manager.updateWorkKeys(index, pweWorkKey, kcv);
		if (delegate != null) {
			delegate.onUpdateWorkingKey(result);
		}
		return result;
	}

	@Override
	public boolean updateMainKey(byte[] keys) {

		return manager.updateMainKey(keys);
	}

	@Override
	public String getEncPinblock(String pinLength, Object... reserve) {

		String result = null;
		if (pinLength == null || pinLength.length() == 0) {
			return result;
		}

		// The parameter carries the PIN digits. Their count is prefixed as hex and the result is
		// padded with F to 16 characters, so "1234" becomes "041234FFFFFFFFFF". Inputs of 14 or
		// more digits get no padding.
		String pinLenHex = Integer.toHexString(pinLength.length());
		if (pinLenHex.length() < 2) {
			pinLenHex = "0" + pinLenHex;
			pinLength = pinLenHex + pinLength;
		} else {
			pinLength = pinLenHex + pinLength;
		}

		for (int i = pinLength.length(); i < 16; i++) {
			pinLength = pinLength + "F";
		}

		HashMap source = manager.getEncPinblock(pinLength, (byte) 0x00, reserve);
		if (source != null) {
			result = (String) source.get("encPinblock");
		}

		return result;
	}

	@Override
	public String getMacWithMKIndex(int mkIndex, byte[] data) {

		String resultMac = null;
		byte index = 0;
		// Data of 256 bytes or more sets 0x80 in the index byte passed to calculateMac.
		if (data.length >= 256) {
			index = (byte) 0x80;
		} else {
			index = (byte) 0x00;
		}
		HashMap source = manager.calculateMac(data, index);
		if (source != null) {
			resultMac = (String) source.get("resultMac");
			if (delegate != null) {
				// The delegate receives the MAC hex string converted to bytes, or null on failure.
				delegate.onGetMacWithMKIndex(GPMethods.str2bytes(resultMac));
			}
		} else {
			if (delegate != null) {
				delegate.onGetMacWithMKIndex(null);
			}
		}
		return resultMac;
	}

	@Override
	public boolean confirmTransaction() {

		return manager.confirmTransaction();
	}

	@Override
	public boolean confirmTransaction(String script) {

		return manager.confirmTransaction(script);

	}

	@Override
	public void cancel() {
		manager.cancel();
	}

	@Override
	public String getVersion() {
		return ToolVersion.TOOL_VERSION;
	}

	@Override
	public String getDeviceCSN() {
		return manager.getDeviceCSN();
	}

	@Override
	public String getDeviceSN() {
		return manager.getDeviceSN();
	}

	@Override
	public boolean confirmTradeResponse(String responseData) {
		return manager.tradeResponse(responseData);
	}

	@Override
	public void setDelegate(IDeviceDelegate delegate) {

		this.delegate = delegate;
	}

}
