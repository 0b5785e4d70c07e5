/*
 * Lets senders split messages into sub-frames and fetch each by index.
 */
package com.landicorp.robert.comm.core;

/** Splits a message into sub-frames. */
public interface FramePacker {
	/** @return the number of sub-frames. */
	int pack(byte control, byte[] data);

	Frame getFrame(int index);
}
