/*
 * Wraps a single AudioDriver behind static methods. One initSDK overload must get 1 back from
 * driver.init before transCommand will send anything; after that, initSDK calls only switch the
 * baudrate or sample rate. The initialized flag, status code, baudrate and sample rate are static
 * fields shared by every caller. transCommand returns the stored status instead of transmitting
 * whenever it is not 1. Preamble and tail frame counts in EncodeParams are derived from the
 * baudrate field, so that field must be set before they are recomputed. uninitAudio and initAudio
 * close and reopen AudioChannel without clearing the initialized flag.
 */
package com.cylalix.audio.driver.core.IV;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.audio.AudioChannel;
import com.cylalix.audio.driver.core.IV.codec.AudioDriver;
import com.cylalix.audio.driver.core.IV.codec.EncodeParams;
import com.cylalix.audio.driver.core.IV.file.FileUtilsRegistry;
import com.cylalix.audio.driver.core.IV.input.FileInput;
import com.cylalix.audio.driver.core.IV.utils.Config;
import com.cylalix.audio.driver.core.IV.utils.DataUtil;
import com.cylalix.audio.driver.core.IV.utils.LogUtil;
import com.cylalix.audio.driver.core.IV.utils.VersionInfo;

/**
 * 
 * 类名: DovilaApi 类描述:SDK接口类
 * 
 */
public class DovilaApi {

	private static final String TAG = "DovilaApi";
	private static boolean initialized = false;
	/**
	 * Starts at -9, so transCommand returns -9 before any init. It then holds driver.init's
	 * result, becomes 1 after initAudio or a successful reopen, and becomes -4 after uninitAudio
	 * or a failed reopen.
	 */
	private static int status = -9;
	/**
	 * Set only by the three-argument initSDK, and only when its driver.init returns 1.
	 */
	private static boolean batchInitDone = false;
	private static int sampleRate = 44100;
	/**
	 * Only 0 and 3 map to frame counts; any other value leaves the EncodeParams frame counts
	 * untouched.
	 */
	private static int baudrate = 0;
	/**
	 * Built by whichever initSDK runs first, using the sample rate stored at that moment, and
	 * reused afterwards.
	 */
	private static AudioDriver driver = null;

	/**
	 * openCC2511接口 参数(int baudrate)：读卡器波特率
	 */
	public static void initSDK(int baudrate) {
		LogUtil.log(TAG, " call initSDK(" + baudrate + ") ");
		// A non-1 status leaves initialized false, so a later call retries with the same driver.
		// Once initialized, a different baudrate goes to changeBaudrate instead.
		if (!initialized) {
			// Must be stored first, because setEncodePreLength reads this field, not its argument,
			// to choose the 184 or 735 multiplier.
			DovilaApi.baudrate = baudrate;
			setEncodePreLength(baudrate);
			if (driver == null) {
				driver = new AudioDriver(sampleRate);
			}
			status = driver.init(baudrate, sampleRate);
			if (status == 1) {
				initialized = true;
			}
			LogUtil.log(TAG,"init:" + initialized);
		} else if (DovilaApi.baudrate != baudrate) {
			changeBaudrate(baudrate);
		}
	}

	/**
	 * openCC2511接口 参数(int baudrate)：读卡器波特率 参数(int paramSampleRate)：播放频率
	 */
	public static void initSDK(final int baudrate, final int paramSampleRate) {
		LogUtil.log(TAG, " call initSDK(" + baudrate + ","	+ paramSampleRate + ") ");
		try {
			// Waits 100 ms before touching the driver; an interrupt is only printed and the call
			// carries on.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (!initialized) {
			DovilaApi.baudrate = baudrate;
			setEncodePreLength(baudrate);
			// Stored before construction, so a first-time AudioDriver is built with the requested
			// rate.
			DovilaApi.sampleRate = paramSampleRate;
			if (driver == null) {
				driver = new AudioDriver(DovilaApi.sampleRate);
			}
			status = driver.init(baudrate, paramSampleRate);
			if (status == 1) {
				initialized = true;
			}
			LogUtil.log(TAG,"init:" + initialized);
		} else {
			// Baudrate is switched before sample rate; each switch runs only if the value differs,
			// and its boolean result is ignored.
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
			if (DovilaApi.sampleRate != paramSampleRate) {
				changeSampleRate(paramSampleRate);
			}
		}
	}

	/**
	 * openCC2511接口 参数(int sampleRate)：播放频率 参数(int preLength)：前导码长度 参数(int baudrate)：读卡器波特率
	 */
	public static void initSDK(final int sampleRate, final int preLength,
			final int baudrate) {
		LogUtil.log(TAG, " call initSDK(" + sampleRate + "," + preLength + ", "+ baudrate + ") ");
		if (!initialized) {
			// The batch init body is marked done only when driver.init succeeds, so a failed
			// attempt can be retried by a later call with this signature.
			if (!batchInitDone) {
				DovilaApi.sampleRate = sampleRate;
				DovilaApi.baudrate = baudrate;
				if (driver == null) {
					driver = new AudioDriver(DovilaApi.sampleRate);
				}
				// Sets frame counts directly from preLength rather than through
				// setEncodePreLength. For baudrate 0 and preLength 100 this gives preFrames 152
				// and endFrames 184.
				configureFrame(preLength, baudrate);
				status = driver.init(baudrate, sampleRate);
				if (status == 1) {
					batchInitDone = true;
					initialized = true;
				}
				LogUtil.log(TAG,"init:" + initialized);
			}
		} else if (DovilaApi.baudrate != baudrate) {
			// Once initialized, this overload reacts only to a baudrate change; its sampleRate and
			// preLength arguments are ignored.
			changeBaudrate(baudrate);
		}
	}

	public static void uninitAudio() {
		LogUtil.log(TAG, " call uninitAudio()");
		if (initialized) {
			LogUtil.log(TAG, "Do uninitSDK!");
			// Keeps initialized true, so initSDK will not init again; initAudio or
			// changeSampleRate is what brings status back to 1.
			AudioChannel.close();
			driver.state = 0;
			// Backdates the last activity by Config.timeout ms; with a timeout of 3000, the stored
			// time is 3000 ms before now.
			AudioChannel.lastActiveTime =  SystemClock.elapsedRealtime() - Config.timeout;
			// transCommand now returns -4 without sending, until status is 1 again.
			status = -4;
		}
	}

	public static void initAudio() {
		LogUtil.log(TAG, " call initAudio()");
		if (initialized) {
			LogUtil.log(TAG, "Do initSDK!");
			AudioChannel.open();
			status = 1;
		}
	}

	/**
	 * 
	 * 发送命令并获取响应数据
	 * 
	 * @param cmd
	 *            : 命令数据
	 * @return : 返回数据包长度
	 */
	public static int transCommand(byte[] cmd,int cmdLen, byte[] res) {
		LogUtil.log(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		// Frame type 0 passes isSupported at 44100, 22050 and 11025 Hz.
		return transCommand(cmd, cmdLen, res, 0, 3000L);
	}

	/**
	 * 
	 * 以指定波特率发送命令并获取响应数据
	 * 
	 * @param cmd
	 *            : 命令数据
	 * @param cmdLen
	 *            : 命令长度
	 * @param res
	 *            : 响应数据缓冲区
	 * @param baudrate
	 *            : 指定发射的波特率
	 * @return : 返回数据包长度
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] res,int baudrate) {
		// The baudrate argument becomes the frame type: only 0 and 3 pass, and 3 only at 44100 Hz;
		// anything else returns -5.
		return transCommand(cmd, cmdLen, res, baudrate, 3000L);
	}
	
   /**
     * 支持文件decode
     */
	public static int decodeFromFile(String filepath, byte[] res) {
		byte[] cmd = new byte[1];
		// The prefix flag is switched off only during the decode, and is restored only if it was
		// on before.
		boolean tmp = Config.cmdPrefix;
		if (tmp) {
			Config.cmdPrefix = false;
		}
		FileInput.setPath(filepath);
		FileInput.setMode(1);
		// Runs the same ready and support checks, so a file decode still needs status 1.
		int result = transCommand(cmd, 1, res);
		if (tmp) {
			Config.cmdPrefix = true;
		}
		FileInput.setMode(0);
		return result;
	}

	/**
	 * 改变波特率
	 */
	public static synchronized boolean changeBaudrate(int baudrate) {
		boolean result = false;
		LogUtil.log(TAG, " call changeBaudrate(" + baudrate + ")");
		if (driver != null) {
			// The driver receives the current sampleRate. On false, or when no driver exists,
			// nothing stored changes and false is returned.
			if (driver.changeBaudrate(baudrate, sampleRate)) {
				DovilaApi.baudrate = baudrate;
				setEncodePreLength(baudrate);
				result = true;
			}
		}
		return result;
	}

	/**
	 * 唤醒已经sleep的声道
	 * 
	 * @param sampleRate
	 */
	public static synchronized boolean changeSampleRate(int sampleRate) {
		LogUtil.log(TAG, " call changeSampleRate(" + sampleRate + ")");
		// Sets status to -4 first, but only if initialized; otherwise status keeps its old value.
		uninitAudio();
		boolean result = true;
		if (driver != null) {
			// The new rate is kept even if reopen fails, so later isSupported checks use it. The
			// rate is not validated here.
			DovilaApi.sampleRate = sampleRate;
			if (driver.reopen(baudrate, DovilaApi.sampleRate) == 1) {
				status = 1;
			} else {
				result = false;
				status = -4;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 获取Sdk版本
	 */
	public static String getSdkVersion() {
		return VersionInfo.VERSION;
	}

	/**
	 * 按当前波特率重新计算前导与结尾的帧数
	 */
	private static void setEncodePreLength(int baudrate) {
		LogUtil.log(TAG, " call setEncodePreLength(" + baudrate + ") ");
		// The argument is only logged; both setters read the static baudrate field.
		setPreLength(EncodeParams.preLength);
		setEndLength(EncodeParams.endLength);
	}

	/**
	 * 设置前导长度，并按当前波特率换算成帧数
	 */
	public static void setPreLength(int preLength) {
		LogUtil.log(TAG, " call setPreLength(" + preLength + ") ");
		// The length is always stored. Example: 50 gives 50*184/100 = 92 frames at baudrate 0, and
		// 36750/100 = 367 at baudrate 3, since integer division drops the half.
		EncodeParams.preLength = preLength;
		if (baudrate == 0) {
			EncodeParams.preFrames = preLength * 184 / 100;
		} else if (baudrate == 3) {
			EncodeParams.preFrames = preLength * 735 / 100;
		}
	}

	public static void setEndLength(int endLength) {
		LogUtil.log(TAG, " call setEndLength(" + endLength + ") ");
		// endLength 100 gives 184 frames at baudrate 0 and 735 at baudrate 3; other baudrates keep
		// the previous endFrames.
		EncodeParams.endLength = endLength;
		if (baudrate == 0) {
			EncodeParams.endFrames = endLength * 184 / 100;
		} else if (baudrate == 3) {
			EncodeParams.endFrames = endLength * 735 / 100;
		}
	}

	/**
	 * 设置调试模式
	 * @param isDebug
	 */
	public static void debugModel(final boolean isDebug) {
		Config.debug = isDebug;
	}

	/**
	 * 设置打印调试数据
	 * @param isDebug
	 * @param isPrintLog
	 * @param isSaveFile
	 */
	public static void debugModel(final boolean isDebug, final boolean isPrintLog,final boolean isSaveFile) {
		LogUtil.log(TAG, " call debugModel(" + isDebug + "," + isPrintLog + ","+ isSaveFile + ") ");
		Config.debug = isDebug;
		// If both flags are false, no branch runs and saveMode keeps its previous value.
		if (isPrintLog && isSaveFile) {
			Config.saveMode = Config.saveModeBoth;
		} else if (isPrintLog) {
			Config.saveMode = Config.saveModeLog;
		} else if (isSaveFile) {
			Config.saveMode = Config.saveModeFile;
		}
	}
	
	/**
	 * 设置打印调试数据
	 * @param isDebug
	 * @param isPrintLog
	 * @param isSaveFile
	 * @param sourcePath : 输入的音频数据文件
	 */
	public static void debugFile(final boolean is,final boolean isPrintLog,final boolean isSaveFile,boolean isDebug,String sourcePath) {
		LogUtil.log(TAG, " call debugModel(" + is + "," + isPrintLog + ","+ isSaveFile + ","+isDebug+","+sourcePath+") ");
		// Config.debug comes from the first argument; isDebug appears only in the log line.
		Config.debug = is;
		if (isPrintLog && isSaveFile) {
			Config.saveMode = Config.saveModeBoth;
		} else if (isPrintLog) {
			Config.saveMode = Config.saveModeLog;
		} else if (isSaveFile) {
			Config.saveMode = Config.saveModeFile;
		}
		DataUtil.sourcePath = sourcePath;
	}

	/**
	 * 设置播放延时
	 */
	public static void setPlayDelay(int value) {
		Config.playDelay = value;
	}

	/**
	 * 设置读取的超时时间
	 * 
	 * @param timeout
	 *            单位为ms
	 */
	public static void setTimeOut(int timeout) {
		LogUtil.log(TAG, " call setTimeOut(" + timeout + ")");
		// uninitAudio also reads this to backdate AudioChannel.lastActiveTime.
		Config.timeout = timeout;
	}

	/**
	 * 注册文件管理类
	 * 
	 * @param clazz
	 */
	public static void registerFileUtils(Class clazz) {
		LogUtil.log(TAG, " call registerFileUtils(" + clazz + ")");
		FileUtilsRegistry.register(clazz);
	}

	/**
	 * 设置是否使用cmd前缀
	 */
	public static void setCmdPrefix(boolean isPrintCmd) {
		LogUtil.log(TAG, " call setCmdPrefix(" + isPrintCmd + ") ");
		Config.cmdPrefix = isPrintCmd;
	}

	/**
	 * 设置调试数据的保存方式
	 */
	public static void setFileSaveMode(int mode) {
		LogUtil.log(TAG, " call setFileSaveMode(" + mode + ")");
		Config.saveMode = mode;
	}

	/**
	 * 设置是否修正波形
	 */
	public static void fixWave(boolean flag) {
		LogUtil.log(TAG, " call fixWave(" + flag + ") ");
		Config.fixWave = flag;
	}

	/**
	 * 以指定波特率发送命令并获取响应数据
	 * 
	 * @param cmd
	 *            : 命令数据
	 * @param cmdLen
	 *            : 命令长度
	 * @param res
	 *            : 响应数据缓冲区
	 * @param frameType
	 *            : 指定发射的波特率
	 * @param timeout
	 *            : 指定超时时间
	 * @return : 返回数据包长度
	 */
	private synchronized static int transCommand(final byte[] cmd,final int cmdLen, byte[] res, int frameType,long timeout) {
		LogUtil.log(TAG, " call transCommand(byte[] cmd, int cmdLen,"+ "byte[] resBuf, int baudrate, long timeout)");
		if (!isReady()) {
			return status;
		}
		// frameType chooses the check, while the send uses the static baudrate field; unsupported
		// pairs return -5.
		if (!isSupported(sampleRate, frameType)) {
			return -5;
		}
		LogUtil.log(TAG,"send->" + DataUtil.toHexString(cmd, cmd.length));
		// The driver's result is returned unchanged and also limits how many bytes of res are
		// logged.
		int resLen = driver.transmit(cmd, cmdLen, res, baudrate, 3000);
		LogUtil.log(TAG,"receive->" + DataUtil.toHexString(res, resLen));
		return resLen;
	}

	/**
	 * 按前导长度计算两种采样下的前导帧数及结尾帧数
	 */
	private static void configureFrame(int preLength, int baudrate) {
		if (baudrate == 0) {
			// For preLength 100: 184 - 50 + 18 = 152. Odd lengths lose a half to integer division,
			// so 101 also gives 152.
			EncodeParams.lowRatePreFrames = 184 - preLength / 2 + 18;
			// 14700/3675 is exactly 4, so 152 becomes 608.
			EncodeParams.highRatePreFrames = EncodeParams.lowRatePreFrames * 14700 / 3675;
			EncodeParams.preFrames = EncodeParams.lowRatePreFrames;
			EncodeParams.endFrames = 184;
		} else if (baudrate == 3) {
			EncodeParams.highRatePreFrames = 735 - preLength / 2 + 73;
			// For preLength 100: 735 - 50 + 73 = 758, and 758*3675/14700 truncates to 189. Any
			// baudrate other than 0 or 3 changes none of these fields.
			EncodeParams.lowRatePreFrames = EncodeParams.highRatePreFrames * 3675 / 14700;
			EncodeParams.preFrames = EncodeParams.highRatePreFrames;
			EncodeParams.endFrames = 735;
		}
	}

	private static boolean isReady() {
		return status == 1;
	}

	private static boolean isSupported(int sampleRate, int frameType) {
		// Example: frame type 3 at 22050 fails the last clause, so transCommand returns -5.
		return ((frameType == 3 || frameType == 0)&& (sampleRate == 44100|| sampleRate == 22050|| sampleRate == 11025)&& (sampleRate == 44100 || frameType != 3));
	}

	/**
	 * 设置合成音频的绝对零点
	 */
	public static void setAbsZero(boolean isAbsZero) {
		LogUtil.log(TAG, " call setAbsZero(" + isAbsZero + ") ");
		Config.absZero = isAbsZero;
	}

	/**
	 * 设置最小可用振幅
	 * 
	 * @param blankWaveSize
	 */
	public static void setMinAvailableAmplitude(int blankWaveSize) {
		LogUtil.log(TAG, " call setMinAvailableAmplitude(" + blankWaveSize + ") ");
		Config.minAvailableAmplitude = blankWaveSize;
	}
	
	
	/**
	 * 设置AudioTrack播放的buffer参数
	 * @param bufferSize
	 */
	public static void setInitBufferArgs(int bufferSize){
		LogUtil.log(TAG, " call setInitBufferArgs(" + bufferSize + ") ");
		Config.initBufferArgs=bufferSize;
	}

	/**
	 * 设置AudioTrack的buffer参数
	 * @param trackBufferSize
	 */
	public static void setInitTrackBufferArgs(int trackBufferSize){
		LogUtil.log(TAG, " call setInitTrackBufferArgs(" + trackBufferSize + ") ");
		Config.initTrackBufferArgs=trackBufferSize;
	}
	
	
	/**
	 * 设置最大振幅，最小振幅取其相反数
	 * @param amplitude
	 */
	public static void setMaxAmplitude(int amplitude){
		LogUtil.log(TAG, " call setMaxAmplitude(" + amplitude + ") ");
    	// The short casts wrap: 32767 gives max 32767 and min -32767, while 40000 gives max -25536
    	// and min 25536.
    	EncodeParams.setMaxAmplitude((short)amplitude);
		EncodeParams.setMinAmplitude((short)-amplitude);
	}
	
}
