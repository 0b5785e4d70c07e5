/*
 * Tears down a Bluetooth communication session in several strengths and keeps its shared state
 * consistent for the next open. closeDevice3 can first send a shutdown frame and wait for its ack.
 * It then runs the same teardown that closeResource performs; closeConnection does that teardown
 * without the state lock or the open check, and closeResourceForReconnect does a lighter one. Each
 * teardown stops the worker loops through running and closeSignal, cancels the timers and quits
 * the handler loopers, then waits on the shared aclDisconnectCondition for the ACL disconnect
 * broadcast. It then unregisters aclReceiver and resets the fields through resetState, waking any
 * blocked download. Static fields such as callbackHandler, connectedDevice and aclDisconnected are
 * shared by every instance, so one instance's close clears them for all.
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.api.BaseExchangeManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Extends BaseExchangeManager and adds the teardown paths, the timers and the download bookkeeping
 * that those paths must reset.
 */
public class BluetoothCommManager extends BaseExchangeManager {
    /**
     * Public result codes: CODE_OK is 1, CODE_ERROR is -12 and CODE_FAILURE is -100.
     */
    public static final int CODE_FAILURE = -100;
    private static final String TAG = "BluetoothCommManager";
    private static Context appContext;
    public static final int CODE_ERROR = -12;
    public static final int CODE_OK = 1;
    private static String VERSION = "1.5.18.0313";
    /**
     * Shared by all instances; each close waits on it with a timeout and then closes it, so the
     * next close starts from a closed condition.
     */
    private static ConditionVariable aclDisconnectCondition = new ConditionVariable();
    /**
     * Tracks whether aclReceiver is registered on appContext, so that teardown unregisters it at
     * most once.
     */
    private static boolean connectReceiverRegistered = false;
    /**
     * Handler on the control looper; the ack timeout task posts to it, and teardown quits its
     * looper and sets it to null.
     */
    private static Handler callbackHandler = null;
    private static boolean closing = false;
    private static BluetoothDevice connectedDevice = null;
    /**
     * Chooses the wait length at close time (500 ms when set, 3000 ms otherwise); closeDevice3 and
     * closeResource clear it again once they finish.
     */
    private static boolean aclDisconnected = false;
    /**
     * Worker threads that teardown cancels; setupThread is also interrupted after its field is
     * cleared.
     */
    private SetupThread setupThread;
    private ConnectThread connectThread;
    private boolean enabled = false;
    /**
     * Guards the open state; the teardown methods hold it for their whole run, except while
     * closeDevice3 waits for the shutdown ack.
     */
    private Lock stateLock = null;
    private Lock dataLock = null;
    private boolean opened = false;
    private boolean reconnecting = false;
    /**
     * Blocked on by closeDevice3 until the shutdown ack or the AckTimeoutTask path releases it.
     */
    private ConditionVariable connectCondition2 = null;
    private int receiveRetries = 0;
    /**
     * Ack wait in milliseconds; resetConnection and resetState restore it to 1000 and
     * connectTimeoutMs to 5000.
     */
    private long ackTimeout = 1000L;
    private long connectTimeoutMs = 5000L;
    private HandlerThread connectBroadcastThread = null;
    private ControlThread ctrlThread = null;
    private UnpackThread unpackThread = null;
    private Handler dataHandler = null;
    /**
     * Opened during teardown so that any thread blocked on it is released once running is false.
     */
    private ConditionVariable closeSignal = null;
    private boolean busy = false;
    private boolean running = false;
    private boolean closingFlag = false;
    private Timer ackTimer = null;
    private Timer connectTimer = null;
    /**
     * Communication mode; -1 is the value teardown restores.
     */
    private int commMode = -1;
    private boolean discovering;
    private boolean connected;
    private Timer scanTimeoutTimer;
    /**
     * Set by teardown when it cuts a download short, alongside downloadState DOWNLOAD_END, before
     * downloadCondition is opened.
     */
    private boolean downloadAborted;
    private int lastError;
    private List<Byte> downloadBuffer;
    private ConditionVariable downloadCondition;
    private int downloadLength;
    private boolean downloading;
    private boolean downloadReceived;
    private DownloadState downloadState;

    /**
     * Runs on the ackTimer thread when no ack arrives within ackTimeout.
     */
    private class AckTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Takes stateLock, so it cannot post while a teardown holds the lock; if
			// callbackHandler is already null nothing is posted.
			stateLock.lock();
			if (BluetoothCommManager.callbackHandler != null) {
				BluetoothLog.d(TAG, "WaitAckTimeoutTask-send ack timeout error handle event");
				Message msg = callbackHandler.obtainMessage();
				// arg1 5 is the event value the control handler receives for an ack timeout; no
				// payload is attached.
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}
			stateLock.unlock();

		}

	}


    /**
     * Runs on the given looper and reports the end of a search to discoveryCallback.
     */
    private class DiscoveryHandler extends Handler {
        @SuppressLint({"HandlerLeak"})
        public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Under searchLock, a message with what 1 reports completion only while opening is
            // false. Setting opening to true afterwards makes later stop or timeout messages
            // report nothing more, until other code clears it.
            synchronized (searchLock) {
                if (msg.what == 1 && discoveryCallback != null) {
                    BluetoothLog.d(TAG, "complete search because stopDiscovery or timeout");
                    if (!opening) {
                        discoveryCallback.onSearchComplete();
                        opening = true;
                    }
                }
            }
        }
    }

    /**
     * Returns at once when the device is not open. Otherwise, when sendShutDown is true, it sends
     * a shutdown frame and waits for its ack or the ack timeout. It then runs the same full
     * teardown as closeResource, and the method ends with stateLock released on both paths.
     */
    public synchronized void closeDevice3(boolean sendShutDown) {
		this.stateLock.lock();
		if (this.opened) {
			BluetoothLog.e(TAG, "closing device");
			// Sets both closing flags before running is cleared, so loops that check them see the
			// close first.
			closing = true;
			closingFlag = true;
			try {
				// A short pause between raising the closing flags and stopping the loops; an
				// interrupt here is only logged, and the close carries on.
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			this.running = false;
			this.closeSignal.open();
			if (sendShutDown) {
				if (this.discovering) {
					this.discovering = false;
				}
				// Moves to state 6 and marks reconnecting with a fresh retry count before the
				// shutdown exchange.
				notifyState(6);
				this.reconnecting = true;
				this.receiveRetries = 0;
				BtSession mSession = new BtSession((byte) 83, null);
				// Restores the 1000 ms ack wait and replaces any earlier ack timer, so only one
				// timeout task is pending for this frame.
				this.ackTimeout = 1000L;
				if (this.ackTimer != null) {
					this.ackTimer.cancel();
					this.ackTimer = null;
				}
				// Send the shutdown frame and wait until its ack or the ack timeout releases the condition
				this.ackTimer = new Timer();
				this.ackTimer.schedule(new AckTimeoutTask(), this.ackTimeout);
				sendFrame(mSession);
				// The lock must be released before blocking, because AckTimeoutTask takes
				// stateLock. Holding it here would stop the timeout path from posting, and the
				// wait could never end through it.
				this.stateLock.unlock();
				this.connectCondition2.block();
				// Resets the condition after it is released, so a later block waits again instead
				// of passing straight through.
				this.connectCondition2.close();
				this.stateLock.lock();
			}
			if (this.connectTimer != null) {
				this.connectTimer.cancel();
				this.connectTimer = null;
			}
			if (this.ackTimer != null) {
				this.ackTimer.cancel();
				this.ackTimer = null;
			}
			if (callbackHandler != null) {
				// Drops pending what-0 messages and quits the looper; ctrlThread is cleared with
				// the handler since its looper is gone.
				callbackHandler.removeMessages(0);
				callbackHandler.getLooper().quit();
				callbackHandler = null;
				this.ctrlThread = null;
			}
			if (this.dataHandler != null) {
				this.dataHandler.removeMessages(0);
				this.dataHandler.getLooper().quit();
				this.dataHandler = null;
				this.unpackThread = null;
			}
			if (this.setupThread != null) {
				this.setupThread.cancel();
				// The thread is kept in a local so the field is already null when the interrupt is
				// delivered.
				SetupThread setupThread = this.setupThread;
				this.setupThread = null;
				setupThread.interrupt();
			}
			if (this.connectThread != null) {
				this.connectThread.cancel();
				this.connectThread = null;
			}
			long tempTime1 = System.currentTimeMillis();
			BluetoothLog.d(TAG, "close--wait ACL disconnect broadcast");
			// If the ACL disconnect was already seen, wait only 500 ms; otherwise allow up to 3000
			// ms for the broadcast.
			if (aclDisconnected) {
				aclDisconnectCondition.block(500);
			} else {
				aclDisconnectCondition.block(3000L);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Closing the condition after the extra 100 ms leaves it ready for the next session's
			// wait.
			aclDisconnectCondition.close();
			if (this.connectBroadcastThread != null) {
				this.connectBroadcastThread.quit();
				this.connectBroadcastThread = null;
			} else {
				BluetoothLog.d(TAG, "broadcastThreadConnect=null");
			}
			BluetoothLog.d(TAG, "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
			// An IllegalArgumentException from unregisterReceiver means the receiver was already
			// gone; the flag stays set in that case.
			if (connectReceiverRegistered) {
				try {
					appContext.unregisterReceiver(aclReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.d(TAG, "Receiver not registered--13--");
				} catch (Exception e2) {
					BluetoothLog.d(TAG, "--unknown Exception catched--56--");
				}
			}
			this.busy = false;
			// Restores the timeouts, reports state 0 and clears opened, so later close calls take
			// the not-open branch.
			resetState();
			// A download still in progress is ended as aborted, and downloadCondition is opened so
			// a thread waiting for it wakes and sees DOWNLOAD_END.
			if (this.downloading) {
				BluetoothLog.e(TAG, "closeDevice:downloadFlag=true,reset it");
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadReceived = false;
				this.downloadLength = 0;
				this.downloadAborted = true;
				this.downloadState = DownloadState.DOWNLOAD_END;
				this.downloadCondition.open();
			}
			this.commMode = -1;
			this.discovering = false;
			this.lastError = -1;
			this.connected = false;
			connectedDevice = null;
			if (scanTimeoutTimer != null) {
				BluetoothLog.d(TAG, "cancel mScanTimeoutTimer--8");
				this.scanTimeoutTimer.cancel();
				this.scanTimeoutTimer = null;
			}
			long tempTime2 = System.currentTimeMillis();
			BluetoothLog.d(TAG,
					"tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
			// Adds a 1000 ms pause only when no ACL disconnect was seen and the cleanup was quick.
			// For example, 1200 ms elapsed sleeps 1000 ms, while a full 3000 ms timeout wait
			// sleeps nothing.
			if (!aclDisconnected && tempTime2 - tempTime1 < 2000L) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cleared so the next close of a new session starts from the long 3000 ms wait.
			aclDisconnected = false;
			// The data lock is dropped; a new open must supply it again before use.
			this.dataLock = null;
			this.stateLock.unlock();
			BluetoothLog.d(TAG, "closing device end");
		} else {
			BluetoothLog.d(TAG, "closeDevice(boolean needShutDown)--not open");
			this.stateLock.unlock();
		}
	}

    /**
     * Restores 1000 ms ack and 5000 ms connect timeouts and reports state 2, leaving opened
     * untouched.
     */
    private void resetConnection() {
		this.ackTimeout = 1000L;
		this.connectTimeoutMs = 5000L;
		notifyState(2);
		this.reconnecting = false;
	}

    /**
     * Same restore as resetConnection, but it reports state 0 and clears opened, marking the
     * session closed.
     */
    private void resetState() {
		this.ackTimeout = 1000L;
		this.connectTimeoutMs = 5000L;
		notifyState(0);
		this.reconnecting = false;
		this.opened = false;
	}

    /**
     * Performs the closeDevice3 teardown without the shutdown exchange: it returns after logging
     * when the device is not open, and otherwise stops threads, timers and loopers, waits for the
     * ACL disconnect, unregisters the receiver and resets all session fields under stateLock.
     */
    @Override
    public synchronized void closeResource() {
        this.stateLock.lock();
        if (this.opened) {
            BluetoothLog.d(TAG, "closing Resource");
            this.closing = true;
            this.closingFlag = true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            this.running = false;
            this.closeSignal.open();
            if (this.connectTimer != null) {
                this.connectTimer.cancel();
                this.connectTimer = null;
            }
            if (this.ackTimer != null) {
                this.ackTimer.cancel();
                this.ackTimer = null;
            }
            if (callbackHandler != null) {
                callbackHandler.removeMessages(0);
                callbackHandler.getLooper().quit();
                callbackHandler = null;
                this.ctrlThread = null;
            }
            if (this.dataHandler != null) {
                this.dataHandler.removeMessages(0);
                this.dataHandler.getLooper().quit();
                this.dataHandler = null;
                this.unpackThread = null;
            }
            if (this.setupThread != null) {
                this.setupThread.cancel();
                SetupThread setupThread = this.setupThread;
                this.setupThread = null;
                setupThread.interrupt();
            }
            if (this.connectThread != null) {
                this.connectThread.cancel();
                this.connectThread = null;
            }
            long tempTime1 = System.currentTimeMillis();
            BluetoothLog.d(TAG, "close--wait ACL disconnect broadcast");
            if (aclDisconnected) {
                aclDisconnectCondition.block(500);
            } else {
                aclDisconnectCondition.block(3000L);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            aclDisconnectCondition.close();
            if (this.connectBroadcastThread != null) {
                this.connectBroadcastThread.quit();
                this.connectBroadcastThread = null;
            } else {
                BluetoothLog.d(TAG, "broadcastThreadConnect=null");
            }
            BluetoothLog.d(TAG, "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
            if (connectReceiverRegistered) {
                try {
                    appContext.unregisterReceiver(aclReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.d(TAG, "Receiver not registered--13--");
                } catch (Exception e2) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--57--");
                }
            }
            resetState();
            this.busy = false;
            if (this.downloading) {
                BluetoothLog.e(TAG, "closeDevice:downloadFlag=true,reset it");
                this.downloadBuffer.clear();
                this.downloading = false;
                this.downloadReceived = false;
                this.downloadLength = 0;
                this.downloadAborted = true;
                this.downloadState = DownloadState.DOWNLOAD_END;
                this.downloadCondition.open();
            }
            this.commMode = -1;
            this.discovering = false;
            this.lastError = -1;
            this.connected = false;
            connectedDevice = null;
            if (scanTimeoutTimer != null) {
                BluetoothLog.d(TAG, "cancel mScanTimeoutTimer--9");
                this.scanTimeoutTimer.cancel();
                this.scanTimeoutTimer = null;
            }
            long tempTime2 = System.currentTimeMillis();
            BluetoothLog.d(TAG,
                    "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
            if (!aclDisconnected && tempTime2 - tempTime1 < 2000L) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            aclDisconnected = false;
            this.dataLock = null;
            this.stateLock.unlock();
            BluetoothLog.d(TAG, "closing Resource end");
            return;
        }
        BluetoothLog.d(TAG, "closeResource--not open");
        this.stateLock.unlock();
    }

    /**
     * Does the full teardown without taking stateLock or checking opened, so the caller supplies
     * any locking. It always waits up to 3000 ms for the ACL broadcast. It sleeps 1000 ms whenever
     * that took under 2000 ms, whatever aclDisconnected says, and it leaves aclDisconnected as it
     * was.
     */
    private void closeConnection() {
        BluetoothLog.d(TAG, "closeResourceInner");
        closing = true;
        this.closingFlag = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        this.running = false;
        this.closeSignal.open();
        if (this.connectTimer != null) {
            this.connectTimer.cancel();
            this.connectTimer = null;
        }
        if (this.ackTimer != null) {
            this.ackTimer.cancel();
            this.ackTimer = null;
        }
        if (callbackHandler != null) {
            callbackHandler.removeMessages(0);
            callbackHandler.getLooper().quit();
            callbackHandler = null;
            this.ctrlThread = null;
        }
        if (this.dataHandler != null) {
            this.dataHandler.removeMessages(0);
            this.dataHandler.getLooper().quit();
            this.dataHandler = null;
            this.unpackThread = null;
        }
        if (this.setupThread != null) {
            this.setupThread.cancel();
            SetupThread setupThread = this.setupThread;
            this.setupThread = null;
            setupThread.interrupt();
        }
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.d(TAG, "close--wait ACL disconnect broadcast");
        // Returns early if the condition opens; for example, a broadcast at 400 ms leaves 400 +
        // 100 ms under 2000, so the extra second below applies.
        aclDisconnectCondition.block(3000L);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        aclDisconnectCondition.close();
        if (this.connectBroadcastThread != null) {
            this.connectBroadcastThread.quit();
            this.connectBroadcastThread = null;
        } else {
            BluetoothLog.d(TAG, "broadcastThreadConnect=null");
        }
        BluetoothLog.d(TAG, "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        if (connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "Receiver not registered--13--");
            } catch (Exception e2) {
                BluetoothLog.d(TAG, "--unknown Exception catched--58--");
            }
        }
        resetState();
        this.busy = false;
        if (this.downloading) {
            BluetoothLog.e(TAG, "closeResourceInner:downloadFlag=true,reset it");
            this.downloadBuffer.clear();
            this.downloading = false;
            this.downloadReceived = false;
            this.downloadLength = 0;
            this.downloadAborted = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            this.downloadCondition.open();
        }
        this.commMode = -1;
        this.discovering = false;
        this.lastError = -1;
        this.connected = false;
        connectedDevice = null;
        if (scanTimeoutTimer != null) {
            BluetoothLog.d(TAG, "cancel mScanTimeoutTimer--9");
            this.scanTimeoutTimer.cancel();
            this.scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.d(TAG,
                "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
        if (tempTime2 - tempTime1 < 2000L) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.dataLock = null;
        BluetoothLog.d(TAG, "closeResourceInner done");
    }

    /**
     * Lighter teardown used before reconnecting, under stateLock and only when opened. It does not
     * set the static closing flag or cancel connectTimer, and it leaves download state, commMode,
     * discovering and the scan timer as they are.
     */
    private synchronized void closeResourceForReconnect() {
        this.stateLock.lock();
        if (this.opened) {
            BluetoothLog.d(TAG, "closeResourceForReconnect");
            this.closingFlag = true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            this.running = false;
            this.closeSignal.open();
            if (this.ackTimer != null) {
                BluetoothLog.d(TAG, "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
                this.ackTimer.cancel();
                this.ackTimer = null;
            }
            if (callbackHandler != null) {
                callbackHandler.removeMessages(0);
                callbackHandler.getLooper().quit();
                callbackHandler = null;
                this.ctrlThread = null;
            }
            if (this.dataHandler != null) {
                this.dataHandler.removeMessages(0);
                this.dataHandler.getLooper().quit();
                this.dataHandler = null;
                this.unpackThread = null;
            }
            if (this.setupThread != null) {
                this.setupThread.cancel();
                SetupThread setupThread = this.setupThread;
                this.setupThread = null;
                setupThread.interrupt();
            }
            if (this.connectThread != null) {
                this.connectThread.cancel();
                this.connectThread = null;
            }
            // A fixed 500 ms pause replaces the ACL-disconnect wait here, so
            // aclDisconnectCondition is neither blocked on nor closed.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.connectBroadcastThread != null) {
                this.connectBroadcastThread.quit();
                this.connectBroadcastThread = null;
            } else {
                BluetoothLog.d(TAG, "broadcastThreadConnect=null");
            }
            BluetoothLog.d(TAG, "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
            if (connectReceiverRegistered) {
                try {
                    appContext.unregisterReceiver(aclReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.d(TAG, "Receiver not registered--13--");
                } catch (Exception e3) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--59--");
                }
            }
            // Clears opened through resetState, so the reconnect path must reopen before use.
            resetState();
            this.busy = false;
            this.lastError = -1;
            this.connected = false;
            this.dataLock = null;
            connectedDevice = null;
            this.stateLock.unlock();
            BluetoothLog.d(TAG, "closeResourceForReconnect end");
            return;
        }
        BluetoothLog.d(TAG, "closeResourceForReconnect--not open");
        this.stateLock.unlock();
    }

    /**
     * Writes commParam to filesDir/btCommParam/btCommParams.xml through CommParamFile.save,
     * returning its result, or false if creating the file fails.
     */
    private boolean saveCommParam(Context context, CommParam commParam) {
		boolean ret = false;
		CommParamFile btCommParamFile = new CommParamFile(commParam);
		BluetoothLog.d(TAG, "save par to filesystem,BluetoothCommParam.rfCommMethod=" + commParam.getRfCommMethod() + ",BluetoothCommParam.sleepTime="
				+ commParam.getSleepTime() + ",BluetoothCommParam.needPair=" + commParam.getNeedPair());
		File filesDir = context.getFilesDir();
		File saveDir = new File(filesDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(filesDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
		// The directory and an empty file are created only when the directory is missing; if the
		// directory exists without the file, the save call receives the path as is.
		if (!saveDir.exists()) {
			saveDir.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.d(TAG, "save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLog.d(TAG, "save path = " + btComParFile.getAbsolutePath());
		if (btCommParamFile.save(btComParFile.getAbsolutePath())) {
			BluetoothLog.d(TAG, "save path success!");
			ret = true;
		} else {
			BluetoothLog.d(TAG, "save path failure!");
		}
		return ret;
	}

    /**
     * Three steps of a connect attempt: not started, started and finished.
     */
    private enum ConnectState {
        NOTSTART,
        START,
        FINISHED
    }

    /**
     * Download progress; teardown always sets DOWNLOAD_END when it aborts a download.
     */
    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

	/**
	 * Receive-parser states in declared order: start byte, frame type, two-byte frame number,
	 * two-byte length, data, LRC check byte and end byte.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

}
