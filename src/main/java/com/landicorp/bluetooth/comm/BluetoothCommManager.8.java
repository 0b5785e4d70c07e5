/*
 * Opens a duplex Bluetooth link to the device at a given MAC address through openWithPin, which
 * holds stateLock from start to finish and releases it on every return path. It resets the session
 * flags and frame-parsing buffers, turns the adapter on if needed, and registers receivers for
 * pairing and ACL-disconnect broadcasts on their own handler threads. It then may start bonding
 * and wait for the result, starts the setup thread, and blocks on connectCondition until another
 * thread opens it or 60 seconds pass. setupSuccess, read after that wait, decides between starting
 * the control and unpack threads or tearing down the receivers and cancelling setup.
 * ScanTimeoutTask posts a message to callbackHandler under the same stateLock, so it cannot post
 * while an open is in progress.
 */
package com.landicorp.bluetooth.comm;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.robert.comm.api.Callback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-session flags, locks, condition variables and parser state are instance fields, but
 * connectedDevice, connectReceiverRegistered, ready, closing, noDelay and appContext are static
 * and so shared by every instance in the process.
 */
public class BluetoothCommManager extends CommunicationManagerBase {
    private static final String LOGTAG = "BluetoothCommManager";
    private static Context appContext;
    private static String VERSION = "1.5.18.0313";

    public static final int ERROR_PAIR_FAILED = -11;
    public static final int ERROR_ABORTED = -13;

    /**
     * Same text as the platform's ACL-disconnected action; it is the only action in the filter
     * used when aclReceiver is registered.
     */
    private static final String ACL_DISCONNECTED_ACTION = "android.bluetooth.device.action.ACL_DISCONNECTED";
    /**
     * Static, so it carries over between opens: set true only after aclReceiver registers
     * successfully, and set false only after a successful unregister.
     */
    private static boolean connectReceiverRegistered = false;
    private static final String broadcastThreadName = "landirobertbluetoothmangerbroadcastthread";
    private static final String broadCastconnect = "landibluetoothmangerbroadcastthreadconnect";
    private static boolean ready = false;
    private static boolean closing = false;
    //最近一次打开的设备
    private static BluetoothDevice connectedDevice = null;
    private static boolean noDelay = false;

    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    /**
     * openWithPin puts the parser back to STX and clears both byte buffers and frameLrc under
     * parseLock, so a new session starts reading frames from a clean state.
     */
    private enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }

    private BluetoothAdapter bluetoothAdapter;
    // 连接设备的线程
    private ConnectThread2 setupThread;
    /**
     * Held across all of openWithPin, including waits of up to 10, 40, 60 and 10 seconds, so any
     * other thread that needs it stalls for that long.
     */
    private Lock stateLock = new ReentrantLock();
    /**
     * A new lock is created on every open, replacing any lock from the previous session.
     */
    private Lock dataLock = null;
    private boolean opened = false;
    private boolean reconnecting = false;

    private boolean setupSuccess = false;
    /**
     * openWithPin waits on this for at most 60 seconds after starting the setup thread; the wait
     * ends early only when another thread opens it.
     */
    private ConditionVariable connectCondition = null;
    //配对结果的等待条件
    private ConditionVariable pairCondition = null;
    private Callback callback = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;

    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;

    //连接失败标志
    private boolean setupFailed = false;

    //设备上次已配对
    private boolean bondedLastTime = false;
    private boolean dataReady = false;

    private boolean opening = false;
    private boolean aborting = false;

    //策略
    private short pairPolicy = -1;
    //配对结果
    private short pairResult = -1;

    private ControlThread ctrlThread = null;

    private UnpackDataThread unpackThread = null;

    private ConditionVariable closeCondition = null;

    private int retryCount2 = 0;

    /**
     * Default PIN; openWithPin replaces it with the caller's value, which may be null.
     */
    private String pinCode = "0000";

    private boolean busy = false;
    private String macAddress = null;

    private boolean running = false;
    private int errorCount = 0;
    private boolean closingFlag = false;
    private int commMode = -1;
    private boolean connected;
    private BluetoothDevice remoteDevice;
    /**
     * Reset to 0 on each open; after a failed pair wait it is compared with 6 to decide whether to
     * give up.
     */
    private int bondAttempts;
    private int frameCount;
    private boolean timeoutFlag;
    private Timer scanTimeoutTimer;
    private FrameState frameState;
    private ArrayList<Byte> receiveBuffer;
    private ArrayList<Byte> frameBuffer;
    private PacketParser frameAssembler;
    private byte frameLrc;
    private Object parseLock;
    private boolean userBreak;
    private boolean pairing;
    private int lastError;
    private boolean bluetoothEnabled;
    private ConditionVariable enableCondition;
    private BluetoothAdapter bluetoothAdapter2;
    /**
     * Runs only while opening with the adapter off; any state other than STATE_ON is ignored, and
     * a missing extra reads as ERROR.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                bluetoothEnabled = true;
                // Opening the condition releases openWithPin from its 10-second wait as soon as
                // the adapter reports it is on.
                if (enableCondition != null) {
                    enableCondition.open();
                }
            }
        }
    };
    private BroadcastReceiver pairingReceiver;

    // 扫描超时后向回调线程发送消息
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Takes timeoutLock first and stateLock second; any code that holds both must take
            // them in this order so the two cannot deadlock.
            synchronized (timeoutLock) {
                stateLock.lock();
                // Posts nothing when no callback handler is set, so a timeout that fires after
                // teardown does no harm.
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

    /**
     * Open specified device id with pin code
     *
     * @param identifier Device id string
     * @param pinCode    Pin code
     * @param callback   callback class
     * @return 0 if success; < 0 if failed
     */
    @Override
    public synchronized int openWithPin(String identifier, String pinCode,
                                        Callback callback) {
        // The method is synchronized and also takes stateLock, so every early return below must
        // unlock it first.
        stateLock.lock();

        // An already open manager returns 0 at once, even when called with a different address,
        // PIN or callback.
        if (opened) {
            stateLock.unlock();
            return 0;
        }
        BluetoothLog.d(LOGTAG, "openDeviceWithSetpin(identifiers,pinCode,cb)");

        BluetoothLog.d(LOGTAG, "mac=" + identifier);

        BluetoothLog.d(LOGTAG, "commMode = MODE_DUPLEX");

        // These flags and counters are reset before the address is checked, so even a rejected
        // address leaves the previous session's values cleared.
        opening = true;

        CommunicationManagerBase.prepareOpen();
        busy = true;
        this.pinCode = pinCode;
        macAddress = identifier;
        this.callback = callback;

        running = false;
        retryCount2 = 0;
        errorCount = 0;
        commMode = 1;

        lastError = -1;

        connected = false;
        pairCondition = new ConditionVariable();
        bondAttempts = 0;
        userBreak = false;
        ready = false;
        pairing = false;

        dataLock = new ReentrantLock();
        closing = false;
        setupFailed = false;
        dataReady = false;
        aborting = false;
        frameCount = 0;
        pairResult = -1;
        timeoutFlag = false;
        // Cancels a scan timeout left from an earlier session so its task cannot fire during this
        // one.
        if (scanTimeoutTimer != null) {
            BluetoothLog.d(LOGTAG, "cancel mScanTimeoutTimer--4");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;

        }

        // Reset under parseLock so a thread parsing at the same moment never sees half-cleared
        // buffers.
        synchronized (parseLock) {
            frameState = FrameState.STX;
            receiveBuffer.clear();
            frameBuffer.clear();
            frameAssembler = new PacketParser();
            frameLrc = 0;
        }
        // The only path that returns -1; every other failure returns -2 or -3.
        if (!BluetoothAdapter.checkBluetoothAddress(identifier)) {
            BluetoothLog.e(LOGTAG, "bluetooth device is not legal,"
                    + identifier);
            stateLock.unlock();
            return -1;
        }
        bluetoothAdapter = bluetoothAdapter2;
        BluetoothDevice d = bluetoothAdapter.getRemoteDevice(identifier);
        remoteDevice = d;

        // Records the device as soon as it is resolved, before any connection succeeds.
        connectedDevice = d;
        // With the adapter off, stateReceiver is registered on a temporary HandlerThread, so the
        // state broadcast can be delivered and open enableCondition while this thread is blocked
        // waiting on it.
        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLog.e(LOGTAG, "Bluetooth is not open,opening now!");
            HandlerThread bluetoothOnThread = new HandlerThread("BluetoothOPThread");
            bluetoothOnThread.start();
            Handler handler = new Handler(bluetoothOnThread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            try {
                appContext.registerReceiver(stateReceiver,
                        new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, handler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e(LOGTAG, "IllegalStateException--1-3-");
                bluetoothOnThread.quit();
                stateLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e(LOGTAG, "registerReceiver-unknow Exception catched--9--");
                bluetoothOnThread.quit();
                stateLock.unlock();
                return -2;
            }
            // If the enable request is refused, the receiver and the temporary thread are released
            // before returning -2.
            if (!bluetoothAdapter.enable()) {
                BluetoothLog.e(LOGTAG, "Bluetooth is opening failed !");

                try {
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException ex) {

                    BluetoothLog.d(LOGTAG, "IllegalArgumentException");
                } catch (Exception e1) {
                    BluetoothLog
                            .d(LOGTAG, "--unknown Exception catched--25--");
                }
                bluetoothOnThread.quit();
                stateLock.unlock();
                return -2;
            }
            // Waits at most 10 seconds; if STATE_ON arrives after 3 seconds it returns then.
            // Closing afterwards makes the next wait block again, and bluetoothEnabled, not the
            // wait result, decides whether to go on.
            enableCondition.block(10000);
            enableCondition.close();
            try {
                appContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {

                BluetoothLog.d(LOGTAG, "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog
                        .d(LOGTAG, "--unknown Exception catched--26--");
            }
            bluetoothOnThread.quit();
            if (!bluetoothEnabled) {
                stateLock.unlock();
                return -2;
            }
        }


        // Any discovery in progress is stopped before pairing and connecting; it is cancelled
        // again before the setup thread starts.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLog.e(LOGTAG, "is discovering, cancelDisCovery");

            bluetoothAdapter.cancelDiscovery();
        }

        // A fresh thread per open hosts pairingReceiver, so pairing broadcasts are handled while
        // this thread blocks on pairCondition.
        broadcastThread = new HandlerThread(broadcastThreadName);
        broadcastThread.start();

        broadcastHandler = new Handler(broadcastThread.getLooper());

        final IntentFilter pairingReqFilter = new IntentFilter();
        pairingReqFilter
                .addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        pairingReqFilter
                .addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // The highest priority puts this receiver ahead of lower-priority receivers of the ordered
        // pairing broadcast.
        pairingReqFilter.setPriority(Integer.MAX_VALUE);

        try {
            // 注册Receiver来获取蓝牙设备相关的结果
            appContext.registerReceiver(pairingReceiver, pairingReqFilter, null,
                        broadcastHandler);

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            BluetoothLog.e(LOGTAG, "IllegalStateException--2-3-");
            broadcastThread.quit();
            stateLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e(LOGTAG, "registerReceiver-unknow Exception catched--10--");
            broadcastThread.quit();
            stateLock.unlock();
            return -2;
        }
        closingFlag = false;

        BluetoothLog.d(LOGTAG, "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // Runs only when the static flag says aclReceiver is not registered. It first unregisters
        // it anyway, ignoring the not-registered error, then registers it on a new thread. If the
        // flag is already true, the earlier registration and thread are kept.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException ex) {
                BluetoothLog.d(LOGTAG, "Receiver not registered--9--");
            } catch (Exception e) {
                BluetoothLog.d(LOGTAG, "--unknown Exception catched--27--");
            }

            //新开一个线程给蓝牙连接使用
            broadcastThreadConnect = new HandlerThread(broadCastconnect);
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter connectSateFilter = new IntentFilter();
            connectSateFilter.addAction(ACL_DISCONNECTED_ACTION);
            connectSateFilter.setPriority(Integer.MAX_VALUE);
            try {
                appContext.registerReceiver(aclReceiver, connectSateFilter, null, broadcastHandlerConnect);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                BluetoothLog.e(LOGTAG, "IllegalStateException--3-3-");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (java.lang.IllegalArgumentException ex2) {
                    BluetoothLog.e(LOGTAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e) {
                    BluetoothLog.d(LOGTAG, "--unknown Exception catched--28--");
                }
                broadcastThreadConnect.quit();
                stateLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e(LOGTAG, "registerReceiver-unknow Exception catched--11--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (java.lang.IllegalArgumentException ex2) {
                    BluetoothLog.e(LOGTAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e1) {
                    BluetoothLog.d(LOGTAG, "--unknown Exception catched--28--");
                }
                broadcastThreadConnect.quit();
                stateLock.unlock();
                return -2;
            }

            connectReceiverRegistered = true;
        }




        // Cleared before the setup thread is created; its value after the 60-second wait chooses
        // success or failure.
        this.setupSuccess = false;
        this.setupThread = new ConnectThread2(d);


        BluetoothLog.d(LOGTAG, "opendevice()--cancelDiscovery");

        bluetoothAdapter.cancelDiscovery();
        BluetoothLog.d(LOGTAG, "phone model=" + Build.MODEL);
        //手持兼容性策略
        if (pairPolicy == 0) {
            BluetoothLog.d(LOGTAG, "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            notifyState(1);
        } else if (d.getBondState() == BluetoothDevice.BOND_NONE) {
            bondedLastTime = false;
            try {
                if (!ClsUtils.createBond(d.getClass(), d)) {
                    BluetoothLog.e(LOGTAG, "ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    notifyState(1);
                } else {

                    BluetoothLog.d(LOGTAG, "opendevice()--wait pair");

                    // After the 40-second wait: a bonded device connects. Otherwise, when pairing
                    // is false and the wait timed out, pairResult becomes 0 and it still connects.
                    // When pairing is true or bondAttempts is below 6, it aborts with -2; any
                    // other case connects. For example, pairing false, wait opened and
                    // bondAttempts 2 aborts, while bondAttempts 6 connects.
                    boolean blockRet = pairCondition.block(40000);
                    pairCondition.close();
                    pairCondition = null;
                    if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        notifyState(1);
                    } else {
                        BluetoothLog.b(LOGTAG, "pairing=" + pairing
                                + ",block ret=" + blockRet + ",creabBondCount="
                                + bondAttempts);
                        if (!pairing && !blockRet) {
                            pairResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            notifyState(1);
                        } else {
                            // Teardown order: stop the pairing thread, unregister both receivers,
                            // report state 0, cancel the setup thread (never started on this
                            // path), then pause 100 ms before returning -2.
                            if (pairing || bondAttempts < 6) {
                                broadcastThread.quit();
                                try {
                                    appContext.unregisterReceiver(pairingReceiver);
                                } catch (java.lang.IllegalArgumentException ex2) {
                                    BluetoothLog.e(LOGTAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                                } catch (Exception e) {
                                    BluetoothLog.d(LOGTAG, "--unknown Exception catched--29--");
                                }
                                if (broadcastThreadConnect != null) {
                                    broadcastThreadConnect.quit();
                                    broadcastThreadConnect = null;
                                } else {
                                    BluetoothLog.d(LOGTAG, "broadcastThreadConnect=null");
                                }
                                try {
                                    appContext.unregisterReceiver(aclReceiver);
                                    connectReceiverRegistered = false;
                                } catch (IllegalArgumentException ex) {
                                    BluetoothLog.d(LOGTAG, "Receiver not registered--133--");
                                } catch (Exception e) {
                                    BluetoothLog.d(LOGTAG, "--unknown Exception catched--30--");
                                }
                                notifyState(0);
                                if (setupThread != null) {
                                    setupThread.cancel4();
                                    ConnectThread2 t = setupThread;
                                    setupThread = null;
                                    t.interrupt();
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                BluetoothLog.e(LOGTAG, "opendevice--pair timeout or pinCode wrong");
                                stateLock.unlock();
                                return -2;
                            }
                            pairResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            notifyState(1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e(LOGTAG, "Exception e--ClsUtils.createBond fail.");
                if (setupThread == null) {
                    BluetoothLog.e(LOGTAG, "mSetupConnectionThread=null--3--");
                    broadcastThread.quit();
                    try {
                        appContext.unregisterReceiver(pairingReceiver);
                    } catch (java.lang.IllegalArgumentException ex2) {
                        BluetoothLog.e(LOGTAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                    } catch (Exception e1) {
                        BluetoothLog.d(LOGTAG, "--unknown Exception catched--29--");
                    }
                    if (broadcastThreadConnect != null) {
                        broadcastThreadConnect.quit();
                        broadcastThreadConnect = null;
                    } else {
                        BluetoothLog.d(LOGTAG, "broadcastThreadConnect=null");
                    }
                    try {
                        appContext.unregisterReceiver(aclReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException ex) {
                        BluetoothLog.d(LOGTAG, "Receiver not registered--133--");
                    } catch (Exception e1) {
                        BluetoothLog.d(LOGTAG, "--unknown Exception catched--30--");
                    }
                    notifyState(0);
                    if (setupThread != null) {
                        setupThread.cancel4();
                        ConnectThread2 t = setupThread;
                        setupThread = null;
                        t.interrupt();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    BluetoothLog.e(LOGTAG, "opendevice--mSetupConnectionThread=null,return -2");
                    stateLock.unlock();
                    return -2;
                }
                setupThread.setDaemon(true);
                setupThread.start();
                notifyState(1);
            }
        } else {
            // Covers both BOND_BONDED and BOND_BONDING, since only BOND_NONE takes the bonding
            // branch.
            bondedLastTime = true;
            BluetoothLog.d(LOGTAG, "bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            notifyState(1);
        }
        // The elapsed time is kept so a failure can be reported as -3 when the wait ran to about
        // its limit.
        long time1 = System.currentTimeMillis();
        connectCondition.block(60000);
        connectCondition.close();
        long time = System.currentTimeMillis() - time1;
        noDelay = false;

        // The pairing receiver is removed on both outcomes; aclReceiver and its thread stay
        // registered only when the open succeeds.
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (java.lang.IllegalArgumentException ex2) {
            BluetoothLog.e(LOGTAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
        } catch (Exception e) {
            BluetoothLog.d(LOGTAG, "--unknown Exception catched--31--");
        }

        if (setupSuccess) {
            // A connection that succeeded while userBreak was set during the wait is closed again
            // and reported as -2.
            if (userBreak) {

                BluetoothLog.e(LOGTAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
                closeConnection();
                stateLock.unlock();
                return -2;
            } else {
                BluetoothLog.e(LOGTAG, "creat CtrlThread");
                // Both worker threads start and get 100 ms before opened is set and state 2 is
                // reported.
                ctrlThread = new ControlThread();
                ctrlThread.start();
                BluetoothLog.e(LOGTAG, "creat UnpackDataThread");
                unpackThread = new UnpackDataThread();
                unpackThread.start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                opened = true;
                reconnecting = false;
                notifyState(2);
                BluetoothLog.e(LOGTAG, "connecting bluetooth success");
                stateLock.unlock();
                return 0;
            }
        } else {
            BluetoothLog.e(LOGTAG, "mSetupConnectionSuccess=" + setupSuccess);
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.d(LOGTAG, "broadcastThreadConnect=null");
            }

            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException ex) {
                BluetoothLog.d(LOGTAG, "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.d(LOGTAG, "--unknown Exception catched--32--");
            }

            // setupFailed is set before state 0 is reported and before the setup thread is
            // cancelled.
            setupFailed = true;
            notifyState(0);
            if (setupThread != null) {
                // 在后台取消连接，最多等待10秒
                new Thread() {
                    @Override
                    public void run() {
                        setupThread.cancel4();
                        closeCondition.open();
                    }

                }.start();
                closeCondition.block(10 * 1000);
                closeCondition.close();
                ConnectThread2 t = setupThread;
                setupThread = null;
                t.interrupt();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            BluetoothLog.e(LOGTAG, "connecting bluetooth failed");
            stateLock.unlock();
            // Returns -3 when the wait took more than 59000 ms, and -2 otherwise. For example,
            // 60003 ms gives -3 and 12000 ms gives -2.
            if (time > (60000 - 1000)) {
                return -3;
            } else {
                return -2;
            }
        }
    }

}
