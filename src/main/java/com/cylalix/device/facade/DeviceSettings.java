/*
 * Holds seven byte parameters, A to G, in static fields, so a value set anywhere is seen by every
 * caller in the process. Each field can be read and written through plain accessors and also
 * through a second set of named accessors that change the same fields. The length getters widen
 * with & 0xFF, so stored bytes from 0x80 to 0xFF read as 128 to 255 rather than as negative
 * numbers.
 */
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

	/*
	 * 指令格式（setCommandFormat的11字节）中第4至10字节的含义：
	 * A 刷卡指令P2（寻卡模式），B 检卡随机数长度，C 降级交易标识长度，D 输密码超时长度，
	 * E 密码随机数长度，F MAC随机数长度，G 刷卡结果中批次流水号的tag
	 */
	public static void setSwipeCardP2(byte p2) {
		// setSwipeCardP2, setSearchCardMode and setSettingA all write settingA, so whichever runs
		// last decides the value.
		settingA = p2;
	}

	public static byte getSearchCardMode() {
		return settingA;
	}

	public static void setSearchCardMode(byte mode) {
		settingA = mode;
	}

	public static void setRandomLength(byte len) {
		settingB = len;
	}

	public static int getCardRandomLength() {
		// Masking turns a stored (byte)0xC8 into 200; without it the int would be -56.
		return settingB & 0xFF;
	}

	/**
	 * setFormatByte6 to setFormatByte10 write fields C to G in that order. These are the same
	 * fields that setSettingC to setSettingG change.
	 */
	public static void setFormatByte6(byte value) {
		settingC = value;
	}

	public static int getDowngradeFlagLength() {
		return settingC & 0xFF;
	}

	public static void setFormatByte7(byte value) {
		settingD = value;
	}

	public static int getPinTimeoutLength() {
		return settingD & 0xFF;
	}

	public static void setFormatByte8(byte value) {
		settingE = value;
	}

	public static int getPinRandomLength() {
		return settingE & 0xFF;
	}

	public static void setFormatByte9(byte value) {
		settingF = value;
	}

	public static int getRandomNumberLength() {
		return settingF & 0xFF;
	}

	public static void setFormatByte10(byte value) {
		settingG = value;
	}

	/**
	 * Unlike the length getters this returns the raw byte without masking, so values above 0x7F
	 * come back negative.
	 */
	public static byte getBatchFlowNumTag() {
		return settingG;
	}
}
