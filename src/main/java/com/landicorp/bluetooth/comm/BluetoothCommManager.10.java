/*
 * Opens a Bluetooth link to one remote device, named by its MAC address, and reports the outcome
 * as an int code. openDevice runs under both the object monitor and stateLock. It resets
 * per-session fields and the frame parser, turns the adapter on if needed, and registers pairing,
 * bond-state and ACL-disconnect receivers on their own HandlerThreads. It then pairs if required,
 * starts SetupConnectionThread and waits up to 60 seconds on connectCondition. If setupSuccess is
 * then true it starts ControlThread and UnpackDataThread and marks the manager opened; otherwise
 * it tears down the receivers and the setup thread.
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
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙通讯实体实现类，包含蓝牙连接的具体实现。
 */
public class BluetoothCommManager extends BaseExchangeManager {
	public static final int ERROR_PAIR_FAILED = -11;

	public static final int ERROR_ABORTED = -13;

	private static String VERSION = "1.5.18.0313";

	/**
	 * Static, so every instance shares one context; openDevice registers and unregisters every
	 * receiver through it, so it must be set before openDevice runs or those calls throw a
	 * NullPointerException.
	 */
	private static Context appContext;
	/**
	 * Static flag that keeps the ACL-disconnect receiver registered across openDevice calls:
	 * openDevice registers it only while this is false, and sets it back to false each time it
	 * unregisters that receiver.
	 */
	private static boolean connectReceiverRegistered = false;
	private static boolean ready = false;
	private static boolean closing = false;
	/**
	 * Overwritten with the remote device on each open that passes the address check, even if the
	 * connection later fails.
	 */
	private static BluetoothDevice connectedDevice = null;
	private static boolean noDelay = false;

	private BluetoothAdapter            bluetoothAdapter;
	/**
	 * Held for the whole of openDevice, including the 40 second pairing wait and the 60 second
	 * connect wait, and released on every return path. ScanTimeoutTask also takes it, so a timer
	 * firing during an open blocks until openDevice returns.
	 */
	private Lock                        stateLock                = new ReentrantLock();
	private Lock                        dataLock                 = null;
	private boolean                     opened                   = false;
	private boolean                     reconnecting             = false;
	private boolean                     setupSuccess             = false;
	private BluetoothDevice             remoteDevice;
	private SetupConnectionThread       setupThread;
	private ConditionVariable           connectCondition         = new ConditionVariable();
	/**
	 * Created fresh by each openDevice and set back to null once the pairing wait ends, so it
	 * exists only while a pairing wait can be in progress.
	 */
	private ConditionVariable           pairCondition            = null;
	private ExchangeCallback            callback                 = null;
	private HandlerThread               broadcastThread          = null;
	private Handler                     broadcastHandler         = null;
	private HandlerThread               connectBroadcastThread   = null;
	private Handler                     connectHandler           = null;
	private boolean                     setupFailed              = false;
	private boolean                     bondedLastTime           = false;
	private boolean                     dataReady                = false;
	private boolean                     opening                  = false;
	private boolean                     aborting                 = false;
	/**
	 * Only the value 0 is tested: it makes openDevice skip the bond-state checks and createBond
	 * and start the setup thread directly. The initial -1 goes through the normal pairing path.
	 */
	private short                       pairPolicy               = -1;
	private short                       pairResult               = -1;
	/**
	 * Reset to 0 on each open; after a failed pairing wait a value below 6 makes openDevice give
	 * up with -2 instead of trying to connect anyway.
	 */
	private int                         bondAttempts;

	private boolean                     timeoutFlag;
	private Timer                       scanTimeoutTimer;
	private ControlThread               ctrlThread               = null;
	private UnpackDataThread            unpackThread             = null;
	private FrameState                  frameState;
	private ArrayList<Byte>             receiveBuffer            = new ArrayList<Byte>();
	private ArrayList<Byte>             frameBuffer              = new ArrayList<Byte>();
	private int                         frameCount;
	private byte                        frameLrc;

	private Object                      parseLock                = new Object();
	private PacketParser                frameAssembler;
	private ConditionVariable           closeCondition           = new ConditionVariable();
	private int                         retryCount               = 0;
	private boolean                     connected;
	private String                      macAddress               = null;
	private boolean                     running                  = false;
	private int                         errorCount               = 0;
	private boolean                     closingFlag              = false;
	private boolean                     userBreak;
	private boolean                     pairing;

	private int                         commMode                 = -1;
	private int                         lastError;
	private boolean                     bluetoothEnabled;
	private ConditionVariable           enableCondition          = new ConditionVariable();

	private BluetoothAdapter            defaultAdapter           = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Runs on the temporary handler thread that openDevice creates while turning the adapter on;
	 * on STATE_ON it records success and wakes the 10 second wait on enableCondition.
	 */
	private final BroadcastReceiver     stateReceiver            = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				bluetoothEnabled = true;
				enableCondition.open();
			}
		}
	};
	private BroadcastReceiver           pairingReceiver;

	/**
	 * openDevice resets the parser to STX under parseLock, together with both byte buffers, the
	 * PacketParser and the running LRC, so no half-parsed frame survives into a new session.
	 */
	private enum FrameState {

		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX;

	}

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

	private class ScanTimeoutTask extends TimerTask {

		/**
		 * Posts one message with arg1 14 and a null obj to callbackHandler, and sends nothing when
		 * that handler is null.
		 */
		@Override
		public void run() {
			// Takes receiveLock first and then stateLock; other code that takes both should use
			// the same order to avoid deadlock.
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

	/**
	 * Returns 0 on success or when already opened, -1 for an invalid MAC, -3 for an unknown mode
	 * or a connect wait that ran to its timeout, and -2 for every other failure.
	 */
	@Override
	public synchronized int openDevice(String identifiers, ExchangeCallback cb, CommunicationMode mode) {
		int ret = 0;
		stateLock.lock();
		// A second call on an opened manager returns 0 at once, without resetting any state or
		// checking whether the identifiers differ.
		if (opened) {
			stateLock.unlock();
			return ret;
		}
		BluetoothLog.d("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
		BluetoothLog.d("BluetoothCommManager", "mac=" + identifiers);
		// The mode is checked before any session state is reset, so an unknown mode returns -3 and
		// leaves the previous session's fields untouched.
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = 1;
			BluetoothLog.d("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = 0;
			BluetoothLog.d("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.d("BluetoothCommManager", "opening device--CommunicationMode error");
			ret = -3;
			stateLock.unlock();
			return ret;
		}
		opening = true;
		BaseExchangeManager.beforeOpen();
		macAddress = identifiers;
		callback = cb;
		running = false;
		retryCount = 0;
		errorCount = 0;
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

		// Cancels a scan timer left from an earlier session so its task cannot post into the new
		// one.
		if (scanTimeoutTimer != null) {
			BluetoothLog.d("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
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

		// The address is validated only after the fields above are reset, so an invalid MAC still
		// clears the previous session's state before returning -1.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			ret = -1;
			stateLock.unlock();
			return ret;
		}

		bluetoothAdapter = defaultAdapter;
		remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
		connectedDevice = remoteDevice;
		// Turning the adapter on is asynchronous: the state receiver is registered before enable()
		// so the STATE_ON broadcast is not missed, then the code waits for it on enableCondition.
		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread broadcastThread = new HandlerThread("BluetoothOPThread");
			broadcastThread.start();
			Handler blueout = new Handler(broadcastThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, blueout);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-5-");
				broadcastThread.quit();
				stateLock.unlock();
				ret = -2;
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--15--");
				broadcastThread.quit();
				stateLock.unlock();
				ret = -2;
				return ret;
			}
			// If enable() refuses, the receiver is unregistered and the temporary thread quit
			// before returning -2, so no registration leaks.
			boolean bool = bluetoothAdapter.enable();
			if (!bool) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.d("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--41--");
				}
				broadcastThread.quit();
				stateLock.unlock();
				ret = -2;
				return ret;
			}
			// Waits at most 10 seconds for STATE_ON; close() resets the condition so the next open
			// blocks again instead of passing straight through.
			enableCondition.block(10 * 1000L);
			enableCondition.close();
			try {
				appContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.d("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--42--");
			}
			broadcastThread.quit();
			// The outcome is read from bluetoothEnabled, which only stateReceiver sets, rather
			// than from the wait's return value.
			if (!bluetoothEnabled) {
				stateLock.unlock();
				ret = -2;
				return ret;
			}
		}
		if (bluetoothAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}
		// Assigns the field, not the local of the same name used while turning the adapter on;
		// this thread delivers pairing and bond broadcasts until the connect wait ends.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter3.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority so this receiver sees ordered pairing-request broadcasts before
		// lower-priority receivers.
		filter3.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(pairingReceiver, filter3, null, broadcastHandler);

		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-5-");
			broadcastThread.quit();
			stateLock.unlock();
			ret = -2;
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			stateLock.unlock();
			ret = -2;
			return ret;
		}
		closingFlag = false;

		BluetoothLog.d("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if (!connectReceiverRegistered) {
			try {
				// Unregisters first in case an earlier session left the receiver registered while
				// the flag was false; the exception for a receiver that was never registered is
				// expected and only logged.
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.d("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e) {
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--43--");
			}
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectHandler = new Handler(connectBroadcastThread.getLooper());
			IntentFilter filter4;
			filter4 = new IntentFilter();
			filter4.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter4.setPriority(Integer.MAX_VALUE);
			try {
				// If this registration fails, the pairing receiver and both handler threads are
				// torn down before returning -2, since both were already set up.
				appContext.registerReceiver(aclReceiver, filter4, null, connectHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e1) {
					BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--44--");
				}
				connectBroadcastThread.quit();
				stateLock.unlock();
				ret = -2;
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e1) {
					BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--44--");
				}
				connectBroadcastThread.quit();
				stateLock.unlock();
				ret = -2;
				return ret;
			}
			connectReceiverRegistered = true;
		}

		setupSuccess = false;
		setupThread = new SetupConnectionThread(remoteDevice);
		BluetoothLog.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		BluetoothLog.d("BluetoothCommManager", "phone model=" + android.os.Build.MODEL);
		// Each branch below ends by starting the setup thread as a daemon and calling
		// notifyState(1), except the pairing-failure exits that return -2.
		if (pairPolicy == 0) {
			BluetoothLog.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			notifyState(1);
		} else if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;
			try {
				// A false result from createBond is not fatal: the setup thread is started anyway.
				if (!BondUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
					BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					notifyState(1);
				} else {
					BluetoothLog.d("BluetoothCommManager", "opendevice()--wait pair");
					// Waits up to 40 seconds; block is true if something opened pairCondition and
					// false on timeout. The bond state is read again afterwards instead of
					// trusting the wait result.
					boolean block = pairCondition.block(40000);
					pairCondition.close();
					pairCondition = null;
					if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						setupThread.setDaemon(true);
						setupThread.start();
						notifyState(1);
					} else {
						BluetoothLog.info("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + block + ",creabBondCount=" + bondAttempts);
						// A timeout with no pairing in progress is treated as pairing not being
						// needed: pairResult becomes 0 and the connection is attempted anyway.
						if (!pairing && !block) {
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start();
							notifyState(1);
						} else {
							// Reached when pairing is in progress or the wait was woken. Example:
							// pairing false, block true and bondAttempts 3 gives 3 < 6, so
							// everything is torn down and -2 returned; with bondAttempts 6 the
							// test fails and the code falls through to connect with pairResult 0.
							if (pairing || bondAttempts < 6) {
								broadcastThread.quit();
								try {
									appContext.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException e) {
									BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								} catch (Exception e) {
									BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--45--");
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
									BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--46--");
								}
								notifyState(0);
								if (setupThread != null) {
									// The setup thread is cancelled and interrupted before it was
									// ever started, so the field is cleared first and a later
									// close finds no thread.
									setupThread.cancelSetup();
									SetupConnectionThread thread = setupThread;
									setupThread = null;
									thread.interrupt();
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								stateLock.unlock();
								ret = -2;
								return ret;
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
				BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
				if (setupThread == null) {
					BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
					broadcastThread.quit();
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
					} catch (Exception e1) {
						BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--45--");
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
					} catch (IllegalArgumentException e1) {
						BluetoothLog.d("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--46--");
					}
					notifyState(0);
					if (setupThread != null) {
						setupThread.cancelSetup();
						SetupConnectionThread thread = setupThread;
						setupThread = null;
						thread.interrupt();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
					stateLock.unlock();
					ret = -2;
					return ret;
				}
				setupThread.setDaemon(true);
				setupThread.start();
				notifyState(1);
			}
		} else {
			bondedLastTime = true;
			BluetoothLog.d("BluetoothCommManager", "bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			notifyState(1);
		}
		long currentTimeMillis = System.currentTimeMillis();
		// Nothing in openDevice opens connectCondition, so the wait ends early only when another
		// thread opens it; close() rearms it for the next open. The elapsed time d later picks the
		// return code.
		connectCondition.block(60000);
		connectCondition.close();
		long d = System.currentTimeMillis() - currentTimeMillis;
		noDelay = false;
		// The pairing receiver and its thread are removed after the wait whatever the outcome,
		// while the ACL-disconnect receiver stays registered on success.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		} catch (Exception e) {
			BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--47--");
		}

		if (setupSuccess) {
			// A user break seen after a successful setup still fails the open: closeConnection
			// runs and -2 is returned.
			if (userBreak) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeConnection();
				stateLock.unlock();
				ret = -2;
				return ret;
			} else {
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// The worker threads start only after setup succeeded, and opened becomes true
				// only after they run, so notifyState(2) follows a live connection.
				ctrlThread = new ControlThread();
				ctrlThread.start();
				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackDataThread();
				unpackThread.start();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				opened = true;
				reconnecting = false;
				notifyState(2);
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
				stateLock.unlock();
				ret = 0;
				return ret;
			}
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupSuccess);
			// On failure the ACL receiver and its thread are removed too, so the next open
			// registers them again.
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
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--48--");
			}
			setupFailed = true;
			notifyState(0);
			if (setupThread != null) {
				// cancel on a separate thread so a hanging close cannot block longer than the wait below
				Thread exitThread = new Thread() {
					public void run() {
						setupThread.cancelSetup();
						closeCondition.open();
					}
				};
				exitThread.start();
				// Waits at most 10 seconds for cancelSetup to finish; after that the setup thread
				// is interrupted and dropped even if the cancel is still running.
				closeCondition.block(10 * 1000);
				closeCondition.close();
				SetupConnectionThread thread = setupThread;
				setupThread = null;
				thread.interrupt();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			stateLock.unlock();
			// The code tells a timeout from an early failure by elapsed time: a wait that ran to
			// its 60000 ms limit gives d of about 60000 > 59000 and returns -3, while a setup that
			// ended after 5 seconds gives d of about 5000 and returns -2.
			if (d > 59000) {
				ret = -3;
			} else {
				ret = -2;
			}
			return ret;
		}
	}
}
