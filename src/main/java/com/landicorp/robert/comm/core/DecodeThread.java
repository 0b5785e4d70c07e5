/*
 * Captures 16-bit mono audio and decodes it into raw frame bytes that callers pull with read. The
 * constructor opens an AudioRecord and leaves record null on failure, which isInitialized reports.
 * run waits on startLock until startDecoding or quit, then records in 1024-sample blocks. It feeds
 * each block to the Demodulator and queues every completed frame in a NotifyQueue. Failures are
 * posted to the handler as EVENT_RECORD_INIT_FAIL, and the recorder is released when run ends.
 */
package com.landicorp.robert.comm.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the audio input and turns it back into frames (the modem of PlayThread, read back).
 */
public class DecodeThread extends Thread {

	/**
	 * Turns samples into the raw bytes of frames. A character starts at a fall to the low level
	 * and each bit is read in its middle; a frame ends after two characters of silence.
	 */
	public static class Demodulator {
		/** Samples nearer zero than this are silence. */
		private static final int THRESHOLD = 16;

		private final double samplesPerBit;
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private long position = 0;
		private int previous = 0;
		private long silence = 0;
		private boolean inChar = false;
		private long charStart = 0;
		private int bitIndex = 0;
		private int bits = 0;

		public Demodulator(int sampleRate, int baud) {
			// For example 44100 Hz at 3675 baud gives 12.0 samples per bit, so bits are sampled 6,
			// 18, 30 and so on samples after a character's start.
			samplesPerBit = sampleRate / (double) baud;
		}

		/** @return the frames completed by these samples. */
		public List<byte[]> feed(short[] pcm, int count) {
			List<byte[]> frames = new ArrayList<byte[]>();
			for (int i = 0; i < count; i++, position++) {
				// Three levels: with THRESHOLD 16 a sample of 20 is high, -20 is low and 10 is
				// silence; silence read in a bit's middle counts as a 0 bit.
				int level = (pcm[i] >= THRESHOLD) ? 1 : (pcm[i] <= -THRESHOLD) ? -1 : 0;
				silence = (level == 0) ? silence + 1 : 0;
				if (inChar) {
					// More than two bit times of silence inside a character drops it without
					// writing a byte.
					if (silence > 2 * samplesPerBit) {
						inChar = false;
					} else if (position >= charStart + (bitIndex + 0.5) * samplesPerBit) {
						// Bit 0 is the start bit, so bits 1 to 8 hold the data byte LSB first, bit
						// 9 the parity and bit 10 the stop bit.
						bits |= ((level > 0) ? 1 : 0) << bitIndex;
						if (++bitIndex == 11) {
							inChar = false;
							// Shifting off the start bit and writing the int keeps only the low
							// eight bits in ByteArrayOutputStream, so the parity and stop bits are
							// discarded.
							bytes.write(bits >> 1);
						}
					}
				} else if (level < 0 && previous >= 0) {
					// A character begins only on a change from high or silence to low, which
					// matches the start bit; a steady low level does not restart one.
					inChar = true;
					charStart = position;
					bitIndex = 0;
					bits = 0;
				} else if (silence > 22 * samplesPerBit && bytes.size() > 0) {
					// After more than 22 bit times (two 11-bit characters) of silence, the bytes
					// gathered so far become one frame; at 12 samples per bit that takes 265
					// silent samples.
					frames.add(bytes.toByteArray());
					bytes.reset();
				}
				// previous, position and any partial character carry across feed calls, so one
				// frame may span several recorded blocks.
				previous = level;
			}
			return frames;
		}
	}

	private final AudioRecord record;
	private final Demodulator demodulator;
	private final Handler handler;
	/**
	 * Filled by the recording thread and drained by read on the caller's thread.
	 */
	private final NotifyQueue<byte[]> frames = new NotifyQueue<byte[]>();
	private final Object startLock = new Object();
	/**
	 * Guarded by startLock; set by startDecoding to release run from its wait.
	 */
	private boolean decoding = false;
	/**
	 * Volatile so the recording loop sees quit without taking a lock.
	 */
	private volatile boolean quit = false;

	public DecodeThread(int sampleRate, int baud, int audioSource, Handler handler) {
		super("Robert.DecodeThread");
		this.handler = handler;
		demodulator = new Demodulator(sampleRate, baud);
		AudioRecord r = null;
		try {
			// The buffer is at least the platform minimum and at least sampleRate / 5 bytes, which
			// is 0.1 s of 16-bit mono audio (8820 bytes at 44100 Hz).
			int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
			r = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			// A recorder that does not initialize is released at once; the constructor does not
			// throw for it but leaves record null.
			if (r.getState() != AudioRecord.STATE_INITIALIZED) {
				r.release();
				r = null;
			}
		} catch (RuntimeException e) {
			r = null;
		}
		record = r;
	}

	public boolean isInitialized() {
		return record != null;
	}

	/** Lets the thread start recording. */
	public void startDecoding() {
		synchronized (startLock) {
			decoding = true;
			startLock.notifyAll();
		}
	}

	/** One raw frame, waiting up to timeoutMs (0: without limit); null on timeout or quit. */
	public byte[] read(long timeoutMs) {
		return frames.take(timeoutMs);
	}

	public void quit() {
		quit = true;
		// The interrupt ends a wait on startLock or the short sleep in run, which then reaches the
		// finally block and releases the recorder.
		interrupt();
	}

	@Override
	public void run() {
		try {
			synchronized (startLock) {
				// The loop guards against spurious wakeups; quit before startDecoding ends the
				// thread without recording.
				while (!decoding && !quit) {
					startLock.wait();
				}
			}
			if (quit || record == null) {
				return;
			}
			record.startRecording();
			// The state is checked after startRecording, and a recorder that is not recording is
			// reported as EVENT_RECORD_INIT_FAIL.
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				handler.obtainMessage(CommHandler.EVENT_RECORD_INIT_FAIL).sendToTarget();
				return;
			}
			short[] buffer = new short[1024];
			while (!quit) {
				int n = record.read(buffer, 0, buffer.length);
				// A negative count is an AudioRecord error code, so decoding stops and the failure
				// is posted.
				if (n < 0) {
					handler.obtainMessage(CommHandler.EVENT_RECORD_INIT_FAIL).sendToTarget();
					return;
				}
				if (n == 0) {
					// With no samples the loop pauses instead of spinning; feed with a count of 0
					// then changes nothing.
					Thread.sleep(5);
				}
				for (byte[] frame : demodulator.feed(buffer, n)) {
					frames.put(frame);
				}
			}
		} catch (InterruptedException e) {
			// quit
		} finally {
			// Reached on every exit from run, including quit before startDecoding and each
			// failure.
			if (record != null) {
				record.release();
			}
		}
	}
}
