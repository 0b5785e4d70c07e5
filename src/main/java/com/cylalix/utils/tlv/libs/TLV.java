package com.cylalix.utils.tlv.libs;

import com.cylalix.device.utils.TlvEntry;

/**
 * TLVParser解析出的一条TLV，与TlvEntry相同
 */
public class TLV extends TlvEntry {
}
