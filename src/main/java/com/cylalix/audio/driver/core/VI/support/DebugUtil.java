/*
 * Writes debug traces of audio exchanges. Modem.transceive calls keep once per exchange. keep
 * appends a text line to decodeInfoPath when that path is set and, as Config.fileSaveMode asks,
 * writes the heard samples as a mono 16-bit WAV file. An IO failure is only logged and never
 * reaches the exchange.
 */
package com.cylalix.audio.driver.core.VI.support;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 调试输出：十六进制文本、解码信息（decodeInfoPath）及按Config.fileSaveMode保存听到的波形（WAV，外部存储dovila目录）
 */
public class DebugUtil {
	public static String decodeInfoPath = null;

	/** Upper-case hex of the first len bytes; empty when len is not positive. */
	public static String toHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		// Null data gives an empty string, and a len beyond the array is clipped to the array's
		// length.
		for (int i = 0; data != null && i < Math.min(len, data.length); i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Records one exchange: a line in the decode info file, and the heard wave when the save mode
	 * asks for a result of this kind (result > 0 is success).
	 */
	public static void keep(byte[] cmd, int cmdLen, int result, byte[] res, byte[] heard, int rate) {
		String cmdHex = toHexString(cmd, cmdLen);
		try {
			if (decodeInfoPath != null) {
				FileWriter info = new FileWriter(decodeInfoPath, true);
				// Line format: millis, command hex, " -> ", result code, answer hex. The answer
				// hex is empty on failure because the length is then not positive.
				info.write(System.currentTimeMillis() + " " + cmdHex + " -> " + result + " "
						+ toHexString(res, result) + "\n");
				info.close();
			}
			// Results of 0 and below both count as failure.
			int kind = result > 0 ? Config.SAVE_MODE_SUCCESS : Config.SAVE_MODE_FAIL;
			if (heard != null && (Config.fileSaveMode & kind) != 0) {
				File dir = new File(Environment.getExternalStorageDirectory(), "dovila");
				dir.mkdirs();
				// The name is [commandhex_]millis followed by _ok.wav or _fail.wav.
				String name = (Config.cmdPrefix ? cmdHex + "_" : "") + System.currentTimeMillis()
						+ (result > 0 ? "_ok.wav" : "_fail.wav");
				// Standard 44-byte WAV header: RIFF size is 36 plus the data, then a 16-byte fmt
				// chunk for PCM (format 1) with one channel, byte rate rate*2, block align 2 and
				// 16 bits; at 44100 Hz the byte rate is 88200.
				ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
				head.put("RIFF".getBytes()).putInt(36 + heard.length).put("WAVEfmt ".getBytes())
						.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
						.putInt(rate * 2).putShort((short) 2).putShort((short) 16)
						.put("data".getBytes()).putInt(heard.length);
				FileOutputStream out = new FileOutputStream(new File(dir, name));
				out.write(head.array());
				out.write(heard);
				out.close();
			}
		} catch (IOException e) {
			LogUtil.log("DebugUtil", "keep failed: " + e);
		}
	}
}
