/*
 * Static settings read by Modem.encode: the silence padding in samples before and after each
 * frame, and the two levels the square wave swings between. The setters change the levels for
 * every later encode.
 */
package com.cylalix.audio.driver.core.VI.modem;

/**
 * 编码参数：命令前后的静音长度（preLength/endLength为设置值，preSamples/endSamples为对应的采样点数）及合成波形的振幅
 */
public class EncodeParams {
	public static int preLength = 100;
	public static int endLength = 100;
	public static int preSamples = 184;
	public static int endSamples = 184;
	public static int lowRateLength;
	public static int highRateLength;
	static short maxAmplitude = 30000;
	static short minAmplitude = -30000;

	public static void setMaxAmplitude(short amplitude) {
		maxAmplitude = amplitude;
	}

	public static void setMinAmplitude(short amplitude) {
		minAmplitude = amplitude;
	}
}
