/*
 * Holds one device range from parseBtList. from and to are the inclusive hex bounds, and type is
 * the PN that the lookup returns.
 */
package com.cylalix.adiplugins;

public class BtAddressBean {
	/**
	 * Hex text with no separators, parsed with Long.parseLong(…, 16).
	 */
	private String from;
	private String to;
	private String type;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "BtAdressBean [from=" + from + ", to=" + to + ", type=" + type
				+ "]";
	}

}
