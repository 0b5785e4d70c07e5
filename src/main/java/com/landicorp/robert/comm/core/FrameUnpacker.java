/*
 * Settings shared by packing and unpacking: the sub-frame size limit, the sequence counter and a
 * reset of buffered state.
 */
package com.landicorp.robert.comm.core;

/** Format and sequence numbering of a frame list. */
public interface FrameUnpacker {
	void reset();

	/** The largest data length of one sub-frame. */
	void setFrameFormat(int format);

	/** The sequence of the next message's first sub-frame. */
	void setSequence(short sequence);

	/** After a pack: the sequence of the last sub-frame. */
	short getSequence();
}
