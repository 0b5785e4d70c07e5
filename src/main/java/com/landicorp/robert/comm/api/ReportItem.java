/*
 * Plain holder of a found reader's name, address, bond state and channel; every field starts null
 * or false until it is set.
 */
package com.landicorp.robert.comm.api;

/** A reader found by a scan or in the bonded list. */
public class ReportItem {
	private String name;
	private String address;
	private boolean bonded;
	private BaseExchangeManager.ChannelType type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isBonded() {
		return bonded;
	}

	public void setBonded(boolean bonded) {
		this.bonded = bonded;
	}

	public BaseExchangeManager.ChannelType getType() {
		return type;
	}

	public void setType(BaseExchangeManager.ChannelType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// E.g. name R1, bonded, on Bluetooth gives "R1 <address> bonded BLUETOOTH"; unset fields
		// print as null.
		return name + " " + address + (bonded ? " bonded" : "") + " " + type;
	}
}
