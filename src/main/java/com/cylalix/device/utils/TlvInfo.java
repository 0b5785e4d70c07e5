/*
 * The read side of a parsed TLV, which gives callers only the raw value bytes.
 */
package com.cylalix.device.utils;

/**
 * 解析出的一条TLV
 */
public interface TlvInfo {
	byte[] getValue();
}
