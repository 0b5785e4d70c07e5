/*
 * Encodes frames into 16-bit PCM and plays them through an AudioTrack on its own thread. prepare
 * must run before anything is played: it opens and starts the track or posts EVENT_PLAY_INIT_FAIL.
 * playFrame and enqueue put samples on a queue that run drains in order, writing each item as
 * little-endian bytes. After each write it posts EVENT_PLAY_WRITE_COMPLETE or
 * EVENT_PLAY_WRITE_FAIL with the item's control code. stopPlay drops pending items, and quit ends
 * the loop and releases the track.
 */
package com.landicorp.robert.comm.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

/**
 * Plays frames on the audio output. The modem: each byte is an 11-bit character (start 0, eight
 * data bits LSB first, even parity, stop 1); a bit is sampleRate/baud samples at +amplitude (1) or
 * -amplitude (0); a frame is silence, ten mark bits, the characters, two mark bits and silence, so
 * that silence parts frames on the line.
 */
public class PlayThread extends Thread {
	private static final int LEAD_MARK_BITS = 10;
	private static final int TAIL_MARK_BITS = 2;
	/** Silence before and after a frame, in characters. */
	private static final int LEAD_SILENCE_CHARS = 1;
	private static final int TAIL_SILENCE_CHARS = 3;

	private static class Item {
		final short[] pcm;
		/**
		 * Posted as arg1 with the write result; playFrame uses -1, which stays -1 when widened to
		 * int.
		 */
		final byte control;

		Item(short[] pcm, byte control) {
			this.pcm = pcm;
			this.control = control;
		}
	}

	private final int sampleRate;
	private final int baud;
	private final short amplitude;
	private final Handler handler;
	private final NotifyQueue<Item> queue = new NotifyQueue<Item>();
	private AudioTrack track = null;
	/**
	 * Volatile so run sees quit set from another thread.
	 */
	private volatile boolean quit = false;

	public PlayThread(int sampleRate, int baud, short amplitude, Handler handler) {
		super("Robert.PlayThread");
		this.sampleRate = sampleRate;
		this.baud = baud;
		this.amplitude = amplitude;
		this.handler = handler;
	}

	/** Opens the audio output; on failure EVENT_PLAY_INIT_FAIL is posted. */
	public void prepare() {
		try {
			// At least sampleRate / 5 bytes, which is 0.1 s of 16-bit mono audio at any rate.
			int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			// The track is started once here; run only writes to it.
			if (track.getState() == AudioTrack.STATE_INITIALIZED) {
				track.play();
				return;
			}
			// A track that did not initialize is released before falling through to the failure
			// post.
			track.release();
		} catch (RuntimeException e) {
			// falls through to the failure
		}
		track = null;
		post(CommHandler.EVENT_PLAY_INIT_FAIL, -1);
	}

	public boolean isInitialized() {
		return track != null;
	}

	public short[] encode(byte[] frame) {
		return encode(frame, sampleRate, baud, amplitude);
	}

	public static short[] encode(byte[] frame, int sampleRate, int baud, short amplitude) {
		int chars = frame.length;
		// Characters plus the silence characters, times 11 bits, plus the mark bits: a 12-byte
		// frame gives (1 + 3 + 12) * 11 + 10 + 2 = 188 bits.
		int bits = (LEAD_SILENCE_CHARS + TAIL_SILENCE_CHARS + chars) * 11 + LEAD_MARK_BITS + TAIL_MARK_BITS;
		double samplesPerBit = sampleRate / (double) baud;
		// Rounded up so a fractional last sample fits; at 12 samples per bit, 188 bits need 2256
		// samples.
		short[] pcm = new short[(int) Math.ceil(bits * samplesPerBit)];
		int bit = 0;
		// The lead silence writes zeros the new array already holds, but advances bit so that the
		// marks start one character in.
		bit = levels(pcm, bit, LEAD_SILENCE_CHARS * 11, 0, samplesPerBit);
		bit = levels(pcm, bit, LEAD_MARK_BITS, amplitude, samplesPerBit);
		for (byte b : frame) {
			// Start bit, low.
			bit = levels(pcm, bit, 1, -amplitude, samplesPerBit);
			int parity = 0;
			// Data bits go out least significant first while parity accumulates their XOR.
			for (int i = 0; i < 8; i++) {
				int v = (b >> i) & 1;
				parity ^= v;
				bit = levels(pcm, bit, 1, (v == 1) ? amplitude : -amplitude, samplesPerBit);
			}
			// The parity bit makes the number of ones in data plus parity even; 0x03 has two ones
			// and sends parity 0.
			bit = levels(pcm, bit, 1, (parity == 1) ? amplitude : -amplitude, samplesPerBit);
			bit = levels(pcm, bit, 1, amplitude, samplesPerBit);
		}
		// Nothing is written after the tail marks, so the rest of the array, three characters'
		// worth, stays 0 as the trailing silence.
		levels(pcm, bit, TAIL_MARK_BITS, amplitude, samplesPerBit);
		return pcm;
	}

	/** Fills count bits from bit on at level; returns the next bit. */
	private static int levels(short[] pcm, int bit, int count, int level, double samplesPerBit) {
		// Each bit's sample range comes from rounding its fractional start and end, so rates that
		// are not a multiple of the baud keep their timing without drift; the end is clipped to
		// the array.
		int end = Math.min(pcm.length, (int) Math.round((bit + count) * samplesPerBit));
		for (int i = (int) Math.round(bit * samplesPerBit); i < end; i++) {
			pcm[i] = (short) level;
		}
		return bit + count;
	}

	/** Milliseconds the samples take to play. */
	public int getPlayTimeout(short[] pcm) {
		// Rounded up to whole milliseconds: 2256 samples at 44100 Hz take 52 ms.
		return (int) ((pcm.length * 1000L + sampleRate - 1) / sampleRate);
	}

	public void enqueue(short[] pcm, byte control, short sequence) {
		queue.put(new Item(pcm, control));
	}

	public void playFrame(byte[] frame) {
		queue.put(new Item(encode(frame), (byte) -1));
	}

	/** Drops what is queued and not yet played. */
	public void stopPlay() {
		// The queue is cleared before the track is flushed, so run finds none of the dropped items
		// left to write.
		queue.clear();
		if (track != null) {
			track.flush();
		}
	}

	public void quit() {
		quit = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!quit) {
			// Blocks until an item arrives or the thread is interrupted; quit's interrupt gives
			// null, and the loop test then ends the loop.
			Item item = queue.take(0);
			// Items taken while there is no track are discarded without any event.
			if (item == null || track == null) {
				continue;
			}
			// Samples become little-endian bytes, low byte first: -2 (0xFFFE) becomes FE FF.
			byte[] bytes = new byte[item.pcm.length * 2];
			for (int i = 0; i < item.pcm.length; i++) {
				bytes[2 * i] = (byte) item.pcm[i];
				bytes[2 * i + 1] = (byte) (item.pcm[i] >> 8);
			}
			int written = track.write(bytes, 0, bytes.length);
			// A short write counts as a failure, and the item is not retried.
			post((written == bytes.length) ? CommHandler.EVENT_PLAY_WRITE_COMPLETE
					: CommHandler.EVENT_PLAY_WRITE_FAIL, item.control);
		}
		if (track != null) {
			track.release();
			track = null;
		}
	}

	private void post(int event, int control) {
		// A null handler silences all events.
		if (handler != null) {
			handler.obtainMessage(event, control, 0).sendToTarget();
		}
	}
}
