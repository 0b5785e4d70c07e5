/*
 * Builds reader command packages and parses their answers into a map. packOrder lays out the
 * header and then the data parts in order. unpackAnswer first checks the answer's ids against the
 * command it was sent for, then gets the status from status and walks the TLVs. getPinBlockNoPan
 * stands apart and builds the PIN field.
 */
package com.zaldalia.p27.lib.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader's command packages and answers.
 * A command is START LENhi LENlo ID1 ID2 data (BlueCom adds CHECK and the end tag 0x03); LEN counts
 * ID1 to the end of the data. The answer is 0x4C LENhi LENlo ID1 ID2 SW1 SW2 TLV..., with the
 * command's two ids. A TLV tag is one byte, or two when the low five bits of the first are all set;
 * its length is one byte, or 0x81 and one byte.
 */
public class DCPackageOrder {

	/** A command package: its data is the given parts one after another. */
	public static byte[] packOrder(char start, char id1, char id2, byte[]... data) {
		int len = 0;
		for (byte[] part : data) {
			len += part.length;
		}
		byte[] order = new byte[5 + len];
		order[0] = (byte) start;
		// LEN is len + 2, which covers the two ids, high byte first: one three-byte part gives 00
		// 05 and an eight-byte package.
		order[1] = (byte) ((len + 2) >> 8);
		order[2] = (byte) (len + 2);
		order[3] = (byte) id1;
		order[4] = (byte) id2;
		int at = 5;
		for (byte[] part : data) {
			System.arraycopy(part, 0, order, at, part.length);
			at += part.length;
		}
		return order;
	}

	/**
	 * The answer to order as a map: the status under "0000" (DcConstant.TRADE_VALUE_*; an answer
	 * that is missing or answers another command is an error), and each TLV under its tag in
	 * upper-case hex, its value in hex or, with raw, one char a byte.
	 */
	public static Map<String, String> unpackAnswer(byte[] order, byte[] answer, boolean raw) {
		Map<String, String> map = new HashMap<String, String>();
		// Only the two ids are compared, and the answer's start byte and LEN are never read. Seven
		// bytes is the shortest answer accepted, and such an answer has no TLVs.
		if (answer == null || answer.length < 7 || answer[3] != order[3] || answer[4] != order[4]) {
			map.put(DcConstant.TRADE_STATE_TAG, DcConstant.TRADE_VALUE_EXCEPTION_ERROR);
			return map;
		}
		map.put(DcConstant.TRADE_STATE_TAG, status(answer[5] & 0xFF, answer[6] & 0xFF));
		int i = 7;
		while (i < answer.length) {
			// A first byte of 0x9F has all five low bits set and so starts a two-byte tag such as
			// 9F26, while 0x5A is a one-byte tag.
			int tagLen = (answer[i] & 0x1F) == 0x1F ? 2 : 1;
			String tag = DCCharUtils.showResult16Str(Arrays.copyOfRange(answer, i, i + tagLen));
			i += tagLen;
			int len = answer[i++] & 0xFF;
			if (len == 0x81) {
				len = answer[i++] & 0xFF;
			}
			byte[] value = Arrays.copyOfRange(answer, i, i + len);
			i += len;
			// If a tag appears twice, put keeps only its last value.
			map.put(tag, raw ? new String(DCCharUtils.ByteToCharArray(value)) : DCCharUtils.showResult16Str(value));
		}
		return map;
	}

	/** 90 00 success; SW1 6A the card did not come in time, 6E a card error, 62 a chip card was swiped. */
	private static String status(int sw1, int sw2) {
		// SW1 90 with any other SW2 is not success, and the switch then chooses the status from
		// SW1 alone, ignoring SW2.
		if (sw1 == DcConstant.APDU_SW1_90 && sw2 == DcConstant.APDU_SW2_00) {
			return DcConstant.TRADE_VALUE_SUCCESS;
		}
		switch (sw1) {
		case DcConstant.APDU_SW1_6A:
			return DcConstant.TRADE_VALUE_EXCEPTION_OUTTIME;
		case DcConstant.APDU_SW1_6E:
			return DcConstant.TRADE_VALUE_EXCEPTION_CARD;
		case DcConstant.APDU_SW1_62:
			return DcConstant.TRADE_VALUE_EXCEPTION_SWIPER_IC;
		default:
			return DcConstant.TRADE_VALUE_EXCEPTION_ERROR;
		}
	}

	/** The ISO 9564 format-0 PIN field before the PAN is mixed in: "123456" gives 06123456FFFFFFFF. */
	public static String getPinBlockNoPan(String pin) {
		// The second digit is the PIN length in hex, and the field is never trimmed: "1234" gives
		// 041234FFFFFFFFFF, and a twelve-digit PIN gives 0C followed by two Fs of padding.
		StringBuilder field = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		while (field.length() < 16) {
			field.append('F');
		}
		return field.toString();
	}
}
