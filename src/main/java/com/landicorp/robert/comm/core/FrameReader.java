/*
 * Result codes for unpack: OK is 0, errors are small negatives, and the in-progress states are -10
 * and -11.
 */
package com.landicorp.robert.comm.core;

/** Joins received sub-frames into a message. */
public interface FrameReader {
	int OK = 0;
	int ERR_FRAME = -1;
	int ERR_ORDER = -2;
	int MORE_FRAMES = -10;
	int REPEATED = -11;

	/**
	 * @return OK (the message is whole, see getData), MORE_FRAMES, REPEATED (the last sub-frame
	 *         again), or ERR_FRAME / ERR_ORDER.
	 */
	int unpack(Frame frame);

	byte[] getData();
}
