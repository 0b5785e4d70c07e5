/*
 * Stand-in for a landicorp card reader on the audio jack (the device, which can't be had here).
 * It plugs into Robolectric's audio shadows: it hears what the SDK plays (ShadowAudioTrack's data
 * listener), decodes it with the SDK's own modem and frame coding, and answers through the audio
 * input (ShadowAudioRecord's source) at its own fixed baud rate. It acknowledges each data
 * sub-frame (NAKs a broken one), answers the parameter, cancel and shutdown frames in kind, and
 * answers every data message with a data message holding the same bytes (a loopback reader, which
 * is also what the SDK's parameter search expects of its test frames).
 */
package com.landicorp.robert.comm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.landicorp.robert.comm.core.DecodeThread;
import com.landicorp.robert.comm.core.Frame;
import com.landicorp.robert.comm.core.FrameList;
import com.landicorp.robert.comm.core.FrameReader;
import com.landicorp.robert.comm.core.PlayThread;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.LinkedList;

/**
 * Host audio reaches onAudioDataWritten as little-endian 16-bit PCM and is demodulated at
 * HOST_BAUD into frames. heard acknowledges data sub-frames and builds the replies. queue encodes
 * each reply frame at the recording rate and the reader's own baud into a timed chunk on line.
 * readInShortArray hands those chunks out in pieces once their time has come, and returns 0 after
 * IDLE_READ_MS with nothing due. All of this state is shared under the object's monitor, and
 * nothing is heard or answered until plugIn has installed the listener and the record source.
 */
public class AudioJackReader implements ShadowAudioTrack.OnAudioDataWrittenListener,
		ShadowAudioRecord.AudioRecordSource {
	/** The SDK always plays at this rate. */
	public static final int HOST_BAUD = 3675;
	private static final short AMPLITUDE = 8000;
	/** The time the reader takes over a data message before it answers. */
	private static final long ANSWER_DELAY_MS = 20;
	private static final long IDLE_READ_MS = 10;

	private static class Chunk {
		final short[] pcm;
		final long at;
		int position = 0;

		Chunk(short[] pcm, long at) {
			this.pcm = pcm;
			this.at = at;
		}
	}

	private final AudioManager audioManager;
	private final int baud;
	private final FrameList input = new FrameList();
	private final FrameList output = new FrameList();
	private final LinkedList<Chunk> line = new LinkedList<Chunk>();
	private DecodeThread.Demodulator demodulator = null;
	private int hostRate = 0;
	private int recordRate = 44100;
	private int frameFormat = FrameList.DEFAULT_FORMAT;
	private short sequence = 0x100;
	private boolean muted = false;
	private boolean answering = true;

	/** A reader answering at the SDK's standard rate. */
	public AudioJackReader(Context context) {
		this(context, HOST_BAUD);
	}

	public AudioJackReader(Context context, int baud) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.baud = baud;
	}

	/** Plugs the reader into the headset jack. */
	public void plugIn() {
		audioManager.setWiredHeadsetOn(true);
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(record -> {
			synchronized (this) {
				recordRate = record.getSampleRate();
			}
			return this;
		});
	}

	public void unplug() {
		audioManager.setWiredHeadsetOn(false);
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioRecord.clearSource();
	}

	/** A muted reader hears nothing (no acknowledgement, no answer). */
	public synchronized void setMuted(boolean muted) {
		this.muted = muted;
	}

	/** When false, data messages are acknowledged but not answered. */
	public synchronized void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/** Sends a message frame of the reader's own. */
	public synchronized void sendMessage(byte[] message) {
		send((byte) 'M', message, 0);
	}

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		if (demodulator == null || hostRate != format.getSampleRate()) {
			hostRate = format.getSampleRate();
			demodulator = new DecodeThread.Demodulator(hostRate, HOST_BAUD);
		}
		short[] pcm = new short[data.length / 2];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
		}
		for (byte[] raw : demodulator.feed(pcm, pcm.length)) {
			if (!muted) {
				heard(new Frame(raw));
			}
		}
	}

	private void heard(Frame frame) {
		int result = input.unpack(frame);
		byte control = frame.getControl();
		if (control == 'D') {
			boolean taken = result == FrameReader.OK || result == FrameReader.MORE_FRAMES
					|| result == FrameReader.REPEATED;
			output.reset();
			output.setSequence((short) (frame.getSequence() + 1));
			output.pack((byte) (taken ? 'A' : 'N'), null);
			queue(output.getFrame(0), 0);
		}
		// a repeated request is answered again: its answer was not heard
		if (result != FrameReader.OK && (result != FrameReader.REPEATED || control == 'D')) {
			return;
		}
		byte[] data = input.getData();
		switch (control) {
		case 'P':
			if (data.length >= 10) {
				frameFormat = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
			}
			send(control, data, 0);
			break;
		case 'D':
			if (answering) {
				send(control, data, ANSWER_DELAY_MS);
			}
			break;
		case 'C':
		case 'S':
			send(control, null, 0);
			break;
		default:
			break;
		}
	}

	private void send(byte control, byte[] data, long delayMs) {
		output.reset();
		output.setFrameFormat(frameFormat);
		output.setSequence(sequence);
		int count = output.pack(control, data);
		sequence = (short) (output.getSequence() + 8);
		for (int i = 0; i < count; i++) {
			queue(output.getFrame(i), delayMs);
		}
	}

	private void queue(Frame frame, long delayMs) {
		line.add(new Chunk(PlayThread.encode(frame.getBytes(), recordRate, baud, AMPLITUDE),
				System.currentTimeMillis() + delayMs));
		notifyAll();
	}

	/** The SDK's recording: what the reader plays, or nothing after a short wait. */
	@Override
	public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
		long end = System.currentTimeMillis() + IDLE_READ_MS;
		try {
			while (line.isEmpty() || line.peek().at > System.currentTimeMillis()) {
				long wait = Math.min(end, line.isEmpty() ? end : line.peek().at) - System.currentTimeMillis();
				if (wait <= 0) {
					return 0;
				}
				wait(wait);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
		Chunk chunk = line.peek();
		int n = Math.min(size, chunk.pcm.length - chunk.position);
		System.arraycopy(chunk.pcm, chunk.position, buffer, offset, n);
		chunk.position += n;
		if (chunk.position == chunk.pcm.length) {
			line.poll();
		}
		return n;
	}
}
