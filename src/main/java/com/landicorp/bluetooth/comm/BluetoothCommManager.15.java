/*
 * Manages a Bluetooth link by sending framed data through a connection thread and coordinating the
 * callers, timers and handler threads that wait on it. The exchange methods and parseFrame check
 * state under stateLock, mark the link busy with reconnecting, and arm an ack timer and sometimes
 * a receive timer. They then send a 'D' frame through sendFrame, release the lock and block on
 * closeSignal until it is opened. cancelExchange2 sends a 'C' frame with a fixed one-second ack
 * timer and returns without blocking. closeDevice2 tears everything down in order: it releases
 * blocked callers, stops timers and handler loopers, closes threads, waits on the ACL disconnect
 * condition and resets state, while timer tasks report timeouts by posting to the shared static
 * callbackHandler.
 */
package com.landicorp.bluetooth.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙通信管理类
 */
public class BluetoothCommManager extends BaseExchangeManager {

    /**
     * Sends data as a 'D' frame and blocks the calling thread until closeSignal is opened, for
     * example by closeDevice2 or by the error thread in sendFrame. Returns -2 when not opened, -3
     * while downloading, -1 when reconnecting is already set by another send or a cancel, and 0
     * once the wait ends. The callback is stored in this.callback before the frame goes out.
     */
    @Override
    public int exchangeData3(List<Byte> data, long timeout, ExchangeCallback callback) {
        int ret = 0;
        stateLock.lock();
        BluetoothLog.error(TAG, "exchange timeout:" + timeout);
        if (!opened) {
            BluetoothLog.error(TAG, "exhangeData Device is not open");
            stateLock.unlock();
            return -2;
        }
        if (downloading) {
            BluetoothLog.error(TAG, "exchangeData：" + " is downloading state,you cann't do anything ");
            stateLock.unlock();
            return -3;
        }
        // The do-while(false) lets the busy check break out to the single unlock after the loop,
        // while the success path unlocks and returns inside.
        do {
            if (reconnecting) {
                BluetoothLog.error(TAG, "exchanging data,can't enter exchanging data");
                ret = -1;
                break;
            }

            discovering = true;
            exchangeStartTime = System.currentTimeMillis();

            this.callback = callback;

            //进入发送状态
            BluetoothLog.debug(TAG, "Enter Sending!");
            // From here on a second exchange or parseFrame returns -1 until other code clears
            // reconnecting.
            this.reconnecting = true;

            notifyState(3);

            byte[] byte_data = new byte[data.size()];

            for (int i = 0; i < data.size(); i++) {
                byte_data[i] = data.get(i);
            }
            // Integer division adds one second per full 3072 bytes on top of 1500 ms: 2000 bytes
            // gives 0*1000+1500 = 1500 ms, and 7000 bytes gives 2*1000+1500 = 3500 ms.
            ackTimeout = (data.size() / 3072) * 1000 + 1500;
            BluetoothLog.debug(TAG, "mAckTimeout = " + ackTimeout);
            // The previous ack timer is cancelled first so only one AckTimeoutTask is pending;
            // Timer.cancel also ends that timer's background thread.
            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer = null;
            }
            ackTimer = new Timer();
            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
            //接收超时取两者中的较大值
            if (timeout > ackTimeout) {
                connectTimeoutMs = timeout;
            } else {
                connectTimeoutMs = ackTimeout;
            }

            //如果是下载结束，那就启动定时器
            if (downloadAborted) {
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                connectTimer = new Timer();
                connectTimer.schedule(new ScanTimeoutTask2(), connectTimeoutMs);
            }

            pendingFrame = new BtSession((byte) 'D', data);
            sendFrame(pendingFrame);

            // closeSignal is closed before unlocking so an earlier open is cleared and block waits
            // for a fresh one. The lock must be released before blocking because the timer tasks,
            // cancelExchange2 and closeDevice2 all need stateLock.
            closeSignal.close();
            stateLock.unlock();
            BluetoothLog.debug(TAG, "mSendFrameBlockConditione block");
            closeSignal.block();
            BluetoothLog.error(TAG, "mSendFrameBlockConditione block and close...");
            return ret;
        } while (false);
        stateLock.unlock();

        return ret;
    }

    /**
     * Same flow as exchangeData3, except that no callback is stored, so this.callback keeps
     * whatever value an earlier exchangeData3 left.
     */
    @Override
    public int exchangeData4(List<Byte> data, long timeout) {
        int ret = 0;
        stateLock.lock();
        BluetoothLog.error(TAG, "exchange timeout:" + timeout);
        if (!opened) {
            BluetoothLog.error(TAG, "exhangeData Device is not open");
            stateLock.unlock();
            return -2;
        }
        if (downloading) {
            BluetoothLog.error(TAG, "exchangeData：" + " is downloading state,you cann't do anything ");
            stateLock.unlock();
            return -3;
        }
        do {
            if (reconnecting) {
                BluetoothLog.error(TAG, "exchanging data,can't enter exchanging data");
                ret = -1;
                break;
            }

            discovering = true;
            exchangeStartTime = System.currentTimeMillis();

            //进入发送状态
            BluetoothLog.debug(TAG, "Enter Sending!");
            this.reconnecting = true;

            notifyState(3);

            byte[] byte_data = new byte[data.size()];

            for (int i = 0; i < data.size(); i++) {
                byte_data[i] = data.get(i);
            }
            ackTimeout = (data.size() / 3072) * 1000 + 1500;
            BluetoothLog.debug(TAG, "mAckTimeout = " + ackTimeout);
            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer = null;
            }
            ackTimer = new Timer();
            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
            //接收超时取两者中的较大值
            if (timeout > ackTimeout) {
                connectTimeoutMs = timeout;
            } else {
                connectTimeoutMs = ackTimeout;
            }

            //如果是下载结束，那就启动定时器
            if (downloadAborted) {
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                connectTimer = new Timer();
                connectTimer.schedule(new ScanTimeoutTask2(), connectTimeoutMs);
            }

            pendingFrame = new BtSession((byte) 'D', data);
            sendFrame(pendingFrame);

            closeSignal.close();
            stateLock.unlock();
            BluetoothLog.debug(TAG, "mSendFrameBlockConditione block");
            closeSignal.block();
            BluetoothLog.error(TAG, "mSendFrameBlockConditione block and close...");
            return ret;
        } while (false);
        stateLock.unlock();

        return ret;
    }

    /**
     * send download data as a 'D' frame, without the downloading-state check
     *
     * @param data
     * @param timeout
     * @return int： 0 after the frame was sent, -2 if the device is not open, -1 if an exchange is running
     */
    private int parseFrame(List<Byte> data, long timeout) {
        // Unlike the exchange methods, it neither checks downloading nor sets discovering, which
        // lets suspendDownload send while downloading is true.
        int ret = 0;
        stateLock.lock();
        BluetoothLog.error(TAG, "exchange timeout:" + timeout);
        if (!opened) {
            BluetoothLog.error(TAG, "exhangeData Device is not open");
            stateLock.unlock();
            return -2;
        }
        do {
            if (reconnecting) {
                BluetoothLog.error(TAG, "exchanging data,can't enter exchanging data");
                ret = -1;
                break;
            }

            exchangeStartTime = System.currentTimeMillis();

            //进入发送状态
            BluetoothLog.debug(TAG, "Enter Sending!");
            this.reconnecting = true;

            notifyState(3);

            byte[] byte_data = new byte[data.size()];

            for (int i = 0; i < data.size(); i++) {
                byte_data[i] = data.get(i);
            }
            ackTimeout = (data.size() / 3072) * 1000 + 1500;
            BluetoothLog.debug(TAG, "mAckTimeout = " + ackTimeout);
            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer = null;
            }
            ackTimer = new Timer();
            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
            //接收超时取两者中的较大值
            if (timeout > ackTimeout) {
                connectTimeoutMs = timeout;
            } else {
                connectTimeoutMs = ackTimeout;
            }

            //如果是下载结束，那就启动定时器
            if (downloadAborted) {
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                connectTimer = new Timer();
                connectTimer.schedule(new ScanTimeoutTask2(), connectTimeoutMs);
            }

            pendingFrame = new BtSession((byte) 'D', data);
            sendFrame(pendingFrame);

            closeSignal.close();
            stateLock.unlock();
            BluetoothLog.debug(TAG, "mSendFrameBlockConditione block");
            // Blocks until closeSignal is opened; in suspendDownload the downloadCondition wait
            // starts only after this returns.
            closeSignal.block();
            BluetoothLog.error(TAG, "mSendFrameBlockConditione block and close...");
            return ret;
        } while (false);
        stateLock.unlock();

        return ret;
    }


    /**
     * send struct frame
     *
     * @param session
     * @return always 0
     */
    private int sendFrame(BtSession session) {
        // Encoding and writing share one try block. A NullPointerException, for example from
        // connectThread being null after closeDevice2, is the only failure handled here.
        try {
            PacketParser attempt = FrameCodec.encode(session);
            byte[] serializedFrame = attempt.toBytes();
            connectThread.write(serializedFrame);
        } catch (NullPointerException e) {
            BluetoothLog.error(TAG, "exchangeData(CommData commdata)--NullPointerException");
            // The 200 ms delay gives the caller, which calls sendFrame before closeSignal.close(),
            // time to close the condition first. An open before that close would be undone by it
            // and leave the caller blocked. The thread then reports -100 to activeListener if one
            // is set.
            new Thread() {
                @Override
                public void run() {
                    // sleep,alert
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    closeSignal.open();
                    if (activeListener != null) {
                        activeListener.onError(-100);
                    }
                }
            }.start();
        }

        // Always 0, so a send failure shows only through closeSignal being opened and
        // onError(-100).
        return 0;
    }

    /**
     * Requests cancellation by sending a 'C' frame with no data and returns at once without
     * waiting. Returns -2 when not opened, -4 while downloading, -3 when getState() already
     * reports 5, the state this method enters, and 0 otherwise.
     */
    @Override
    public int cancelExchange2() {
        int ret = 0;
        stateLock.lock();
        if (!opened) {
            BluetoothLog.error(TAG, "exhangeData Device is not open");
            stateLock.unlock();
            return -2;
        }
        if (downloading) {
            BluetoothLog.error(TAG, "cancelExchange: is downloading state,you cann't do anything ");
            stateLock.unlock();
            return -4;
        }
        do {
            if (getState() == 5) {
                BluetoothLog.error(TAG, "canceling ,can't cancel exchange again");
                ret = -3;
                break;
            }
            if (discovering) {
                discovering = false;
            }
            notifyState(5);
            // reconnecting is set here too, so exchanges started after a cancel return -1 until
            // other code clears it.
            this.reconnecting = true;
            cancelRetryCount = 0;
            // A cancel waits a fixed 1000 ms for its ack instead of the size-based value used for
            // data frames; cancelRetryCount restarts from zero for this cancel.
            ackTimeout = 1000;
            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer = null;
            }
            ackTimer = new Timer();
            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);

            sendFrame(new BtSession((byte) 'C', null));
        } while (false);
        stateLock.unlock();
        return ret;
    }

    /**
     * Holds both the object monitor and stateLock for the whole teardown, so the locked sections
     * of the exchange and cancel methods and the timer tasks cannot run during it. Returns at once
     * when not opened.
     */
    @Override
    public synchronized void closeDevice2() {
        stateLock.lock();
        if (!opened) {
            BluetoothLog.debug(TAG, "closeDevice--not open");
            stateLock.unlock();
            return;
        }
        BluetoothLog.debug(TAG, "closing device");
        closing = true;
        closingFlag = true;
        //sleep to close.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // Opening closeSignal releases any thread blocked in exchangeData3, exchangeData4 or
        // parseFrame, and their return value stays 0.
        this.running = false;
        this.closeSignal.open();
        // Timers are cancelled before the handlers are cleared so no new timeout task fires. A
        // task already running waits on stateLock and then finds callbackHandler null.
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }

        //end handlers
        if (BluetoothCommManager.callbackHandler != null) {
            BluetoothCommManager.callbackHandler.removeMessages(0);
            BluetoothCommManager.callbackHandler.getLooper().quit();

            BluetoothCommManager.callbackHandler = null;
            callbackThread = null;
        }
        if (dataHandler != null) {
            dataHandler.removeMessages(0);
            dataHandler.getLooper().quit();
            dataHandler = null;
            unpackThread = null;
        }

        if (setupThread != null) {
            setupThread.cancel4();

            ConnectThread2 tempSetupThread = setupThread;
            setupThread = null;
            tempSetupThread.interrupt();
        }

        if (connectThread != null) {
            connectThread.cancel4();
            connectThread = null;
        }

        // tempTime1 marks the start of the ACL wait and feeds the extra-delay check near the end.
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.debug(TAG, "close--wait ACL disconnect broadcast");
        // Waits up to 3 s for the ACL disconnect when none has been seen yet, or 500 ms when
        // aclDisconnected is already true; block returns early if the condition is opened.
        if (!aclDisconnected) {
            aclDisconnectCondition.block(3 * 1000);
        } else {
            aclDisconnectCondition.block(500);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Closing re-arms the condition so the next close waits again instead of passing straight
        // through.
        aclDisconnectCondition.close();
        if (connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        } else {
            BluetoothLog.debug(TAG, "broadcastThreadConnect=null");
        }

        BluetoothLog.debug(TAG, "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case and any other exception are only logged, and the flag stays true
        // when unregistering fails.
        if (connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
                BluetoothLog.debug(TAG, "Receiver not registered--13--");
            } catch (Exception e1) {
                BluetoothLog.debug(TAG, "--unknown Exception catched--55--");
            }
        }

        busy = false;
        resetState();

        // An active download is ended here, and downloadCondition is opened so a thread waiting in
        // suspendDownload wakes. It then finds DOWNLOAD_END, which goes to the default branch and
        // returns -1.
        if (downloading) {
            BluetoothLog.error(TAG, "closeDevice:downloadFlag=true,reset it");
            downloadBuffer.clear();
            downloading = false;
            downloadReceived = false;
            downloadLength = 0;
            downloadAborted = true;
            downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }

        commMode = -1;

        discovering = false;
        lastError = -1;
        connected = false;
        connectedDevice = null;//reset

        if (scanTimeoutTimer != null) {
            BluetoothLog.debug(TAG, "cancel mScanTimeoutTimer--7");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }


        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.debug(TAG, "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
        // When no disconnect was seen and less than 2000 ms passed since tempTime1, it sleeps
        // another second. A 3000 ms timed-out wait skips this, while a wait that ended after 700
        // ms with aclDisconnected still false adds 1000 ms.
        if (!aclDisconnected && (tempTime2 - tempTime1 < 2000)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // aclDisconnected is static, so resetting it prepares every instance for the next
        // connection.
        aclDisconnected = false;
        dataLock = null;

        stateLock.unlock();
        BluetoothLog.debug(TAG, "closing device end");
    }

    /**
     * Asks the device to suspend a download: sends a 5-byte frame of four 0xff bytes and 'S'
     * through parseFrame, then waits up to 10 s on downloadCondition for the outcome. Returns 0
     * only when downloadState is DOWNLOAD_RECEIVE and the reply starts with 0x06 and 'S'; every
     * other outcome resets the download fields and returns -1.
     */
    private int suspendDownload() {
        int exchangeRet = 0;
        BluetoothLog.debug(TAG, "downloadSuspend_internal-1-:" + "download suspend");
        // Only the first five of the 20 bytes are copied into downloadBuffer.
        byte[] bytes = new byte[20];
        bytes[0] = (byte) 0xff;
        bytes[1] = (byte) 0xff;
        bytes[2] = (byte) 0xff;
        bytes[3] = (byte) 0xff;
        bytes[4] = (byte) 'S';

        downloadBuffer.clear();

        for (int i = 0; i < 5; i++) {
            downloadBuffer.add(bytes[i]);
        }

        // Clearing downloadBuffer2 and downloadReceived before sending keeps a stale reply from
        // passing the check below.
        downloadLength = 0;
        for (int i = 0; i < downloadBuffer2.length; i++) {
            downloadBuffer2[i] = 0;
        }
        downloadReceived = false;
        // downloadAborted must be set before parseFrame so that it arms the receive timer. With 5
        // bytes the ack timeout is 0*1000+1500 = 1500 ms, and connectTimeoutMs is max(10000, 1500)
        // = 10000 ms.
        downloadAborted = true;

        exchangeRet = parseFrame(downloadBuffer, 10 * 1000);

        // parseFrame returns -2 or -1 without sending when the device is not open or reconnecting
        // is already set.
        if (exchangeRet < 0) {
            BluetoothLog.debug(TAG, "downloadSuspend_internal-2-:" + "downloadSendData failed");

            downloadBuffer.clear();
            downloading = false;
            downloadReceived = false;
            downloadLength = 0;
            downloadAborted = true;
            downloadState = DownloadState.DOWNLOAD_END;

            return -1;
        } else {
            BluetoothLog.debug(TAG, "downloadSuspend_internal-3-:" + "mDownLoadCondition block");
            // Closing afterwards re-arms the condition. If the 10 s pass without an open,
            // downloadState keeps its earlier value and the switch judges that.
            downloadCondition.block(10 * 1000);
            downloadCondition.close();
            BluetoothLog.debug(TAG, "downloadSuspend_internal-4-:" + "mDownLoadCondition close");
            BluetoothLog.debug(TAG, "downloadSuspend_internal-5-:" + "mDownloadState=" + downloadState);
            // Only DOWNLOAD_RECEIVE with a matching reply yields 0. All other states, including
            // DOWNLOAD_END and DOWNLOAD_SEND_OK, clear the buffer, stop downloading and return -1.
            switch (downloadState) {
                case DOWNLOAD_RECEIVE:
                    if (downloadBuffer2[0] != 0x06 || downloadBuffer2[1] != 'S') {
                        BluetoothLog.error(TAG, "downloadSuspend_internal-9-:" + "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
                        return -1;
                    }
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.error(TAG, "downloadSuspend_internal-6-:" + "DOWNLOAD_TIMEOUT");
                    downloadBuffer.clear();
                    downloading = false;
                    downloadReceived = false;
                    downloadLength = 0;
                    downloadAborted = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return -1;
                case DOWNLOAD_ERROR:
                    BluetoothLog.error(TAG, "downloadSuspend_internal-7-:" + "DOWNLOAD_ERROR");
                    downloadBuffer.clear();
                    downloading = false;
                    downloadReceived = false;
                    downloadLength = 0;
                    downloadAborted = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return -1;
                default:
                    BluetoothLog.error(TAG, "downloadSuspend_internal-8-:" + "default--DOWNLOAD_ERROR");
                    downloadBuffer.clear();
                    downloading = false;
                    downloadReceived = false;
                    downloadLength = 0;
                    downloadAborted = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return -1;
            }
        }

        return 0;
    }

    /**
     * Public error codes, in a range apart from the -1 to -4 returns and the -100 onError code
     * used in this class.
     */
    public static final int ERROR_INVALID_ADDRESS = -12;
    public static final int ERROR_CANCEL_SEARCHING_FAILED = -13;
    public static final int ERROR_CREATE_RFCOMM = -14;
    public static final int ERROR_HAS_BEEN_CONNECTED = -15;
    public static final int ERROR_REMOTE_FEEDBACK_TIMEOUT = -16;

    private static final String TAG = "BluetoothCommManager";
    /**
     * Static and shared by every instance; closeDevice2 uses it to unregister aclReceiver.
     */
    private static Context appContext = null;
    /**
     * Opened when the ACL disconnect is seen; closeDevice2 waits on it and then closes it again.
     */
    private static ConditionVariable aclDisconnectCondition = new ConditionVariable();
    private static boolean connectReceiverRegistered = false;
    /**
     * Static and shared. The timer tasks post to it only while it is non-null, and closeDevice2
     * quits its looper and sets it to null.
     */
    private static Handler callbackHandler = null;
    private static boolean aclDisconnected = false;

    //state
    private static boolean closing = false;

    /**
     * Guards the open, busy and download flags and the timers. Each early return unlocks it
     * itself, because every locked path must unlock before leaving.
     */
    private Lock stateLock = new ReentrantLock();

    //data lock
    private Lock dataLock = null;

    private PacketParser frameAssembler;
    private boolean opened = false;
    /**
     * Set by the exchange methods, parseFrame and cancelExchange2, and checked by the first three
     * to refuse a second send with -1.
     */
    private boolean reconnecting = false;
    //retry count
    private int cancelRetryCount = 0;
    //acl comm ack
    private long ackTimeout = 1000;
    /**
     * Receive timeout for ScanTimeoutTask2, recomputed on each send as the larger of the caller's
     * timeout and ackTimeout.
     */
    private long connectTimeoutMs = 5 * 1000L;
    //current device
    private static BluetoothDevice connectedDevice = null;
    private ExchangeCallback callback = null;

    //working thread
    private ConnectThread connectThread;

    //设备建立连接线程
    private ConnectThread2 setupThread;

    private HandlerThread connectBroadcastThread = null;

    private CallbackThread callbackThread = null;

    private UnpackDataThread unpackThread = null;
    //handlers
    private Handler dataHandler = null;
    //current frame packet
    private BtSession pendingFrame = null;
    //condition : used in state switch
    private ConditionVariable closeSignal = new ConditionVariable();
    private boolean running = false;
    private boolean closingFlag = false;
    //timers : ack;
    private Timer ackTimer = null;
    private Timer connectTimer = null;
    private Timer scanTimeoutTimer;
    private long exchangeStartTime = 0;

    private boolean busy = false;

    //working state.
    private int commMode = -1;

    private boolean discovering;

    //error code
    private int lastError;

    //has connected with device.
    private boolean connected;

    //listener for download data
    private DownloadCallback activeListener;

    //used for download
    private boolean downloading;

    /**
     * Read by suspendDownload after its wait; closeDevice2 and the failure paths set it to
     * DOWNLOAD_END.
     */
    private DownloadState downloadState;
    private boolean downloadReceived;

    /**
     * Holds the device's reply; suspendDownload zeroes it before sending and checks its first two
     * bytes.
     */
    private byte[] downloadBuffer2;
    private int downloadLength;

    private boolean downloadAborted;

    /**
     * Opened to wake suspendDownload; closeDevice2 also opens it when it ends a download.
     */
    private ConditionVariable downloadCondition;
    /**
     * Reused by suspendDownload as the outgoing frame data.
     */
    private List<Byte> downloadBuffer;

    private enum ConnectState {NOTSTART, START, FINISHED}

    private enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    /**
     * Posts a message with arg1 = 5 to callbackHandler when the ack wait expires. The null check
     * under stateLock avoids posting after closeDevice2 has cleared the handler.
     */
    private class AckTimeoutTask extends TimerTask {
        @Override
        public void run() {
            stateLock.lock();
            if (callbackHandler != null) {
                BluetoothLog.debug(TAG, "WaitAckTimeoutTask-send ack timeout error handle event");
                Message message = callbackHandler.obtainMessage();
                message.arg1 = 5;
                message.obj = null;
                message.sendToTarget();
            }
            stateLock.unlock();
        }
    }

    /**
     * Posts arg1 = 14 when the receive timeout expires. It takes receiveLock before stateLock, so
     * code holding stateLock must not then wait for receiveLock, or the two could deadlock.
     */
    private class ScanTimeoutTask2 extends TimerTask {
        @Override
        public void run() {
            synchronized (receiveLock) {
                stateLock.lock();
                if (callbackHandler != null) {
                    Message message = callbackHandler.obtainMessage();
                    message.arg1 = 14;
                    message.obj = null;
                    message.sendToTarget();
                }
                stateLock.unlock();
            }
        }
    }

    // fetches the default adapter on the looper thread and wakes the waiting caller
    private class AdapterHandler extends Handler {

        public AdapterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (adapterLock) {
                // Only what == 1 is handled; other messages are ignored and wake nobody.
                if (msg.what == 1) {
                    bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();// Get the bluetooth interface
                    // notify is legal only while holding adapterLock's monitor, which the
                    // synchronized block provides, and it wakes a single waiting thread.
                    adapterLock.notify();
                }
            }
        }
    }
}
