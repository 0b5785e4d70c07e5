/*
 * Holds one decoded entry: a tag string, a length and the value bytes. The constructor and setters
 * store the array reference as given, and getData and getValue return that same reference. Data is
 * null for entries made by decodeNoValue.
 */
package com.cylalix.device.utils;

import java.util.Arrays;

/**
 * 
 * @ClassName TlvEntry
 * @Description 一个TLV实体，持有T，V，L信息
 */
public class TlvEntry implements TlvInfo {
	private String tag;
	private int len;
	private byte[] data;

	public TlvEntry() {
	}

	public TlvEntry(String tag, int len, byte[] data) {
		super();
		this.tag = tag;
		this.len = len;
		this.data = data;
	}

	public String getTag() {
		return tag;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getLen() {
		return len;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public byte[] getValue() {
		return data;
	}

	@Override
	public String toString() {
		return "TLV [tag=" + tag + ", len=" + len + ", data="
				+ Arrays.toString(data) + "]";
	}

}
