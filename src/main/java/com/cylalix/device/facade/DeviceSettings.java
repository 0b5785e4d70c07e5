package com.cylalix.device.facade;

/**
 * 控件参数
 *
 */
public class DeviceSettings {
	/**
	 * 默认参数：0
	 */
	private static byte settingA = (byte)0x00;

	/**
	 * 默认参数：0
	 */
	private static byte settingB = (byte)0x00;
	
	/**
	 * 默认参数：0
	 */
	private static byte settingC = (byte)0x00;
	/**
	 * 默认参数：0
	 */
	private static byte settingD = (byte)0x00;
	/**
	 * 默认参数：0
	 */
	private static byte settingE = (byte)0x00;

	/**
	 * 默认参数：0
	 */
	private static byte settingF = (byte)0x00;
	/**
	 * 默认参数：7
	 */
	private static byte settingG = (byte)0x07;

	/**
	 * All settings are static, so one value is shared by every caller in the process; a setter
	 * affects all later readers. Defaults are 0 for A through F and 7 for G. Setters accept any
	 * byte without range checks.
	 */
	public static byte getSettingA() {
		return settingA;
	}

	public static void setSettingA(byte settingA) {
		DeviceSettings.settingA = settingA;
	}

	public static byte getSettingB() {
		return settingB;
	}

	public static void setSettingB(byte settingB) {
		DeviceSettings.settingB = settingB;
	}

	public static byte getSettingC() {
		return settingC;
	}

	public static void setSettingC(byte settingC) {
		DeviceSettings.settingC = settingC;
	}

	public static byte getSettingD() {
		return settingD;
	}

	public static void setSettingD(byte settingD) {
		DeviceSettings.settingD = settingD;
	}

	public static byte getSettingE() {
		return settingE;
	}

	public static void setSettingE(byte settingE) {
		DeviceSettings.settingE = settingE;
	}

	public static byte getSettingF() {
		return settingF;
	}

	public static void setSettingF(byte settingF) {
		DeviceSettings.settingF = settingF;
	}

	public static byte getSettingG() {
		return settingG;
	}

	public static void setSettingG(byte settingG) {
		DeviceSettings.settingG = settingG;
	}


}
