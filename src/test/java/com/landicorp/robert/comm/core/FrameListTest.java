/*
 * Checks that FrameList splits a message into numbered sub-frames and joins them again: a sender
 * packs nine bytes into three frames, and a receiver answers a repeat, a skipped frame and a
 * corrupted frame with their own codes, then accepts the set in order and returns the original
 * bytes.
 */
package com.landicorp.robert.comm.core;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FrameListTest {

	@Test
	public void subFramesAreJoinedRepeatsAndBrokenFramesRefused() {
		FrameList sender = new FrameList();
		sender.setFrameFormat(4);
		sender.setSequence((short) 0x7FFF);
		byte[] message = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		assertEquals(3, sender.pack((byte) 'D', message));
		assertEquals((short) 0x8001, sender.getSequence()); // the last sub-frame's number

		FrameList receiver = new FrameList();
		assertEquals(FrameReader.MORE_FRAMES, receiver.unpack(sender.getFrame(0)));
		assertEquals(FrameReader.REPEATED, receiver.unpack(sender.getFrame(0)));
		assertEquals(FrameReader.ERR_ORDER, receiver.unpack(sender.getFrame(2)));

		// Cloned so the sender's own frame 1 stays intact for the resend below.
		byte[] broken = sender.getFrame(1).getBytes().clone();
		broken[9] ^= 1;
		assertEquals(FrameReader.ERR_FRAME, receiver.unpack(new Frame(broken)));

		// After the error the receiver accepts frame 0 again and starts over.
		assertEquals(FrameReader.MORE_FRAMES, receiver.unpack(sender.getFrame(0)));
		assertEquals(FrameReader.MORE_FRAMES, receiver.unpack(sender.getFrame(1)));
		assertEquals(FrameReader.OK, receiver.unpack(sender.getFrame(2)));
		assertArrayEquals(message, receiver.getData());
	}
}
