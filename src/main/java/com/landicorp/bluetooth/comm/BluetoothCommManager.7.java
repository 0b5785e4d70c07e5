/*
 * Opens a duplex Bluetooth link to the one device named by a MAC address and reports progress
 * through notifyState and a timer-posted callback message. openDevice4 does all the work while
 * holding stateLock. It resets the per-session fields and the frame parser under parseLock,
 * switches the adapter on if it is off, and registers receivers for pairing, bond state and ACL
 * disconnects on their own handler threads. It then bonds if needed, starts a ConnectThread2, and
 * waits up to 60 s on connectCondition. If setupSuccess is set by then, it starts the control and
 * unpacking threads; otherwise it tears the receivers and threads down. ScanTimeoutTask takes the
 * same stateLock, so a timeout message cannot be posted while an open is in progress.
 */
package com.landicorp.bluetooth.comm;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;

/**
 *
 * 控制与单个设备的通讯连接，提供和蓝牙设备的连接，收发数据，管理蓝牙连接等功能。
 *
 */
public class BluetoothCommManager extends BaseExchangeManager {

    public static final int ERROR_MINUS_11 = -11;
    public static final int ERROR_MINUS_13 = -13;

    /**
     * Active adapter for this session, copied from the cached bluetoothAdapter2 on each open.
     */
    private BluetoothAdapter bluetoothAdapter;
    private ConnectThread2 setupThread;
    /**
     * Held for the whole of openDevice4, including its blocking waits of up to 10 s, 40 s and 60
     * s; every return path after the lock releases it. ScanTimeoutTask also locks it, so the timer
     * thread blocks until an open finishes.
     */
    private Lock stateLock = new ReentrantLock();
    /**
     * Replaced with a new lock on every open, so a previous session's lock is not reused.
     */
    private Lock dataLock = null;

    private boolean opened = false;
    private boolean reconnecting = false;
    private boolean setupSuccess = false;
    /**
     * openDevice4 blocks on this for up to 60 s after starting the setup thread; it must be opened
     * from another thread to end the wait early.
     */
    private ConditionVariable connectCondition = null;
    /**
     * Created fresh on each open, waited on for up to 40 s after a bond request, then set to null,
     * so it exists only during one pairing wait.
     */
    private ConditionVariable pairCondition = null;

    private ExchangeCallback callback = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread connectBroadcastThread = null;
    private Handler connectHandler = null;

    private boolean setupFailed = false;
    private boolean bondedLastTime = false;

    private boolean dataReady = false;
    private boolean opening = false;
    private boolean aborting = false;
    /**
     * Starts at -1; the value 0 makes openDevice4 skip bonding and start the connection directly.
     */
    private short pairPolicy = -1;
    /**
     * Reset to -1 on open and set to 0 when bonding did not complete but the connection is
     * attempted anyway.
     */
    private short pairResult = -1;

    private boolean running = false;

    private int errorCount = 0;
    private boolean closingFlag = false;
    private int commMode = -1;
    private static Context appContext;
    /**
     * Static, so it is shared by every instance in the process; it is set only after the ACL
     * receiver registers and is cleared whenever an unregister call succeeds.
     */
    private static boolean connectReceiverRegistered = false;
    private static boolean ready = false;
    private static boolean closing = false;
    private static String VERSION = "1.5.18.0313";
    /**
     * Static and set to the requested device before the connection outcome is known, so it still
     * holds the device after a failed open.
     */
    private static BluetoothDevice connectedDevice = null;
    private static boolean noDelay = false;

    private ControlThread ctrlThread = null;
    private UnpackDataThread unpackThread = null;
    private ConditionVariable closeCondition = null;
    private int retryCount2 = 0;
    private String macAddress = null;
    private int lastError;
    private boolean connected;
    private BluetoothDevice remoteDevice;
    /**
     * Reset to 0 on each open; after a failed bond, a count below 6 (or the pairing flag) makes
     * the open give up rather than connect unbonded.
     */
    private int bondAttempts;
    private int frameCount;
    private boolean timeoutFlag;
    private Timer scanTimeoutTimer;
    private FrameState frameState;
    /**
     * This buffer and frameBuffer are cleared under parseLock at the start of each open, together
     * with frameState, frameAssembler and frameLrc.
     */
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    private PacketParser frameAssembler;
    private byte frameLrc;
    /**
     * Guards the frame-parsing fields, which are reset as a group.
     */
    private Object parseLock = new Object();
    private boolean userBreak;
    private boolean pairing;
    private boolean bluetoothEnabled;
    /**
     * Waited on for up to 10 s after adapter.enable(); whether the adapter came up is then read
     * from bluetoothEnabled.
     */
    private ConditionVariable enableCondition;
    private BluetoothAdapter bluetoothAdapter2;
    /**
     * Registered only while waiting for the adapter to switch on, and unregistered straight
     * afterwards.
     */
    private final BroadcastReceiver stateReceiver;
    /**
     * Listens for pairing requests and bond-state changes during an open; every path after it
     * registers unregisters it before openDevice4 returns.
     */
    private BroadcastReceiver pairingReceiver;

    private enum ConnectState {
        NOTSTART, START, FINISHED;
    }

    /**
     * Frame parser states; each open resets the parser to STX and clears the buffers and the
     * running LRC.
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

    // Posts the scan timeout event to the callback handler.
    private class ScanTimeoutTask extends TimerTask {
        /**
         * Posts a message with arg1 14 and a null obj when a handler exists, or does nothing
         * otherwise. It takes timerLock first and stateLock second.
         */
        @Override
        public void run() {
            synchronized (timerLock) {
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

    /**
     * Returns 0 on success or when already open, -1 for an invalid address, -2 for any setup
     * failure, and -3 when the connect wait ran to about its 60 s cap. It is synchronized and also
     * holds stateLock, so concurrent opens run one after another.
     */
    @Override
    public synchronized int openDevice4(String identifiers, ExchangeCallback cb) {
        // When already open, the call returns 0 at once and ignores the new identifiers and cb.
        int retVal = 0;
        stateLock.lock();
        if (opened) {
            stateLock.unlock();
            return retVal;
        }
        BluetoothLog.d("BluetoothCommManager", "openDevice(identifiers,cb)");
        BluetoothLog.d("BluetoothCommManager", "mac=" + identifiers);
        // The mode is fixed at 1 on every call; no argument selects it.
        int mode = 1;
        BluetoothLog.d("BluetoothCommManager", "commMode = MODE_DUPLEX");
        opening = true;
        BaseExchangeManager.prepareOpen();
        macAddress = identifiers;
        this.callback = cb;
        // Resets per-session fields so that a reopen after a failure does not see the previous
        // session's flags; ready and closing are static and are shared across instances.
        running = false;
        retryCount2 = 0;
        errorCount = 0;
        commMode = mode;
        lastError = -1;
        connected = false;
        // Generic failure code returned by the early exits below.
        int result2 = -2;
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
        // Stops a scan timer left over from an earlier session so its message cannot fire into the
        // new one.
        if (scanTimeoutTimer != null) {
            BluetoothLog.d("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        synchronized (parseLock) {
            frameState = FrameState.STX;
            receiveBuffer.clear();
            frameBuffer.clear();
            frameAssembler = new PacketParser();
            frameLrc = 0;
        }
        // An invalid address returns -1 before any receiver or thread exists, so only stateLock
        // has to be released.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            stateLock.unlock();
            return -1;
        }

        // The default adapter is looked up once and reused by later opens.
        if (bluetoothAdapter2 == null) {
            bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
        }
        bluetoothAdapter = bluetoothAdapter2;

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(identifiers);
        remoteDevice = device;
        connectedDevice = device;

        // The adapter is switched on synchronously: a temporary handler thread receives the state
        // broadcasts, and the receiver is removed and the thread quit whatever the outcome.
        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            //先打开蓝牙
            HandlerThread handleThread = new HandlerThread("BluetoothOPThread");
            handleThread.start();
            Handler handleEnableThread = new Handler(handleThread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Delivery on the handler thread keeps onReceive off the calling thread, which stays
            // blocked in enableCondition.block below.
            try {
                appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null,
                    handleEnableThread);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-2-");
                handleThread.quit();
                stateLock.unlock();
                return result2;
            } catch (Exception e7) {
                e7.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
                handleThread.quit();
                stateLock.unlock();
                return result2;
            }

            // A false return from enable() means the request was not started, so the state
            // receiver is removed and -2 is returned.
            if (bluetoothAdapter.enable()) {
                // block returns after 10 s even if the condition never opens; close re-arms it for
                // the next open.
                enableCondition.block(10 * 1000);
                enableCondition.close();
            } else {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException argException) {
                    BluetoothLog.d("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e7) {
                    BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--17--");
                }
                handleThread.quit();
                stateLock.unlock();
                return result2;
            }

            try {
                appContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException argException) {
                BluetoothLog.d("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--18--");
            }

            handleThread.quit();

            // Success is judged by bluetoothEnabled after the wait, not by the return value of
            // enable().
            if (!bluetoothEnabled) {
                stateLock.unlock();
                return result2;
            }

        }

        // An ongoing discovery scan is stopped before connecting, since discovery slows down
        // connection attempts.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }

        // Separate looper thread on which the pairing and bond-state broadcasts are handled while
        // this thread waits.
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Maximum priority puts this receiver first for ordered broadcasts with these actions.
        filter.setPriority(Integer.MAX_VALUE);
        try {
            appContext.registerReceiver(pairingReceiver, filter, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-2-");
            broadcastThread.quit();
            stateLock.unlock();
            return result2;
        } catch (Exception e7) {
            e7.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
            broadcastThread.quit();
            stateLock.unlock();
            return result2;
        }

        closingFlag = false;

        BluetoothLog.d("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // Registered at most once per process because the flag is static. A possible stale
        // registration is removed first, and the IllegalArgumentException raised when none exists
        // is only logged.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;


            } catch (IllegalArgumentException e) {
                BluetoothLog.d("BluetoothCommManager", "Receiver not registered--8--");
            } catch (Exception e7) {
                BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--19--");
            }
            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectHandler = new Handler(connectBroadcastThread.getLooper());

            IntentFilter filterConnectState = new IntentFilter();
            filterConnectState.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnectState.setPriority(Integer.MAX_VALUE);
            try {
                // If this fails, the pairing receiver and both handler threads are undone before
                // -2 is returned.
                appContext.registerReceiver(aclReceiver, filterConnectState, null, connectHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-2-");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
                } catch (Exception e7) {
                    BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--20--");
                }
                connectBroadcastThread.quit();
                stateLock.unlock();
                return result2;
            } catch (Exception e7) {
                e7.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
                } catch (Exception e) {
                    BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--20--");
                }
                connectBroadcastThread.quit();
                stateLock.unlock();
                return result2;
            }
            // Set only after registration succeeds, so a failed attempt leaves the flag false and
            // the next open retries.
            connectReceiverRegistered = true;

        }


        // Read after the 60 s wait to decide between the success and failure paths.
        setupSuccess = false;
        // Created here but started in one of the branches below; the pairing-failure branches
        // cancel and interrupt it instead of starting it.
        setupThread = new ConnectThread2(device);

        BluetoothLog.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
        bluetoothAdapter.cancelDiscovery();

        BluetoothLog.d("BluetoothCommManager", "phone model=" + android.os.Build.MODEL);
        // With pairPolicy 0, no bond is requested and the connection starts at once.
        if (pairPolicy == 0) {
            BluetoothLog.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            notifyState(1);
        } else {
            // An unbonded device is bonded first; if createBond returns false, the connection is
            // still attempted.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    if (!BondUtils.createBond(device.getClass(), device)) {
                        BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                        setupThread.setDaemon(true);
                        setupThread.start();
                        notifyState(1);
                    } else {
                        BluetoothLog.d("BluetoothCommManager", "opendevice()--wait pair");
                        // pairStatus is true only if pairCondition was opened within 40 s.
                        boolean pairStatus = pairCondition.block(40 * 1000);
                        pairCondition.close();
                        pairCondition = null;
                        // Outcomes after the wait, for example: bonded gives connect; not bonded
                        // with pairing false and a timeout gives connect with pairResult 0;
                        // signalled with bondAttempts 2 gives -2; signalled with bondAttempts 6
                        // and pairing false gives connect.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            notifyState(1);
                        } else {
                            BluetoothLog.info("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + pairStatus + ",creabBondCount=" + bondAttempts);

                            if (pairing || pairStatus) {
                                if (pairing || bondAttempts < 6) {
                                    // Teardown order: the pairing thread and receiver, the ACL
                                    // thread and receiver, the state notification, and then the
                                    // cancelled setup thread, followed by a 100 ms pause before
                                    // returning -2.
                                    broadcastThread.quit();
                                    try {
                                        appContext.unregisterReceiver(pairingReceiver);
                                    } catch (IllegalArgumentException e) {

                                        BluetoothLog.e("BluetoothCommManager",
                                                "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                                    } catch (Exception e) {
                                        BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--21--");
                                    }

                                    if (connectBroadcastThread != null) {
                                        connectBroadcastThread.quit();
                                        connectBroadcastThread = null;
                                    } else {
                                        BluetoothLog.d("BluetoothCommManager", "broadcastThreadConnect=null");
                                    }
                                    try {
                                        appContext.unregisterReceiver(aclReceiver);
                                        connectReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.d("BluetoothCommManager", "Receiver not registered--133--");
                                    } catch (Exception e) {
                                        BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--22--");
                                    }

                                    notifyState(0);

                                    if (setupThread != null) {
                                        // cancel4 runs before the field is cleared and the thread
                                        // interrupted; the field is nulled first so other code
                                        // sees no setup thread.
                                        setupThread.cancel4();
                                        ConnectThread2 th = setupThread;
                                        setupThread = null;
                                        th.interrupt();
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e2) {
                                        e2.printStackTrace();
                                    }
                                    BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");

                                    stateLock.unlock();
                                    return -2;
                                } else {
                                    pairResult = 0;
                                    setupThread.setDaemon(true);
                                    setupThread.start();
                                    notifyState(1);
                                }
                            } else {
                                pairResult = 0;
                                setupThread.setDaemon(true);
                                setupThread.start();
                                notifyState(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                    if (setupThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--2--");

                        broadcastThread.quit();
                        try {
                            appContext.unregisterReceiver(pairingReceiver);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                        } catch (Exception e4) {
                            BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--21--");
                        }
                        if (connectBroadcastThread != null) {
                            connectBroadcastThread.quit();
                            connectBroadcastThread = null;
                        } else {
                            BluetoothLog.d("BluetoothCommManager", "broadcastThreadConnect=null");
                        }
                        try {
                            appContext.unregisterReceiver(aclReceiver);
                            connectReceiverRegistered = false;
                        } catch (IllegalArgumentException e3) {
                            BluetoothLog.d("BluetoothCommManager", "Receiver not registered--133--");
                        } catch (Exception e4) {
                            BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--22--");
                        }
                        notifyState(0);
                        if (setupThread != null) {
                            setupThread.cancel4();
                            ConnectThread2 th = setupThread;
                            setupThread = null;
                            th.interrupt();
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");

                        stateLock.unlock();
                        return -2;
                    }
                    setupThread.setDaemon(true);
                    setupThread.start();
                    notifyState(1);
                }
            } else {
                // bonded last time
                bondedLastTime = true;
                BluetoothLog.d("BluetoothCommManager", "bonded last time, connect directly");
                setupThread.setDaemon(true);
                setupThread.start();
                notifyState(1);
            }
        }

        // The wait is timed so that a timeout can be told apart from an early failure in the
        // return code.
        long startTime = System.currentTimeMillis();
        // Waits at most 60 s for the setup thread to report; the outcome is read from setupSuccess
        // afterwards.
        connectCondition.block(60 * 1000);
        connectCondition.close();
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        noDelay = false;

        // Pairing broadcasts are no longer handled once the wait ends, whatever the outcome; the
        // ACL receiver stays registered only on success.
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
        } catch (Exception e3) {
            BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--23--");
        }

        if (setupSuccess) {
            // A user break during the wait overrides a successful setup: the connection is closed
            // and -2 is returned.
            if (userBreak) {
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
                closeConnection();
                stateLock.unlock();
                retVal = -2;
            } else {
                BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
                // The control thread starts before the unpacking thread, and there is a 100 ms
                // pause before the session is marked open.
                ctrlThread = new ControlThread();
                ctrlThread.start();
                BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
                unpackThread = new UnpackDataThread();
                unpackThread.start();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // opened becomes true only here, so later calls return 0 at the top until it is
                // cleared elsewhere.
                opened = true;
                reconnecting = false;
                notifyState(2);
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
                stateLock.unlock();
                retVal = 0;
            }
        } else {
            // Failure path: the ACL receiver and its thread are removed, setupFailed is set, and
            // the setup thread is cancelled.
            BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupSuccess);

            if (connectBroadcastThread != null) {
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLog.d("BluetoothCommManager", "broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.d("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e1) {
                BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--24--");
            }
            setupFailed = true;


            notifyState(0);
            if (setupThread != null) {
                // cancel4 runs on a helper thread, so a cancel that hangs delays this open by at
                // most 10 s; closeCondition opens once cancel4 returns.
                Thread t1 = new Thread() {
                    @Override
                    public void run() {
                        setupThread.cancel4();
                        closeCondition.open();
                    }
                };
                t1.start();
                closeCondition.block(10 * 1000);
                closeCondition.close();
                ConnectThread2 th = setupThread;
                setupThread = null;
                th.interrupt();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");

            stateLock.unlock();
            retVal = -2;
            // Because the wait is capped at 60 s, a duration above 59 000 ms marks a wait that ran
            // to its limit. For example, 60 010 ms returns -3, while 12 000 ms returns -2.
            if (duration > 59000L) {
                retVal = -3;
            }

        }
        return retVal;
    }

}
