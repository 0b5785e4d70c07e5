/*
 * Opens a connection to one remote Bluetooth device, chosen by MAC address, and starts the threads
 * that carry data over it once the link is up. A single open call holds stateLock from start to
 * end: it resets the per-session state, turns the adapter on if needed, and registers receivers
 * for pairing, bond-state and ACL-disconnect broadcasts on their own HandlerThreads. It then bonds
 * the device unless the pair policy or an existing bond skips that step, starts ConnectThread2,
 * and blocks on connectCondition for up to 60 seconds. mSetupConnectionSuccess and userBreak, read
 * after that wait, decide between starting ControlThread and UnpackDataThread or tearing down
 * every receiver and thread it set up. ScanTimeoutTask2 is a timer task that posts a message to
 * callbackHandler under receiveLock and stateLock.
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
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends BaseExchangeManager {

    private static final String TAG = "BluetoothCommManager";
    private static String VERSION = "1.5.18.0313";
    public static final int COMM_MODE_MASTERSLAVE = 1;
    public static final int ERROR_PAIR_FAILED = -11;
    public static final int ERROR_ABORTED = -13;

    private BluetoothAdapter bluetoothAdapter;
    private boolean setupFailed;
    private boolean bondedLastTime;
    private boolean dataReady;
    private boolean opening;
    private boolean aborting;
    /**
     * open compares this only against 0: 0 starts the setup thread at once without bonding, and
     * any other value, including the -1 default, goes through the bond-state check first.
     */
    private short pairPolicy = -1;
    /**
     * Reset to -1 by each open, and set to 0 on the paths where bonding ended without a bonded
     * device but open still goes on to connect.
     */
    private short pairResult = -1;
    /**
     * Static, so the value is shared by every instance; open sets it back to false at the start of
     * each session.
     */
    private static boolean closing;

    /**
     * Used only on the failure path of open, which waits on it for up to 10 seconds while a helper
     * thread cancels the setup thread.
     */
    private ConditionVariable closeCondition = new ConditionVariable();

    private enum ConnectState {
        NOTSTART, START, FINISHED
    };

    private boolean connected;

    private BluetoothDevice remoteDevice;

    private static Context appContext;

    private Lock stateLock = new ReentrantLock();
    /**
     * Stays null until the first open, which replaces it with a fresh ReentrantLock on every call.
     */
    private Lock dataLock = null;

    /**
     * Once true, open returns 0 at once without touching any state, so a second open on an open
     * manager is a no-op.
     */
    private boolean opened = false;
    private boolean reconnecting = false;
    private boolean mSetupConnectionSuccess = false;

    /**
     * open blocks on this for up to 60 seconds after starting the setup thread, then closes it so
     * the next open waits again.
     */
    private ConditionVariable connectCondition = new ConditionVariable();
    /**
     * Created fresh by each open and set to null right after the bond wait, so it is only non-null
     * while open may be waiting for pairing.
     */
    private ConditionVariable pairCondition = null;

    private ExchangeCallback callback = null;
    private HandlerThread broadcastThread = null, broadcastThreadConnect;
    private Handler broadcastHandler = null, broadcastHandlerConnect;
    private ConnectThread2 setupThread;
    /**
     * Static, so it tracks the ACL-disconnect receiver across all instances; open registers the
     * receiver only while this is false and clears it whenever it unregisters.
     */
    private static boolean connectReceiverRegistered = false;
    private static boolean ready = false;

    private ControlThread ctrlThread = null;
    private UnpackDataThread unpackThread = null;

    private String macAddress = null;
    private boolean running = false;

    private int retryCount2 = 0;
    private int errorCount = 0;
    private boolean closingFlag = false;

    /**
     * Stays -1 until open maps the requested mode: MODE_DUPLEX gives 1 and MODE_MASTERSLAVE gives
     * 0.
     */
    private int commMode = -1;

    private Timer scanTimeoutTimer;
    private boolean timeoutFlag;

    private boolean pairing;
    private boolean userBreak;

    /**
     * open resets this to 0 and, when pairing fails, compares it against 6 to decide whether to
     * give up or connect anyway.
     */
    private int bondAttempts;

    private int lastError;

    /**
     * The frame fields below hold the parse position and buffers; open resets all of them together
     * under parseLock.
     */
    private int frameCount;
    private FrameState frameState;
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    private Object parseLock = new Object();
    private PacketParser frameAssembler;
    private byte frameLrc;

    /**
     * open reads this after waiting on enableCondition to learn whether the adapter really turned
     * on, instead of trusting the wait's return value.
     */
    private boolean bluetoothEnabled;
    private ConditionVariable enableCondition;
    /**
     * open copies this into bluetoothAdapter before every use, so it must be set before open is
     * called.
     */
    private BluetoothAdapter bluetoothAdapter2;
    private final BroadcastReceiver stateReceiver;
    private BroadcastReceiver pairingReceiver;

    /**
     * The constants name frame fields in parse order, with the frame number and the frame length
     * each split into a high and a low byte; open restarts parsing at STX.
     */
    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX;
    }

    /**
     * Static, so it is shared by every instance; open overwrites it with the device for the given
     * address.
     */
    private static BluetoothDevice connectedDevice = null;

    /**
     * Returns 0 on success or when already opened, -1 for an invalid MAC address, -3 for an
     * unknown mode or a connect wait that ran past 59 seconds, and -2 for any other failure. Both
     * the synchronized modifier and stateLock serialise callers. Each early return unlocks
     * stateLock first.
     */
    public synchronized int open(String macAddress, CommParam commParam, ExchangeCallback callback,
            CommunicationMode communicationMode) {
        this.stateLock.lock();

        if (this.opened) {
            this.stateLock.unlock();
            return 0;
        }

        BluetoothLog.d(TAG, "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");

        BluetoothLog.d(TAG, "mac=" + macAddress);
        // Any mode other than the two handled here makes open return -3 before any session state
        // is touched.
        if (communicationMode == CommunicationMode.MODE_DUPLEX) {
            commMode = 1;
            BluetoothLog.d(TAG, "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
        } else if (communicationMode == CommunicationMode.MODE_MASTERSLAVE) {
            commMode = 0;
            BluetoothLog.d(TAG, "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            BluetoothLog.d(TAG, "tryOpenDevice with callback--CommunicationMode error");
            this.stateLock.unlock();
            return -3;
        }

        // Each field below is reset so that no flag, lock or counter from an earlier session leaks
        // into this one; that includes the static ready and closing flags.
        opening = true;
        BaseExchangeManager.prepareOpen();
        this.macAddress = macAddress;
        this.callback = callback;
        this.running = false;
        this.retryCount2 = 0;
        this.errorCount = 0;
        this.lastError = -1;
        connected = false;

        pairCondition = new ConditionVariable();
        this.bondAttempts = 0;
        this.userBreak = false;
        ready = false;
        pairing = false;
        dataLock = new ReentrantLock();
        closing = false;
        this.setupFailed = false;
        dataReady = false;
        aborting = false;

        frameCount = 0;

        pairResult = -1;

        // A scan timeout timer left from an earlier session is cancelled here so its task cannot
        // fire during this open.
        timeoutFlag = true;
        if (scanTimeoutTimer != null) {
            BluetoothLog.d(TAG, "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // The parser state is reset under parseLock so that no thread holding that lock sees a
        // half-reset frame; a new PacketParser replaces the old one.
        synchronized (parseLock) {
            frameState = FrameState.STX;
            receiveBuffer.clear();
            frameBuffer.clear();
            frameAssembler = new PacketParser();
            frameLrc = 0;
        }

        // The address is validated first because BluetoothAdapter.getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            BluetoothLog.e(TAG, "tryOpenDevice with callback--bluetooth device is not legal," + macAddress);

            this.stateLock.unlock();
            return -1;
        }

        this.bluetoothAdapter = this.bluetoothAdapter2;
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(macAddress);
        this.remoteDevice = device;
        connectedDevice = device;

        Handler handler;
        HandlerThread thread;

        // When the adapter is off, a temporary HandlerThread receives STATE_CHANGED broadcasts
        // while enable() runs; the thread is quit on every exit from this branch.
        if (!this.bluetoothAdapter.isEnabled()) {
            BluetoothLog.e(TAG, "tryOpenDevice with callback--Bluetooth is not open,opening now!");

            thread = new HandlerThread("BluetoothOPThread");
            thread.start();
            handler = new Handler(thread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            }

            try {
                appContext.registerReceiver(this.stateReceiver,
                        new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, handler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e(TAG, "tryOpenDevice with callback--IllegalStateException--1-5-");
                thread.quit();
                this.stateLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e(TAG, "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                thread.quit();
                this.stateLock.unlock();
                return -2;
            }

            // enable() returning false means the request was refused at once, so the receiver is
            // removed and open fails with -2 without waiting.
            if (!this.bluetoothAdapter.enable()) {
                BluetoothLog.e(TAG, "tryOpenDevice with callback--Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(this.stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.d(TAG, "tryOpenDevice with callback--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.d(TAG, "tryOpenDevice with callback--unknown Exception catched--41--");
                }
                thread.quit();
                this.stateLock.unlock();
                return -2;
            }
            // Waits at most 10 seconds for the state receiver to open enableCondition, then closes
            // it so a later wait blocks again. A timeout is not treated as failure by itself: the
            // result comes from bluetoothEnabled.
            enableCondition.block(10000);
            enableCondition.close();
            try {
                appContext.unregisterReceiver(this.stateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "tryOpenDevice with callback--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "tryOpenDevice with callback--unknown Exception catched--42--");
            }
            thread.quit();

            if (!this.bluetoothEnabled) {
                this.stateLock.unlock();
                return -2;
            }

        }

        // A running discovery is stopped before bonding and connecting start.
        if (this.bluetoothAdapter.isDiscovering()) {
            BluetoothLog.e(TAG, "tryOpenDevice with callback--is discovering, cancelDisCovery");

            this.bluetoothAdapter.cancelDiscovery();
        }

        // This thread delivers pairing-request and bond-state broadcasts to pairingReceiver; it
        // lives until the connect wait ends or open fails.
        this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        this.broadcastThread.start();

        this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // 0x7fffffff is the largest int, so the receiver gets the highest priority an IntentFilter
        // allows.
        filter.setPriority(0x7fffffff);

        try {
            appContext.registerReceiver(this.pairingReceiver, filter, null, this.broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e(TAG, "tryOpenDevice with callback--IllegalStateException--2-5-");
            this.broadcastThread.quit();

            this.stateLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e(TAG, "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
            this.broadcastThread.quit();
            this.stateLock.unlock();
            return -2;
        }

        this.closingFlag = false;

        BluetoothLog.d(TAG, "tryOpenDevice with callback--ConnectStateReceiverRegistered="
                + connectReceiverRegistered);
        // The receiver is unregistered first so that an earlier registration of aclReceiver is
        // cleared; the IllegalArgumentException thrown when it was not registered is only logged.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
                BluetoothLog.d(TAG, "tryOpenDevice with callback--Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "tryOpenDevice with callback--unknown Exception catched--43--");
            }

            this.broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            this.broadcastThreadConnect.start();
            this.broadcastHandlerConnect = new Handler(this.broadcastThreadConnect.getLooper());
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

            filter1.setPriority(0x7fffffff);
            try {
                appContext.registerReceiver(aclReceiver, filter1, null, this.broadcastHandlerConnect);

            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e(TAG, "tryOpenDevice with callback--IllegalStateException--3-5-");
                this.broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(this.pairingReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e(TAG,
                            "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e2) {
                    BluetoothLog.d(TAG, "tryOpenDevice with callback--unknown Exception catched--44--");
                }
                this.broadcastThreadConnect.quit();
                this.stateLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e(TAG,
                        "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                this.broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(this.pairingReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e(TAG,
                            "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e2) {
                    BluetoothLog.d(TAG, "tryOpenDevice with callback--unknown Exception catched--44--");
                }
                this.broadcastThreadConnect.quit();
                this.stateLock.unlock();
                return -2;
            }

            connectReceiverRegistered = true;
        }

        // using user input to config bluetooth paras
        BluetoothLog.d(TAG, "user indicate para:RfCommMethod=" + (int) commParam.getRfCommMethod()
                + ",SleepTime=" + (int) commParam.getSleepTime() + ",NeedPair=" + (int) commParam.getNeedPair());

        // The link settings are passed to configure as the configCode of a new CommParam built
        // from the caller's three values.
        configure(true, new CommParam(commParam.getRfCommMethod(), commParam.getSleepTime(),
                commParam.getNeedPair()).configCode);

        this.mSetupConnectionSuccess = false;

        // The setup thread is created here but started only on the branches below; on the paths
        // that give up, it is cancelled without ever running.
        this.setupThread = new ConnectThread2(device);

        BluetoothLog.d(TAG, "tryOpenDevice with callback----cancelDiscovery");
        this.bluetoothAdapter.cancelDiscovery();
        BluetoothLog.d(TAG, "phone model=" + Build.MODEL);

        // With pair policy 0, bonding is skipped and the setup thread starts at once;
        // notifyState(1) follows each start of the setup thread in open.
        if (this.pairPolicy == 0) {
            BluetoothLog.d(TAG, "tryOpenDevice with callback--par file indicate this phone can not pair here.");
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            notifyState(1);
        } else {
            // Any state other than BOND_NONE, so both BOND_BONDING and BOND_BONDED, counts as
            // bonded before and connects without a new bond request.
            if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                // already bonded last tiem
                this.bondedLastTime = true;
                BluetoothLog.d(TAG, "tryOpenDevice with callback--bonded last time, connect directly");
                this.setupThread.setDaemon(true);
                this.setupThread.start();
                notifyState(1);
            } else {
                this.bondedLastTime = false;
                try {
                    // If the bond request is refused, open still tries to connect instead of
                    // failing.
                    if (!BondUtils.createBond(device.getClass(), device)) {
                        BluetoothLog.e(TAG, "tryOpenDevice with callback--ClsUtils.createBond fail.");
                        this.setupThread.setDaemon(true);
                        this.setupThread.start();
                        notifyState(1);
                    } else {
                        BluetoothLog.d(TAG, "tryOpenDevice with callback--wait pair");
                        // Waits up to 40 seconds; block returns true if pairCondition was opened
                        // and false on timeout.
                        boolean block = this.pairCondition.block(40000);
                        this.pairCondition.close();
                        pairCondition = null;
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            this.setupThread.setDaemon(true);
                            this.setupThread.start();
                            notifyState(1);
                        } else {
                            BluetoothLog.log(TAG, "pairing=" + this.pairing + ",block ret=" + block
                                    + ",creabBondCount=" + bondAttempts);
                            // Example: no pairing activity and 40 seconds pass, so block is false
                            // and pairing is false; pairResult becomes 0 and open still tries to
                            // connect.
                            if (!this.pairing && !block) {
                                this.pairResult = 0;
                                this.setupThread.setDaemon(true);
                                this.setupThread.start();
                                notifyState(1);
                            } else {
                                // pairing was started or rejected: give up unless enough bond attempts were made
                                if (this.pairing || bondAttempts < 6) {
                                    // Teardown order is: the pairing thread and receiver, then the
                                    // ACL thread and receiver, then notifyState(0), then the setup
                                    // thread, which is cancelled, cleared and interrupted before
                                    // open returns -2.
                                    this.broadcastThread.quit();
                                    try {
                                        appContext.unregisterReceiver(this.pairingReceiver);
                                    } catch (IllegalArgumentException iae) {
                                        BluetoothLog
                                                .e(TAG,
                                                        "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                    } catch (Exception ex) {
                                        BluetoothLog.d(TAG,
                                                "tryOpenDevice with callback--unknown Exception catched--45--");
                                    }
                                    if (this.broadcastThreadConnect != null) {
                                        this.broadcastThreadConnect.quit();
                                        this.broadcastThreadConnect = null;
                                    } else {
                                        BluetoothLog
                                                .d(TAG,
                                                        "tryOpenDevice with callback--broadcastThreadConnect=null");
                                    }
                                    try {
                                        appContext.unregisterReceiver(aclReceiver);
                                        connectReceiverRegistered = false;
                                    } catch (IllegalArgumentException iae) {
                                        BluetoothLog
                                                .d(TAG,
                                                        "tryOpenDevice with callback--Receiver not registered--133--");
                                    } catch (Exception ex) {
                                        BluetoothLog.d(TAG,
                                                "tryOpenDevice with callback--unknown Exception catched--46--");
                                    }
                                    notifyState(0);
                                    if (this.setupThread != null) {
                                        this.setupThread.cancel4();
                                        ConnectThread2 stoppingThread = this.setupThread;
                                        this.setupThread = null;
                                        stoppingThread.interrupt();
                                    }

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ie) {
                                        ie.printStackTrace();
                                    }
                                    BluetoothLog.e(TAG,
                                            "tryOpenDevice with callback--pair timeout or pinCode wrong");
                                    this.stateLock.unlock();
                                    return -2;
                                }
                                // Reached only when pairing is false, block is true and
                                // bondAttempts is 6 or more. Example: with bondAttempts 6 and
                                // pairing false, the check above is false, so open records
                                // pairResult 0 and connects anyway.
                                this.pairResult = 0;
                                this.setupThread.setDaemon(true);
                                this.setupThread.start();
                                notifyState(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e(TAG, "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                    // The exception path aborts only when setupThread is null; otherwise it falls
                    // through and still starts the setup thread.
                    if (this.setupThread == null) {
                        BluetoothLog
                                .e(TAG,
                                        "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
                        this.broadcastThread.quit();
                        try {
                            appContext.unregisterReceiver(this.pairingReceiver);
                        } catch (IllegalArgumentException iae) {
                            BluetoothLog
                                    .e(TAG,
                                            "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                        } catch (Exception ex) {
                            BluetoothLog.d(TAG,
                                    "tryOpenDevice with callback--unknown Exception catched--45--");
                        }
                        if (this.broadcastThreadConnect != null) {
                            this.broadcastThreadConnect.quit();
                            this.broadcastThreadConnect = null;
                        } else {
                            BluetoothLog
                                    .d(TAG,
                                            "tryOpenDevice with callback--broadcastThreadConnect=null");
                        }
                        try {
                            appContext.unregisterReceiver(aclReceiver);
                            connectReceiverRegistered = false;
                        } catch (IllegalArgumentException iae) {
                            BluetoothLog
                                    .d(TAG,
                                            "tryOpenDevice with callback--Receiver not registered--133--");
                        } catch (Exception ex) {
                            BluetoothLog.d(TAG,
                                    "tryOpenDevice with callback--unknown Exception catched--46--");
                        }
                        notifyState(0);
                        if (this.setupThread != null) {
                            this.setupThread.cancel4();
                            ConnectThread2 stoppingThread = this.setupThread;
                            this.setupThread = null;
                            stoppingThread.interrupt();
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        BluetoothLog
                                .e(TAG,
                                        "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");

                        this.stateLock.unlock();
                        return -2;
                    }

                    this.setupThread.setDaemon(true);
                    this.setupThread.start();
                    notifyState(1);
                }
            }
        }

        // The elapsed time of the connect wait is measured so a failure can be reported as a
        // timeout (-3) rather than a plain error (-2).
        long timestamp = System.currentTimeMillis();
        // Waits up to 60 seconds for connectCondition to open; mSetupConnectionSuccess is read
        // only after this wait returns.
        this.connectCondition.block(60000);
        this.connectCondition.close();
        timestamp = System.currentTimeMillis() - timestamp;
        // Pairing broadcasts are no longer needed after the connect wait, so the pairing thread
        // and receiver are removed whether the connection worked or not.
        this.broadcastThread.quit();
        try {
            appContext.unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog
                    .e(TAG,
                            "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e1) {
            BluetoothLog.d(TAG,
                    "tryOpenDevice with callback--unknown Exception catched--47--");
        }

        if (this.mSetupConnectionSuccess) {
            // A connection that came up after the user broke off the open is closed again and
            // reported as -2.
            if (this.userBreak) {
                BluetoothLog
                        .e(TAG,
                                "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                closeConnection();
                this.stateLock.unlock();
                return -2;
            } else {
                BluetoothLog.e(TAG, "tryOpenDevice with callback--creat CtrlThread");
                // ControlThread and UnpackDataThread start only after a successful connection, and
                // before opened is set, so opened never becomes true without them running.
                this.ctrlThread = new ControlThread();
                this.ctrlThread.start();

                BluetoothLog.e(TAG, "tryOpenDevice with callback--creat UnpackDataThread");
                this.unpackThread = new UnpackDataThread();
                this.unpackThread.start();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                // opened is set last, so an open call that fails earlier leaves it false and the
                // next open redoes the whole setup.
                this.opened = true;
                this.reconnecting = false;
                notifyState(2);
                BluetoothLog.e(TAG, "tryOpenDevice with callback--connecting bluetooth success");

                this.stateLock.unlock();
                return 0;
            }

        } else {
            BluetoothLog.e(TAG, "tryOpenDevice with callback--mSetupConnectionSuccess="
                    + mSetupConnectionSuccess);
            // On failure, the ACL-disconnect receiver and its thread are removed, since they are
            // registered only for a live session.
            if (this.broadcastThreadConnect != null) {
                this.broadcastThreadConnect.quit();
                this.broadcastThreadConnect = null;
            } else {
                BluetoothLog.d(TAG,
                        "tryOpenDevice with callback--broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException iae2) {
                BluetoothLog
                        .d(TAG,
                                "tryOpenDevice with callback--Receiver not registered--133--");
            } catch (Exception ex2) {
                BluetoothLog.d(TAG,
                        "tryOpenDevice with callback--unknown Exception catched--48--");
            }
            this.setupFailed = true;
            notifyState(0);
            if (this.setupThread != null) {
                // cancel4 runs on a helper thread while open waits at most 10 seconds on
                // closeCondition, so a blocking cancel cannot hold open past that limit; the setup
                // thread is cleared and interrupted either way.
                new Thread() {
                    @Override
                    public void run() {
                        BluetoothCommManager.this.setupThread.cancel4();
                        BluetoothCommManager.this.closeCondition.open();
                    }
                }.start();
                this.closeCondition.block(10000);
                this.closeCondition.close();
                ConnectThread2 stoppingThread = this.setupThread;
                this.setupThread = null;
                stoppingThread.interrupt();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            BluetoothLog.e(TAG, "tryOpenDevice with callback--connecting bluetooth failed");
            this.stateLock.unlock();
            // Example: if connectCondition was never opened, the wait lasts about 60000 ms, which
            // is over 59000, so open returns -3; if failure came after 5000 ms, it returns -2.
            return timestamp > 59000 ? -3 : -2;

        }
    }

    /**
     * Timer task that posts a callback message when it runs; it is tied to scanTimeoutTimer, which
     * open cancels so a timeout from an earlier session cannot fire during a new one.
     */
    private class ScanTimeoutTask2 extends TimerTask {
        @Override
        public void run() {
            // Takes receiveLock and then stateLock, in that order; code that takes both must use
            // the same order.
            synchronized (BluetoothCommManager.this.receiveLock) {
                BluetoothCommManager.this.stateLock.lock();
                // The message is sent only while callbackHandler exists; sendToTarget hands it to
                // that handler's thread, so the callback runs there and not on the timer thread.
                if (BluetoothCommManager.callbackHandler != null) {
                    Message message = BluetoothCommManager.callbackHandler.obtainMessage();

                    message.arg1 = 14;

                    message.obj = null;
                    message.sendToTarget();
                }
                BluetoothCommManager.this.stateLock.unlock();
            }
        }
    }

}
