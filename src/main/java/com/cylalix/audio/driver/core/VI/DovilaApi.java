/*
 * Static facade that keeps one shared modem state (sample rate, baud rate, status code, init flags
 * and a single Modem) and exposes configuration, start-up, teardown and command exchange. The
 * usual order is: an initSDK overload builds the Modem and runs its init; a status of 1 means
 * ready; initAudio restarts the audio channel after a teardown; transCommand exchanges data only
 * while status is 1; uninitAudio stops audio and sets status to -4. Most setters only write static
 * fields in Config or EncodeParams, which other classes read. decodeFromFile runs transCommand
 * against a file-backed wave source.
 */
package com.cylalix.audio.driver.core.VI;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioChannel;
import com.cylalix.audio.driver.core.VI.file.FileUtilsRegistry;
import com.cylalix.audio.driver.core.VI.modem.EncodeParams;
import com.cylalix.audio.driver.core.VI.modem.Modem;
import com.cylalix.audio.driver.core.VI.support.Config;
import com.cylalix.audio.driver.core.VI.support.DebugUtil;
import com.cylalix.audio.driver.core.VI.support.LogUtil;
import com.cylalix.audio.driver.core.VI.support.SdkVersionInfo;
import com.cylalix.audio.driver.core.VI.wave.WaveSource;

public class DovilaApi {
	private static final String TAG = "DovilaApi";
	/**
	 * Starts at -9 and later holds the last Modem init or changeSampleRate result, 1 from
	 * initAudio or -4 from uninitAudio; transCommand returns it unchanged whenever it is not 1.
	 */
	private static int status = -9;
	private static boolean initialized = false;
	private static boolean sdkStarted = false;
	private static int sampleRate = 44100;
	private static int baudRate = 0;
	private static Modem device = null;

	/**
	 * Passes the current preLength and endLength back through the setters so that preSamples and
	 * endSamples are recomputed for the stored baudRate, which callers must assign first; the baud
	 * argument only appears in the log.
	 */
	private static void applyEncodeLengths(int baud) {
		LogUtil.log(TAG, " call setEncodePreLength(" + baud + ") ");
		setPreLength(EncodeParams.preLength);
		setEndLength(EncodeParams.endLength);
	}

	/**
	 * Derives both frame lengths from one another at a ratio of 4, e.g. rate 0 with baud 4 gives
	 * low 184-2+15+3=200 and high 800, while rate 3 with baud 4 gives high 735-2+60+13=806 and low
	 * 806*3675/14700=201 after integer division; any other rate leaves every field as it was.
	 */
	private static void updateFrameSizes(int baud, int rate) {
		if (rate == 0) {
			EncodeParams.lowRateLength = (184 - baud / 2 + 15 + 3);
			EncodeParams.highRateLength = (EncodeParams.lowRateLength * 14700 / 3675);
			EncodeParams.preSamples = EncodeParams.lowRateLength;
			EncodeParams.endSamples = 184;
		} else if (rate == 3) {
			EncodeParams.highRateLength = (735 - baud / 2 + 60 + 13);
			EncodeParams.lowRateLength = (EncodeParams.highRateLength * 3675 / 14700);
			EncodeParams.preSamples = EncodeParams.highRateLength;
			EncodeParams.endSamples = 735;
		}
	}

	private static boolean isReady() {
		return status == 1;
	}
	
	/**
	 * Accepts baud 0 or 3 at 44100, 22050 or 11025, but baud 3 only at 44100; for example (22050,
	 * 3) fails and (22050, 0) passes.
	 */
	private static boolean isValidConfig(int rate, int baud) {
		return ((baud == 3 || baud == 0) && (rate == 44100
				|| rate == 22050 || rate == 11025) && (rate == 44100 || baud != 3));
	}
	
	/**
	 * State changes only when the Modem reports success; with no Modem, or on failure, the stored
	 * baudRate and encode lengths are left as they were and false is returned.
	 */
	public static synchronized boolean changeBaudrate(int newBaudrate) {
		LogUtil.log(TAG, " call changeBaudrate(" + newBaudrate + ")");
		boolean isOK = false;
		if (device != null) {
			isOK = device.changeBaudrate(newBaudrate, sampleRate);
		}
		if (isOK) {
			baudRate = newBaudrate;
			applyEncodeLengths(baudRate);
			return true;
		}
		return false;
	}
	/**
	 * Audio is stopped first, and sampleRate keeps the new value even if the Modem rejects it;
	 * status then becomes 1 on success or -4 on failure, and without a Modem status is left
	 * unchanged.
	 */
	public static synchronized boolean changeSampleRate(int newSampleRate) {
		LogUtil.log(TAG, " call changeSampleRate(" + newSampleRate + ")");
		boolean isOK = false;
		uninitAudio();
		if (device != null) {
			sampleRate = newSampleRate;
			int ret = device.changeSampleRate(baudRate, sampleRate);
			if (ret == 1) {
				status = 1;
				isOK = true;
			} else {
				status = -4;
			}
		}
		return isOK;
	}
	/**
	 * 设置是否调试模式
	 * */
	public static void debugModel(boolean isDebug) {
		Config.debug = isDebug;
	}
	/**
	 * 调试模型
	 * 
	 * @param isDebug
	 *            调试模式
	 * @param isSuccessFile
	 *            Reserve success file.
	 * @param isFailFile
	 *            Reserve fail file.
	 * */
	public static void debugModel(boolean isDebug, boolean isSuccessFile,
			boolean isFailFile) {
		LogUtil.log(TAG, " call debugModel(" + isDebug + "," + isSuccessFile + ","
				+ isFailFile + ") ");

		Config.debug = isDebug;
		// If neither file flag is set, fileSaveMode keeps its previous value.
		if(isSuccessFile && isFailFile)
			Config.fileSaveMode = Config.SAVE_MODE_ALL;
		else if(isSuccessFile)
			Config.fileSaveMode = Config.SAVE_MODE_SUCCESS;
		else if(isFailFile)
			Config.fileSaveMode = Config.SAVE_MODE_FAIL;
	}
	/**
	 * 设置是否保存成功文件，失败文件
	 * @param isDebug
	 *            调试模式
	 * @param isSuccessFile
	 *           保留成功文件
	 * @param isFailFile
	 *            保留解码失败文件
	 * @param decodeInfoPath
	 *            保留解码信息路径，建议仅在有特殊需要的情况下使用
	 */
	public static void debugFile(boolean isDebug, boolean isSuccessFile,
			boolean isFailFile, boolean isDecodeInfo, String decodeInfoPath) {
		LogUtil.log(TAG, " call debugModel(" + isDebug + "," + isSuccessFile + ","
				+ isFailFile + "," + isDecodeInfo
				+ "," + decodeInfoPath + ") ");

		Config.debug = isDebug;
		if (isSuccessFile && isFailFile) {
			Config.fileSaveMode = Config.SAVE_MODE_ALL;
		} else if (isSuccessFile) {
			Config.fileSaveMode = Config.SAVE_MODE_SUCCESS;
		} else if (isFailFile) {
			Config.fileSaveMode = Config.SAVE_MODE_FAIL;
		}
		DebugUtil.decodeInfoPath = decodeInfoPath;
	}

	public static String getSdkVersion() {
		return SdkVersionInfo.SDK_VERSION;
	}

	/**
	 * Acts only after a successful initSDK; setting status to 1 lets transCommand run again after
	 * uninitAudio.
	 */
	public static void initAudio() {
		LogUtil.log(TAG, " call initAudio()");
		if (initialized) {
			LogUtil.log(TAG, "Do initSDK!");
			AudioChannel.start();
			status = 1;
		}
	}

	/**
	 * initialized is set only when Modem init returns 1, so a failed call can be retried with the
	 * same Modem; after success a repeat call only switches the baud rate.
	 */
	public static void initSDK(int baudrate) {
		LogUtil.log(TAG, " call initSDK(" + baudrate + ") ");
		if (!initialized) {
			baudRate = baudrate;
			applyEncodeLengths(baudRate);
			if (device == null) {
				device = new Modem(sampleRate);
			}
			status = device.init(baudRate, sampleRate);
			if (status == 1) {
				initialized = true;
			}
			LogUtil.log(TAG, "init:" + initialized);

		} else {
			if (baudRate != baudrate)
				changeBaudrate(baudrate);
		}
	}
	
	public static void registerFileUtils(Class fileUtils){
		LogUtil.log(TAG, " call registerFileUtils(" + fileUtils + ")");
		
		FileUtilsRegistry.register(fileUtils);
	}

	/**
	 * sampleRate is assigned before a Modem is built so a new one uses it, while an existing Modem
	 * from a failed attempt is reused with the new rate passed to init. After success a rate
	 * change goes through changeSampleRate, which stops audio.
	 */
	public static void initSDK(int baudrate, int rate) {
		LogUtil.log(TAG, " call initSDK(" + baudrate + "," + rate + ") ");
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!initialized) {
			baudRate = baudrate;
			applyEncodeLengths(baudRate);
			sampleRate = rate;
			if (device == null) {
				device = new Modem(sampleRate);
			}
			status = device.init(baudRate, sampleRate);
			if (status == 1) {
				initialized = true;
			}
			LogUtil.log(TAG, "init:" + initialized);

		} else {
			if (baudRate != baudrate)
				changeBaudrate(baudrate);
			if (sampleRate != rate)
				changeSampleRate(rate);
		}
	}

	public static void initSDK(int rate, int baud, int digital) {
		LogUtil.log(TAG, " call initSDK(" + rate + "," + baud + ", " + digital + ") ");
		if (!initialized) {
			// sdkStarted is set only when init succeeds, so a failed init is retried by this
			// overload.
			if (!sdkStarted) {
				sampleRate = rate;
				baudRate = digital;
				if (device == null) {
					device = new Modem(sampleRate);
				}
				// Frame sizes are set here from baud and digital instead of through
				// applyEncodeLengths.
				updateFrameSizes(baud, digital);
				// The digital value is passed and stored where the other overloads pass the baud
				// rate.
				status = device.init(digital, rate);
				if (status == 1) {
					sdkStarted = true;
					initialized = true;
				}
				LogUtil.log(TAG, "init:" + initialized);

			}
		} else {
			if (baudRate != digital)
				changeBaudrate(digital);
		}
	}

	public static void setAbsZero(boolean abs_zero) {
		LogUtil.log(TAG, " call setAbsZero(" + abs_zero + ") ");

		Config.absZero = abs_zero;
	}
	public static void setCmdPrefix(boolean hasPrefix){
		LogUtil.log(TAG, " call setCmdPrefix(" + hasPrefix + ") ");
		
		Config.cmdPrefix = hasPrefix;
	}

	/**
	 * Scales end_length against 184 or 735 samples, e.g. 50 at baudRate 0 gives 92 and at baudRate
	 * 3 gives 36750/100=367; for any other baudRate only endLength is stored.
	 */
	public static void setEndLength(int end_length) {
		LogUtil.log(TAG, " call setEndLength(" + end_length + ") ");

		EncodeParams.endLength = end_length;
		if (baudRate == 0)
			EncodeParams.endSamples = (end_length * 184 / 100);
		if (baudRate == 3)
			EncodeParams.endSamples = (end_length * 735 / 100);
	}

	public static void setFileSaveMode(int iMode) {
		LogUtil.log(TAG, " call setFileSaveMode(" + iMode + ")");

		Config.fileSaveMode = iMode;
	}

	/** 设置声道缓冲区 */
	public static void setInitBufferArgs(int init_buffer_args) {
		LogUtil.log(TAG, " call setInitBufferArgs(" + init_buffer_args + ") ");
		Config.initBufferArgs = init_buffer_args;

	}

	public static void setInitTrackBufferArgs(int init_track_buffer_args) {
		LogUtil.log(TAG, " call setInitTrackBufferArgs(" + init_track_buffer_args + ") ");

		Config.initTrackBufferArgs = init_track_buffer_args;
	}

	/**
	 * Negation happens on the int before the short cast, so 20000 gives limits 20000 and -20000,
	 * and values past the short range wrap.
	 */
	public static void setMaxAmplitude(int max_amplitude) {
		LogUtil.log(TAG, " call setMaxAmplitude(" + max_amplitude + ") ");

		EncodeParams.setMaxAmplitude((short) max_amplitude);
		EncodeParams.setMinAmplitude((short) -max_amplitude);
	}

	public static void setMinAvailableAmplitude(int min_available_amplitude) {
		LogUtil.log(TAG, " call setMinAvailableAmplitude(" + min_available_amplitude + ") ");

		Config.minAvailableAmplitude = min_available_amplitude;
	}

	public static void setPlayDelay(int play_delay) {
		Config.playDelay = play_delay;
	}

	/**
	 * Same scaling as setEndLength, e.g. 100 at baudRate 0 gives 184 pre samples.
	 */
	public static void setPreLength(int pre_length) {
		LogUtil.log(TAG, " call setPreLength(" + pre_length + ") ");

		EncodeParams.preLength = pre_length;
		if (baudRate == 0)
			EncodeParams.preSamples = (pre_length * 184 / 100);
		if (baudRate == 3)
			EncodeParams.preSamples = (pre_length * 735 / 100);
	}

	public static void setTimeOut(int timeout) {
		LogUtil.log(TAG, " call setTimeOut(" + timeout + ")");

		Config.timeout = timeout;
	}

	/**
	 * Uses adjustRate 0, which isValidConfig accepts at all three supported sample rates.
	 */
	public static int transCommand(final byte[] bCommand, final int iCmdlen,
			final byte[] resData) {
		LogUtil.log(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		return transCommand(bCommand, iCmdlen, resData, 0, 3000L);
	}

	public static int transCommand(byte[] bCommand, int iCmdlen,
			byte[] resData, int adjustRate) {
		return transCommand(bCommand, iCmdlen, resData, adjustRate, 3000L);
	}

	/**
	 * Returns status when not ready (e.g. -9 before any init, -4 after uninitAudio) and -5 when
	 * the configuration check fails. adjustRate is used only for that check; the exchange itself
	 * uses the stored baudRate. Otherwise the result is the received length, which also bounds the
	 * logged reply.
	 */
	private static synchronized int transCommand(byte[] bCommand, int iCmdlen,
			byte[] resData, int adjustRate, long timeout) {
		LogUtil.log(TAG,
				" call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
		int iReceivedLen = 0;
		if (!isReady()) {
			return status;
		}
		// 检测参数
		if (!isValidConfig(sampleRate, adjustRate)) {
			return -5;
		}
		LogUtil.log(TAG, "send->" + DebugUtil.toHexString(bCommand, bCommand.length));

		iReceivedLen = device.transceive(bCommand, iCmdlen, resData,
				baudRate, 3000);

		LogUtil.log(TAG, "receive->" + DebugUtil.toHexString(resData, iReceivedLen));
		return iReceivedLen;

	}

	/**
	 * Besides stopping audio and zeroing the Modem state, this moves AudioChannel.lastActiveTime
	 * back by Config.timeout; the -4 status then blocks transCommand until initAudio or a
	 * successful changeSampleRate.
	 */
	public static void uninitAudio() {
		LogUtil.log(TAG, " call uninitAudio()");
		if (initialized) {
			LogUtil.log(TAG, "Do uninitSDK!");
			AudioChannel.stop();
			device.state = 0;
			AudioChannel.lastActiveTime = SystemClock.elapsedRealtime()
			- Config.timeout;
			status = -4;
		}
	}

	/**
	 * Clears cmdPrefix and switches WaveSource to mode 1 on the given path, then sends a one-byte
	 * placeholder command so the reply comes from the file. Afterwards it restores the prefix flag
	 * and mode 0, and returns the transCommand result.
	 */
	public static int decodeFromFile(String path, byte[] resData) {
		byte[] EMPTY_BYTES = new byte[1];
		boolean flag = false;
		if(Config.cmdPrefix){
			flag = true;
			Config.cmdPrefix = false;
		}
		
		WaveSource.setFilePath(path);
		WaveSource.setMode(1);
		int result = 0;
		result = transCommand(EMPTY_BYTES, 1, resData);
		if(flag)
			Config.cmdPrefix = true;
		WaveSource.setMode(0);
		return result;
	}

	public static void fixWave(boolean is) {
		LogUtil.log(TAG, " call fixWave("+is+") ");
		Config.fixWave=is;
	}
}
