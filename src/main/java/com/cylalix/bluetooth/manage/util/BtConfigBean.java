/*
 * Plain holder for one Bluetooth configuration entry, filled through setters and printed by
 * toString. Every field starts null, and nothing is checked or parsed here, so connType stays raw
 * hex text.
 */
package com.cylalix.bluetooth.manage.util;

/**
 * 一条蓝牙连接配置：机型、设备PN、厂家、连接方式（16进制，高4位信道低4位方式）
 */
public class BtConfigBean {
	private String model;
	private String deviceType;
	private String factory;
	/**
	 * For example, the text "21" stands for 0x21: 2 in the high nibble and 1 in the low nibble.
	 */
	private String connType;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}

	@Override
	public String toString() {
		return "BtConfigBean [model=" + model + ", deviceType=" + deviceType + ", factory="
				+ factory + ", connType=" + connType + "]";
	}
}
