/*
 * Builds a parameter set either from a number, by reading that row of SETS, or from three values,
 * by searching SETS for the matching row. copy keeps the number as it is, because a fresh search
 * would not give it back for the default set.
 */
package com.landicorp.bluetooth.comm;

/**
 * Bluetooth link parameters: how the RFCOMM socket is made (1 by UUID, 2 on a channel, 3 service
 * record), the pause before connecting (ms) and whether to pair first. The twelve tried sets are
 * numbered 1..12 (configCode); 0 is the default set.
 */
public class CommParam {
	/** needPair, rfCommMethod, sleepTime of each numbered set; row 0 is the default. */
	private static final short[][] SETS = { { 1, 3, 3000 }, { 0, 3, 3000 }, { 0, 3, 1000 }, { 1, 3, 3000 },
			{ 1, 3, 1000 }, { 0, 1, 3000 }, { 0, 1, 1000 }, { 1, 1, 3000 }, { 1, 1, 1000 }, { 0, 2, 3000 },
			{ 0, 2, 1000 }, { 1, 2, 3000 }, { 1, 2, 1000 } };

	public short configCode;
	private short rfCommMethod;
	private short sleepTime;
	private short needPair;

	public CommParam() {
		this((short) 0);
	}

	public CommParam(short number) {
		// Out-of-range numbers fall back to the default set, e.g. 13 or -1 give 0.
		configCode = (number >= 0 && number < SETS.length) ? number : 0;
		needPair = SETS[configCode][0];
		rfCommMethod = SETS[configCode][1];
		sleepTime = SETS[configCode][2];
	}

	public CommParam(short rfCommMethod, short sleepTime, short needPair) {
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
		// Row 0 is skipped, so the default values {1,3,3000} come out as set 4, and values found
		// in no row leave configCode at 0.
		for (short n = 1; n < SETS.length; n++) {
			if (SETS[n][0] == needPair && SETS[n][1] == rfCommMethod && SETS[n][2] == sleepTime) {
				configCode = n;
			}
		}
	}

	public short getRfCommMethod() {
		return rfCommMethod;
	}

	public short getSleepTime() {
		return sleepTime;
	}

	public short getNeedPair() {
		return needPair;
	}

	public short getNumber() {
		return configCode;
	}

	public CommParam copy() {
		CommParam c = new CommParam(rfCommMethod, sleepTime, needPair);
		c.configCode = configCode;
		return c;
	}

	@Override
	public String toString() {
		return "CommParam{number=" + configCode + ", rfCommMethod=" + rfCommMethod + ", sleepTime=" + sleepTime
				+ ", needPair=" + needPair + "}";
	}
}
