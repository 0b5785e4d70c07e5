/*
 * An immutable value for a discovered reader; equals and hashCode use only the address, so
 * BlueManager's contains check skips a reader seen twice even if its name or RSSI changed.
 */
package com.zaldalia.p27.lib.bluetooth4;

/**
 * A reader found by a scan, or the one connected. Two are equal when their addresses are, so a
 * reader found again is the same entry.
 */
public class DcBleDevice {
	private final String name;
	private final String address;
	private final int rssi;

	public DcBleDevice(String name, String address, int rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
	}

	public String getDeviceName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DcBleDevice && address.equals(((DcBleDevice) o).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}
}
