/*
 * Supplies the samples Modem decodes, either from the microphone through AudioChannel or from a
 * saved file. In file mode a recorded answer can be decoded again without playing any command. A
 * file is read whole on first use and then served block by block until it runs out.
 */
package com.cylalix.audio.driver.core.VI.wave;

import com.cylalix.audio.driver.core.VI.audio.AudioChannel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 波形来源：模式0为实时录音，模式1为文件（DebugUtil保存的WAV，或16位小端PCM）
 */
public class WaveSource {
	private static int mode = 0;
	private static String filePath = null;
	private static ShortBuffer fileSamples = null;

	public static void setFilePath(String path) {
		filePath = path;
	}

	public static void setMode(int newMode) {
		mode = newMode;
		// Changing mode drops any loaded file, so the next file read loads it again from filePath.
		fileSamples = null;
	}

	public static boolean isLive() {
		return mode == 0;
	}

	/** Fills buf with heard samples and returns how many; negative at the file's end or on error. */
	public static int read(short[] buf) {
		if (mode == 0) {
			return AudioChannel.read(buf);
		}
		if (fileSamples == null) {
			try {
				RandomAccessFile file = new RandomAccessFile(filePath, "r");
				byte[] data = new byte[(int) file.length()];
				file.readFully(data);
				file.close();
				// A file starting with RIFF has its 44-byte header skipped; anything else is read
				// as raw PCM from byte 0.
				int start = new String(data, 0, Math.min(4, data.length)).equals("RIFF") ? 44 : 0;
				fileSamples = ByteBuffer.wrap(data, start, data.length - start).slice()
						.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			} catch (IOException e) {
				return -1;
			}
		}
		int n = Math.min(buf.length, fileSamples.remaining());
		fileSamples.get(buf, 0, n);
		// With no samples left the result is -1, and it stays -1 until setMode drops the buffer.
		return n > 0 ? n : -1;
	}
}
