/*
 * Manages a Bluetooth link to one remote device and file downloads over that link.
 * openDeviceForReconnect2 resets the framing state and brings up the connection: it validates the
 * address, turns the adapter on if it is off, registers pairing and ACL-disconnect receivers on
 * their own handler threads, then starts a connect thread and waits on connectCondition for its
 * verdict. startDownload sends a one-byte probe frame when `initialized` is set, and waits on
 * downloadCondition for another thread to move downloadState. It then picks the old or new
 * download routine. Most fields are mutated under stateLock or parseLock, and results go back to
 * callers as return codes, callbackHandler messages or listener callbacks run on new threads.
 */
package com.landicorp.bluetooth.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Several flags are static, such as `ready`, `closing`, connectedDevice and
 * ConnectStateReceiverRegistered, so every instance in the process shares them; the rest belong to
 * the instance.
 */
public class BluetoothCommManager extends BaseExchangeManager {
    private static final String TAG = "BluetoothCommManager";
    private static Context ctx;
    public static final int ERROR_ABORTED = -13;
    public static final int BLUETOOTHMANAGER_FLAG = 1;
    /**
     * Records whether aclReceiver is registered, so that repeated opens register it only once; the
     * open path clears it when unregistering succeeds.
     */
    private static boolean ConnectStateReceiverRegistered = false;
    private static boolean ready = false;
    private static boolean closing = false;
    private static BluetoothDevice connectedDevice = null;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectThread2 connectThread;
    private boolean initialized = false;
    private Lock stateLock = null;
    private Lock dataLock = null;
    private boolean opened = false;
    private boolean reconnecting = false;
    private boolean setupSuccess = false;
    private ConditionVariable connectCondition = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;
    private boolean setupFailed = false;
    private boolean dataReady = false;
    /**
     * Holds -1 after each open until other code stores a pairing outcome.
     */
    private short pairResult = -1;
    private ControlThread ctrlThread = null;
    private UnpackDataThread unpackDataThread = null;
    private ConditionVariable closeCondition = null;
    private boolean closingFlag = false;
    private boolean connected;
    private int frameCount;
    private boolean timeoutFlag;
    private FrameState frameState;
    private ArrayList<Byte> receiveBuffer;
    private ArrayList<Byte> frameBuffer;
    private PacketParser frameAssembler;
    private byte frameLrc;
    private Object parseLock;
    private boolean downloadAborted;
    private int lastError;
    /**
     * Read after enableCondition is released to decide whether turning the adapter on worked;
     * another thread sets it.
     */
    private boolean bluetoothEnabled;
    private ConditionVariable enableCondition;
    private BluetoothAdapter bluetoothAdapter2;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver pairingReceiver;
    private List<Byte> downloadBuffer;
    private ConditionVariable downloadCondition;
    /**
     * Raw reply bytes for the download probe; both download paths zero it before use so an earlier
     * reply cannot be read as a fresh answer.
     */
    private byte[] downloadBuffer2;
    private int downloadLength;
    private boolean downloading;
    private boolean downloadReceived;
    private DownloadCallback activeListener;
    private DownloadCallback listener;
    private boolean downloadCancelled;
    private DownloadState downloadState;

    /**
     * Timer task that posts a message with arg1 = 14 and no payload to callbackHandler, if one is
     * set. It holds receiveLock and then stateLock while doing this, so it waits for any open or
     * state change in progress.
     */
    private class ScanTimeoutTask2 extends TimerTask {
        @Override
        public void run() {
            synchronized (receiveLock) {
                stateLock.lock();
                if (callbackHandler != null) {
                    Message msg = callbackHandler.obtainMessage();
                    msg.arg1 = 14;
                    msg.obj = null;
                    msg.sendToTarget();
                }
                stateLock.unlock();
            }
        }
    }

    @Override
    public void startDownload(String filePath, DownloadCallback listener) {
        // Stored first so that the -6 and -7 callbacks, which read this field and not
        // activeListener, reach the caller who just asked.
        this.listener = listener;
        downloadCancelled = false;
        // When not opened, all download state is reset and downloadState is set to DOWNLOAD_END,
        // so a later call starts from a clean slate.
        if (!opened) {
            BluetoothLog.e("BluetoothCommManager", "downLoad-1-: Device is not open");
            downloadBuffer.clear();
            downloading = false;
            downloadReceived = false;
            downloadLength = 0;
            downloadAborted = true;
            downloadState = DownloadState.DOWNLOAD_END;
            Thread thread = new Thread() {
                public void run() {
                    if (BluetoothCommManager.this.listener != null) {
                        BluetoothCommManager.this.listener.onResult(-6);
                    }
                }
            };
            thread.start();
            return;
        }
        // `downloading` is the only guard against overlapping downloads; it is set here and
        // cleared on each failure path shown below.
        if (downloading == false) {
            activeListener = listener;
            downloading = true;
            downloadState = DownloadState.DOWNLOAD_START;
            downloadAborted = false;
            downloadReceived = false;
            downloadLength = 0;
            for (int ii = 0; ii < downloadBuffer2.length; ii++) {
                downloadBuffer2[ii] = 0;
            }

            BluetoothLog.d("BluetoothCommManager", "downLoad-3-: filePath=" + filePath);

            // With `initialized` false the probe is skipped and the old-protocol routine handles
            // the whole transfer.
            if (initialized == false) {
                BluetoothLog.d("BluetoothCommManager", "downLoad-33-: bAbroadVersion=false,old protocal");
                download(filePath, listener);
            } else {
                // probe whether the device answers the new download protocol
                downloadBuffer.clear();
                // The probe frame is the single byte 0x80; its answer is expected in
                // downloadBuffer2 with downloadLength set.
                downloadBuffer.add((byte) 0x80);

                downloadReceived = false;
                downloadAborted = true;
                downloadLength = 0;
                for (int ii = 0; ii < downloadBuffer2.length; ii++) {
                    downloadBuffer2[ii] = 0;
                }
                // Hands the probe to parseFrame with 2000 ms; a negative return means the probe
                // could not go out, and the download ends with -3.
                if ((parseFrame(downloadBuffer, 2000L) < 0)) {
                    BluetoothLog.d("BluetoothCommManager", "downLoad-4-:downloadSendData failed");
                    downloadBuffer.clear();
                    downloading = false;
                    downloadReceived = false;
                    downloadLength = 0;
                    downloadAborted = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    Thread thread = new Thread() {
                        public void run() {
                            if (activeListener != null) {
                                activeListener.onResult(-3);
                            }
                        }
                    };
                    thread.start();
                    return;
                }
                BluetoothLog.d("BluetoothCommManager", "downLoad-5-:mDownLoadCondition block");
                // Waits up to 10 s for another thread to open downloadCondition and set
                // downloadState. close() re-arms it so the next download blocks again.
                downloadCondition.block(10000L);
                downloadCondition.close();
                BluetoothLog.d("BluetoothCommManager", "downLoad-6-:mDownLoadCondition close");
                BluetoothLog.d("BluetoothCommManager", "downLoad-7-:mDownloadState=" + downloadState);
                // If nothing changed the state during the wait, it is still DOWNLOAD_START and
                // falls into the default branch, which reports -3.
                if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
                    switch (downloadState) {
                        // A timeout means the device did not answer the probe, so the transfer is
                        // retried with the old-protocol routine instead of failing.
                        case DOWNLOAD_TIMEOUT:
                            BluetoothLog.e("BluetoothCommManager", "downLoad-8-:old protocal");
                            download(filePath, listener);
                            break;

                        case DOWNLOAD_ERROR: {
                            BluetoothLog.e("BluetoothCommManager", "downLoad-9-:DOWNLOAD_ERROR");
                            downloadBuffer.clear();
                            downloading = false;
                            downloadReceived = false;
                            downloadLength = 0;
                            downloadAborted = true;
                            downloadState = DownloadState.DOWNLOAD_END;
                            Thread thread = new Thread() {
                                public void run() {
                                    if (activeListener != null) {
                                        activeListener.onResult(-3);
                                    }
                                }
                            };
                            thread.start();
                            break;
                        }
                        default: {
                            BluetoothLog.e("BluetoothCommManager", "downLoad-10-:default--DOWNLOAD_ERROR");
                            downloadBuffer.clear();
                            downloading = false;
                            downloadReceived = false;
                            downloadLength = 0;
                            downloadAborted = true;
                            downloadState = DownloadState.DOWNLOAD_END;
                            Thread thread = new Thread() {
                                public void run() {
                                    if (activeListener != null) {
                                        activeListener.onResult(-3);
                                    }
                                }
                            };
                            thread.start();
                            break;
                        }
                    }
                } else {//mDownloadState == DOWNLOAD_RECEIVE
                    // At least two reply bytes are needed to check the header; a shorter reply
                    // ends with -3.
                    if (downloadLength >= 2) {
                        byte tmpRcv1 = downloadBuffer2[0];
                        byte tmpRcv2 = downloadBuffer2[1];
                        // Rejects only when both bytes differ from 0x80 and 1. For example {0x80,
                        // 0x05} and {0x7F, 0x01} both go on to downloadFile, while {0x7F, 0x02}
                        // reports -3.
                        if ((tmpRcv1 != (byte) 0x80) && (tmpRcv2 != 1)) {
                            BluetoothLog.e("BluetoothCommManager", "downLoad-12-:(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
                            downloadBuffer.clear();
                            downloading = false;
                            downloadReceived = false;
                            downloadLength = 0;
                            downloadAborted = true;
                            downloadState = DownloadState.DOWNLOAD_END;
                            Thread thread = new Thread() {
                                public void run() {
                                    if (activeListener != null) {
                                        activeListener.onResult(-3);
                                    }
                                }
                            };
                            thread.start();
                        } else {
                            downloadFile(filePath, listener);
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "downLoad-11-:downloadRcvLen==0");
                        downloadBuffer.clear();
                        downloading = false;
                        downloadReceived = false;
                        downloadLength = 0;
                        downloadAborted = true;
                        downloadState = DownloadState.DOWNLOAD_END;
                        Thread thread = new Thread() {
                            public void run() {
                                if (activeListener != null) {
                                    activeListener.onResult(-3);
                                }
                            }
                        };
                        thread.start();
                    }

                }
            }
        } else {
            BluetoothLog.e("BluetoothCommManager", "downLoad-2-: is downloading state,you cann't download again");
            // Rejected without touching download state, so the running download keeps its listener
            // and buffers.
            Thread thread = new Thread() {
                public void run() {
                    if (BluetoothCommManager.this.listener != null) {
                        BluetoothCommManager.this.listener.onResult(-7);
                    }
                }
            };
            thread.start();
        }
    }

    private enum ConnectState {
        NOTSTART, START, FINISHED;
    }

    /**
     * Parser positions in the order a frame is read: start marker, type, a two-byte frame number,
     * a two-byte length, data, LRC and end marker.
     */
    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    private enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    /**
     * Opens the link to the given address and returns 0 on success or when already open. It
     * returns -1 for an address the adapter rejects, -2 when enabling Bluetooth, registering a
     * receiver or connecting fails, and -3 when the connect wait ran past 59 s. It is synchronized
     * and holds stateLock throughout; each return path unlocks stateLock itself.
     */
    private synchronized int openDeviceForReconnect2(String identifiers) {
        int ret = 0;
        stateLock.lock();
        // An already open link is left alone and counts as success.
        if (opened) {
            stateLock.unlock();
            return ret;
        }
        BluetoothLog.d(TAG, "openDeviceForReconnect(String identifiers)");
        BluetoothLog.d(TAG, "mac=" + identifiers);
        // The parser state is reset under parseLock so a parsing thread never sees a half-cleared
        // buffer or a stale LRC.
        synchronized (parseLock) {
            frameState = FrameState.STX;
            receiveBuffer.clear();
            frameBuffer.clear();
            frameAssembler = new PacketParser();
            frameLrc = 0;
        }
        lastError = -1;
        connected = true;
        ready = false;
        dataLock = new ReentrantLock();
        closing = false;
        this.setupFailed = false;
        this.dataReady = false;
        this.frameCount = 0;
        this.pairResult = -1;
        this.timeoutFlag = false;
        // The address is checked before any receivers or threads exist, so this early return needs
        // no cleanup besides the lock.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e(TAG, "bluetooth device is not legal," + identifiers);
            ret = -1;
            stateLock.unlock();
            return ret;
        }
        bluetoothAdapter = bluetoothAdapter2;
        connectedDevice = bluetoothAdapter.getRemoteDevice(identifiers);
        // Turning the adapter on is asynchronous. stateReceiver is registered on its own handler
        // thread before enable() so the state change cannot be missed.
        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLog.e(TAG, "Bluetooth is not open,opening now!");
            HandlerThread enableThread = new HandlerThread("BluetoothOPThread");
            enableThread.start();
            Handler enableHandler = new Handler(enableThread.getLooper());
            try {
                // Pauses 200 ms after starting the handler thread, before the receiver is
                // registered on its looper.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                ctx.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, enableHandler);
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
                BluetoothLog.e(TAG, "IllegalStateException--1-6-");
                enableThread.quit();
                stateLock.unlock();
                return -2;
            } catch (Exception e2) {
                e2.printStackTrace();
                BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--18--");
                enableThread.quit();
                stateLock.unlock();
                return -2;
            }

            // enable() returning false means the request was refused outright, so the receiver and
            // thread are torn down and -2 is returned without waiting.
            if (!bluetoothAdapter.enable()) {
                BluetoothLog.e(TAG, "Bluetooth is opening failed !");
                try {
                    ctx.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.d(TAG, "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--49--");
                }
                enableThread.quit();
                stateLock.unlock();
                return -2;
            }
            // Waits up to 10 s for stateReceiver to open enableCondition; bluetoothEnabled then
            // tells whether the adapter actually came on.
            enableCondition.block(10000);
            enableCondition.close();
            try {
                ctx.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "--unknown Exception catched--50--");
            }
            enableThread.quit();
            if (!bluetoothEnabled) {
                stateLock.unlock();
                return -2;
            }
        }

        // Discovery is cancelled before connecting because an ongoing scan competes with the
        // connection attempt.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLog.e(TAG, "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        // The highest priority lets pairingReceiver see pairing requests before lower-priority
        // receivers for the same broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        try {
            ctx.registerReceiver(pairingReceiver, intentFilter, null, broadcastHandler);
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            BluetoothLog.e(TAG, "IllegalStateException--2-6-");
            broadcastThread.quit();
            stateLock.unlock();
            return -2;
        } catch (Exception e2) {
            e2.printStackTrace();
            BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--19--");
            broadcastThread.quit();
            stateLock.unlock();
            return -2;
        }
        closingFlag = false;
        BluetoothLog.d(TAG, "opendeviceForReconnect()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        // aclReceiver is first unregistered in case a stale registration remains, and the
        // resulting exception is ignored. It is then registered again on a dedicated thread. On
        // failure both the pairing receiver and its thread are also undone.
        if (!ConnectStateReceiverRegistered) {
            try {
                ctx.unregisterReceiver(aclReceiver);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "Receiver not registered--10--");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "--unknown Exception catched--51--");
            }

            broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter intentFilterConnect = new IntentFilter();
            intentFilterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilterConnect.setPriority(Integer.MAX_VALUE);
            try {
                ctx.registerReceiver(aclReceiver, intentFilterConnect, null, broadcastHandlerConnect);
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
                BluetoothLog.e(TAG, "IllegalStateException--3-6-");
                broadcastThread.quit();
                try {
                    ctx.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
                } catch (Exception e) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--52--");
                }
                broadcastThreadConnect.quit();
                stateLock.unlock();
                return -2;
            } catch (Exception e2) {
                e2.printStackTrace();
                BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--20--");
                broadcastThread.quit();
                try {
                    ctx.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
                } catch (Exception e) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--52--");
                }
                broadcastThreadConnect.quit();
                stateLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }
        // Cleared before the connect thread starts so that only that thread's report can make the
        // open succeed.
        this.setupSuccess = false;
        connectThread = new ConnectThread2(connectedDevice);
        connectThread.setDaemon(true);
        connectThread.start();
        notifyState(1);
        // wait for the connect thread to report the result
        long connectblocktime = System.currentTimeMillis();
        // Waits up to 60 s for the connect thread to open connectCondition. The elapsed time is
        // kept to tell a timeout from an early failure.
        connectCondition.block(60000L);
        connectCondition.close();
        long connectcostTime = System.currentTimeMillis() - connectblocktime;
        // The pairing receiver is needed only while connecting, so it is removed on both the
        // success and failure paths.
        broadcastThread.quit();
        try {
            ctx.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
        } catch (Exception e) {
            BluetoothLog.d(TAG, "--unknown Exception catched--53--");
        }

        // On success the control and unpack threads start, and after a 100 ms pause the link is
        // marked opened and state 2 is announced.
        if (setupSuccess) {
            BluetoothLog.e(TAG, "creat CtrlThread");
            ctrlThread = new ControlThread();
            ctrlThread.start();

            BluetoothLog.e(TAG, "creat UnpackDataThread");
            unpackDataThread = new UnpackDataThread();
            unpackDataThread.start();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            opened = true;
            reconnecting = false;
            BluetoothLog.e(TAG, "connecting bluetooth success");
            notifyState(2);
            stateLock.unlock();
        } else {
            BluetoothLog.e(TAG, "mSetupConnectionSuccess=" + setupSuccess);
            // On failure the ACL receiver and its thread are released, setupFailed is set and
            // state 0 is announced.
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.d(TAG, "broadcastThreadConnect=null");
            }
            try {
                ctx.unregisterReceiver(aclReceiver);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "--unknown Exception catched--54--");
            }
            setupFailed = true;
            notifyState(0);
            // cancel4() runs on a helper thread so a stuck cancel cannot hang this method for more
            // than 10 s. The field is nulled before interrupting so no one reuses the failed
            // thread.
            if (connectThread != null) {
                new Thread() {
                    public void run() {
                        connectThread.cancel4();
                        closeCondition.open();
                    }
                }.start();
                closeCondition.block(10000);
                closeCondition.close();
                ConnectThread2 connectThread2 = connectThread;
                connectThread = null;
                connectThread2.interrupt();
            }

            BluetoothLog.e(TAG, "connecting bluetooth failed");
            stateLock.unlock();
            // Elapsed time tells the two failures apart: with connectcostTime at 60000 ms, because
            // the wait ran out, it returns -3; with the connect thread failing after 3000 ms it
            // returns -2.
            if (connectcostTime > 59000) {
                return -3;
            } else {
                return -2;
            }

        }

        return ret;
    }

}
