/*
 * Packs and reassembles one message at a time. pack splits data into frameFormat-sized sub-frames
 * numbered sequence + i and leaves sequence at the last number used. unpack accepts sub-frames in
 * index order into a buffer and exposes the joined message through getData once the final one
 * arrives. reset clears the packed frames and the reassembly state but keeps the format and the
 * sequence.
 */
package com.landicorp.robert.comm.core;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sub-frames of one message, both ways: pack cuts a message into sub-frames of at most the frame
 * format's length, numbered on from the sequence; unpack joins received ones.
 */
public class FrameList implements FramePacker, FrameUnpacker, FrameReader {
	public static final int DEFAULT_FORMAT = 0x200;

	private int frameFormat = DEFAULT_FORMAT;
	private short sequence = 0;
	private final List<Frame> frames = new ArrayList<Frame>();

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int nextIndex = 0;
	private Frame last = null;
	private byte[] data = null;

	@Override
	public void reset() {
		frames.clear();
		received.reset();
		nextIndex = 0;
		last = null;
		data = null;
	}

	@Override
	public void setFrameFormat(int format) {
		frameFormat = (format > 0) ? format : DEFAULT_FORMAT;
	}

	@Override
	public void setSequence(short sequence) {
		this.sequence = sequence;
	}

	@Override
	public short getSequence() {
		return sequence;
	}

	@Override
	public int pack(byte control, byte[] data) {
		frames.clear();
		int length = (data != null) ? data.length : 0;
		// Ceiling division with at least one frame: 1030 bytes at format 512 give 3 frames of 512,
		// 512 and 6 bytes; empty or null data gives one frame of length 0.
		int count = Math.max(1, (length + frameFormat - 1) / frameFormat);
		for (int i = 0; i < count; i++) {
			int offset = i * frameFormat;
			frames.add(Frame.build(control, (short) (sequence + i), i, count, data, offset,
					Math.min(frameFormat, length - offset)));
		}
		// getSequence then reports the last sub-frame's number: starting at 5 with 3 frames it
		// becomes 7.
		sequence = (short) (sequence + count - 1);
		return count;
	}

	@Override
	public Frame getFrame(int index) {
		return frames.get(index);
	}

	@Override
	public int unpack(Frame frame) {
		if (!frame.isValid() || frame.getPacketIndex() >= frame.getPacketCount()) {
			return ERR_FRAME;
		}
		// A sub-frame with the same control and sequence as the last valid one is a retransmission
		// and is not appended again.
		if (last != null && last.getControl() == frame.getControl() && last.getSequence() == frame.getSequence()) {
			return REPEATED;
		}
		last = frame;
		// Index 0 always starts a new message, dropping any partial one.
		if (frame.getPacketIndex() == 0) {
			received.reset();
			nextIndex = 0;
		}
		// A gap or repeat in the indexes discards the partial message, so the message must be
		// received again from index 0.
		if (frame.getPacketIndex() != nextIndex) {
			received.reset();
			nextIndex = 0;
			return ERR_ORDER;
		}
		// Data starts after the 8-byte header; isValid has already shown that the declared length
		// fits.
		received.write(frame.getBytes(), 8, frame.getDataLength());
		if (++nextIndex < frame.getPacketCount()) {
			return MORE_FRAMES;
		}
		data = received.toByteArray();
		received.reset();
		nextIndex = 0;
		return OK;
	}

	@Override
	public byte[] getData() {
		return data;
	}
}
