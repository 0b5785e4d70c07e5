/*
 * Turns an AudioCommParam into the rates, baud, source and amplitude that PlayThread and
 * DecodeThread take. Set the handler before creating the threads, because each thread keeps the
 * handler it was built with.
 */
package com.landicorp.robert.comm.setting;

import android.os.Handler;

import com.landicorp.robert.comm.core.DecodeThread;
import com.landicorp.robert.comm.core.PlayThread;

/**
 * The audio setting a controller runs with: its parameters and the play and decode threads built
 * from them.
 */
public class AudioSetting {
	/** The output level at full volume that maps to the full sample range, in mV. */
	private static final float FULL_SCALE_MV = 3300f;

	private final AudioCommParam param;
	private Handler handler = null;

	AudioSetting(AudioCommParam param) {
		this.param = param;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public PlayThread createPlayThread() {
		// Volume 1.0 and 1000 mV give 1000 / 3300 = 0.303 of full scale, an amplitude of 9929;
		// anything above full scale is capped at 32767.
		float level = param.XCP_getSendVolume() * param.XCP_getVoltage() / FULL_SCALE_MV;
		short amplitude = (short) Math.min(Short.MAX_VALUE, level * Short.MAX_VALUE);
		return new PlayThread(getPlaySampleRate(), param.XCP_getSendBaud(), amplitude, handler);
	}

	public DecodeThread createDecodeThread() {
		// Decoding uses the receive baud and playing uses the send baud, and the two can differ.
		return new DecodeThread(getRecordSampleRate(), getBaudRate(), param.XCP_getAudioSource(), handler);
	}

	/** The largest data length of one sub-frame. */
	public int getFrameFormat() {
		return param.XCP_getFrameLength();
	}

	public int getPlaySampleRate() {
		return param.XCP_getPlaySampleFrequency();
	}

	public int getRecordSampleRate() {
		return param.XCP_getRecordSampleFrequency();
	}

	/** The baud rate the reader answers at. */
	public int getBaudRate() {
		return param.XCP_getRecvBaud();
	}
}
