/*
 * A plain settings holder handed to SettingFactory, which clones it so that later changes to the
 * caller's object do not reach an AudioSetting. The shallow clone copies every field, since all
 * are primitives, and being Serializable lets SettingStore persist it. Defaults are 44100 Hz and
 * 3675 baud in both directions (12 samples per bit), full volume, source 1, 1000 mV and 512-byte
 * sub-frames.
 */
package com.landicorp.robert.comm.setting;

import java.io.Serializable;

/**
 * Audio channel parameters: sample rates, baud rates, output volume and voltage, input source and
 * test frame length.
 */
public class AudioCommParam implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private int playSampleFrequency = 44100;
	private int recordSampleFrequency = 44100;
	private short sendBaud = 3675;
	private short recvBaud = 3675;
	/**
	 * Scales the send amplitude in AudioSetting together with voltage; 1.0 is full volume.
	 */
	private float sendVolume = 1.0f;
	/** MediaRecorder.AudioSource: 1 MIC, 6 VOICE_RECOGNITION. */
	private int audioSource = 1;
	/**
	 * In mV; at volume 1.0, 1000 mV gives an amplitude of about 30% of full scale.
	 */
	private short voltage = 1000;
	/**
	 * 0x200 is 512, the same as FrameList.DEFAULT_FORMAT; FrameList.setFrameFormat treats 0 or
	 * less as that default.
	 */
	private short frameLength = 0x200;

	@Override
	public AudioCommParam clone() {
		try {
			return (AudioCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	public int XCP_getPlaySampleFrequency() {
		return playSampleFrequency;
	}

	public void XCP_setPlaySampleFrequency(int frequency) {
		playSampleFrequency = frequency;
	}

	public int XCP_getRecordSampleFrequency() {
		return recordSampleFrequency;
	}

	public void XCP_setRecordSampleFrequency(int frequency) {
		recordSampleFrequency = frequency;
	}

	public short XCP_getSendBaud() {
		return sendBaud;
	}

	public short XCP_getRecvBaud() {
		return recvBaud;
	}

	public void XCP_setRecvBaud(short baud) {
		recvBaud = baud;
	}

	public float XCP_getSendVolume() {
		return sendVolume;
	}

	public void XCP_setSendVolume(float volume) {
		sendVolume = volume;
	}

	public int XCP_getAudioSource() {
		return audioSource;
	}

	public void XCP_setAudioSource(int source) {
		audioSource = source;
	}

	public short XCP_getVoltage() {
		return voltage;
	}

	public void XCP_setVoltage(short voltage) {
		this.voltage = voltage;
	}

	public short XCP_getFrameLength() {
		return frameLength;
	}

	public void XCP_setFrameLength(short length) {
		frameLength = length;
	}

	@Override
	public String toString() {
		return " AudioCommParam { play = " + playSampleFrequency + " record = " + recordSampleFrequency
				+ " sendBaud = " + sendBaud + " recvBaud = " + recvBaud + " volume = " + sendVolume
				+ " source = " + audioSource + " voltage = " + voltage + " frameLength = " + frameLength + " } ";
	}
}
