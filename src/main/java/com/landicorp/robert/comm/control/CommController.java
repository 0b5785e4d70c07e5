/*
 * Runs a link to a device on the wired audio jack: open() builds an AudioSetting from
 * AudioCommParam and starts play, decode, receive, send and listener threads. Each public send
 * posts a Message whose what is the control code to SendHandler, which packs the payload into
 * frames, turns each into PCM, queues it on PlayThread and blocks on notifyQueue for the matching
 * reply, playing it again up to resendLimit times. RecvThread reads decoded frames, unpacks them,
 * pushes a HandoutNotify for each finished packet onto notifyQueue, answers data frames with ACK
 * or NAK and forwards payloads to ListenHandler. ListenHandler calls the Listener on its own
 * thread, and only while open is true and a listener is set under listenerLock. open() must
 * succeed before any send, and close() stops the threads in a fixed order and restores the saved
 * music volume.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.core.CommHandler;
import com.landicorp.robert.comm.core.DecodeThread;
import com.landicorp.robert.comm.core.Frame;
import com.landicorp.robert.comm.core.FramePacker;
import com.landicorp.robert.comm.core.FrameList;
import com.landicorp.robert.comm.core.FrameReader;
import com.landicorp.robert.comm.core.FrameUnpacker;
import com.landicorp.robert.comm.core.NotifyQueue;
import com.landicorp.robert.comm.core.PlayThread;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.AudioSetting;
import com.landicorp.robert.comm.setting.SettingFactory;

/**
 * 音频设备本地通信控制器。
 */
public class CommController {

    /**
     * 音频设备通信控制器状态。
     */
    public enum ControllerState {
        /** 正在发送中。 */
        STATE_SENDING,
        /** 空闲状态。 */
        STATE_IDLE,
        /** 已经关闭。 */
        STATE_CLOSE
    }

    /**
     * Log file name passed to ControlLogger on every log call in this class.
     */
    private static final String LOG_FILE = "I-CCommController.txt";
    /** 线程终止时等待总毫秒数。 */
    protected final static int JOIN_TIMEOUT_MS = 10000;

    /** 操作成功标志。 */
    public static final int OK = 0;
    /**
     * Reported by SendHandler when the resends run out and the last wait did get a notification,
     * but not the expected reply.
     */
    public static final int ERR_UNKNOWN = -1;
    public static final int ERR_RECORD_INIT = -2;
    /** 放音写入数据失败。 */
    public static final int ERR_PLAY_WRITE = -3;
    public static final int ERR_PLAY_INIT = -4;
    /** 录音初始化失败。 */
    public static final int ERR_RECORD_FAIL = -5;
    /** 音频设备无法打开。 */
    public static final int ERR_DEVICE_OPEN = -6;
    /** 音频设备未打开。 */
    public static final int ERR_NOT_OPEN = -7;
    /** 不支持的操作。 */
    public static final int ERR_UNSUPPORTED = -8;
    /**
     * Reported by SendHandler when the resends run out and the last wait timed out with no
     * notification.
     */
    public static final int ERR_ACK = -9;
    /** 未检测到音频设备。 */
    public static final int ERR_NO_DEVICE = -10;
    /** 解包错误。 */
    public static final int ERR_UNPACK = -11;

    /** 编码后的型号名过长错误。 */
    public static final int ERR_MODEL_TOO_LONG = -3000;

    /**
     * Sent with ERR_DEVICE_OPEN by RoutineHandler on EVENT_PLAY_INIT_FAIL.
     */
    protected static final String MSG_PLAY_INIT_FAIL = "Initial or start AudioTrack occur error.";
    /**
     * Sent with ERR_RECORD_FAIL by RoutineHandler on EVENT_RECORD_INIT_FAIL.
     */
    protected static final String MSG_RECORD_INIT_FAIL = "Initial or start AudioRecord occur error.";
    protected static final String MSG_RECORD_READ_FAIL = "AudioRecord record data fail.";
    /** ERR_PLAY_WRITE 枚举所对应错误描述串。 */
    protected static final String MSG_PLAY_WRITE_FAIL = "AudioTrack write data fail.";
    /**
     * Paired with ERR_ACK when every wait for a reply timed out.
     */
    protected static final String MSG_ACK_TIMEOUT = "Wait ack of sended sub data timeout.";
    /**
     * Paired with ERR_UNKNOWN when the replies kept arriving but none matched the frame sent.
     */
    protected static final String MSG_ACK_WRONG = "Deal with ACK of sended sub data wrong.";
    protected static final String MSG_NO_DEVICE = "No device detected.";
    protected static final String MSG_FOCUS_LOST = "Can't keep holding the AudioFocus.";
    /** ERR_UNPACK 枚举所对应错误描述串。 */
    protected static final String MSG_UNPACK_FAIL = "Unpack data failure.";
    /**
     * Used by ListenHandler when an MSG_ERROR message carries no text.
     */
    protected static final String MSG_UNKNOWN = "Unknow error.";


    /**
     * 侦听器接口。
     */
    public interface Listener {
        /**
         * 收到源端标识参数通知方法。
         * @param parameter 包含源端标识参数的数据包。
         */
        void onParameter(byte[] parameter);

        /**
         * 收到源端数据通知方法。
         * @param data 包含源端数据对象。
         */
        void onData(byte[] data);

        /**
         * 收到源端取消通知方法。
         * @param message 包含源端取消指令的数据包。
         */
        void onCancel(byte[] message);

        /**
         * 收到源端结束通信通知方法。
         * @param message 包含源端结束通信指令的数据包。
         */
        void onShutDown(byte[] message);

        /**
         * 收到源端消息通知方法。
         * @param message 包含源端消息对象。
         */
        void onMessage(byte[] message);

        /**
         * 发送完成通知方法。
         * @param what 完成的发送的控制码。{@link Frame#CONTROL_CODES}中取任一值。
         */
        void onSend(byte what);

        /**
         * 产生错误通知方法。
         * @param errCode 错误码。以上所列错误码之一，<b>负数</b>。
         * @param errMsg 错误描述。
         * @see #ERR_ACK
         * @see #ERR_DEVICE_OPEN
         * @see #ERR_NO_DEVICE
         * @see #ERR_NOT_OPEN
         * @see #ERR_PLAY_INIT
         * @see #ERR_PLAY_WRITE
         * @see #ERR_RECORD_FAIL
         * @see #ERR_RECORD_INIT
         * @see #ERR_UNKNOWN
         * @see #ERR_UNPACK
         * @see #ERR_UNSUPPORTED
         */
        void onError(int errCode, String errMsg);

        /**
         * 通信线缆连接上通知方法。
         */
        void onPlugged();

        /**
         * 通信线缆连接断开通知方法。
         */
        void onUnplugged();
    }

    /** 当前操作侦听器。 */
    protected Listener listener = null;

    /** 上下文。 */
    protected Context context = null;

    /** 音频设备管理器。 */
    protected AudioManager audioManager = null;

    /** 处理CCommController接收到的各种消息。 */
    protected Handler listenHandler = null;

    /** 回调侦听器的线程。 */
    protected HandlerThread listenThread = null;

    /** 放音线程。 */
    protected PlayThread playThread = null;

    /** 录音线程。 */
    protected DecodeThread decodeThread = null;

    /** 正在使用的声音设置对象。 */
    protected AudioSetting setting = null;

    /** 主线程Handler。 */
    protected Handler mainHandler = null;

    /** 当前设备是否打开（已初始化）。 */
    protected boolean open = false;

    /** 发送数据的线程。 */
    protected HandlerThread sendThread = null;

    /** 处理上层API发送的数据的Handler，选择性发送→发送是否成功。 */
    protected SendHandler sendHandler = null;

    /** 录入数据的线程。 */
    protected RecvThread recvThread = null;

    /** 录音线程和发送信息的线程之间的通知消息队列。录音线程通知解包成功并携带CMD数据，发送信息线程会提取这些消息进行判断，比如是否是ACK，或者播放数据失败。 */
    protected NotifyQueue<HandoutNotify> notifyQueue = new NotifyQueue<HandoutNotify>();

    /** 侦听器访问锁。 */
    protected Object listenerLock = new Object();

    /**
     * Music stream volume captured in startThreads, before any send forces it to maximum;
     * release() writes it back through restoreMediaVolume.
     */
    protected int savedVolume = 0;

    /**
     * 判断设备是否已打开。
     * @return 打开为true，否则为false。
     */
    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * 打开设备。
     * @param audioCommParam 声音通信参数。
     * @param context 上下文。
     * @param callback 侦听器。
     * @return 成功为{@link #OK}，否则为{@link #ERR_DEVICE_OPEN}或{@link #ERR_RECORD_FAIL}。
     */
    public synchronized int open(AudioCommParam audioCommParam, Context context, Listener callback) {
        // A null listener or context throws instead of returning an error code; audioCommParam is
        // not checked here.
        if (callback == null || context == null) throw new IllegalArgumentException("CCommController : Open arguments are invalid ; listener=" + callback + " cx=" + context);
        // Reopening an open controller tears down the old threads first, so the new set replaces
        // them instead of running beside them.
        if (open) {
            close();
        }
        int errCode = startThreads(audioCommParam, context, callback);
        if (errCode == OK) {
            open = true;
        } else {
            // Some threads may already be running when the init check fails; release stops them,
            // restores the volume and clears the listener, so a failed open leaves the controller
            // closed.
            release();
            open = false;
        }
        return errCode;
    }

    /**
     * Sets the music stream to volume with one absolute call, then, if the level read back
     * differs, steps it with adjustStreamVolume once per unit of difference; e.g. target 15 read
     * back as 12 gives three ADJUST_RAISE steps. A level that still differs is only logged, not
     * reported. Flags 0 means no volume UI is shown.
     */
    private void setMediaVolume(int volume) {
        if (audioManager == null) return;
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume == currentVolume) return;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        int currentVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume2 != volume) {
            int volDiff = Math.abs(currentVolume2 - volume);
            int adjustDirection = currentVolume2 < volume ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
            for (int i = 0; i < volDiff; i++) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjustDirection, 0);
            }
        }
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
            ControlLogger.getInstance().log(LOG_FILE, "setMediaStreamVolumn fail." + volume);
        }
    }

    /**
     * Called before every play attempt in SendHandler, so each frame, resends included, goes out
     * at the stream's maximum volume.
     */
    protected void initMediaVolume() {
        if (audioManager != null) {
            int setVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            setMediaVolume(setVol);
            ControlLogger.getInstance().log(LOG_FILE, "initSysMediaVolumn complete.");
        }
    }

    /**
     * Skipped when audioManager is null, leaving the previous savedVolume in place.
     */
    protected void saveMediaVolume() {
        if (audioManager != null) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Puts back the level saved at open; release() calls it while audioManager is still set.
     */
    protected void restoreMediaVolume() {
        if (audioManager != null) setMediaVolume(savedVolume);
    }

    /**
     * 启动线程。
     * @param audioCommParam 声音通信参数。
     * @param context 上下文。
     * @param callback 侦听器。
     * @return 成功为{@link #OK}，否则为{@link #ERR_DEVICE_OPEN}或{@link #ERR_RECORD_FAIL}。
     */
    protected int startThreads(AudioCommParam audioCommParam, Context context, Listener callback) {
        // Context and audioManager are set first because saveMediaVolume and, later,
        // isDeviceConnected depend on audioManager.
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        saveMediaVolume();
        synchronized (listenerLock) {
            this.listener = callback;
        }
        this.setting = SettingFactory.create(audioCommParam);
        // Play and decode threads report their events to this handler on the main looper;
        // RoutineHandler then relays failures to listenHandler.
        this.mainHandler = new RoutineHandler(Looper.getMainLooper());
        setting.setHandler(mainHandler);
        // Both audio threads come from the setting, so their parameters follow the AudioCommParam
        // given to open.
        this.playThread = setting.createPlayThread();
        this.decodeThread = setting.createDecodeThread();
        // Daemon threads do not keep the process's JVM alive if close() is never called.
        playThread.setDaemon(true);
        decodeThread.setDaemon(true);

        listenThread = new HandlerThread("Robert.CCommController.ListenThread");
        listenThread.setDaemon(true);
        listenThread.start();
        // HandlerThread.getLooper blocks until the thread has prepared its looper, so the handler
        // is bound to a live loop.
        listenHandler = new ListenHandler(listenThread.getLooper());
        sendThread = new HandlerThread("Robert.CCommController.SendThread");
        sendThread.setDaemon(true);
        sendThread.start();
        sendHandler = new SendHandler(sendThread.getLooper());
        // Android thread priorities are nice values, so -1 runs the send thread slightly above the
        // default priority.
        android.os.Process.setThreadPriority(sendThread.getThreadId(), -1);
        // RecvThread's run calls decodeThread.startDecoding and then reads from it in a loop, so
        // it depends on decodeThread already existing.
        recvThread = new RecvThread();
        recvThread.setDaemon(true);
        recvThread.start();
        // prepare() runs on the calling thread before start(); isInitialized below reports the
        // result.
        playThread.prepare();
        playThread.start();
        decodeThread.start();
        // Play is checked first, so when both audio threads fail the result is ERR_DEVICE_OPEN,
        // not ERR_RECORD_FAIL.
        return (!playThread.isInitialized()) ? ERR_DEVICE_OPEN : (!decodeThread.isInitialized()) ? ERR_RECORD_FAIL : OK;
    }

    /**
     * 终止所有线程，释放相关资源。
     */
    protected void release() {
        // Decoding stops first, so no new frames reach RecvThread while the other threads shut
        // down.
        if (decodeThread != null) {
            ControlLogger.getInstance().log(LOG_FILE,"ready release decodeThread");
            decodeThread.quit();
            try {
                decodeThread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (sendThread != null) {
            ControlLogger.getInstance().log(LOG_FILE,"ready release sendThread");
            // Quitting the looper drops send Messages still queued; stop() then sets exiting,
            // interrupts the thread and posts TYPE_REQ_EXIT so a handleMessage blocked in
            // notifyQueue.take wakes and returns.
            sendHandler.getLooper().quit();
            sendHandler.stop();
            try {
                sendThread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (recvThread != null) {
            ControlLogger.getInstance().log(LOG_FILE,"ready release recvThread");
            // Each join is bounded by JOIN_TIMEOUT_MS, so release continues even if a thread does
            // not end in time.
            recvThread.quit();
            try {
                recvThread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (playThread != null) {
            ControlLogger.getInstance().log(LOG_FILE,"ready release playThread");
            // Playback is stopped before quit so queued audio is not left playing while the thread
            // ends.
            playThread.stopPlay();
            playThread.quit();
            try {
                playThread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (listenThread != null) {
            ControlLogger.getInstance().log(LOG_FILE,"ready release listenThread");
            // The listen looper is quit but not joined; any message it still handles is dropped
            // once listener is set to null below.
            listenThread.getLooper().quit();
        }
        // listenHandler, mainHandler, setting and audioManager keep their references; only the
        // send, receive and audio thread fields are cleared.
        playThread = null;
        decodeThread = null;
        sendHandler = null;
        sendThread = null;
        recvThread = null;
        // Restore happens here because it still needs audioManager, which stays set.
        restoreMediaVolume();
        context = null;
        ControlLogger.getInstance().log(LOG_FILE,"ready wait listenThread quit");
        // Cleared under listenerLock so ListenHandler, which reads listener under the same lock,
        // sees either the old listener or null.
        synchronized (listenerLock) {
            listener = null;
        }
        ControlLogger.getInstance().log(LOG_FILE,"release complete.");
    }

    /**
     * 检测音频设备是否已经插上。
     * @return 插上返回true，否则返回false。
     */
    protected boolean isDeviceConnected() {
        // A plugged wired headset is taken as the device; false when audioManager was never set.
        // Sends check it before queuing, before packing and before each resend.
        ControlLogger.getInstance().log(LOG_FILE,"checkDeviceExist");
        if (audioManager != null) {
            if (audioManager.isWiredHeadsetOn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清除非ACK待发帧。
     */
    protected void clearPendingMessages() {
        // Send Messages use the control code as msg.what, so removing each non-ACK/NAK code
        // empties the send queue. The TYPE_REQ_EXIT notification then makes a SendHandler blocked
        // waiting for a reply return, abandoning the packet in progress. If nothing is waiting,
        // SendHandler clears that notification from the queue before its next send.
        if (open) {
            for (byte c : Frame.CONTROL_CODES) {
                // 65: ACK，78: NAK
                if (c != 65 && c != 78) {
                    if (sendHandler != null) {
                        sendHandler.removeMessages(c);
                    }
                }
            }
            if (notifyQueue != null) {
                notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_REQ_EXIT, -1, -1, null));
            }
        } else {
            return;
        }
    }

    /**
     * 关闭设备。由于不完全保证线程安全，不应该在侦听器回调中执行本方法。
     */
    public synchronized void close() {
        // A closed controller is left as is, so calling close twice does nothing the second time.
        if (open) {
            release();
            open = false;
        }
    }

    /**
     * 发送源端识别号数据包。此操作取消上一次操作。
     * @return 成功为{@link #OK}，否则为{@link #ERR_NOT_OPEN}或{@link #ERR_NO_DEVICE}或{@link #ERR_MODEL_TOO_LONG}。
     */
    public synchronized int sendParameter() {
        // Layout: byte 0 is zero, bytes 1–2 the play sample rate big-endian, 3–4 the record rate,
        // 5–6 the baud rate, 7 the constant 0x01, 8–9 the frame format, then the model name. Each
        // value keeps only its low 16 bits. E.g. a 60-byte model gives packetLen 70, bias 6, so
        // only 54 model bytes are copied and the packet is 64 bytes.
        if (!open) return ERR_NOT_OPEN;
        // getBytes uses the platform default charset, so the byte count can exceed the model's
        // character count.
        byte[] modelBytes = Build.MODEL.getBytes();
        int modelLen = modelBytes.length;
        // 参数头10字节，后接设备型号，总长不超过64字节。
        int packetLen = modelLen + 10;
        if (packetLen > 64) {
            int bias = packetLen - 64;
            modelLen = modelLen - bias;
            // This branch can only be reached when the cap is smaller than the 10 byte header.
            // With the current constants modelLen never goes below zero.
            if (modelLen < 0) {
                ControlLogger.getInstance().log(LOG_FILE,"SendParameter model len is negative!");
                return ERR_MODEL_TOO_LONG;
            }
            packetLen = packetLen - bias;
        }
        byte[] data = new byte[packetLen];
        int p = 0;
        data[p++] = 0;
        data[p++] = (byte)((setting.getPlaySampleRate() >> 8) & 0xFF);
        data[p++] = (byte)(setting.getPlaySampleRate() & 0xFF);
        data[p++] = (byte)((setting.getRecordSampleRate() >> 8) & 0xFF);
        data[p++] = (byte)(setting.getRecordSampleRate() & 0xFF);
        data[p++] = (byte)((setting.getBaudRate() >> 8) & 0xFF);
        data[p++] = (byte)(setting.getBaudRate() & 0xFF);
        data[p++] = 0x01;
        data[p++] = (byte)((setting.getFrameFormat() >> 8) & 0xFF);
        data[p++] = (byte) (setting.getFrameFormat() & 0xFF);
        System.arraycopy(modelBytes, 0, data, p, modelLen);
        // Replacing drops queued sends and aborts a packet waiting for its reply, so only this
        // parameter packet remains pending.
        return sendFrameReplacing((byte) 80, data);
    }

    /**
     * 发送数据。<br>
     * 此操作取消上一次操作。
     * @param data 要发送的数据。
     * @return 成功为{@link #OK}，否则为{@link #ERR_NOT_OPEN}或{@link #ERR_NO_DEVICE}。
     */
    public synchronized int sendData(byte[] data) {
        // A null payload is allowed; sendFrame passes it on without cloning.
        return sendFrameReplacing((byte) 68, data);
    }

    /**
     * 发送取消操作命令包。<br>
     * 此操作取消上一次操作。
     * @return 成功为{@link #OK}，否则为{@link #ERR_NOT_OPEN}或{@link #ERR_NO_DEVICE}。
     */
    public synchronized int sendCancel() {
        return sendFrameReplacing((byte) 67, null);
    }

    /**
     * 发送结束通信数据包。<br>
     * 此操作取消上一次操作。
     * @return 成功为{@link #OK}，否则为{@link #ERR_NOT_OPEN}或{@link #ERR_NO_DEVICE}。
     */
    public synchronized int sendShutdown() {
        return sendFrameReplacing((byte) 83, null);
    }

    /**
     * 设定ACK超时后再发送功能的启机关。
     * @param enable 如果要开启本功能则为true，否则为false。默认为true。
     * @return 成功为true，否则为false。
     */
    public synchronized boolean setResendEnabled (boolean enable) {
        // SendHandler reads resendLimit at each retry check, so a change also affects a packet
        // already being sent.
        if (open && (sendHandler != null)) {
            sendHandler.setResendEnabled(enable);
            return true;
        }
        return false;
    }

    /**
     * 获取当前状态。
     * @return 目前的线程状态。
     */
    public synchronized ControllerState getState() {
        // SENDING only while a non-ACK/NAK Message is still queued; a Message being handled has
        // already left the queue, so a packet waiting for its reply reports IDLE.
        if (open) {
            for (byte c : Frame.CONTROL_CODES) {
                if ((c != 65) && (c != 78) && sendHandler.hasMessages(c)) {
                    return ControllerState.STATE_SENDING;
                }
            }
        } else {
            return ControllerState.STATE_CLOSE;
        }
        return ControllerState.STATE_IDLE;
    }

    /**
     * 停止发送。取消待发队列。
     */
    public synchronized void stopSending() {
        // Same as clearPendingMessages: queued packets are dropped and one waiting for a reply is
        // abandoned.
        clearPendingMessages();
    }

    /**
     * 判断设备是否连接（通信连线是否插在相关插口上）。
     * @return 已连接上为true，否则false.
     */
    public synchronized boolean isDevicePresent() {
        ControlLogger.getInstance().log(LOG_FILE,"isDevicePresent");
        return isDeviceConnected();
    }

    /**
     * 发送帧。
     * @param control 控制码。必须是{@link Frame#CONTROL_CODES}中除ACK、NAK外的任一值。
     * @param data 有效数据。
     * @return 成功为{@link #OK}，否则为{@link #ERR_NOT_OPEN}、{@link #ERR_UNSUPPORTED}或{@link #ERR_NO_DEVICE}。
     */
    public synchronized int sendFrame(byte control, byte[] data) {
        // Checks run in order open, device present, supported code, so a closed controller reports
        // ERR_NOT_OPEN even with an unknown code.
        if (!open) return ERR_NOT_OPEN;
        if (!isDeviceConnected()) return ERR_NO_DEVICE;
        for (byte c : Frame.CONTROL_CODES) {
            if (c == control && c != 65 && c != 78) {
                // The copy lets the caller reuse its array after this returns, since the send
                // thread reads it later.
                byte[] xnd = data != null ? data.clone() : null;
                // msg.what carries the control code, which is how clearPendingMessages and
                // getState find queued sends.
                sendHandler.obtainMessage(control, xnd).sendToTarget();
                return OK;
            }
        }
        return ERR_UNSUPPORTED;
    }

    /**
     * 发送帧，替换队列中还没发送的同类帧（如果有）。
     * @param control 控制码。必须是{@link Frame#CONTROL_CODES}中除ACK、NAK外的任一值。
     * @param data 有效数据。
     * @return 成功为{@link #OK}，否则为{@link #ERR_NOT_OPEN}、{@link #ERR_UNSUPPORTED}或{@link #ERR_NO_DEVICE}。
     */
    public synchronized int sendFrameReplacing(byte control, byte[] data) {
        // Clearing happens even when the send that follows fails its checks, so a refused send
        // still cancels earlier pending ones.
        clearPendingMessages();
        return sendFrame(control, data);
    }

    /**
     * 内部Handler，作为各线程统一的回调。
     * @see ListenHandler
     */
    protected class RoutineHandler extends CommHandler {
        /**
         * 新建实例。
         * @param looper 归属的循环器。
         */
        public RoutineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread; failures are reposted to listenHandler so Listener
            // callbacks always come from the listen thread.
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_PLAY_INIT_FAIL:
                    ControlLogger.getInstance().log(LOG_FILE,"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:Initial or start AudioTrack occur error.");
                    listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_DEVICE_OPEN, 0, MSG_PLAY_INIT_FAIL).sendToTarget();
                    break;
                case EVENT_RECORD_INIT_FAIL:
                    ControlLogger.getInstance().log(LOG_FILE,"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:Initial or start AudioRecord occur error.");
                    listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_RECORD_FAIL, 0, MSG_RECORD_INIT_FAIL).sendToTarget();
                    break;
                case EVENT_PLAY_WRITE_COMPLETE:
                    ControlLogger.getInstance().log(LOG_FILE,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
                    // arg1 is the frame's control code, or -1 when absent. Completion is only
                    // logged here; onSend is posted by SendHandler once the reply arrives.
                    if (msg.arg1 != -1) {
                        if (msg.arg1 != 65 && msg.arg1 != 78) {
                            ControlLogger.getInstance().log(LOG_FILE,"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
                        }
                    }
                    break;
                case EVENT_PLAY_WRITE_FAIL:
                    ControlLogger.getInstance().log(LOG_FILE,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
                    if (msg.arg1 != -1) {
                        switch (msg.arg1) {
                            default:
                                break;
                        }
                    }
                    break;

            }
        }
    }

    /**
     * 发送线程和录音线程共享监视队列的通知对象。
     */
    protected class HandoutNotify {

        /** 录音数据解包成功。 */
        public static final int TYPE_SUCCESS = 0;

        /** 放音写失败。 */
        public static final int TYPE_WRITE_FAIL = 1;

        /** 录音数据解包失败。 */
        public static final int TYPE_FAIL = 2;

        /** 退出等待线程的请求。 */
        public static final int TYPE_REQ_EXIT = 3;

        /** 初值无定义。 */
        public static final int TYPE_NONE = -1;

        private int seq = 0;
        /**
         * Exit requests are built with cmd and seq set to -1 and no data.
         */
        private int cmd = 0;
        private int type = TYPE_REQ_EXIT;
        private byte[] data = null;

        /**
         * 新建实例。
         * @param type 类型。<br>
         * <ul>
         *     <li>TYPE_SUCCESS:录音数据解包成功。
         *     <li>TYPE_WRITE_FAIL:放音写失败。
         *     <li>TYPE_FAIL:录音数据解包失败。
         *     <li>TYPE_REQ_EXIT:退出等待线程的请求。
         * </ul>
         * @param cmd 子数据包的参数1，为接收到的子Frame的控制码。
         * @param seq 子数据包的参数2，为接收到的子Frame的序列号。
         * @param data 子数据包的负载。
         */
        public HandoutNotify(int type, int cmd, int seq, byte[] data) {
            this.type = type;
            this.cmd = cmd;
            this.seq = seq;
            this.data = data;
        }

        /**
         * 获取数据序号。
         * @return 该序号数据在Frame中的序号字段。
         */
        public int getSeq() {
            return seq;
        }

        /**
         * 获取子数据包负载数据。
         * @return 通知中携带的负载数据。
         */
        public byte[] getBytes() {return data;}

        /**
         * 获取子数据包通知类型。
         * @return TYPE_SUCCESS、TYPE_WRITE_FAIL、TYPE_FAIL等。
         */
        public int getType() {
            return type;
        }

        /**
         * 获取cmd。
         * @return 接收到的子Frame的控制码。
         */
        public int getCmd() {
            return cmd;
        }
    }

    /**
     * 监听线程中的Handler。可在此生成对外通知类型。
     * @see SendHandler
     */
    protected class ListenHandler extends Handler {

        /**
         * Values of msg.what for listenHandler: MSG_SEND carries the control code in arg1,
         * MSG_ERROR the error code in arg1 and text in obj, and the payload messages a byte[] in
         * obj.
         */
        public static final int MSG_SEND = 0;
        public static final int MSG_PARAMETER = 1;
        public static final int MSG_DATA = 2;
        public static final int MSG_CANCEL = 3;
        public static final int MSG_SHUTDOWN = 4;
        public static final int MSG_MESSAGE = 5;
        public static final int MSG_ERROR = 6;
        public static final int MSG_PLUGGED = 7;
        public static final int MSG_UNPLUGGED = 8;

        /**
         * 新建实例。
         * @param looper 归属消息器。
         */
        public ListenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Listener ctrlListener = null;
            byte[] data;
            // The listener is read under the lock, and messages are dropped once closed; the
            // callback runs outside the lock, so a listener calling into the controller does not
            // hold listenerLock.
            synchronized (listenerLock) {
                if ((listener == null) || !open) {
                    return;
                } else {
                    ctrlListener = listener;
                }
            }
            if (ctrlListener == null) return;
            switch (msg.what) {
                case MSG_SEND:
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - onSend - ");
                    ctrlListener.onSend((byte)msg.arg1);
                    break;
                case MSG_PARAMETER:
                    // A null payload becomes an empty array, so the listener never receives null.
                    data = (byte[]) ((msg.obj == null) ? new byte[0] : msg.obj);
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - onParameter - " + data.length + " " + data);
                    ctrlListener.onParameter(data);
                    break;
                case MSG_DATA:
                    data = (byte[]) ((msg.obj == null) ? new byte[0] : msg.obj);
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - onData - " + data.length + " " + data);
                    ctrlListener.onData(data);
                    break;
                case MSG_CANCEL:
                    data = (byte[]) ((msg.obj == null) ? new byte[0] : msg.obj);
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - onCancel - " + data.length + " " + data);
                    ctrlListener.onCancel(data);
                    break;
                case MSG_SHUTDOWN:
                    data = (byte[]) ((msg.obj == null) ? new byte[0] : msg.obj);
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - onShutDown - " + data.length + " " + data);
                    ctrlListener.onShutDown(data);
                    break;
                case MSG_MESSAGE:
                    data = (byte[]) ((msg.obj == null) ? new byte[0] : msg.obj);
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - onMessage - " + data.length + " " + data);
                    ctrlListener.onMessage(data);
                    break;
                case MSG_ERROR:
                    String errMsg = (msg.obj == null) ? MSG_UNKNOWN : (String) msg.obj;
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - onError - " + errMsg);
                    ctrlListener.onError(msg.arg1, errMsg);
                    break;
                case MSG_PLUGGED:
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - devicePlugged");
                    ctrlListener.onPlugged();
                    break;
                case MSG_UNPLUGGED:
                    ControlLogger.getInstance().log(LOG_FILE,"ListenCallback - deviceUnplugged");
                    ctrlListener.onUnplugged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 接收帧的线程。
     */
    protected class RecvThread extends Thread {

        /** 读取接收数据的超时时间。 */
        protected final static long READ_TIMEOUT_MS = 0;

        /**
         * Set by quit(); the read loop checks it only after each read returns.
         */
        protected boolean stopped = false;

        /**
         * inputBuffer assembles received frames into packets; outputBuffer builds the ACK/NAK
         * frames. Both are FrameList viewed through their reader, packer and unpacker interfaces,
         * and are separate from SendHandler's list, so replies here do not touch the send
         * sequence.
         */
        protected FrameList inputBuffer = new FrameList();
        protected FrameList outputBuffer = new FrameList();

        protected FrameReader inputReader = inputBuffer;
        protected FrameUnpacker inputParser = inputBuffer;
        protected FramePacker outputWriter = outputBuffer;
        protected FrameUnpacker outputParser = outputBuffer;

        /**
         * 停止线程。
         */
        public void quit() {
            // The thread is interrupted as well as flagged, so a blocking wait can end before the
            // next loop check.
            stopped = true;
            interrupt();
        }

        /**
         * 不带超时重发机制发送数据包。
         * @param cmd 数据包的控制码。<br>
         * <ul>
         *     <li>65：成功，即发送ACK指令包。
         *     <li>78：失败，即发送NAK指令包。
         * </ul>
         * @param seqAck 发送帧的序列号。大部分情况下为接受到的分帧的序列号加一。
         * @param data 要发送的负载数据。
         */
        private void sendControlFrame(byte cmd, short seqAck, byte[] data) {
            // Resets the output list, applies the current frame format and seqAck as the starting
            // sequence, packs, and hands each frame straight to playFrame. This bypasses
            // SendHandler, so these frames wait for no reply and are never resent.
            ControlLogger.getInstance().log(LOG_FILE,"RecvThread SendDataWithoutACK [" + cmd + "][" + seqAck + "]");
            outputParser.reset();
            outputParser.setFrameFormat(setting.getFrameFormat());
            outputParser.setSequence(seqAck);
            int packSize = outputWriter.pack(cmd, data);
            for (int i = 0; i < packSize; ++i) {
                playThread.playFrame(outputWriter.getFrame(i).getBytes());
            }
        }

        /**
         * 接收数据包。
         */
        @Override
        public void run() {
            super.run();
            byte[] frameData;
            // Decoding is started from this thread just before the read loop.
            decodeThread.startDecoding();
            int rslt;
            do {
                // A null read skips the iteration and only the stopped flag is checked.
                frameData = decodeThread.read(READ_TIMEOUT_MS);
                if (frameData != null) {
                    Frame frame = new Frame(frameData);
                    // 0 means a whole packet is assembled; -10 and -11 are logged as not finished
                    // or repeated; any other value is a failure.
                    rslt = inputReader.unpack(frame);
//                    控制码
                    byte cmd = frame.getControl();
//                    子数据包包号
                    short seq = frame.getSequence();
                    frame.getPacketIndex();
                    frame.getPacketCount();

                    if (rslt == 0) {
                        byte[] xnd = inputReader.getData();
                        ControlLogger.getInstance().log(LOG_FILE,"RecvThread - FRAME_SUCCESS - " + cmd);
                        // Every complete packet is posted, whatever its code, so SendHandler can
                        // match both ACKs and the same-code replies to its other packets.
                        notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_SUCCESS, cmd, seq, xnd));
                        // 77: 消息帧，68: 数据帧
                        if (cmd == 77) {
                            listenHandler.obtainMessage(ListenHandler.MSG_MESSAGE, xnd).sendToTarget();
                        } else if (cmd == 68) {
                            // The ACK sequence is the received sequence plus one, cast to short;
                            // e.g. seq 16 gets ACK 17, and 32767 wraps to -32768. SendHandler
                            // matches ACKs by the same rule.
                            sendControlFrame((byte) 65, (short) (seq + 1), null);
                            listenHandler.obtainMessage(ListenHandler.MSG_DATA, xnd).sendToTarget();
                        } else {
                            ControlLogger.getInstance().log(LOG_FILE,"RecvThread - FRAME_SUCCESS - ??? " + cmd);
                        }
                    } else if ((-10 == rslt) || (-11 == rslt)) {
                        ControlLogger.getInstance().log(LOG_FILE,"RecvThread - FRAME_NOT_OVER or REPEAT " + rslt);
                        if (frame.getControl() == 68) {
                            // Unfinished or repeated data frames are still acknowledged, so the
                            // peer moves on instead of resending them.
                            sendControlFrame((byte) 65, (short) (seq + 1), null);
                        }
                    } else {
                        ControlLogger.getInstance().log(LOG_FILE,"RecvThread - FRAME_FAIL " + rslt + " and SEND NAK " + (seq + 1));
                        if (frame.getControl() == 68) {
                            // NAK is only sent for data frames, but the unpack error is reported
                            // for any control code.
                            sendControlFrame((byte) 78, (short) (seq + 1), null);
                        }
                        listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_UNPACK, 0, MSG_UNPACK_FAIL).sendToTarget();
                    }
                }
            } while (!stopped);
            // Posted after the loop ends so a SendHandler waiting for a reply is released.
            notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_REQ_EXIT, -1, -1, null));
        }
    }

    /**
     * 处理API发起的新请求的Handler（取消原请求）。
     * @see ListenHandler
     */
    protected class SendHandler extends Handler {

        /** ACK等待的超时时间，即在一定的时间范围内没有获得ACK则认为发送失败。 */
        private final static int ACK_WAIT_MS = 2000;

        /** 最大重发次数。 */
        private final static int MAX_RESEND = 3;

        /** 发送时进行交互的帧头长。 */
        private final static short FRAME_HEADER_LEN = 8;

        /** 发送线程退出标志。当退出发送线程时，应在ACK等待队列中发送一个退出消息。 */
        private boolean exiting = false;

        /** seq:just add on handout after sending complete,not equals with dispatched FramePacker's seq */
        private short sequence = 0;

        /** 重发次数：初始为最大次数，若设为不重发则为0。 */
        private int resendLimit = MAX_RESEND;

        /**
         * Packs outgoing payloads; reset and rebuilt for each Message handled.
         */
        private FrameList frameList = new FrameList();

        /** 分包组装器。 */
        private FramePacker packer = frameList;
        /**
         * Same list as packer, used to reset it, set the frame format and read the sequence left
         * after packing.
         */
        private FrameUnpacker parser = frameList;

        /**
         * 新建实例。
         * @param looper 归属消息器。
         */
        public SendHandler(Looper looper) {
            super(looper);
        }

        /**
         * 启动或禁止数据发送失败或超时后的重发。
         */
        public void setResendEnabled(boolean enable) {
            // With the limit at 0 a frame is played once and the first failed wait ends the
            // packet; at MAX_RESEND it can be played four times.
            if (enable) {
                resendLimit = MAX_RESEND;
            } else {
                resendLimit = 0;
            }
        }

        /**
         * 停止发送线程。
         */
        public void stop() {
            // exiting is set before the wake-up, so a take that returns on the exit notification
            // sees the flag and returns.
            exiting = true;
            getLooper().getThread().interrupt();
            notifyQueue.put(new HandoutNotify(HandoutNotify.TYPE_REQ_EXIT, -1, -1, null));
            ControlLogger.getInstance().log(LOG_FILE,"curThreadID = "+getLooper().getThread().getId()+" name:"+getLooper().getThread().getName());
        }

        /**
         * 重写的主线程处理。
         * @param msg 传递过来的消息。
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After stop() any Message still delivered is ignored.
            if (exiting) {
                ControlLogger.getInstance().log(LOG_FILE,"SendHandler - mExit is true,return and loss all msgs");
                return;
            }
            byte[] data = (byte[]) msg.obj;
            byte[] ack = null;
            switch (msg.what) {
                // Only these four codes are handled; other values of msg.what fall through and
                // nothing is sent.
                case 80:
                case 68:
                case 67:
                case 83:
                    int control = msg.what;
                    int n, r;
                    // The list is reset and the stored sequence applied before packing, so frames
                    // are numbered on from the previous packet.
                    parser.reset();
                    parser.setFrameFormat(setting.getFrameFormat());
                    parser.setSequence(sequence);
                    n = packer.pack((byte)control, data);
                    // The next packet starts FRAME_HEADER_LEN past where this one ended; e.g. a
                    // parser sequence of 24 after packing gives 32. It is advanced even when the
                    // device check below skips the send.
                    sequence = (short)(parser.getSequence() + FRAME_HEADER_LEN);

//                    发送前可能已经拔掉POS。这时不必发送。
                    if (!isDeviceConnected()) {
                        ControlLogger.getInstance().log(LOG_FILE,"SendHandler - Ready send but isDevicePresent = false,return");
                        break;
                    }
                    ControlLogger.getInstance().log(LOG_FILE,"ready clear NotifyQueue.");
                    // Drops stale notifications, including an exit request left by
                    // clearPendingMessages while nothing was waiting, so it cannot abort this
                    // packet.
                    notifyQueue.clear();
                    ControlLogger.getInstance().log(LOG_FILE,"clear NotifyQueue complete.");
                    for (int i = 0; i < n; ++i) {
                        r = 0;
                        // Each frame is encoded once; resends replay the same PCM.
                        short[] pcm = playThread.encode(packer.getFrame(i).getBytes());
//                        play超时时间
                        int playWriteTimeOut = playThread.getPlayTimeout(pcm);
//                        等待时间
                        int waitForAck = ACK_WAIT_MS + playWriteTimeOut;
                        ControlLogger.getInstance().log(LOG_FILE,"SendHandler - sub frame data [" + i + "]:"+com.landicorp.robert.comm.util.ByteFormat.format(packer.getFrame(i).getBytes(), true));
                        do {
//                            发送时
                            initMediaVolume();
//                            重发时可能已经拔掉POS。这时不必重发。
                            if (!isDeviceConnected()) {
                                ControlLogger.getInstance().log(LOG_FILE,"SendHandler - Sending but isDevicePresent = false,return");
                                // Returns without onSend or an error callback.
                                return;
                            }
                            ControlLogger.getInstance().log(LOG_FILE,"ready play [" + i + "]" + packer.getFrame(i));
                            playThread.enqueue(pcm, (byte) control, packer.getFrame(i).getSequence());
                            ControlLogger.getInstance().log(LOG_FILE,"play ok to queue");
                            if (control != 65 && control != 78) {
                                HandoutNotify notify = null;
                                // A null result is treated below as a timeout.
                                notify = notifyQueue.take(waitForAck);
                                if (exiting) {
                                    ControlLogger.getInstance().log(LOG_FILE,"SendHandler - mExit is true,return");
                                    return;
                                }
                                if (notify != null) {
                                    if (notify.getType() == HandoutNotify.TYPE_REQ_EXIT) {
                                        ControlLogger.getInstance().log(LOG_FILE,"SendHandler - HanoutNotify.REQ_EXIT");
                                        return;
                                    } else if (notify.getType() == HandoutNotify.TYPE_SUCCESS) {
                                        // A data frame is accepted by an ACK whose sequence is the
                                        // frame's plus one; the short cast wraps the same way as
                                        // RecvThread's reply.
                                        if (control == 68 && notify.getCmd() == 65 && notify.getSeq() == (short) (packer.getFrame(i).getSequence() + 1)) {
                                            ControlLogger.getInstance().log(LOG_FILE,"SendHandler - HanoutNotify.REQ_SUCC recv ACK");
                                            break;

                                        }
//                                        另外的控制码
                                        else if (control != 68 && control == notify.getCmd()) {
                                            ack = notify.getBytes();
                                            ControlLogger.getInstance().log(LOG_FILE,"SendHandler - HanoutNotify.REQ_SUCC recv " + control);
                                            break;
                                        }
//                                        验证是否是重发M、一屏数据兼容
                                        else if (control == 68 && (notify.getCmd() == 68 || notify.getCmd() == 77) && n - i <= 1) {
                                            ControlLogger.getInstance().log(LOG_FILE,"SendHandler - HanoutNotify.REQ_SUCC recv D/M " + notify.getCmd());
                                            break;
                                        }
                                    } else if (notify.getType() == HandoutNotify.TYPE_WRITE_FAIL) {
                                        listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_PLAY_WRITE, 0, MSG_PLAY_WRITE_FAIL).sendToTarget();
                                        ControlLogger.getInstance().log(LOG_FILE, "SendHandler - HanoutNotify.REQ_WRITE_FAIL");
                                        return;
                                    } else {
                                        // A failed unpack, or a success that matched none of the
                                        // rules above, counts as a failed attempt.
                                        ControlLogger.getInstance().log(LOG_FILE,"SendHandler - HanoutNotify.FAIL");
                                    }
                                } else if (exiting) {
                                    ControlLogger.getInstance().log(LOG_FILE,"SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
                                    return;
                                } else {
                                    ControlLogger.getInstance().log(LOG_FILE,"SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
                                }
                                // With resendLimit 3, failed waits r = 1, 2, 3 replay the frame
                                // and r = 4 ends the packet; a final null gives ERR_ACK, otherwise
                                // ERR_UNKNOWN.
                                ++r;
                                if (r > resendLimit) {
                                    if (notify == null) {
                                        ControlLogger.getInstance().log(LOG_FILE,"SendHandler - resend max times - timeout");
                                        listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_ACK, 0, MSG_ACK_TIMEOUT).sendToTarget();
                                    } else {
                                        ControlLogger.getInstance().log(LOG_FILE,"SendHandler - resend max times - ACK ERROR");
                                        listenHandler.obtainMessage(ListenHandler.MSG_ERROR, ERR_UNKNOWN, 0, MSG_ACK_WRONG).sendToTarget();
                                    }
                                    return;
                                } else {
                                    ControlLogger.getInstance().log(LOG_FILE,"SendHandler - resend - " + r);
                                }
                            } else {
                                break;
                            }
                        } while (true);
                    }
                    // Reached only after every frame got its reply, so onSend means the whole
                    // packet was answered.
                    listenHandler.obtainMessage(ListenHandler.MSG_SEND, control, 0).sendToTarget();
                    // n is reused as the ListenHandler message type; data packets end with onSend
                    // only, while the other three also pass on the last reply's payload.
                    switch (control) {
                        case 80:
                            n = ListenHandler.MSG_PARAMETER;
                            break;
                        case 67:
                            n = ListenHandler.MSG_CANCEL;
                            break;
                        case 83:
                            n = ListenHandler.MSG_SHUTDOWN;
                            break;
                        default:
                            return;
                    }
                    // ack holds the payload of the reply to the last frame; with no frames it
                    // stays null and ListenHandler passes an empty array.
                    listenHandler.obtainMessage(n, ack).sendToTarget();
                    ControlLogger.getInstance().log(LOG_FILE,"SendHandler - send to ListenHandler - " + n);
                    break;
            }
        }
    }

}
