/*
 * Splits a byte array into tag-length-value entries whose length is one unsigned byte after the
 * tag. A decoder holds either single-byte tags or multi-byte tags built from hex strings, and
 * decode and decodeNoValue check tagSet first. Bytes that do not start a known tag are skipped one
 * at a time. When a length or value runs past the end, decoding stops and returns the entries
 * found so far.
 */
package com.cylalix.device.utils;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * @ClassName TlvDecoder
 * @Description 这个类用来解析tlv数据，传入tag数组，传入byte[]，返回一个TLV对象的数据数组
 */
public class TlvDecoder {

	/**
	 * Single-byte tags, set only by the byte[] constructor; when non-null they take precedence
	 * over tagPatterns.
	 */
	private byte[] tagSet;
	/**
	 * Stays null when the String[] constructor gets null or an empty array, and then both decode
	 * methods return an empty array.
	 */
	private byte[][] tagPatterns;

	/**
	 * 构造构造，tags参数直接传16进制的tag数组
	 * @param tags
	 */
	public TlvDecoder(String[] tags) {

		parseTags(tags);
	}

	private void parseTags(String[] tags) {

		if (tags != null && tags.length > 0) {
			tagPatterns = new byte[tags.length][];
			for (int i = 0; i < tags.length; i++) {
				tagPatterns[i] =  hexToBytes(tags[i]);
				System.out.println( Arrays.toString(tagPatterns[i]));
			}
		}
	}

	/**
	 * 16进制格式的字符串转化为字节切片
	 * @param binChars 16进制字符串
	 * @return 字节数组，输入为空或长度为奇数时返回null
	 */
	public static byte[] hexToBytes(String binChars) {
		if (binChars == null || binChars.length() == 0) {
			return null;
		}
		if (binChars.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[binChars.length() / 2];
		StringBuffer sb = new StringBuffer(binChars);
		// Two hex digits make one byte, so "9F26" becomes {0x9F, 0x26}; a non-hex pair makes
		// Integer.parseInt throw NumberFormatException.
		for (int i = 0; i < sb.length() - 1; i = i + 2) {
			String str = binChars.substring(i, i + 2);
			bytes[i / 2] = (byte) Integer.parseInt(str, 16);
		}
		return bytes;
	}

	/**
	 * 构造构造，tagSet参数为单字节的tag集合
	 * @param tagSet
	 */
	public TlvDecoder(byte[] tagSet) {
		this.tagSet = tagSet;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public TlvEntry[] decode(byte[] tlv) {
		List<TlvEntry> entryList = new ArrayList<TlvEntry>();
		if (tagSet != null) {
			for (int i = 0; i < tlv.length;) {
				byte tagByte = tlv[i];
				boolean contain = false;
				for (int a = 0; a < tagSet.length; a++) {
					if (tagByte == tagSet[a]) {
						if (i + 1 >= tlv.length) {
							return entryList.toArray(new TlvEntry[0]);
						}
						int len = tlv[i + 1] & 0xFF;
						if (len > tlv.length - (i + 2)) {
							return entryList.toArray(new TlvEntry[0]);
						}
						byte[] data = new byte[len];
						System.arraycopy(tlv, i + 2, data, 0, len);
						// The tag string is the signed decimal of the byte, so tag 0x9F is stored
						// as "-97". Example: tagSet {0x01} and input 01 02 AA BB 05 give one entry
						// with tag "1", len 2 and data AA BB, then 05 is skipped.
						entryList.add(new TlvEntry("" + tagByte, len, data));
						i += len + 2;
						contain = true;
					}
				}
				if (!contain) {
					i++;
				}
			}
		} else if (tagPatterns != null) {
			for (int i = 0; i < tlv.length; ) {
				boolean contain = false;
				for (int a = 0; a < tagPatterns.length; a++) {
					byte[] tag = tagPatterns[a];
					// copyOfRange pads with zero bytes past the end of tlv, so a tag near the end
					// is compared against padding, and the mark check below then stops decoding.
					byte[] temp = Arrays.copyOfRange(tlv, i, tag.length + i);
					int mark = tag.length + i;
					if (Arrays.equals(tag, temp)) {
						if (mark >= tlv.length) {
							return entryList.toArray(new TlvEntry[0]);
						}
						int len = tlv[mark] & 0xFF;
						if (len > tlv.length - (mark + 1)) {
							return entryList.toArray(new TlvEntry[0]);
						}
						byte[] data = new byte[len];
						System.arraycopy(tlv, mark + 1, data, 0, len);
						TlvEntry entry = new TlvEntry(GPMethods.bytesToHexString(tag), len, data);
						entryList.add(entry);
						i = len + 1 + mark;
						contain = true;
						System.out.println(entry);
						// The first matching pattern in array order wins.
						break;
					}
				}
				if (!contain) {
					i++;
				}
			}
		}
		return entryList.toArray(new TlvEntry[0]);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public TlvEntry[] decodeNoValue(byte[] tlv) {
		List<TlvEntry> entryList = new ArrayList<TlvEntry>();
		if (tagSet != null) {
			for (int i = 0; i < tlv.length; i++) {
				byte tagByte = tlv[i];
				for (int a = 0; a < tagSet.length; a++) {
					if (tagByte == tagSet[a]) {
						if (i + 1 >= tlv.length) {
							return entryList.toArray(new TlvEntry[0]);
						}
						// As in decode this length is one unsigned byte, 0 to 255.
						int len = tlv[++i] & 0xFF;
						// Entries carry only tag and length, with null data. The loop's i++ then
						// steps past the length byte, so value bytes are scanned for tags too.
						entryList.add(new TlvEntry("" + tagByte, len, null));
					}
				}
			}
		} else if (tagPatterns != null) {
			for (int i = 0; i < tlv.length;) {
				boolean contain = false;
				for (int a = 0; a < tagPatterns.length; a++) {
					byte[] tag = tagPatterns[a];
					byte[] temp = Arrays.copyOfRange(tlv, i, tag.length + i);
					int mark = tag.length + i;
					if (Arrays.equals(tag, temp)) {

						if (mark >= tlv.length) {
							return entryList.toArray(new TlvEntry[0]);
						}
						int len = tlv[mark] & 0xFF;
						TlvEntry entry = new TlvEntry(GPMethods.bytesToHexString(tag), len, null);
						entryList.add(entry);
						// Scanning resumes at the length byte, not after the value, so value bytes
						// are also searched for tags.
						i = mark;
						contain = true;
						System.out.println(entry);
						break;
					}
				}
				if (!contain) {
					i++;
				}
			}
		}
		return entryList.toArray(new TlvEntry[0]);
	}
}
