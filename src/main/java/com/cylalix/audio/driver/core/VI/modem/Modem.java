/*
 * Turns a command into a biphase square wave for AudioChannel, and turns heard samples back into
 * an answer frame. transceive resets the decoder and plays the command only when WaveSource is
 * live. It then feeds 1024-sample blocks to decode until a frame completes, the sample budget runs
 * out or the source ends. decode cuts the samples into runs between level changes and passes each
 * run to edge, a state machine that locks onto the lead's run length and then reads bits, length,
 * data and checksum. Decoder fields persist across decode calls, so one frame may span many
 * blocks.
 */
package com.cylalix.audio.driver.core.VI.modem;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioChannel;
import com.cylalix.audio.driver.core.VI.support.Config;
import com.cylalix.audio.driver.core.VI.support.DebugUtil;
import com.cylalix.audio.driver.core.VI.wave.WaveSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 调制解调：命令帧合成为双相（F2F）方波播放，录到的波形解码为应答帧。
 * A frame on the line: preSamples of silence, 24 zero bits of lead, the sync byte 7E, the data
 * length (2 bytes, high first), the data, the XOR of length and data, two zero bits, endSamples
 * of silence. Bits go high bit first; every bit cell starts with a level change and a 1 bit has a
 * second change in its middle. A cell is 24 samples at 44100 Hz for baud 0 (12 at 22050, 6 at
 * 11025) and 6 samples for baud 3 (44100 only). The decoder learns the cell length from the lead,
 * so it follows either baud at any sample rate.
 */
public class Modem {
	private static final int LEAD_BITS = 24;
	private static final int SYNC = 0x7E;
	/** Decoder state: 0 = listening for a lead, 1 = locked on a lead, reading a frame. */
	public int state = 0;
	private int sampleRate;
	/**
	 * Decoder registers kept between calls. level is the current sign (-1, 0 or 1) and run the
	 * samples since its last change. candidate and count track the lead run under test, and cell
	 * is the learned cell length in samples. shift holds the last 8 bits, bits the bits so far in
	 * the current byte, and pos the byte index after sync (-1 before it). size is the declared
	 * data length and check the running XOR.
	 */
	private int level, run, candidate, count, cell, shift, bits, pos, size, check;
	/**
	 * Filter memory: mean is the running DC estimate, and prev1 and prev2 are the two previous raw
	 * samples used for smoothing.
	 */
	private int mean, prev1, prev2;
	/**
	 * true after the first half-length run of a 1 bit, while its second half is still due.
	 */
	private boolean half;

	public Modem(int rate) {
		sampleRate = rate;
	}

	/** Opens the audio channel for this baud and sample rate: 1 on success, -5 for a baud the rate can't carry, -1 without audio. */
	public int init(int baud, int rate) {
		sampleRate = rate;
		// Checked before any audio call, so an unsupported baud leaves the channel as it was.
		if (!changeBaudrate(baud, rate)) {
			return -5;
		}
		return AudioChannel.open(rate) ? 1 : -1;
	}

	/** Baud 0 runs at every sample rate, baud 3 only at 44100. */
	public boolean changeBaudrate(int baud, int rate) {
		// For example, (3, 22050) gives false and (0, 11025) gives true.
		return baud == 0 || baud == 3 && rate == 44100;
	}

	/** Reopens the channel at the new rate and starts it; the result as init. */
	public int changeSampleRate(int baud, int rate) {
		int ret = init(baud, rate);
		if (ret == 1) {
			AudioChannel.start();
		}
		return ret;
	}

	/**
	 * Plays the command (in live mode) and listens for the answer frame: returns its length, the
	 * data copied into res; -3 when none came within timeoutMs of heard audio or the file ended,
	 * -1 when the audio fails.
	 */
	public int transceive(byte[] cmd, int len, byte[] res, int baud, int timeoutMs) {
		// Only the lock state, level and lead candidate are reset, which drops any frame left
		// half-read. run and the filter memory carry over.
		state = 0;
		level = 0;
		candidate = 0;
		if (WaveSource.isLive()) {
			// Waits only when the channel has been idle for at least Config.timeout ms; with the
			// default playDelay of 0 it never waits.
			if (Config.playDelay > 0
					&& SystemClock.elapsedRealtime() - AudioChannel.lastActiveTime >= Config.timeout) {
				SystemClock.sleep(Config.playDelay);
			}
			if (AudioChannel.play(encode(cmd, len, baud, sampleRate)) < 0) {
				return -1;
			}
		}
		// Heard samples are collected as little-endian PCM only when a save mode is on, for
		// DebugUtil to write as a WAV file.
		ByteArrayOutputStream heard = Config.fileSaveMode != 0 ? new ByteArrayOutputStream() : null;
		short[] buf = new short[1024];
		// The timeout becomes a budget of heard samples, not wall time: 5000 ms at 44100 Hz allows
		// 220500 samples. The long product keeps large timeouts from overflowing.
		long left = (long) timeoutMs * sampleRate / 1000;
		int result = 0;
		while (result == 0) {
			int n = WaveSource.read(buf);
			if (n <= 0) {
				// An empty or failed read ends the exchange: -1 from the microphone, -3 when a
				// file has run out.
				result = WaveSource.isLive() ? -1 : -3;
				break;
			}
			if (heard != null) {
				ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
				pcm.asShortBuffer().put(buf, 0, n);
				heard.write(pcm.array(), 0, n * 2);
			}
			result = decode(buf, n, res);
			left -= n;
			// The budget is checked only after a whole block, so listening can go up to one block
			// past it.
			if (result == 0 && left <= 0) {
				result = -3;
			}
		}
		// Stamped after every exchange, success or not, so the next idle check counts from here.
		AudioChannel.lastActiveTime = SystemClock.elapsedRealtime();
		DebugUtil.keep(cmd, len, result, res, heard == null ? null : heard.toByteArray(), sampleRate);
		return result;
	}

	/** The wave of one frame carrying the first len bytes of data. */
	public static short[] encode(byte[] data, int len, int baud, int rate) {
		// The cell scales with the rate: baud 0 at 22050 gives 24*22050/44100 = 12 samples, and
		// baud 3 at 44100 gives 6.
		int cellLength = (baud == 3 ? 6 : 24) * rate / 44100;
		// The frame is sync, length high, length low, data and checksum, so it is 4 bytes longer
		// than the data.
		byte[] frame = new byte[len + 4];
		frame[0] = (byte) SYNC;
		frame[1] = (byte) (len >> 8);
		frame[2] = (byte) len;
		System.arraycopy(data, 0, frame, 3, len);
		// The checksum starts at index 1, skipping sync. For data 01 02 it is 00^02^01^02 = 01.
		for (int i = 1; i < len + 3; i++) {
			frame[len + 3] ^= frame[i];
		}
		// Negative padding settings count as none. The array is zero-filled, so the padding is
		// 0-valued samples.
		int pre = Math.max(0, EncodeParams.preSamples);
		// 24 lead zero bits, then the frame bits, then two trailing zero bits.
		int bitCount = LEAD_BITS + frame.length * 8 + 2;
		short[] wave = new short[pre + bitCount * cellLength + Math.max(0, EncodeParams.endSamples)];
		boolean high = false;
		// high starts false and the first cell flips it, so every wave opens with a high level.
		for (int i = 0, at = pre; i < bitCount; i++) {
			int k = i - LEAD_BITS;
			// k indexes frame bits high bit first; lead and trailer positions fall outside the
			// frame and count as zeros.
			boolean one = k >= 0 && k < frame.length * 8 && (frame[k / 8] >> (7 - k % 8) & 1) == 1;
			for (int j = 0; j < cellLength; j++, at++) {
				// The level changes at every cell start, and at cellLength/2 for a 1 bit. With a
				// 24-sample cell, a 1 is 12 samples at one level and 12 at the other, while a 0 is
				// 24 at one level.
				if (j == 0 || one && j == cellLength / 2) {
					high = !high;
				}
				wave[at] = high ? EncodeParams.maxAmplitude : EncodeParams.minAmplitude;
			}
		}
		return wave;
	}

	/** Feeds heard samples; returns the length of the frame copied into out once a sound one is complete, else 0. */
	public int decode(short[] buf, int n, byte[] out) {
		for (int i = 0; i < n; i++) {
			int s = buf[i];
			if (Config.fixWave) {
				// Three-sample moving average; prev1 and prev2 keep the raw samples, not the
				// smoothed ones.
				int smooth = (prev2 + prev1 + s) / 3;
				prev2 = prev1;
				prev1 = s;
				s = smooth;
			}
			if (!Config.absZero) {
				// Running mean with a 1/64 step, subtracted to center the wave. Integer division
				// means a difference under 64 leaves the mean where it is.
				mean += (s - mean) / 64;
				s -= mean;
			}
			run++;
			// A sample within ±minAvailableAmplitude keeps the previous level, so noise near zero
			// makes no edge; only a swing past the threshold on the other side counts.
			int now = s > Config.minAvailableAmplitude ? 1
					: s < -Config.minAvailableAmplitude ? -1 : level;
			if (now != level) {
				// The first change after a reset (level 0) only sets the starting sign; its run is
				// not a real cell and is discarded.
				int got = level == 0 ? 0 : edge(run, out);
				level = now;
				run = 0;
				if (got > 0) {
					return got;
				}
			}
		}
		return 0;
	}

	/** One run between two level changes; returns the frame length when this run completes a sound frame. */
	private int edge(int r, byte[] out) {
		if (state == 0) {
			// eight like runs in a row are the lead: their length is the cell
			if (candidate > 0 && Math.abs(r - candidate) * 4 <= candidate) {
				if (++count == 8) {
					cell = candidate;
					state = 1;
					half = false;
					shift = 0;
					// pos -1 means the decoder is hunting for the sync byte in the bit stream.
					pos = -1;
				}
			} else {
				candidate = r;
				count = 1;
			}
			return 0;
		}
		// A run longer than three quarters of a cell is a whole cell (a 0 bit), and a shorter one
		// is half of a 1 bit. With cell 24, runs over 18 are whole.
		boolean whole = r * 4 > cell * 3;
		// A run longer than two cells, or a whole run where the second half of a 1 was due, breaks
		// the pattern and sends the decoder back to listening for a lead.
		if (r > cell * 2 || whole && half) {
			state = 0;
			candidate = 0;
			return 0;
		}
		// Two half runs make one 1 bit; the first only sets half.
		if (!whole) {
			half = !half;
			if (half) {
				return 0;
			}
		}
		// shift keeps the last eight bits with the newest lowest, so sync is found at whatever bit
		// offset it follows the lead.
		shift = (shift << 1 | (whole ? 0 : 1)) & 0xFF;
		if (pos < 0) {
			// After the lead zeros, shift equals 0x7E exactly when the last sync bit arrives, and
			// byte counting starts with the next bit.
			if (shift == SYNC) {
				pos = 0;
				bits = 0;
				size = 0;
				check = 0;
			}
			return 0;
		}
		if (++bits < 8) {
			return 0;
		}
		bits = 0;
		// After the two length bytes and size data bytes, the next byte is the checksum. A
		// mismatch returns 0 and the decoder goes back to listening.
		if (pos == size + 2) {
			state = 0;
			candidate = 0;
			return check == shift ? size : 0;
		}
		// pos 0 and 1 hold the length, high byte first: 00 then 05 give size 5, and the data then
		// fills out[0..4].
		if (pos < 2) {
			size = size << 8 | shift;
		} else {
			out[pos - 2] = (byte) shift;
		}
		// The XOR covers the length and data bytes, the same bytes encode puts into the checksum.
		check ^= shift;
		// A declared length larger than out cannot fit, so the frame is dropped as soon as the
		// length is known.
		if (++pos == 2 && size > out.length) {
			state = 0;
			candidate = 0;
		}
		return 0;
	}
}
