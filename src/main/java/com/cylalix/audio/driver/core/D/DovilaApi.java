/*
 * Static front end that hands byte commands to one shared CoreDriver and returns its reply in a
 * caller-supplied buffer. A caller first runs an initSDK overload, which creates the driver on
 * first use, runs its init and records the result in status. transCommand reaches the device only
 * while status is 1 and otherwise returns the stored code. Baud rate and sample rate sit in static
 * fields read by every method; the length setters turn byte counts into FrameConfig millisecond
 * values from the stored baud, so that field must be set first. The remaining setters write tuning
 * and debug values straight into DebugConfig and FrameConfig.
 */
package com.cylalix.audio.driver.core.D;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.D.audio.AudioSession;
import com.cylalix.audio.driver.core.D.device.CoreDriver;
import com.cylalix.audio.driver.core.D.device.FrameConfig;
import com.cylalix.audio.driver.core.D.filedecode.FileDecodeHelper;
import com.cylalix.audio.driver.core.D.fileutils.FileUtilsRegistry;
import com.cylalix.audio.driver.core.D.util.DebugConfig;
import com.cylalix.audio.driver.core.D.util.HexFormatter;
import com.cylalix.audio.driver.core.D.util.Logger;
import com.cylalix.audio.driver.core.D.util.SdkVersionInfo;

public class DovilaApi {

    private static final String TAG = "DovilaApi";
    /**
     * Becomes true once device.init returns 1 and is never cleared here. While it is false,
     * initSDK retries, and uninitAudio and initAudio do nothing.
     */
    private static boolean initialized = false;
    /**
     * State code: -9 before any init, then the init result, 1 when ready, and -4 after uninitAudio
     * or a failed sample-rate change. transCommand returns it whenever it is not 1.
     */
    private static int status = -9;
    /**
     * Set, together with initialized, only when the three-argument initSDK succeeds.
     */
    private static boolean configLocked = false;
    /**
     * Rate used by initSDK(int) and when the driver is created; isValidConfig also checks it.
     */
    private static int sampleRate = 44100;
    /**
     * The length setters act only on 0 or 3; any other value leaves the millisecond fields as they
     * were.
     */
    private static int baudRate = 0;
    /**
     * Created by the first initSDK call and reused afterwards. While it is null, both change
     * methods return false.
     */
    private static CoreDriver device = null;

    /**
     * Sends the current PRE_LENGTH and END_LENGTH back through their setters so the millisecond
     * values are recomputed for the stored baudRate. The parameter is only logged, so the field
     * must be updated before this call.
     */
    private static void setEncodePreLength(int baudRate) {
        Logger.log(TAG, " call setEncodePreLength(" + baudRate + ") ");
        setPreLength(FrameConfig.PRE_LENGTH);
        setEndLength(FrameConfig.END_LENGTH);
    }

    /**
     * Subtracts half of userDefinedMs from a fixed base. Baud 0, 100 ms: 184 - 50 + 18 = 152, and
     * _F = 152 * 14700 / 3675 = 608. Baud 3, 100 ms: _F = 735 - 50 + 73 = 758, and the short value
     * is 758 * 3675 / 14700 = 189 after integer truncation. PRE_SECTION_MS takes the short value
     * for baud 0 and _F for baud 3; any other baud changes nothing.
     */
    private static void configureFrameLengths(int userDefinedMs, int baudRate) {
        if(baudRate==0){
            FrameConfig.PRE_SECTION_MS_D_375 = 184 - userDefinedMs / 2 + 18;
            FrameConfig.PRE_SECTION_MS_D_375_F = FrameConfig.PRE_SECTION_MS_D_375 * 14700 / 3675;
            FrameConfig.PRE_SECTION_MS = FrameConfig.PRE_SECTION_MS_D_375;
            FrameConfig.AFTER_SECTION_MS = 184;
        } else if(baudRate==3){
            FrameConfig.PRE_SECTION_MS_D_375_F = 735 - userDefinedMs / 2 + 73;
            FrameConfig.PRE_SECTION_MS_D_375 = FrameConfig.PRE_SECTION_MS_D_375_F * 3675 / 14700;
            FrameConfig.PRE_SECTION_MS = FrameConfig.PRE_SECTION_MS_D_375_F;
            FrameConfig.AFTER_SECTION_MS = 735;
        }
    }

    public static void setTimeStamp(long timeStamp) {
        DebugConfig.timeStamp = timeStamp;
    }

    public static void setEnableFlag(boolean enableFlag) {
        DebugConfig.enableFlag = enableFlag;
    }

    private static boolean isReady() {
        // Only status 1 counts as ready; every other code, including the starting -9, blocks
        // commands.
        return status == 1;
    }

    // 仅支持波特率0/3；采样率44100/22050/11025，波特率3只支持44100
    private static boolean isValidConfig(int sampleRate, int baudRate) {
        // Passes baud 0 at 44100, 22050 or 11025, and baud 3 only at 44100. Example: (22050, 3)
        // fails the last clause, and (48000, 0) fails the middle one.
        return (baudRate == 3 || baudRate == 0) &&
               (sampleRate == 44100 ||sampleRate == 22050 || sampleRate == 11025) &&
               (sampleRate == 44100 || baudRate != 3)
        		;
    }

    /**
     * Static synchronized, so it shares the class lock with changeSampleRate and the private
     * transCommand and cannot run in the middle of a command. Returns false and changes nothing if
     * there is no device or the device rejects the baud at the current sample rate.
     */
    public static synchronized boolean changeBaudrate(int baudRate) {
        Logger.log(TAG, " call changeBaudrate(" + baudRate + ")");
        boolean result = false;
        if (device != null) {
            if (device.changeBaudrate(baudRate, sampleRate)) {
                // The field is written before setEncodePreLength runs, because the setters read it
                // to choose 184 or 735 per 100 bytes.
                DovilaApi.baudRate = baudRate;
                setEncodePreLength(baudRate);
                result = true;
            }
        }
        return result;
    }

    /**
     * Stops audio through uninitAudio first, which leaves status at -4 once initialized, then
     * re-inits the device at the new rate. Status ends at 1 on success or -4 on failure; with no
     * device the rate is not stored.
     */
    public static synchronized boolean changeSampleRate(int rate) {
        Logger.log(TAG, " call changeSampleRate(" + rate + ")");
        boolean result = false;
        uninitAudio();
        if (device != null) {
            // Stored before the device call, so the new rate stays in the field even when the
            // device reports failure.
            sampleRate = rate;
            int initStatus = device.changeSampleRate(baudRate, sampleRate);
            if (initStatus == 1) {
                DovilaApi.status = 1;
                result = true;
            } else {
                DovilaApi.status = -4;
            }
        }
        return result;
    }

    //Logger控制
    @SuppressWarnings("unused")
    public static void debugModel(boolean status) {
        // Only flips the debug flag; fileSaveMode is left as it is.
        DebugConfig.debug = status;
    }

    /** 调试模式 args: 调试模式开关，保存模式开关，文件名称 */
    @SuppressWarnings("unused")
    public static void debugFile(boolean status, boolean enableFileSize, boolean enableByteSize,
                                 boolean enableFilterArg, String fileName) {
        // Both size flags give SAVE_MODE_ALL, and either one alone gives its own mode. With
        // neither set, fileSaveMode keeps its previous value while the debug flag and file name
        // are still written.
        Logger.log(TAG, " call debugModel(" + status + "," + enableFileSize + "," + enableByteSize + "," + enableFilterArg + "," + fileName + ") ");
        DebugConfig.debug = status;
        if (enableFileSize && enableByteSize) {
            DebugConfig.fileSaveMode = DebugConfig.SAVE_MODE_ALL;
        } else if (enableFileSize) {
            DebugConfig.fileSaveMode = DebugConfig.SAVE_MODE_FILE;
        } else if (enableByteSize) {
            DebugConfig.fileSaveMode = DebugConfig.SAVE_MODE_ORIGIN_DATA;
        }
        HexFormatter.fileName = fileName;
    }

    @SuppressWarnings("unused")
    public static void debugModel(boolean status, boolean enableFileSave, boolean enableSaveOriginData) {
        // Chooses the save mode as debugFile does, but leaves the file name unchanged.
        Logger.log(TAG, " call debugModel(" + status + "," + enableFileSave + "," + enableSaveOriginData + ") ");
        DebugConfig.debug = status;
        if(enableFileSave && enableSaveOriginData){
            DebugConfig.fileSaveMode = DebugConfig.SAVE_MODE_ALL;
        } else if(enableFileSave){
            DebugConfig.fileSaveMode = DebugConfig.SAVE_MODE_FILE;
        } else if(enableSaveOriginData){
            DebugConfig.fileSaveMode = DebugConfig.SAVE_MODE_ORIGIN_DATA;
        }
    }

    /**
     * 初始化 args: 载波波特率
     */
    public static void initSDK(int baudRate) {
        // Inits at the stored sampleRate, which is 44100 unless an earlier call changed it. On
        // failure initialized stays false, so a later call retries. After success, a call only
        // switches baud, and only when the value differs.
        Logger.log(TAG, " call initSDK(" + baudRate + ") ");
        if (!initialized) {
            DovilaApi.baudRate = baudRate;
            setEncodePreLength(baudRate);
            if (device == null) {
                device = new CoreDriver(sampleRate);
            }
            status = device.init(baudRate, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Logger.log(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudRate != baudRate) {
                changeBaudrate(baudRate);
            }
        }
    }

    /**
     * Before a successful init it stores both values and inits with them. Afterwards it applies
     * any differing baud or rate through the change methods, and a rate change restarts audio.
     */
    public static void initSDK(int baudRate, int sampleRate) {
        Logger.log(TAG, " call initSDK(" + baudRate + "," + sampleRate + ") ");
        try {
            // A fixed 100 ms pause before anything else; an interrupt is printed and the call
            // carries on.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        if (!initialized) {
            DovilaApi.baudRate = baudRate;
            setEncodePreLength(baudRate);
            DovilaApi.sampleRate = sampleRate;
            if (device == null) {
                device = new CoreDriver(DovilaApi.sampleRate);
            }
            status = device.init(baudRate, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Logger.log(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudRate != baudRate) {
                changeBaudrate(baudRate);
            }
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate(sampleRate);
            }
        }
    }

    /**
     * Runs until an init succeeds; configLocked is set only then. This overload also stores
     * baudRate.
     */
    public static void initSDK(int sampleRate, int userDefinedMs, int baudRate) {
        Logger.log(TAG, " call initSDK(" + sampleRate + "," + userDefinedMs + ", " + baudRate + ") ");
        if (!initialized) {
            if (!configLocked) {
                DovilaApi.sampleRate = sampleRate;
                DovilaApi.baudRate = baudRate;
                if (device == null) {
                    device = new CoreDriver(DovilaApi.sampleRate);
                }
                // Section lengths come from userDefinedMs here instead of from PRE_LENGTH and
                // END_LENGTH. For baud 0 or 3, earlier setPreLength or setEndLength results are
                // overwritten.
                configureFrameLengths(userDefinedMs, baudRate);
                status = device.init(baudRate, sampleRate);
                if (status == 1) {
                    configLocked = true;//防止再次调用此方法进行配置
                    initialized = true;
                }
                Logger.log(TAG, "init:" + initialized);
            }
        } else {
            // After init only the baud can change; a different sampleRate or userDefinedMs is
            // ignored.
            if (DovilaApi.baudRate != baudRate) {
                changeBaudrate(baudRate);
            }
        }
    }

    public static void registerFileUtils(Class<?> classObj) {
        Logger.log(TAG, " call registerFileUtils(" + classObj + ")");
        FileUtilsRegistry.register(classObj);
    }

    /**
     * 断开audiotrack
     */
    public static void uninitAudio() {
        Logger.log(TAG, " call uninitAudio()");
        // Does nothing before a successful init. It leaves initialized set so that initAudio can
        // start the session again.
        if (initialized) {
            Logger.log(TAG, "Do uninitSDK!");
            AudioSession.stop();
            // device is non-null here, since initialized is set only after the driver has been
            // created.
            device.state = 0;
            // Moves lastStopTime back by the configured timeout, so it reads as if the stop
            // happened one full timeout ago.
            AudioSession.lastStopTime = SystemClock.elapsedRealtime()
                    - DebugConfig.timeOut;
            // Makes transCommand return -4 until initAudio runs.
            DovilaApi.status = -4;
        }
    }

    /**
     * 初始化AUdio
     */
    public static void initAudio() {
        Logger.log(TAG, " call initAudio()");
        // Marks the API ready as soon as AudioSession.start returns; no device result is checked.
        if (initialized) {
            Logger.log(TAG, "Do initSDK!");
            AudioSession.start();
            DovilaApi.status = 1;
        }
    }

    @SuppressWarnings("unused")
    public static void setCmdPrefix(boolean status) {
        Logger.log(TAG, " call setCmdPrefix(" + status + ") ");
        DebugConfig.cmdPrefix = status;
    }

    /**
     * 设置超时时间
     */
    public static void setTimeOut(int timeOut) {
        Logger.log(TAG, " call setTimeOut(" + timeOut + ")");
        DebugConfig.timeOut = timeOut;

    }

    /**
     * 设置播放Cmd后的静音长度
     */
    @SuppressWarnings("unused")
    public static void setEndLength(int byteCount) {
        // Converts a byte count to milliseconds at 184 per 100 bytes for baud 0 or 735 for baud 3.
        // Example: 50 bytes gives 92, or 36750 / 100 = 367 after truncation. Any other baud keeps
        // the old AFTER_SECTION_MS.
        Logger.log(TAG, " call setEndLength(" + byteCount + ") ");
        FrameConfig.END_LENGTH = byteCount;
        if (baudRate == 0) {
            FrameConfig.AFTER_SECTION_MS = byteCount * 184 / 100;
        } else if (baudRate == 3) {
            FrameConfig.AFTER_SECTION_MS =  byteCount * 735 / 100;
        }
    }

    /**
     * 设置分配buffer参数
     */
    public static void setInitBufferArgs(int bufferArg) {
        Logger.log(TAG, " call setInitBufferArgs(" + bufferArg + ") ");
        DebugConfig.initBufferArgs = bufferArg;
    }

    /**
     * 设置AudioTrack的buffer参数
     */
    public static void setInitTrackBufferArgs(int trackBufferArg) {
        Logger.log(TAG, " call setInitTrackBufferArgs(" + trackBufferArg + ") ");
        DebugConfig.initTrackBufferArgs = trackBufferArg;
    }

    public static void setPlayDelay(int delayMs) {
        DebugConfig.playDelay = delayMs;
    }

    /**
     * 设置最低可用幅度
     */
    public static void setMinAvailableAmplitude(int minAvailableLevel) {
        Logger.log(TAG, " call setMinAvailableAmplitude(" + minAvailableLevel + ") ");
        DebugConfig.minAvailableAmplitude = minAvailableLevel;
    }

    public static int getMinAvailableAmplitude() {
        return DebugConfig.minAvailableAmplitude;
    }

    /**
     * 设置绝对值0
     */
    public static void setAbsZero(boolean status) {
        Logger.log(TAG, " call setAbsZero(" + status + ") ");
        DebugConfig.absZero = status;
    }

    /** 设置amplitude参数 */
    public static void setMaxAmplitude(int normalWaveMaxAmplitude) {
        // Writes a symmetric range. The short cast keeps the low 16 bits, so 40000 gives a max of
        // -25536 and a min of 25536.
        Logger.log(TAG, " call setMaxAmplitude(" + normalWaveMaxAmplitude + ") ");
        FrameConfig.setMaxAmplitude((short) normalWaveMaxAmplitude);
        FrameConfig.setMinAmplitude((short) -normalWaveMaxAmplitude);
    }

    /**
     * 设置播放Cmd前的静音长度
     */
    public static void setPreLength(int byteCount) {
        // Same conversion as setEndLength, applied to PRE_SECTION_MS: 100 bytes gives 184 at baud
        // 0 or 735 at baud 3.
        Logger.log(TAG, " call setPreLength(" + byteCount + ") ");
        FrameConfig.PRE_LENGTH = byteCount;
        if (baudRate == 0) {
            FrameConfig.PRE_SECTION_MS = byteCount * 184 / 100;
        } else if (baudRate == 3) {
            FrameConfig.PRE_SECTION_MS = byteCount * 735 / 100;
        }
    }

    /**
     * 设置是否修复波形
     */
    public static void fixWave(boolean status) {
        Logger.log(TAG, " call fixWave(" + status + ") ");
        DebugConfig.fixWave = status;
    }

    /**
     * 设置解码文件保存的模式
     */
    @SuppressWarnings("unused")
    public static void setFileSaveMode(int mode) {
        Logger.log(TAG, " call setFileSaveMode(" + mode + ")");
        DebugConfig.fileSaveMode = mode;
    }

    /**
     * Default entry point: mode 0 and a 3000 ms timeout.
     */
    public static int transCommand(byte[] cmd, int length, byte[] resultBytes) {
        Logger.log(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(cmd, length, resultBytes,0,3000L);
    }

    public static int transCommand(byte[] cmd, int length, byte[] resultBytes, int mode){
        return transCommand(cmd, length, resultBytes,mode,3000L);
    }

    /**
     * Returns the stored status if not ready, -5 if mode and sampleRate fail isValidConfig, and
     * otherwise the device result. The device receives the stored baudRate, not mode, and 3000 as
     * its last argument.
     */
    private static synchronized int transCommand(byte[] cmd, int length, byte[] resultBytes, int mode, long waitTimeout){
        Logger.log(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        int ret = 0;
        //used for check state
        if (!isReady()) {
            ret = status;
        } else {
            if(isValidConfig(sampleRate, mode)) {
                Logger.log(TAG, "send->" + HexFormatter.toHexString(cmd, cmd.length));
                ret = device.transCommand(cmd, length, resultBytes, baudRate, 3000);
                // ret is also the number of reply bytes that get formatted, which is why the
                // status codes never reach this line.
                Logger.log(TAG, "receive->" + HexFormatter.toHexString(resultBytes, ret));
            } else {
                ret = -5;
            }
        }
        return ret;
    }

    /**
     * 从文件解码
     */
    public static int decodeFromFile(String srcFile, byte[] destFile) {
        // Points FileDecodeHelper at the source path in mode 1, then runs a default transCommand
        // with a one-byte zero command. The decoded bytes land in destFile, and transCommand's
        // result is returned as it stands.
        byte[] cmd = new byte[1];
        // 解码期间暂时关闭命令前缀，结束后恢复
        boolean hasPrefix = false;
        if (DebugConfig.cmdPrefix) {
            DebugConfig.cmdPrefix = false;
            hasPrefix = true;
        }
        FileDecodeHelper.setFilePath(srcFile);
        FileDecodeHelper.setMode(1);
        int ret = transCommand(cmd, cmd.length, destFile);
        if (hasPrefix) {
            DebugConfig.cmdPrefix = true;
        }
        // Reset to 0 only after the prefix flag has been restored.
        FileDecodeHelper.setMode(0);
        return ret;
    }

    /**
     * SDK版本获取接口
     */
    public static String getSdkVersion() {
        // Reads the constant from SdkVersionInfo rather than returning a literal.
        return SdkVersionInfo.VERSION;
    }

}
