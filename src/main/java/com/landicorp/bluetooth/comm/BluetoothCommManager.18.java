/*
 * Runs the protocol engine for a framed Bluetooth link. A control thread with its own looper takes
 * messages in callbackHandler and acts on them according to the device state from
 * getDeviceState(): it acknowledges data frames, checks ACK and NAK replies against the frame
 * counter in FrameCodec, resends pendingFrame, retries cancel and shutdown requests, and tries one
 * reconnect after a link drop or after repeated send timeouts. Messages carry arg1 0 for a parsed
 * BtSession and 20 for a link drop; other codes mark errors or timeouts, such as 5 from
 * AckTimeoutTask and 14 from ScanTimeoutTask2. Shared state is read and changed under stateLock,
 * and any path that also needs receiveLock or parseLock drops stateLock first. Results go out
 * through ExchangeCallback or DownloadCallback on newly started threads, and through
 * ConditionVariables that are opened so blocked callers can resume.
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Drives one framed exchange session on top of BaseExchangeManager. The timer tasks and the
 * control thread share the fields below under stateLock. Frame numbers are compared as if they
 * wrap at 65536. Whenever an ACK, a NAK or a resend needs a number other than the codec's next
 * one, the codec's outgoing number is rewritten for that one send and then restored.
 */
public class BluetoothCommManager extends BaseExchangeManager {

    /**
     * Error code passed to DownloadCallback.onError when a download fails in the receiving state
     * for a reason other than a frame-format error or a wait timeout.
     */
    public final static int ERROR_GENERIC = -100;

    public final static int ERROR_NOT_CONNECTED = -12;
    public final static int ERROR_CANCELING = -15;
    public final static int ERROR_ABORTED = -13;

    /**
     * In this mode every new data or message frame is passed to the callback. This includes data
     * frames that arrive while an own frame is still waiting for its ACK, which are acknowledged
     * and delivered at once. After a link drop, a reconnect is tried only when the drop happened
     * in the sending state.
     */
    public final static int MODE_SERIAL = 1;

    /**
     * In this mode a received data frame reaches the callback only while discovering is set.
     * Because discovering is cleared on that delivery, one exchange yields at most one data
     * callback. After a link drop, a reconnect is tried in both the sending and the receiving
     * state.
     */
    public final static int MODE_NONE2 = 0;

    public final static int LEVEL_SIX = 6;

    /**
     * Static, so every instance shares one registration flag. It is cleared only when
     * unregisterReceiver returns normally; if an exception is caught there, the flag stays set.
     */
    private static boolean connectReceiverRegistered = false;
    private static Context appContext;
    /**
     * Handler bound to the control thread's looper. It is static, so every instance shares it.
     * AckTimeoutTask and ScanTimeoutTask2 post to it and skip the post while it is null. The
     * link-drop cases set it to null before quitting that looper, so timer firings after teardown
     * post nothing.
     */
    private static Handler callbackHandler = null;

    /**
     * downloading switches where results go. While it is set, outcomes are written to
     * downloadState and announced through downloadCondition, and most error reports go to
     * activeListener instead of callback. downloadReceived decides whether an accepted ACK during
     * a download also opens downloadCondition.
     */
    private boolean downloading;
    private boolean downloadReceived;
    /**
     * Set after a reconnect has resent pendingFrame. While it is set, a further ACK timeout in the
     * sending state draws on the errorCount budget instead of retryCount2. An accepted ACK or the
     * final give-up clears it.
     */
    private boolean running = false;

    /**
     * Outcome of the current download step. Each path writes it just before opening
     * downloadCondition, so the woken thread can read why it woke.
     */
    private DownloadState downloadState;
    /**
     * Receives negative codes during a download: -8, -9, -10, -11 or ERROR_GENERIC. Each call runs
     * on its own new thread after a null check.
     */
    private DownloadCallback activeListener;


    private ConnectThread2 setupThread;
    private ConnectThread connectThread;
    private ControlThread ctrlThread = null;
    private UnpackThread unpackThread = null;
    /**
     * Last outgoing frame kept for resending. Each resend sends this same object again after
     * moving the codec's number back by 8, so it has to stay unchanged until its ACK is accepted
     * or the send is given up.
     */
    private BtSession pendingFrame = null;


    /**
     * Handler of the unpack thread. On a link drop in states 2 to 5, its pending what-0 messages
     * are removed and its looper is quit before the field is cleared.
     */
    private Handler dataHandler = null;

    /**
     * Marks an exchange that still expects an answer. In MODE_NONE2 it gates the delivery of data,
     * commands and wait timeouts. It is cleared before the error callbacks that end an exchange,
     * so a frame arriving later is not taken as the answer to it.
     */
    private boolean discovering;
    /**
     * Cleared on the next frame of any type in the receiving state. When the frame is a dropped
     * ACK, NAK or parameter frame, 2 is also passed to notifyState.
     */
    private boolean aborting = false;
    private boolean initialized = false;
    private boolean setupSuccess = false;
    /**
     * Read by the link-drop cases. For states 2 to 5 nothing is torn down while it is false, and
     * lastError keeps its old value. After a timeout-driven reconnect, pendingFrame is resent only
     * while it is true.
     */
    private boolean opened = false;//是否打开设备标志
    private boolean reconnecting = false;
    /**
     * Gates the NAK sent on a frame-format error in states 2 and 4. One NAK goes out and the flag
     * is cleared, so repeated format errors send no further NAK until the flag is set again.
     */
    private boolean dataReady = false;

    /**
     * Raw received bytes. It is cleared together with frameBuffer, frameLrc and the parser when
     * arg1 7 is handled, and frameState goes back to STX, so parsing starts over with a fresh
     * frame.
     */
    private ArrayList<Byte> receiveBuffer;

    /**
     * 帧缓冲数组
     */
    private ArrayList<Byte> frameBuffer;
    /**
     * Opened whenever a send ends: on an accepted ACK, when a send is given up after too many
     * wrong ACKs, NAKs or timeouts, or on a link drop while sending. A thread blocked on it can
     * then continue.
     */
    private ConditionVariable closeSignal = null;
    /**
     * Opened when the link drops while connecting (state 1), after setupSuccess has been set to
     * false.
     */
    private ConditionVariable connectCondition = null;
    /**
     * Opened when the shutdown wait of state 6 ends: on a type 83 reply, after three failed
     * replies or errors, or on a link drop in that state.
     */
    private ConditionVariable connectCondition2 = null;
    /**
     * Every path here writes downloadState before opening this condition, so the woken thread
     * reads the outcome of the current step.
     */
    private ConditionVariable downloadCondition;
    /**
     * Guards the protocol state shared by the timer tasks and the control thread. When receiveLock
     * is also needed, receiveLock is taken first and stateLock inside it. The control thread drops
     * stateLock before entering receiveLock or parseLock, which keeps that order.
     */
    private Lock stateLock = null;


    /**
     * Parser position within the frame layout. It is set back to STX on a frame-format error.
     */
    private FrameState frameState;
    /**
     * Device state (0 to 6) recorded by the link-drop cases. After the switch, the values 3 and 4
     * select a reconnect instead of a full close. After a successful reconnect the saved value is
     * passed back to notifyState.
     */
    private int lastError;
    /**
     * Payload length of the last data frame delivered during a download. It is set just before
     * downloadState becomes DOWNLOAD_RECEIVE.
     */
    private int downloadLength;
    /**
     * Extra resends allowed after a reconnect while running is set. With the check errorCount < 1,
     * exactly one such resend is made, and the next timeout closes the link.
     */
    private int errorCount = 0;
    /**
     * Resends in the sending state after a NAK or an ACK timeout. Both causes count here, so three
     * resends in total are made before either path stops retrying. It is reset to 0 when a correct
     * ACK arrives.
     */
    private int retryCount2 = 0;
    /**
     * Failed shutdown replies or errors in state 6. The shutdown frame is resent after the first
     * and second, and the wait ends on the third.
     */
    private int receiveRetries = 0;
    /**
     * Starts at -1, which matches neither MODE_SERIAL nor MODE_NONE2. Until a mode is set,
     * mode-dependent deliveries and reconnects are skipped.
     */
    private int commMode = -1;
    /**
     * Number of the last frame handled in states 3 and 4; the ACK for it goes out under this
     * number plus 1. Both start values, 75536, lie above 65535, the wrap point of the ACK check.
     * The first data frame therefore cannot match lastAckedFrameNum and is delivered, not taken as
     * a repeat.
     */
    private int lastRecvFrameNum = 75536;
    /**
     * 最后一次交付的输入帧的帧号。收到与之相同帧号的数据帧时仍回应 ACK, 但不再交付数据。
     */
    private int lastAckedFrameNum = 75536;
    /**
     * Cancel attempts that ended with a reply other than type 67, or with an error or timeout. The
     * third gives up; earlier ones resend the cancel frame.
     */
    private int cancelRetryCount = 0;
    /**
     * Wrong ACKs received in a row for the pending frame. The first three cause resends, and the
     * fourth ends the send as failed.
     */
    private int ackRetryCount = 0;


    /**
     * Peer address passed to openDeviceForReconnect2 on every reconnect attempt.
     */
    private String macAddress = null;

    /**
     * Running LRC of the frame being parsed. It is zeroed with the other parser state on a
     * frame-format error.
     */
    private byte frameLrc;

    /**
     * Receives send completions, data, commands, timeouts and errors outside downloads. Every call
     * is made on a new thread after a null check, so callbacks can run at the same time as the
     * control thread and in any order.
     */
    private ExchangeCallback callback = null;
    /**
     * Receives a copy of each data frame in the receiving state while downloading. Bytes are
     * written by index without a length check, so it has to be at least as long as the frame data.
     */
    private byte[] downloadBuffer2;


    /**
     * Frame parser. On a frame-format error its frame number is read as the base for the NAK, and
     * then it is replaced by a new instance.
     */
    private PacketParser frameAssembler;

    /**
     * receiveLock is held around reconnects, around the link-drop handling, and by
     * ScanTimeoutTask2. parseLock guards the parser fields reset after a frame-format error.
     */
    private Object receiveLock;
    private Object parseLock;

    /**
     * Quit and cleared when a timed-out send gives up after its reconnect budget is spent.
     */
    private HandlerThread connectBroadcastThread = null;

    /**
     * 输出帧的 ACK 帧等待超时间隔时间,默认1000,毫秒
     */
    private long ackTimeout = 1000L; // ack timeout

    /**
     * 发送请求的时间,用于统计到收到ACK花费的时间
     */
    private long exchangeStartTime = 0L;

    /**
     * One-shot timer for the reply to the last request. Each send that expects a reply cancels the
     * old timer and schedules a new AckTimeoutTask after ackTimeout ms. Accepted or final replies
     * cancel it, and so do the teardown paths.
     */
    private Timer ackTimer = null;


    /**
     * Cancelled and cleared on the receive-completion, failure and give-up paths.
     */
    private Timer connectTimer = null;


    // ___________inner class______________
    private enum ConnectState {

        NOTSTART, START, FINISHED;

    }

    /**
     * Outcome of a download step, as read by the thread woken from downloadCondition.
     * DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT and DOWNLOAD_ERROR are the values set
     * here.
     */
    private enum DownloadState {

        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR;

    }

    /**
     * Parser positions in the order of the frame layout. The only change made here is the reset to
     * STX.
     */
    private enum FrameState {

        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX;

    }

    /**
     * 通信协议发送端定时检查超时（等待ACK返回）
     */
    private class AckTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's own thread. It takes stateLock so its read of callbackHandler
            // does not race with the link-drop cases, which clear it under the same lock.
            stateLock.lock();
            if (callbackHandler != null) {
                BluetoothLog.debug("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                Message btMessage = callbackHandler.obtainMessage();
                // arg1 5 is neither 0 nor 20, so handleMessage handles it as an error code. In the
                // sending state it causes a resend or a give-up; in the receiving state it is
                // reported to callback with code 5.
                btMessage.arg1 = 5;
                btMessage.obj = null;
                btMessage.sendToTarget();
            }
            stateLock.unlock();
        }

    }

    /**
     * Timer task for the wait-for-data timeout. It posts arg1 14, which in the receiving state
     * ends the wait with onWaitTimeout or DOWNLOAD_TIMEOUT.
     */
    private class ScanTimeoutTask2 extends TimerTask {

        @Override
        public void run() {
            // Takes receiveLock before stateLock, the same order the link-drop handling uses, so
            // the two threads cannot each hold one lock while waiting for the other.
            synchronized (receiveLock) {
                stateLock.lock();
                if (callbackHandler != null) {
                    Message btMessage = callbackHandler.obtainMessage();
                    btMessage.arg1 = 14;
                    btMessage.obj = null;
                    btMessage.sendToTarget();
                }
                stateLock.unlock();
            }

        }

    }

    /**
     * Handler on a caller-supplied looper. It reports the end of a search to discoveryCallback
     * when it receives message what 1.
     */
    private class DiscoveryHandler extends Handler {

        @SuppressLint("HandlerLeak")
        public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // searchLock makes the check of opening and the call to onSearchComplete a single
            // step, so two what-1 messages cannot both report completion. While opening stays
            // true, later what-1 messages do nothing.
            synchronized (searchLock) {
                if (message.what == 1 && discoveryCallback != null) {
                    BluetoothLog.debug("BluetoothCommManager",
                            "complete search because stopDiscovery or timeout");
                    if (!opening) {
                        discoveryCallback.onSearchComplete();
                        opening = true;
                    }
                }

            }

        }

    }

    /**
     * Hosts the looper for callbackHandler. Every message posted to that handler is handled on
     * this one thread in queue order, so the steps of handleMessage never interleave with each
     * other.
     */
    private class ControlThread extends Thread {

        @Override
        public void run() {

            Looper.prepare(); //对当前线程准备成为loop线程。
            // Created after Looper.prepare, so it binds to this thread's looper. Storing it in the
            // static field is what lets the timer tasks post to it.
            callbackHandler = new Handler() {
                @Override
                public void handleMessage(Message mes) {
                    // Holds the codec's own number while an ACK, a NAK or a resend temporarily
                    // replaces it.
                    int frameNum = 0;
                    BluetoothLog.error("BluetoothCommManager", "CtrlThread handleMessage result:"
                            + mes.arg1);
                    // Held from here on. Each state case below unlocks it once before it ends.
                    // Paths that need receiveLock or parseLock, or that call closeResource, unlock
                    // first and lock again afterwards.
                    stateLock.lock();
                    BluetoothLog.error("BluetoothCommManager", "CtrlThread  lock 1");
                    // arg1 0 carries a parsed BtSession in obj. The frame type and the device
                    // state together decide what happens to it.
                    if (mes.arg1 == 0) {
                        BtSession recvCommData = (BtSession) mes.obj;
                        if (recvCommData == null) {
                            BluetoothLog.error("BluetoothCommManager", "recvCommData==null");
                        }

                        BluetoothLog.error("BluetoothCommManager", "Device state:"
                                + getDeviceState());
                        // States 0 to 2 ignore received frames. State 3 is sending, 4 receiving, 5
                        // waiting for the reply to a cancel (type 67), and 6 waiting for the reply
                        // to a shutdown (type 83).
                        switch (getDeviceState()) {
                            case 0:
                                stateLock.unlock();
                                break;
                            case 1:
                                stateLock.unlock();
                                break;
                            case 2:
                                stateLock.unlock();
                                break;
                            case 3:
                                // In MODE_SERIAL, a data frame (type 68) that arrives while an own
                                // frame waits for its ACK is acknowledged and delivered at once,
                                // and the sending state is kept.
                                if (commMode == MODE_SERIAL && recvCommData.getFrameType() == 68) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "in state_sending--MODE_DUPLEX--receive data");
                                    lastRecvFrameNum = recvCommData.getFrameNum();
                                    BluetoothLog.debug("BluetoothCommManager", "recvData framNum=" + lastRecvFrameNum);
                                    // The payload is copied into a plain array before the handoff,
                                    // because the callback runs later on another thread.
                                    final byte[] data = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        data[i] = recvCommData.getData().get(i);
                                    }
                                // An ACK with no payload, sent under lastRecvFrameNum + 1. Data
                                // frame 41 is answered with 42, and 65535 becomes 0 through the
                                // short cast.
                                BtSession commData = new BtSession((byte) 65, null);
                                    // The codec's number is saved, overridden for the ACK, and
                                    // then restored, so the next own frame keeps its place in the
                                    // sequence.
                                    frameNum = FrameCodec.getFrameNum();
                                    FrameCodec.setFrameNum((short) (lastRecvFrameNum + 1));
                                    sendFrame(commData);
                                    FrameCodec.setFrameNum((short) frameNum);
                                    // The ACK has already gone out before this check, so the peer
                                    // gets its answer even when the data is dropped here as a
                                    // repeat.
                                    if (lastRecvFrameNum == lastAckedFrameNum) {
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "in state_sending--MODE_DUPLEX-received same fram,"
                                                                + "but we have received it last time,abandon it now");
                                    } else {
                                        lastAckedFrameNum = lastRecvFrameNum;
                                        // lastAckedFrameNum is updated under the lock before the
                                        // thread starts, so a repeat of this frame handled next is
                                        // recognised. The new thread lets the callback block
                                        // without stalling this looper.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onDataReceived(data);
                                                }
                                            }
                                        }.start();
                                    }
                                    stateLock.unlock();
                                } else {
                                    // A type-65 reply is checked against the number expected for
                                    // the last own frame; a correct ACK carries that frame's
                                    // number plus 1.
                                    if (recvCommData.getFrameType() == 65) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "received ACK:FrameNum="
                                                        + recvCommData.getFrameNum() + ",last send data framNUM="
                                                        + (FrameCodec.getFrameNum() - 8));
                                        boolean ackOK;
                                        // the last sent frame is FrameCodec.getFrameNum() - 8; frame numbers wrap at 65536
                                        if ((FrameCodec.getFrameNum() >= 0) && (FrameCodec.getFrameNum() <= 7)) {
                                            // Wrap case. With the codec at 3, i is 65531 and then
                                            // 65532, so only ACK number 65532 is accepted. With
                                            // the codec at 7, i is 65535, and the wrapped ACK
                                            // number 0 is accepted.
                                            int i = 65536 + FrameCodec.getFrameNum() - 8;
                                            if ((recvCommData.getFrameNum() == 0) && (i == 65535)) {
                                                ackOK = true;
                                            } else {
                                                i++;
                                                if (recvCommData.getFrameNum() == i) {
                                                    ackOK = true;
                                                } else {
                                                    ackOK = false;
                                                }
                                            }

                                        } else {
                                            // Plain case. With the codec at 100, the last own
                                            // frame is 92, so only ACK number 93 is accepted.
                                            if (recvCommData.getFrameNum() ==(FrameCodec.getFrameNum() - 8 + 1)) {
                                                ackOK = true;
                                            } else {
                                                ackOK = false;
                                            }
                                        }
                                        // A correct ACK clears the retry counters and the
                                        // reconnect flag, then passes 4 to notifyState. 4 is the
                                        // value the switch above handles as the receiving state.
                                        if (ackOK) {
                                            retryCount2 = 0;
                                            ackRetryCount = 0;
                                            reconnecting = false;
                                            notifyState(4);
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "time of from send to received ack ="
                                                                    + (System
                                                                    .currentTimeMillis() - exchangeStartTime));
                                            // The timer is cancelled before closeSignal opens, so
                                            // it does not fire for a frame that has been answered.
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }

                                                BluetoothLog.debug("BluetoothCommManager", "send open 2");
                                                // Wakes the sender. running is cleared because any
                                                // resend made after a reconnect has now been
                                                // answered.
                                                closeSignal.open();
                                                running = false;
                                            retryCount2 = 0;
                                            errorCount = 0;
                                            // During a download, an ACK only completes the send
                                            // step. downloadCondition opens here only if
                                            // downloadReceived is already set; otherwise the step
                                            // is left open for the data frame.
                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_SEND_OK;
                                                if (downloadReceived) {
                                                    downloadCondition.open();
                                                    BluetoothLog.debug("BluetoothCommManager",
                                                            "mDownLoadCondition open--0");
                                                }
                                            } else {
                                                // Outside a download, success is reported to
                                                // callback on its own thread.
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onSendComplete();
                                                        }
                                                    }
                                                }.start();

                                            }
                                        } else {
                                            // The fourth wrong ACK in a row ends the send as
                                            // failed, reporting -8 or error 8. The cleanup matches
                                            // the NAK give-up, except that connectTimer is left as
                                            // it is.
                                            if (ackRetryCount >= 3) {
                                                ackRetryCount = 0;
                                                resetConnection();
                                                BluetoothLog
                                                        .debug("BluetoothCommManager",
                                                                "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                                BluetoothLog.debug("BluetoothCommManager", "send open 9");
                                                closeSignal.open();
                                                if (ackTimer != null) {
                                                    ackTimer.cancel();
                                                    ackTimer = null;
                                                }
                                                if (downloading) {
                                                    downloadState = DownloadState.DOWNLOAD_ERROR;
                                                    downloadCondition.open();
                                                    BluetoothLog.debug("BluetoothCommManager",
                                                            "mDownLoadCondition open--1");
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (activeListener != null) {
                                                                activeListener
                                                                        .onError(-8);
                                                            }
                                                        }
                                                    }.start();
                                                } else {
                                                    if (discovering) {
                                                        discovering = false;
                                                    }
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (callback != null) {
                                                                callback.onError(8,
                                                                        "Sending StateUnknown Error, call closeResource and open device again.");
                                                            }
                                                        }
                                                    }.start();

                                                }
                                            } else {
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "received wrong ACK, resend data");
                                                // With fewer than three wrong ACKs, the pending
                                                // frame is resent under its old number (the codec
                                                // minus 8) with a fresh ACK timer. The codec is then
                                                // restored so numbering continues where it was.
                                                frameNum = FrameCodec.getFrameNum();
                                                FrameCodec.setFrameNum((short) (frameNum - 8));
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "resend data framNumber=" + FrameCodec.getFrameNum());
                                                if (ackTimer != null) {
                                                    ackTimer.cancel();
                                                    ackTimer = null;
                                                }
                                                ackTimer = new Timer();
                                                ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                sendFrame(pendingFrame);
                                                FrameCodec.setFrameNum((short) frameNum);
                                                ackRetryCount++;
                                            }
                                        }
                                    } else if (recvCommData.getFrameType() == 78) {
                                        // Type 78 is handled as a NAK for the pending frame. NAKs
                                        // and ACK timeouts share retryCount2, so once three
                                        // resends have been made from either cause, the next NAK
                                        // ends the send with error 8 or -8.
                                        if (retryCount2 >= 3) {
                                            retryCount2 = 0;
                                            resetConnection();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                                            BluetoothLog.debug("BluetoothCommManager", "send open 3");
                                            closeSignal.open();
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }
                                            if (connectTimer != null) {
                                                connectTimer.cancel();
                                                connectTimer = null;
                                            }

                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_ERROR;
                                                downloadCondition.open();
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "mDownLoadCondition open--2");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (activeListener != null) {
                                                            activeListener.onError(-8);
                                                        }
                                                    }
                                                }.start();

                                            } else {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onError(8,
                                                                    "Sending StateUnknown Error, call closeResource and open device again.");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        } else {
                                            // Same resend steps as for a wrong ACK, but counted in
                                            // retryCount2.
                                            BluetoothLog.error("BluetoothCommManager", "received NAK, resend data");
                                            frameNum = FrameCodec.getFrameNum();
                                            FrameCodec.setFrameNum((short) (frameNum - 8));
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "resend data framNumber=" + FrameCodec.getFrameNum());
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }
                                            ackTimer = new Timer();
                                            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                            sendFrame(pendingFrame);
                                            FrameCodec.setFrameNum((short) frameNum);
                                            retryCount2++;
                                        }

                                    } else {
                                        // Data or message frames that do not take the MODE_SERIAL
                                        // branch above are not delivered while sending. Only a
                                        // repeat of the last delivered data frame is acknowledged
                                        // again, so the peer stops resending it.
                                        if ((recvCommData.getFrameType() == 68) || (recvCommData.getFrameType() == 77)) {
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "received data or message in sending state");
                                            if ((recvCommData.getFrameType() == 68)
                                                    && (lastAckedFrameNum == recvCommData.getFrameNum())) {

                                            // The ACK is numbered from lastRecvFrameNum, not from
                                            // the repeated frame's own number, and
                                            // lastRecvFrameNum is left unchanged on this path.
                                            BtSession commData = new BtSession((byte) 65, null);
                                            int temFramNum = FrameCodec.getFrameNum();
                                            FrameCodec.setFrameNum((short) (lastRecvFrameNum + 1));
                                            sendFrame(commData);
                                            FrameCodec.setFrameNum((short) temFramNum);
                                            }
                                        } else {
                                            // Parameter frames (type 80) and unknown types are
                                            // dropped in this state without a reply.
                                            if (recvCommData.getFrameType() == 80) {
                                                BluetoothLog
                                                        .debug("BluetoothCommManager",
                                                                "receive paramater fram in sending state,abandon");
                                            } else {
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "unknoe commond,abandon...");
                                            }
                                        }
                                    }
                                    stateLock.unlock();
                                }
                                break;
                            // State 4 handles the reply to a request: type 68 data, type 77
                            // messages, dropped 65/78/80 frames, and any other type as an error.
                            case 4: {
                                if (recvCommData == null) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "recvCommData==null in ctrl thread");
                                }
                                if (recvCommData.getData() == null) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "recvCommData.getData()==null in ctrl thread");
                                }
                                BluetoothLog.debug("BluetoothCommManager", "SUCCESS STATE_RECVING");
                                // lastRecvFrameNum is updated for every frame here, including
                                // frames that are then dropped.
                                lastRecvFrameNum = recvCommData.getFrameNum();
                                BluetoothLog.debug("BluetoothCommManager",
                                        "SUCCESS STATE_RECVING,FrameNum= " + lastRecvFrameNum);
                                // A stray ACK, NAK or parameter frame does not end the receive. If
                                // aborting was set, it is cleared and 2 is passed to notifyState.
                                if ((recvCommData.getFrameType() == 65)
                                        || (recvCommData.getFrameType() == 78)
                                        || (recvCommData.getFrameType() == 80)) {
                                    BluetoothLog.debug("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--1");
                                        aborting = false;
                                        notifyState(2);
                                    }
                                    stateLock.unlock();
                                } else if (recvCommData.getFrameType() == 68) {
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--2");
                                        aborting = false;
                                    }
                                    // One pass copies the payload into the callback array and,
                                    // while downloading, into downloadBuffer2 at the same offsets.
                                    final byte[] data = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        data[i] = recvCommData.getData().get(i);
                                        if (downloading) {
                                            downloadBuffer2[i] = recvCommData.getData().get(i);
                                        }
                                    }
                                // Acknowledged before the repeat check, with the same number swap
                                // as in the sending state.
                                BtSession commData = new BtSession((byte) 65,null);
                                    frameNum = FrameCodec.getFrameNum();
                                    FrameCodec.setFrameNum((short) (lastRecvFrameNum + 1));
                                    sendFrame(commData);
                                    FrameCodec.setFrameNum((short) frameNum);
                                    // A repeat is acknowledged and resetConnection is called, but
                                    // nothing is delivered and no waiter is woken.
                                    if (lastRecvFrameNum == lastAckedFrameNum) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "received same fram,but we have received it last time,abandon it now");
                                        resetConnection();
                                        stateLock.unlock();
                                    } else {
                                        // A new frame is recorded as delivered before the lock is
                                        // released, so a repeat arriving next is recognised.
                                        lastAckedFrameNum = lastRecvFrameNum;
                                        resetConnection();
                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }
                                        // The lock is released before the download waiter is woken
                                        // or any callback thread is started.
                                        stateLock.unlock();
                                        BluetoothLog.debug("BluetoothCommManager", "downloadFlag=" + downloading + ",commMode=" + commMode);
                                        // While downloading, the frame length and DOWNLOAD_RECEIVE
                                        // are written before downloadCondition opens, and nothing
                                        // goes to callback.
                                        if (downloading) {
                                            downloadLength = data.length;
                                            downloadState = DownloadState.DOWNLOAD_RECEIVE;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--3");
                                        } else {
                                            // In MODE_NONE2 the data is delivered only if an
                                            // exchange is open, and discovering is cleared before
                                            // the thread starts so the exchange ends with this
                                            // frame.
                                            if (commMode == MODE_NONE2) {
                                                BluetoothLog.debug("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,"
                                                        + "isExchanging=" + discovering);
                                                if (discovering) {
                                                    discovering = false;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (callback != null) {
                                                                callback.onDataReceived(data);
                                                            }
                                                        }
                                                    }.start();
                                                }
                                            } else if (commMode == MODE_SERIAL) {
                                                BluetoothLog.debug("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onDataReceived(data);
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    }
                                } else if (recvCommData.getFrameType() == 77) {
                                    // Type 77 is a message frame, and no ACK is sent for it here.
                                    // During a download it fails the download with -9; otherwise
                                    // it is passed to onCommandReceived.
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--3");
                                        aborting = false;
                                    }
                                    final byte[] data = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        data[i] = recvCommData.getData().get(i);
                                    }
                                    // Both timers are cancelled and resetConnection runs before
                                    // the lock is released. The waiter then reads DOWNLOAD_ERROR.
                                    if (downloading) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }

                                        resetConnection();
                                        stateLock.unlock();

                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--333");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener.onError(-9);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        // Unlike a data frame, a message frame in MODE_NONE2
                                        // leaves discovering set, so a later data frame can still
                                        // complete the same exchange.
                                        stateLock.unlock();
                                        if (commMode == MODE_NONE2) {
                                            if (discovering) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onCommandReceived(data);
                                                        }
                                                    }
                                                }.start();
                                            }
                                        } else if (commMode == MODE_SERIAL) {
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onCommandReceived(data);
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                } else {
                                    // Any other frame type ends the receive as an error. Timers
                                    // are cancelled and resetConnection runs, then -9 is reported
                                    // for a download or error 11 to callback.
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--4");
                                        aborting = false;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    resetConnection();
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--4");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener
                                                            .onError(-9);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onError(11,
                                                            "Recving StateExchage state error,prompt send command again.");
                                                }
                                            }
                                        }.start();

                                    }
                                }
                            }
                            break;
                            case 5:
                                // A type-67 reply means the cancel succeeded. Because the
                                // interrupted request did not finish, this is reported as error 12
                                // to callback, or as -10 to the download listener.
                                if (recvCommData.getFrameType() == 67) {
                                    BluetoothLog.error("BluetoothCommManager", "cancel success!");
                                    resetConnection();
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--5");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener.onError(-10);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onError(12,
                                                            "Cancel success.");
                                                }
                                            }
                                        }.start();

                                    }
                                } else {
                                    // Any other reply counts as a failed cancel attempt, in
                                    // cancelRetryCount. The third failure gives up with error 13
                                    // or -10; the first two resend the cancel frame.
                                    BluetoothLog.error("BluetoothCommManager", "cancell failed!");
                                    cancelRetryCount++;
                                    if (cancelRetryCount > 2) {
                                        resetConnection();

                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        stateLock.unlock();

                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--6");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener
                                                                .onError(-10);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onError(13,
                                                                "Cancel failed.");
                                                    }
                                                }
                                            }.start();

                                        }
                                    } else {
                                        // ackTimeout is set to 1000 ms before the resend, so the
                                        // retry waits that long whatever ackTimeout held before.
                                        ackTimeout = 1000;

                                // A new cancel frame is built for each attempt and sent under the
                                // codec's current number, without the minus-8 rewind used for data
                                // resends.
                                BtSession commData = new BtSession((byte) 67, null);
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        ackTimer = new Timer();
                                        ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                        sendFrame(commData);
                                        stateLock.unlock();
                                    }
                                }
                                break;
                            case 6:
                                // A type-83 reply ends the shutdown wait. In state 6 the outcome
                                // is signalled only through connectCondition2; no callback is
                                // made.
                                if (recvCommData.getFrameType() == 83) {
                                    BluetoothLog.error("BluetoothCommManager", "shutdown success!");
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    connectCondition2.open();
                                } else {
                                    BluetoothLog.error("BluetoothCommManager", "shutdown failed!");
                                    // Failed shutdown replies are retried like cancels: two
                                    // resends, then connectCondition2 opens on the third.
                                    receiveRetries++;
                                    if (receiveRetries > 2) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        stateLock.unlock();
                                        connectCondition2.open();
                                    } else {
                                        ackTimeout = 1000;

                                BtSession commData = new BtSession((byte) 83, null);
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        ackTimer = new Timer();
                                        ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                        sendFrame(commData);
                                        stateLock.unlock();
                                    }
                                }
                                // This check runs after either branch, so any frame that arrives
                                // in state 6 fails a download in progress, including one that
                                // triggered a resend.
                                if (downloading) {
                                    downloadState = DownloadState.DOWNLOAD_ERROR;
                                    downloadCondition.open();
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "mDownLoadCondition open--7");
                                }
                                break;
                        }
                    } else if (mes.arg1 == 20) {
                        // arg1 20 reports that the link dropped. The state at that moment decides
                        // both the cleanup and whether a reconnect is tried.
                        BluetoothLog.error("BluetoothCommManager", "ctrl thread--disconnect,"
                                + "deviceState=" + getDeviceState());
                        // stateLock is released and then taken again inside receiveLock, which
                        // keeps the receiveLock-then-stateLock order of ScanTimeoutTask2.
                        stateLock.unlock();
                        synchronized (receiveLock) {
                            stateLock.lock();
                            switch (getDeviceState()) {
                                case 0: // IDLE
                                    // lastError records the state the link dropped in; the mode
                                    // check after the switch acts on it.
                                    lastError = 0;
                                    stateLock.unlock();
                                    break;
                                case 1:// 正在连接过程中，连接失败
                                    // The connect attempt is marked failed and its waiter is woken
                                    // through connectCondition.
                                    setupSuccess = false;
                                    stateLock.unlock();
                                    connectCondition.open();
                                    lastError = 1;
                                    break;

                                case 2:// 连接已建立之后,异常断开连接
                                    // Once the device is closed, a late drop changes nothing here,
                                    // and lastError keeps its previous value.
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    // Both connect threads are cancelled, the unpack looper is
                                    // stopped after its pending frame messages are removed, and
                                    // the ACK timer is cancelled, so none of them keeps feeding
                                    // events into the protocol.
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    // Clearing the shared handler stops the timer tasks from
                                    // posting. getLooper() below resolves to this handler's own
                                    // looper, the control thread's.
                                    callbackHandler = null;
                                    ctrlThread = null;
                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    // Quits the control thread's looper. Messages still in the
                                    // queue are discarded and Looper.loop returns after this
                                    // message, so later events need a new control thread.
                                    getLooper().quit();
                                    lastError = 2;
                                    stateLock.unlock();
                                    break;
                                case 3:// 发送过程中
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    callbackHandler = null;
                                    ctrlThread = null;

                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }

                                    BluetoothLog.debug("BluetoothCommManager", "send open 7");
                                    // Unlike states 2, 4 and 5, a drop while sending also opens
                                    // closeSignal, so a thread waiting for the send is released.
                                    closeSignal.open();
                                    getLooper().quit();
                                    stateLock.unlock();
                                    lastError = 3;
                                    break;
                                case 4:// 后续接收过程中
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    callbackHandler = null;
                                    ctrlThread = null;

                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    getLooper().quit();
                                    stateLock.unlock();
                                    lastError = 4;
                                    break;
                                case 5:// 请求退出回应
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    callbackHandler = null;
                                    ctrlThread = null;
                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    getLooper().quit();
                                    stateLock.unlock();
                                    lastError = 5;
                                    break;
                                case 6:
                                    // A drop during shutdown only ends the shutdown wait; nothing
                                    // else is torn down, whether or not the device is open.
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    connectCondition2.open();
                                    lastError = 6;
                                    break;

                            }
                            // In MODE_NONE2, a drop during sending (3) or receiving (4) leads to
                            // one reconnect attempt. Any other recorded state reports error 20 and
                            // closes everything.
                            if (commMode == MODE_NONE2) {
                                BluetoothLog.debug("BluetoothCommManager",
                                        "MODE_MASTERSLAVE--mDeviceState_temp ="
                                                + lastError);
                                if (lastError != 3
                                        && lastError != 4) {
                                    if (commMode == MODE_NONE2) {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE" + "--disconnect--");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == MODE_SERIAL) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX" + "--commMode=MODE_DUPLEX");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    // closeResource runs on this thread after the callback thread
                                    // has started, so the app may see the error before or after
                                    // the close.
                                    closeResource();
                                } else {
                                    // The state is saved before the reconnect so it can be
                                    // restored once the link is back.
                                    int tempState = lastError;
                                    closeResourceForReconnect();
                                    // A negative result from openDeviceForReconnect2 means the
                                    // reconnect failed. Timers are cancelled and the failure is
                                    // reported as -11 to the download listener or error 20 to
                                    // callback.
                                    if (openDeviceForReconnect2(macAddress) < 0) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }

                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }

                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--mDownLoadCondition open--8");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener
                                                                .onError(-11);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            if (commMode == MODE_NONE2) {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == MODE_SERIAL) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        }
                                    } else {
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_MASTERSLAVE--reconnect successful--not send data again--");
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_MASTERSLAVE--reconnect successful-"
                                                                + "set DeviceState to before reconnect,DeviceState="
                                                                + tempState);
                                        // The state from before the drop is restored, so a receive
                                        // that was in progress goes back to waiting for its data.
                                        notifyState(tempState);
                                        // If a send was pending, pendingFrame is resent under its
                                        // original number with a fresh ACK timer. running is then
                                        // set, so a later timeout uses the errorCount budget.
                                        if (tempState == 3) {
                                            if (pendingFrame == null) {
                                                BluetoothLog
                                                        .error("BluetoothCommManager",
                                                                "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
                                            } else {
                                                // If a NullPointerException is thrown during these
                                                // steps, it is only logged, and the steps after the
                                                // failing call are skipped.
                                                try {
                                                    pendingFrame.getFrameNum();
                                                    notifyState(3);
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
                                                    frameNum = FrameCodec.getFrameNum();
                                                    FrameCodec.setFrameNum((short) (frameNum - 8));
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_MASTERSLAVE--reconnect successful--resend data framNumber="
                                                                            + FrameCodec.getFrameNum());
                                                    if (ackTimer != null) {
                                                        ackTimer.cancel();
                                                        ackTimer = null;
                                                    }
                                                    ackTimer = new Timer();
                                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                    sendFrame(pendingFrame);
                                                    FrameCodec.setFrameNum((short) frameNum);
                                                    running = true;
                                                } catch (NullPointerException e) {
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (commMode == MODE_SERIAL) {
                                BluetoothLog.debug("BluetoothCommManager",
                                        "MODE_DUPLEX--mDeviceState_temp=" + lastError);

                                // In MODE_SERIAL only a drop while sending is retried. A drop
                                // while receiving is reported as error 20, like the other states.
                                if (lastError == 3) {
                                    int tempState = lastError;
                                    // Same reconnect, failure report and resend steps as in the
                                    // MODE_NONE2 branch.
                                    closeResourceForReconnect();
                                    if (openDeviceForReconnect2(macAddress) < 0) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }

                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }

                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "MODE_DUPLEX--mDownLoadCondition open--8");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener.onError(-11);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            if (commMode == MODE_NONE2) {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == MODE_SERIAL) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        }
                                    } else {
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_DUPLEX--reconnect successful--not send data again--");
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="
                                                                + tempState);
                                        notifyState(tempState);
                                        if (tempState == 3) {
                                            if (pendingFrame == null) {
                                                BluetoothLog
                                                        .error("BluetoothCommManager",
                                                                "MODE_DUPLEX--reconnect successful--commdata==null--1");
                                            } else {
                                                try {
                                                    pendingFrame.getFrameNum();
                                                    notifyState(3);
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_DUPLEX--reconnect successful--timeout, resend data");
                                                    frameNum = FrameCodec.getFrameNum();
                                                    FrameCodec.setFrameNum((short) (frameNum - 8));
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_DUPLEX--reconnect successful--resend data framNumber="
                                                                            + FrameCodec.getFrameNum());
                                                    if (ackTimer != null) {
                                                        ackTimer.cancel();
                                                        ackTimer = null;
                                                    }
                                                    ackTimer = new Timer();
                                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                    sendFrame(pendingFrame);
                                                    FrameCodec.setFrameNum((short) frameNum);
                                                    running = true;
                                                } catch (NullPointerException e) {
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_DUPLEX--reconnect successful--commdata==null--2");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // No reconnect: the error is reported on a new thread and
                                    // closeResource then releases the link.
                                    if (commMode == MODE_NONE2) {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE" + "--disconnect--");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == MODE_SERIAL) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX" + "--disconnect--");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    closeResource();
                                }
                            }
                        }
                    } else {// mes.arg1 != 0 and != 20

                        // Any other arg1 is an error or timeout code. ProtocolError stores it as
                        // both code and subcode, and that code is what the receiving state reports
                        // to callback.
                        ProtocolError error = new ProtocolError(8,
                                "Unknown Error, call closeResource and open device again.");
                        error.setCode(mes.arg1);
                        error.setSubCode(mes.arg1);
                        int parsedFrameNum;
                        // arg1 7 is handled as a frame-format error. All parser state is reset so
                        // that parsing starts over at STX with the next byte.
                        if (mes.arg1 == 7) {
                            BluetoothLog.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,"
                                    + "code=" + mes.arg1);
                            // stateLock is dropped before parseLock is taken and retaken
                            // afterwards, so this thread never holds both at once.
                            stateLock.unlock();
                            synchronized (parseLock) {
                                frameState = FrameState.STX;
                                receiveBuffer.clear();
                                frameBuffer.clear();
                                // The parser's frame number is read before the parser is replaced;
                                // it is the base for the NAK number below.
                                parsedFrameNum = frameAssembler.getFrameNum();
                                BluetoothLog.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,"
                                        + "frameNum =" + parsedFrameNum);
                                frameAssembler = new PacketParser();
                                frameLrc = 0;
                            }
                            stateLock.lock();
                        } else {
                            // Only the frame-format path has a parsed number; other codes use 0,
                            // which is read only for NAKs.
                            parsedFrameNum = 0;
                        }
                        BluetoothLog.debug("BluetoothCommManager", "DeviceState=" + getDeviceState());
                        switch (getDeviceState()) {
                            // Errors in the idle and connecting states are dropped.
                            case 0:// IDLE, return directly on error
                                stateLock.unlock();
                                break;
                            case 1:// 正在连接过程中，连接失败
                                stateLock.unlock();
                                break;

                            case 2:// 连接已建立之后，接受用户发送指令或接受设备传输数据时抛出异常
                                // In the connected state, a frame-format error is answered with
                                // one NAK when dataReady allows it. Other codes only cancel the
                                // ACK timer and fail a download in progress.
                                if (mes.arg1 == 7) {
                                    BluetoothLog.debug("BluetoothCommManager", "STATE_CONNECTED--lrcError=" + dataReady);
                                    if (dataReady) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "STATE_CONNECTED--LRC ERROR,send NAK");
                                BtSession commData = new BtSession((byte) 78, null);
                                        frameNum = FrameCodec.getFrameNum();
                                        // The NAK is numbered like an ACK: parser frame 12 gives
                                        // NAK number 13. The codec's own number is restored
                                        // afterwards.
                                        parsedFrameNum++;
                                        FrameCodec.setFrameNum((short) parsedFrameNum);
                                        sendFrame(commData);
                                        FrameCodec.setFrameNum((short) frameNum);
                                        dataReady = false;
                                    }
                                    stateLock.unlock();
                                } else {
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--9");
                                    }
                                }
                                break;

                            case 3:// 发送过程中
                                // arg1 14 while sending closes an open MODE_NONE2 exchange with
                                // onWaitTimeout, then continues into the resend logic below just
                                // like an ACK timeout.
                                if (mes.arg1 == 14) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "wait data timeout--state=STATE_SENDING");
                                    if (!downloading) {
                                        if (commMode == MODE_NONE2) {
                                            if (discovering) {
                                                discovering = false;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onWaitTimeout();
                                                        }
                                                    }
                                                }.start();

                                            }
                                        }
                                    }
                                }
                                // At most three resends before any reconnect. Each rewinds the
                                // codec by 8, arms a new timer and counts in retryCount2, which
                                // NAKs also use.
                                if (retryCount2 < 3 && !running) {
                                    BluetoothLog.error("BluetoothCommManager", "timeout, resend data");
                                    frameNum = FrameCodec.getFrameNum();
                                    FrameCodec.setFrameNum((short) (frameNum - 8));
                                    BluetoothLog.error("BluetoothCommManager", "resend data framNumber=" + FrameCodec.getFrameNum());
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    ackTimer = new Timer();
                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                    sendFrame(pendingFrame);
                                    FrameCodec.setFrameNum((short) frameNum);
                                    retryCount2++;
                                } else {
                                    // retryCount2 is spent and no reconnect has happened yet, so
                                    // the send is ended and one close-and-reopen of the link is
                                    // tried.
                                    if (!running) {
                                        retryCount2 = 0;
                                        resetConnection();

                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
                                        BluetoothLog.debug("BluetoothCommManager", "send open 7");
                                        closeSignal.open();
                                        // stateLock is released before receiveLock is taken for
                                        // the reconnect, keeping the usual lock order.
                                        stateLock.unlock();
                                        int count = 0;
                                        synchronized (receiveLock) {
                                            closeResourceForReconnect();
                                            count = openDeviceForReconnect2(macAddress);
                                        }
                                        // The reconnect failed. The lock is taken again for the
                                        // failure cleanup, and the unlock at the end of this case
                                        // releases it.
                                        if (count < 0) {
                                            stateLock.lock();
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }

                                            if (connectTimer != null) {
                                                connectTimer.cancel();
                                                connectTimer = null;
                                            }
                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_ERROR;
                                                downloadCondition.open();
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "mDownLoadCondition open--10");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (activeListener != null) {
                                                            activeListener.onError(-11);
                                                        }
                                                    }
                                                }.start();
                                            } else {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        } else {
                                            // The reconnect succeeded. If the device is still
                                            // open, the frame is resent and running is set, so the
                                            // next timeout takes the errorCount path.
                                            stateLock.lock();
                                            if (opened) {
                                                notifyState(3);
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "reconnect successful--timeout, resend data");
                                                frameNum = FrameCodec.getFrameNum();
                                                FrameCodec.setFrameNum((short) (frameNum - 8));
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "reconnect successful--resend data framNumber="
                                                                + FrameCodec.getFrameNum());
                                                if (ackTimer != null) {
                                                    ackTimer.cancel();
                                                    ackTimer = null;
                                                }
                                                ackTimer = new Timer();
                                                ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                sendFrame(pendingFrame);
                                                FrameCodec.setFrameNum((short) frameNum);
                                                BluetoothLog.debug("BluetoothCommManager", "set reconnected=true--1");
                                                running = true;
                                            }
                                        }
                                    } else {

                                        // After a reconnect, one more resend is allowed: with
                                        // errorCount at 0 the frame is resent and errorCount
                                        // becomes 1, and the next timeout reaches the final
                                        // give-up.
                                        if (errorCount < 1) {
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "reconnect successful--timeout, resend data");
                                            frameNum = FrameCodec.getFrameNum();
                                            FrameCodec.setFrameNum((short) (frameNum - 8));
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "reconnect successful--resend data framNumber="
                                                            + FrameCodec.getFrameNum());
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }
                                            ackTimer = new Timer();
                                            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                            sendFrame(pendingFrame);
                                            FrameCodec.setFrameNum((short) frameNum);
                                            errorCount++;
                                        } else {
                                            // Final give-up: closeSignal opens, 0 goes to
                                            // notifyState, the timers and the broadcast thread
                                            // stop, the receiver is unregistered if registered,
                                            // and error 20 or -11 is reported.
                                            errorCount = 0;
                                            resetConnection();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
                                            closeSignal.open();
                                            notifyState(0);
                                            running = false;
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }

                                            if (connectTimer != null) {
                                                connectTimer.cancel();
                                                connectTimer = null;
                                            }

                                            if (connectBroadcastThread != null) {
                                                connectBroadcastThread.quit();
                                                connectBroadcastThread = null;
                                            } else {
                                                BluetoothLog.debug("BluetoothCommManager", "broadcastThreadConnect=null");
                                            }
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "ctrlThread()--ConnectStateReceiverRegistered="
                                                                    + connectReceiverRegistered);
                                            // unregisterReceiver throws IllegalArgumentException
                                            // for a receiver that is not registered. It is caught
                                            // so the cleanup continues, and the flag stays set in
                                            // that case.
                                            if (connectReceiverRegistered) {
                                                try {
                                                    appContext.unregisterReceiver(aclReceiver);
                                                    connectReceiverRegistered = false;
                                                } catch (IllegalArgumentException e) {
                                                    BluetoothLog.debug("BluetoothCommManager",
                                                            "Receiver not registered--14--");
                                                } catch (Exception e) {
                                                    BluetoothLog.debug("BluetoothCommManager", "--unknown Exception catched--60--");
                                                }
                                            }
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "reconnect--send reach max 2, set STATE_DISCONNECT");
                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_ERROR;
                                                downloadCondition.open();
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "mDownLoadCondition open--11");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (activeListener != null) {
                                                            activeListener.onError(-11);
                                                        }
                                                    }
                                                }.start();

                                            } else {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                            // closeResource is called without stateLock held. The
                                            // lock is taken again only so that the unlock at the
                                            // end of this case stays balanced.
                                            stateLock.unlock();
                                            closeResource();
                                            stateLock.lock();
                                        }
                                    }
                                }
                                // One unlock for all state-3 paths; each branch above leaves the
                                // lock held when it reaches this point.
                                stateLock.unlock();
                                break;

                            case 4:// 后续接收过程中
                                // Receiving state: a frame-format error gets one NAK, as in state
                                // 2, and the receive goes on. Any other code ends the receive.
                                if (mes.arg1 == 7) {
                                    BluetoothLog.debug("BluetoothCommManager", "STATE_RECVING--lrcError=" + dataReady);
                                    if (dataReady) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "STATE_RECVING--LRC ERROR,send NAK");
                                BtSession commData = new BtSession((byte) 78,null);
                                        frameNum = FrameCodec.getFrameNum();
                                        parsedFrameNum++;
                                        FrameCodec.setFrameNum((short) parsedFrameNum);
                                        sendFrame(commData);
                                        FrameCodec.setFrameNum((short) frameNum);
                                        dataReady = false;
                                    }
                                    stateLock.unlock();
                                } else {
                                    // The receive is ended and its timers cancelled under the
                                    // lock; results are reported after the lock is released.
                                    resetConnection();
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    stateLock.unlock();
                                    // A wait timeout becomes DOWNLOAD_TIMEOUT, or onWaitTimeout if
                                    // a MODE_NONE2 exchange is open; no error callback is made for
                                    // it.
                                    if (mes.arg1 == 14) {
                                        BluetoothLog.debug("BluetoothCommManager", "wait data timeout--state="
                                                + "STATE_RECVING");
                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_TIMEOUT;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--12");
                                        } else {
                                            BluetoothLog
                                                    .debug("BluetoothCommManager", "ctrlThead:timeout,commMode="
                                                            + commMode + ",isExchanging="
                                                            + discovering);
                                            if (commMode == MODE_NONE2) {
                                                if (discovering) {
                                                    discovering = false;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (callback != null) {
                                                                callback.onWaitTimeout();
                                                            }
                                                        }
                                                    }.start();

                                                }
                                            }
                                        }
                                    } else {
                                        // Other codes, such as 5 from AckTimeoutTask, fail the
                                        // receive. A download gets ERROR_GENERIC; otherwise the
                                        // arg1 value is reported to callback as the error code.
                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--13");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener.onError(ERROR_GENERIC);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            if (discovering) {
                                                discovering = false;
                                            }
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        // error is effectively final and unchanged after
                                                        // setup, so the thread reads the code and message as
                                                        // they were when it started.
                                                        callback.onError(error.getCode(),
                                                                error.getMessage());
                                                    }
                                                }
                                            }.start();

                                        }
                                    }
                                }
                                break;

                            case 5:// 请求退出回应
                                // In state 5, an error or timeout counts as a failed cancel and
                                // shares cancelRetryCount with bad replies. The third failure
                                // gives up with error 13 or -10.
                                BluetoothLog.error("BluetoothCommManager", "cancel failed!");
                                cancelRetryCount++;
                                if (cancelRetryCount > 2) {
                                    resetConnection();
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--14");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener.onError(-10);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onError(13,
                                                            "Cancel failed.");
                                                }
                                            }
                                        }.start();

                                    }
                                } else {
                                    // Otherwise a new cancel frame is sent with a fresh 1000 ms
                                    // ACK timer.
                                    ackTimeout = 1000;
                                BtSession commData = new BtSession((byte) 67,null);
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    ackTimer = new Timer();
                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                    sendFrame(commData);
                                    stateLock.unlock();
                                }
                                break;

                            case 6:
                                // In state 6, an error or timeout counts as a failed shutdown. The
                                // third failure opens connectCondition2 and fails a download in
                                // progress.
                                BluetoothLog.error("BluetoothCommManager", "shutdown failed!");
                                receiveRetries++;
                                if (receiveRetries > 2) {
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    stateLock.unlock();
                                    connectCondition2.open();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--15");
                                    } else {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                    }
                                } else {
                                    // Otherwise a new shutdown frame is sent with a fresh 1000 ms
                                    // ACK timer.
                                    ackTimeout = 1000;
                                BtSession commData = new BtSession((byte) 83,null);
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    ackTimer = new Timer();
                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                    sendFrame(commData);
                                    stateLock.unlock();
                                }
                                break;
                        }
                    }
                }
            };
            // Returns only when this looper is quit, as the link-drop cases for states 2 to 5 do.
            Looper.loop(); // callbackHandler 接收消息
        }
    }


}
