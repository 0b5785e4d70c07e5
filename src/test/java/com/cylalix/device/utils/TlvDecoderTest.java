/*
 * Exercises TlvDecoder, which picks out entries whose tags match the given hex-string or byte
 * tags. It returns them in the order they occur in the input, and with tag and length only when
 * decodeNoValue is used.
 */
package com.cylalix.device.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TlvDecoderTest {

	@Test
	public void decodesReaderAnswerByTagPatterns() {
		TlvDecoder decoder = new TlvDecoder(new String[] { "9F02", "5A" });
		// The leading FF matches no tag and is skipped. 5A has length 04 and value 62258800, then
		// 9F02 has length 03 and value 000100. So two entries come back in input order, not in the
		// order the tags were given.
		TlvEntry[] entries = decoder.decode(GPMethods.str2bytes("FF5A0462258800009F0203000100"));
		assertEquals(2, entries.length);
		assertEquals("5A", entries[0].getTag());
		assertArrayEquals(GPMethods.str2bytes("62258800"), entries[0].getData());
		assertEquals("9F02", entries[1].getTag());
		assertEquals("000100", GPMethods.bytesToHexString(entries[1].getData()));
	}

	@Test
	public void truncatedEntryIsDropped() {
		TlvDecoder decoder = new TlvDecoder(new byte[] { (byte) 0xC1, (byte) 0xC2 });
		// C1 01 31 is whole, but C2 claims 05 bytes with only one byte left, so only the C1 entry
		// is returned.
		TlvEntry[] entries = decoder.decode(GPMethods.str2bytes("C10131C20531"));
		assertEquals(1, entries.length);
		// With byte tags the tag string is the signed decimal form of the byte, hence the
		// comparison with "" + (byte) 0xC1 rather than "C1".
		assertEquals("" + (byte) 0xC1, entries[0].getTag());
	}

	@Test
	public void decodeNoValueReadsALengthFrom0x80AsUnsigned() {
		TlvDecoder decoder = new TlvDecoder(new byte[] { (byte) 0xC1 });
		// Only tag and length are read, and the length byte 0x81 must come out as 129, not as a
		// negative signed byte.
		TlvEntry[] entries = decoder.decodeNoValue(GPMethods.str2bytes("C181"));
		assertEquals(1, entries.length);
		assertEquals(0x81, entries[0].getLen());
	}
}
