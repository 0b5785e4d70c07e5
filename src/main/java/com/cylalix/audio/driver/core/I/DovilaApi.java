/*
 * Static front end that passes byte commands to one shared CoreDriverV2 and writes its reply into
 * a caller buffer. One of the initSDK overloads must succeed first: it creates the driver on first
 * use, runs init and keeps the result in status. Only status 1 lets transCommand reach the device;
 * any other code is returned as is. Baud and sample rate are static fields shared by every method,
 * and the length setters turn byte counts into FrameConfigV2 milliseconds using the stored baud.
 * uninitAudio and initAudio stop and restart AudioSessionV2, moving status between -4 and 1.
 */
package com.cylalix.audio.driver.core.I;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.I.audio.AudioSessionV2;
import com.cylalix.audio.driver.core.I.device.CoreDriverV2;
import com.cylalix.audio.driver.core.I.device.FrameConfigV2;
import com.cylalix.audio.driver.core.I.filedecode.FileDecodeHelperV2;
import com.cylalix.audio.driver.core.I.fileutils.FileUtilsRegistryV2;
import com.cylalix.audio.driver.core.I.util.DebugConfigV2;
import com.cylalix.audio.driver.core.I.util.HexFormatterV2;
import com.cylalix.audio.driver.core.I.util.LoggerV2;

public class DovilaApi {

    private static final String TAG = "DovilaApi";
    /**
     * Set once device.init returns 1 and never cleared here. Until then initSDK keeps retrying,
     * and the audio start and stop methods are no-ops.
     */
    private static boolean initialized = false;
    /**
     * -9 before init, then the init result, 1 when ready, and -4 after a stop or a failed rate
     * change. transCommand hands back any value other than 1.
     */
    private static int status = -9;
    /**
     * Set together with initialized, and only by the three-argument initSDK.
     */
    private static boolean configLocked = false;
    /**
     * Default rate, used whenever initSDK is not given one and checked by isValidConfig.
     */
    private static int sampleRate = 44100;
    /**
     * Only 0 and 3 change the millisecond lengths in the setters below.
     */
    private static int baudRate = 0;
    /**
     * Built lazily by the first initSDK call. While it is null, the change methods return false.
     */
    private static CoreDriverV2 device = null;

    /**
     * Recomputes PRE_SECTION_MS and AFTER_SECTION_MS for the stored baud by passing the current
     * byte lengths back through their setters. The argument is only logged, so DovilaApi.baudRate
     * must already hold the new value.
     */
    private static void setEncodePreLength3(int baudRate) {
        LoggerV2.log(TAG, " call setEncodePreLength(" + baudRate + ") ");
        setPreLength(FrameConfigV2.PRE_LENGTH);
        setEndLength(FrameConfigV2.END_LENGTH);
    }

    /**
     * Half of userDefinedMs is taken off a base. Baud 0 with 60 ms: 184 - 30 + 18 = 172, and _F =
     * 172 * 4 = 688. Baud 3 with 60 ms: _F = 735 - 30 + 73 = 778, and 778 * 3675 / 14700 = 194
     * after truncation. PRE_SECTION_MS is the short value at baud 0 and _F at baud 3.
     */
    private static void configureFrameLengths(int userDefinedMs, int baudRate) {
        if(baudRate==0){
            FrameConfigV2.PRE_SECTION_MS_D_375 = 184 - userDefinedMs / 2 + 18;
            FrameConfigV2.PRE_SECTION_MS_D_375_F = FrameConfigV2.PRE_SECTION_MS_D_375 * 14700 / 3675;
            FrameConfigV2.PRE_SECTION_MS = FrameConfigV2.PRE_SECTION_MS_D_375;
            FrameConfigV2.AFTER_SECTION_MS = 184;
        } else if(baudRate==3){
            FrameConfigV2.PRE_SECTION_MS_D_375_F = 735 - userDefinedMs / 2 + 73;
            FrameConfigV2.PRE_SECTION_MS_D_375 = FrameConfigV2.PRE_SECTION_MS_D_375_F * 3675 / 14700;
            FrameConfigV2.PRE_SECTION_MS = FrameConfigV2.PRE_SECTION_MS_D_375_F;
            FrameConfigV2.AFTER_SECTION_MS = 735;
        }
    }

    private static boolean isReady() {
        // Ready means exactly status 1.
        return status == 1;
    }

    // 仅支持波特率0/3；采样率44100/22050/11025，波特率3只支持44100
    private static boolean isValidConfig(int sampleRate, int baudRate) {
        // Baud 0 is accepted at 44100, 22050 or 11025; baud 3 only at 44100. Example: (11025, 3)
        // is rejected, while (11025, 0) passes.
        return (baudRate == 3 || baudRate == 0) &&
               (sampleRate == 44100 ||sampleRate == 22050 || sampleRate == 11025) &&
               (sampleRate == 44100 || baudRate != 3)
        		;
    }

    /**
     * Class-level lock shared with changeSampleRate and the private transCommand. State changes
     * only when a device exists and accepts the baud at the current rate.
     */
    public static synchronized boolean changeBaudrate(int baudRate) {
        LoggerV2.log(TAG, " call changeBaudrate(" + baudRate + ")");
        boolean result = false;
        if (device != null) {
            if (device.changeBaudrate(baudRate, sampleRate)) {
                // Updated before the length recompute, which reads this field.
                DovilaApi.baudRate = baudRate;
                setEncodePreLength3(baudRate);
                result = true;
            }
        }
        return result;
    }

    /**
     * Stops audio first, which leaves status -4 once initialized, then re-inits the device at the
     * new rate. Status becomes 1 or -4 from the device result; with no device, nothing but the
     * stop happens.
     */
    public static synchronized boolean changeSampleRate(int rate) {
        LoggerV2.log(TAG, " call changeSampleRate(" + rate + ")");
        boolean result = false;
        uninitAudio();
        if (device != null) {
            // Kept even when the device call then fails.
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

    //LoggerV2控制
    @SuppressWarnings("unused")
    public static void debugModel(boolean status) {
        // Only the debug flag changes; the save mode is untouched.
        DebugConfigV2.debug = status;
    }

    /** 调试模式 args: 调试模式开关，保存模式开关，文件名称 */
    @SuppressWarnings("unused")
    public static void debugFile(boolean status, boolean enableFileSize, boolean enableByteSize,
                                 boolean enableFilterArg, String fileName) {
        LoggerV2.log(TAG, " call debugModel(" + status + "," + enableFileSize + "," + enableByteSize + "," + enableFilterArg + "," + fileName + ") ");
        // Both size flags select SAVE_MODE_ALL, and one alone selects its own mode. If neither is
        // set, the previous save mode stays.
        DebugConfigV2.debug = status;
        if (enableFileSize && enableByteSize) {
            DebugConfigV2.fileSaveMode = DebugConfigV2.SAVE_MODE_ALL;
        } else if (enableFileSize) {
            DebugConfigV2.fileSaveMode = DebugConfigV2.SAVE_MODE_FILE;
        } else if (enableByteSize) {
            DebugConfigV2.fileSaveMode = DebugConfigV2.SAVE_MODE_ORIGIN_DATA;
        }
        HexFormatterV2.fileName = fileName;
    }

    @SuppressWarnings("unused")
    public static void debugModel(boolean status, boolean enableFileSave, boolean enableSaveOriginData) {
        LoggerV2.log(TAG, " call debugModel(" + status + "," + enableFileSave + "," + enableSaveOriginData + ") ");
        // Same mode choice as debugFile, without the file name.
        DebugConfigV2.debug = status;
        if(enableFileSave && enableSaveOriginData){
            DebugConfigV2.fileSaveMode = DebugConfigV2.SAVE_MODE_ALL;
        } else if(enableFileSave){
            DebugConfigV2.fileSaveMode = DebugConfigV2.SAVE_MODE_FILE;
        } else if(enableSaveOriginData){
            DebugConfigV2.fileSaveMode = DebugConfigV2.SAVE_MODE_ORIGIN_DATA;
        }
    }

    /**
     * 初始化 args: 载波波特率
     */
    public static void initSDK(int baudRate) {
        LoggerV2.log(TAG, " call initSDK(" + baudRate + ") ");
        // Inits at the stored sampleRate. A failed init leaves initialized false, so the next call
        // tries again. Once initialized, only a differing baud is applied.
        if (!initialized) {
            DovilaApi.baudRate = baudRate;
            setEncodePreLength3(baudRate);
            if (device == null) {
                device = new CoreDriverV2(sampleRate);
            }
            status = device.init(baudRate, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            LoggerV2.log(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudRate != baudRate) {
                changeBaudrate(baudRate);
            }
        }
    }

    public static void initSDK(int baudRate, int sampleRate) {
        LoggerV2.log(TAG, " call initSDK(" + baudRate + "," + sampleRate + ") ");
        try {
            // 100 ms pause before any work; an interrupt is printed and ignored.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // The first successful call stores both values. Later calls route a differing baud or rate
        // through the change methods, and a rate change stops audio.
        if (!initialized) {
            DovilaApi.baudRate = baudRate;
            setEncodePreLength3(baudRate);
            DovilaApi.sampleRate = sampleRate;
            if (device == null) {
                device = new CoreDriverV2(DovilaApi.sampleRate);
            }
            status = device.init(baudRate, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            LoggerV2.log(TAG, "init:" + initialized);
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
     * Runs until an init succeeds; configLocked is set only then.
     */
    public static void initSDK(int sampleRate, int userDefinedMs, int baudRate) {
        LoggerV2.log(TAG, " call initSDK(" + sampleRate + "," + userDefinedMs + ", " + baudRate + ") ");
        if (!initialized) {
            if (!configLocked) {
                DovilaApi.baudRate = baudRate;
                DovilaApi.sampleRate = sampleRate;
                if (device == null) {
                    device = new CoreDriverV2(DovilaApi.sampleRate);
                }
                // Replaces the byte-count-based section lengths with values derived from
                // userDefinedMs for baud 0 or 3.
                configureFrameLengths(userDefinedMs, baudRate);
                status = device.init(baudRate, sampleRate);
                if (status == 1) {
                    configLocked = true;//防止再次调用此方法进行配置
                    initialized = true;
                }
                LoggerV2.log(TAG, "init:" + initialized);
            }
        } else {
            // Once initialized, sampleRate and userDefinedMs from this overload are ignored; only
            // the baud may change.
            if (DovilaApi.baudRate != baudRate) {
                changeBaudrate(baudRate);
            }
        }
    }

    public static void registerFileUtils(Class<?> classObj) {
        LoggerV2.log(TAG, " call registerFileUtils(" + classObj + ")");
        FileUtilsRegistryV2.register(classObj);
    }

    /**
     * 断开audiotrack
     */
    public static void uninitAudio() {
        LoggerV2.log(TAG, " call uninitAudio()");
        // No effect before init. initialized stays true so initAudio can resume.
        if (initialized) {
            LoggerV2.log(TAG, "Do uninitSDK!");
            AudioSessionV2.stop();
            // Safe to dereference, because initialized implies the driver was created.
            device.state = 0;
            // lastStopTime is set one full timeout in the past.
            AudioSessionV2.lastStopTime = SystemClock.elapsedRealtime()
                    - DebugConfigV2.timeOut;
            // Commands now return -4 until initAudio sets status back to 1.
            DovilaApi.status = -4;
        }
    }

    /**
     * 初始化AUdio
     */
    public static void initAudio() {
        LoggerV2.log(TAG, " call initAudio()");
        // Status is set to 1 once start returns, with no device check.
        if (initialized) {
            LoggerV2.log(TAG, "Do initSDK!");
            AudioSessionV2.start();
            DovilaApi.status = 1;
        }
    }

    @SuppressWarnings("unused")
    public static void setCmdPrefix(boolean status) {
        LoggerV2.log(TAG, " call setCmdPrefix(" + status + ") ");
        DebugConfigV2.cmdPrefix = status;
    }

    /**
     * 设置超时时间
     */
    public static void setTimeOut(int timeOut) {
        LoggerV2.log(TAG, " call setTimeOut(" + timeOut + ")");
        DebugConfigV2.timeOut = timeOut;
    }

    /**
     * 设置播放Cmd后的静音长度
     */
    @SuppressWarnings("unused")
    public static void setEndLength(int byteCount) {
        // 184 ms per 100 bytes at baud 0, 735 at baud 3. Example: 20 bytes gives 36 (3680 / 100)
        // or 147. Other bauds keep the previous value.
        LoggerV2.log(TAG, " call setEndLength(" + byteCount + ") ");
        FrameConfigV2.END_LENGTH = byteCount;
        if (baudRate == 0) {
            FrameConfigV2.AFTER_SECTION_MS = byteCount * 184 / 100;
        } else if (baudRate == 3) {
            FrameConfigV2.AFTER_SECTION_MS =  byteCount * 735 / 100;
        }
    }

    /**
     * 设置分配buffer参数
     */
    public static void setInitBufferArgs(int bufferArg) {
        LoggerV2.log(TAG, " call setInitBufferArgs(" + bufferArg + ") ");
        DebugConfigV2.initBufferArgs = bufferArg;
    }

    /**
     * 设置AudioTrack的buffer参数
     */
    public static void setInitTrackBufferArgs(int trackBufferArg) {
        LoggerV2.log(TAG, " call setInitTrackBufferArgs(" + trackBufferArg + ") ");
        DebugConfigV2.initTrackBufferArgs = trackBufferArg;
    }

    public static void setPlayDelay(int delayMs) {
        DebugConfigV2.playDelay = delayMs;
    }

    /**
     * 设置最低可用幅度
     */
    public static void setMinAvailableAmplitude(int minAvailableLevel) {
        LoggerV2.log(TAG, " call setMinAvailableAmplitude(" + minAvailableLevel + ") ");
        DebugConfigV2.minAvailableAmplitude = minAvailableLevel;
    }

    /**
     * 设置绝对值0
     */
    public static void setAbsZero(boolean status) {
        LoggerV2.log(TAG, " call setAbsZero(" + status + ") ");
        DebugConfigV2.absZero = status;
    }

    /** 设置amplitude参数 */
    public static void setMaxAmplitude(int normalWaveMaxAmplitude) {
        LoggerV2.log(TAG, " call setMaxAmplitude(" + normalWaveMaxAmplitude + ") ");
        // The short cast keeps 16 bits: 40000 stores -25536 as the max and 25536 as the min.
        FrameConfigV2.setMaxAmplitude((short) normalWaveMaxAmplitude);
        FrameConfigV2.setMinAmplitude((short) -normalWaveMaxAmplitude);
    }

    /**
     * 设置播放Cmd前的静音长度
     */
    public static void setPreLength(int byteCount) {
        // PRE_SECTION_MS uses the same scale as setEndLength, e.g. 10 bytes gives 18 at baud 0 or
        // 73 at baud 3.
        LoggerV2.log(TAG, " call setPreLength(" + byteCount + ") ");
        FrameConfigV2.PRE_LENGTH = byteCount;
        if (baudRate == 0) {
            FrameConfigV2.PRE_SECTION_MS = byteCount * 184 / 100;
        } else if (baudRate == 3) {
            FrameConfigV2.PRE_SECTION_MS = byteCount * 735 / 100;
        }
    }

    /**
     * 设置是否修复波形
     */
    public static void fixWave(boolean status) {
        LoggerV2.log(TAG, " call fixWave(" + status + ") ");
        DebugConfigV2.fixWave = status;
    }

    /**
     * 设置解码文件保存的模式
     */
    @SuppressWarnings("unused")
    public static void setFileSaveMode(int mode) {
        LoggerV2.log(TAG, " call setFileSaveMode(" + mode + ")");
        DebugConfigV2.fileSaveMode = mode;
    }

    /**
     * Uses mode 0 and a 3000 ms timeout.
     */
    public static int transCommand(byte[] cmd, int length, byte[] resultBytes) {
        LoggerV2.log(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(cmd, length, resultBytes,0,3000L);
    }

    public static int transCommand(byte[] cmd, int length, byte[] resultBytes, int mode){
        return transCommand(cmd, length, resultBytes,mode,3000L);
    }

    /**
     * Status if not ready, -5 if (sampleRate, mode) is rejected, else the device's return. The
     * device is called with the stored baudRate and 3000, and mode plays no further part.
     */
    private static synchronized int transCommand(byte[] cmd, int length, byte[] resultBytes, int mode, long waitTimeout){
        LoggerV2.log(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        int ret = 0;
        //used for check state
        if (!isReady()) {
            ret = status;
        } else {
            if(isValidConfig(sampleRate, mode)) {
                LoggerV2.log(TAG, "send->" + HexFormatterV2.toHexString(cmd, cmd.length));
                ret = device.transCommand(cmd, length, resultBytes, baudRate, 3000);
                // ret serves as the count of reply bytes formatted for the log.
                LoggerV2.log(TAG, "receive->" + HexFormatterV2.toHexString(resultBytes, ret));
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
        // Sends a one-byte zero command through the default path while FileDecodeHelperV2 is in
        // mode 1 with the source path. The output fills destFile, and the status or byte count is
        // returned.
        byte[] cmd = new byte[1];
        // 解码期间暂时关闭命令前缀，结束后恢复
        boolean hasPrefix = false;
        if (DebugConfigV2.cmdPrefix) {
            DebugConfigV2.cmdPrefix = false;
            hasPrefix = true;
        }
        FileDecodeHelperV2.setFilePath(srcFile);
        FileDecodeHelperV2.setMode(1);
        int ret = transCommand(cmd, cmd.length, destFile);
        if (hasPrefix) {
            DebugConfigV2.cmdPrefix = true;
        }
        // Mode goes back to 0 once the prefix flag is restored.
        FileDecodeHelperV2.setMode(0);
        return ret;
    }

    /**
     * SDK版本获取接口
     */
    public static String getSdkVersion() {
        // Returns a literal instead of reading a version constant.
        return "V3.00.00.R3004";
    }

}
