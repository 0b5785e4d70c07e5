/*
 * Static driver settings shared by the whole process. A change takes effect at the next read:
 * buffer multipliers at the next AudioChannel.open, and decoder thresholds at the next sample.
 */
package com.cylalix.audio.driver.core.VI.support;

/**
 * 驱动设置：由DovilaApi设置，供Modem、AudioChannel及调试输出读取
 */
public class Config {
	/**
	 * Bit flags tested against fileSaveMode; ALL is 1|2 = 3, so both kinds of result are kept.
	 */
	public static final int SAVE_MODE_SUCCESS = 1;
	public static final int SAVE_MODE_FAIL = 2;
	public static final int SAVE_MODE_ALL = SAVE_MODE_SUCCESS | SAVE_MODE_FAIL;
	/** LogUtil prints only in debug mode. */
	public static boolean debug = false;
	/** Which heard answers are kept as wave files: none (0), successful, failed or all. */
	public static int fileSaveMode = 0;
	/** Kept wave files are named after the command they answer. */
	public static boolean cmdPrefix = false;
	/** ms after the last exchange at which the channel counts as idle, so the next one waits playDelay first. */
	public static int timeout = 3000;
	/** Record and play buffers, in multiples of the platform's minimum. */
	public static int initBufferArgs = 2;
	/**
	 * Applies to the AudioTrack buffer, while initBufferArgs applies to the AudioRecord one.
	 */
	public static int initTrackBufferArgs = 2;
	/** ms waited before playing into an idle channel. */
	public static int playDelay = 0;
	/** Heard samples closer than this to the zero line count as silence. */
	public static int minAvailableAmplitude = 1500;
	/** true: the heard wave is cut at absolute zero; false: at its running mean (removes a microphone's DC offset). */
	public static boolean absZero = false;
	/** Smooths the heard wave over three samples before it is cut. */
	public static boolean fixWave = false;
}
