/*
 * Checks FrameUtil's lowest layers. One is turning bits into bytes using start, parity and stop
 * bits. The other is reading a framed message from an InputStream that delivers it in pieces,
 * carries a high frame number, or fails part way. The custom streams fix exactly what available()
 * and read(byte[]) return, to place each read boundary.
 */
package com.landicorp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameUtilTest {
	@Test
	public void aWholeNumberOfElevenBitCharactersDecodes() {
		// 0x03: start 0, data bits least significant first, even parity 0, stop 1
		List<Byte> bytes = new ArrayList<Byte>();
		// Eleven bits are exactly one character, so the call returns 0 and yields a single byte.
		assertEquals(0, FrameUtil.bitsToBytes(new int[] {0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1}, 11, bytes));
		assertEquals(Arrays.asList((byte) 3), bytes);
	}

	@Test
	public void aFrameWhoseFirstReadStopsInItsDataIsReadWhole() {
		// The frame is 0x02, then 0x44, a two-byte number, the two-byte value 2, the two data
		// bytes, the XOR of everything from 0x44 through the data, and finally 0x03.
		final byte[] frame = {0x02, 0x44, 0x00, 0x01, 0x00, 0x02, 0x11, 0x22, 0x44 ^ 0x01 ^ 0x02 ^ 0x11 ^ 0x22, 0x03};
		InputStream in = new InputStream() {
			// The first read returns 7 bytes, ending inside the data after 0x11. The second read
			// returns the last 3, so the reader has to keep reading until the rest of the frame is
			// in.
			private final byte[][] reads = {Arrays.copyOf(frame, 7), Arrays.copyOfRange(frame, 7, 10)};
			private int next;

			@Override
			public int available() {
				// Reports the size of the next chunk, then 0 once both chunks are used.
				return next < reads.length ? reads[next].length : 0;
			}

			@Override
			public int read(byte[] b) {
				System.arraycopy(reads[next], 0, b, 0, reads[next].length);
				return reads[next++].length;
			}

			@Override
			public int read() {
				// The single-byte read always gives end of stream, so the frame can only be read
				// through read(byte[]).
				return -1;
			}
		};
		byte[] data = new byte[32];
		assertEquals(10, FrameUtil.readBluetoothMessage(in, data, 32, 1000));
		assertArrayEquals(frame, Arrays.copyOf(data, 10));
	}

	@Test
	public void aFrameNumberFrom0x8000IsAccepted() throws Exception {
		// The number bytes 0x80 0x00 form 0x8000. Read as a signed short this would be negative,
		// but the test requires the unsigned value 32768.
		byte[] frame = {0x02, 0x44, (byte) 0x80, 0x00, 0x00, 0x01, 0x11, 0x44 ^ (byte) 0x80 ^ 0x01 ^ 0x11, 0x03};
		assertEquals(0x8000, FrameUtil.readFrame(new ByteArrayInputStream(frame), 1000).getFrameNum());
	}

	@Test
	public void aStreamThatFailsAfterTheHeaderGivesMinusOne() {
		InputStream in = new InputStream() {
			private boolean headerRead;

			@Override
			public int available() throws IOException {
				// The header arrives in one read, and the next available() call throws.
				if (headerRead) {
					throw new IOException("link lost");
				}
				return 6;
			}

			@Override
			public int read(byte[] b) {
				System.arraycopy(new byte[] {0x02, 0x44, 0x00, 0x01, 0x00, 0x02}, 0, b, 0, 6);
				headerRead = true;
				return 6;
			}

			@Override
			public int read() {
				return -1;
			}
		};
		// The test method declares no IOException, so the failure must come back as the return
		// value -1 and not propagate.
		assertEquals(-1, FrameUtil.readBluetoothMessage(in, new byte[32], 32, 1000));
	}
}
