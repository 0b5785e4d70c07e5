/*
 * Keeps one process-wide pair: an AudioTrack that plays the command wave and an AudioRecord that
 * captures the answer, both mono 16-bit PCM at one sample rate. open must run before start, play
 * and read. Each open first releases any earlier pair, so reopening at a new rate swaps both.
 * Modem writes lastActiveTime after each exchange and reads it to decide whether to wait before
 * playing.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.cylalix.audio.driver.core.VI.support.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 音频通道：AudioTrack播放命令波形，AudioRecord采集应答波形（单声道16位PCM）
 */
public class AudioChannel {
	/** elapsedRealtime of the channel's last exchange. */
	public static long lastActiveTime = 0;
	/**
	 * Outside open, both are null or both are set, so start and stop can test only the track.
	 */
	private static AudioTrack track = null;
	private static AudioRecord record = null;

	/** Builds the track and the record at this sample rate; false when either cannot be had. */
	public static boolean open(int rate) {
		// Releases a pair left from an earlier open, so at most one track and one record exist at
		// a time.
		close();
		int format = AudioFormat.ENCODING_PCM_16BIT;
		int playMin = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, format);
		int recordMin = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, format);
		try {
			// Each buffer is the platform minimum times its Config multiplier; for example, a
			// 4096-byte minimum with the default 2 gives 8192 bytes.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
					format, playMin * Config.initTrackBufferArgs, AudioTrack.MODE_STREAM);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
					AudioFormat.CHANNEL_IN_MONO, format, recordMin * Config.initBufferArgs);
		} catch (IllegalArgumentException e) {
			// An unsupported rate or format throws from a constructor, and whatever was already
			// built is released.
			close();
			return false;
		}
		// A constructor can return without throwing and still leave the object uninitialized, so
		// both states are checked before open reports success.
		if (track.getState() == AudioTrack.STATE_INITIALIZED
				&& record.getState() == AudioRecord.STATE_INITIALIZED) {
			return true;
		}
		close();
		return false;
	}

	private static void close() {
		if (track != null) {
			track.release();
		}
		if (record != null) {
			record.release();
		}
		track = null;
		record = null;
	}

	public static void start() {
		if (track != null) {
			track.play();
			record.startRecording();
		}
	}

	public static void stop() {
		if (track != null) {
			track.stop();
			record.stop();
		}
	}

	/** Plays the wave to its end; returns the bytes written or a negative AudioTrack error. */
	public static int play(short[] wave) {
		// Before API 21 the short-array write is used. From 21 on, the ByteBuffer write with
		// WRITE_BLOCKING returns only when every byte is queued.
		if (Build.VERSION.SDK_INT < 21) {
			return track.write(wave, 0, wave.length);
		}
		// Two bytes per sample in native order, so a 1000-sample wave becomes a 2000-byte buffer.
		ByteBuffer data = ByteBuffer.allocate(wave.length * 2).order(ByteOrder.nativeOrder());
		data.asShortBuffer().put(wave);
		return track.write(data, data.capacity(), AudioTrack.WRITE_BLOCKING);
	}

	public static int read(short[] buf) {
		// Gives -1 when not open; otherwise AudioRecord's count of shorts read, or its negative
		// error.
		return record == null ? -1 : record.read(buf, 0, buf.length);
	}
}
