package com.landicorp.bluetooth.comm;

/**
 * How a phone connects to the reader: the RFCOMM method (1 insecure socket to the SPP service,
 * 2 socket on channel 6, 3 secure socket to the SPP service), the wait before connecting (ms) and
 * whether to pair first. The set numbers 1..12 stand for the combinations tried when calibrating;
 * 0 is the default (the saved or built-in parameters), 13 connects without the wait.
 */
public class CommParam {
	private static final short[] METHODS = {3, 1, 2};

	/** The set number of these parameters, 0 when they are no numbered set. */
	public short configCode;
	private short rfCommMethod = 3;
	private short sleepTime = 3000;
	private short needPair = 1;

	public CommParam() {
	}

	public CommParam(short number) {
		configCode = number;
		if (number >= 1 && number <= 12) {
			rfCommMethod = METHODS[(number - 1) / 4];
			needPair = (short) ((number - 1) % 4 / 2);
			sleepTime = (short) ((number - 1) % 2 == 0 ? 3000 : 1000);
		}
	}

	public CommParam(short rfCommMethod, short sleepTime, short needPair) {
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
		for (short n = 1; n <= 12; n++) {
			CommParam set = new CommParam(n);
			if (set.rfCommMethod == rfCommMethod && set.sleepTime == sleepTime && set.needPair == needPair) {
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
		CommParam copy = new CommParam(rfCommMethod, sleepTime, needPair);
		copy.configCode = configCode;
		return copy;
	}

	@Override
	public String toString() {
		return "rfCommMethod=" + rfCommMethod + ",sleepTime=" + sleepTime + ",needPair=" + needPair + ",number=" + configCode;
	}
}
