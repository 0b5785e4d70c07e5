/*
 * Opens a master-slave Bluetooth link to a device named by its MAC address and turns it into a
 * running session. open resets the session state and the frame parser under stateLock, switches
 * the adapter on if needed, registers receivers for pairing, bond and ACL-disconnect broadcasts on
 * their own handler threads, optionally creates a bond, then starts a ConnectThread2 and waits up
 * to 60 s on connectCondition. On success it starts a ControlThread and an UnpackDataThread and
 * marks the manager opened. On failure it quits the handler threads and unregisters the receivers
 * set up so far before returning a negative code, and ScanTimeoutTask2 is a timer task that posts
 * a callback message.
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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The static fields (appContext, connectReceiverRegistered, ready, closing, connectedDevice) are
 * shared by every instance, while most instance fields are reset by open at the start of each
 * attempt.
 */
public class BluetoothCommManager extends CommunicationManagerBase {

	private static Context appContext;
	private static String VERSION = "1.5.18.0313";
	
	private static boolean connectReceiverRegistered = false;
	private static boolean ready = false;
	private static boolean closing = false;
	private static BluetoothDevice connectedDevice = null;
	private static final String TAG = "BluetoothCommManager";
	/**
	 * open holds stateLock for its whole run and unlocks it before every return, and
	 * ScanTimeoutTask2 takes it before posting its message, so that task can wait as long as an
	 * open call is in progress.
	 */
	private Lock stateLock = new ReentrantLock();
	private Lock dataLock = null;
	private BluetoothAdapter bluetoothAdapter;

	private int lastError;
	/**
	 * Set true only at the end of a successful open and checked first, so a later open returns 0
	 * without resetting anything.
	 */
	private boolean opened = false;

	private ConnectThread2 setupThread;
	private boolean reconnecting = false;
	private boolean setupSuccess = false;
	/**
	 * open blocks on this for up to 60 s after starting the setup thread, then reads setupSuccess
	 * to decide the outcome.
	 */
	private ConditionVariable connectCondition = null;
	/**
	 * Created anew on each open, blocked on for up to 40 s while a new bond is pending, then
	 * closed and set to null.
	 */
	private ConditionVariable pairCondition = null;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;

	private boolean setupFailed = false;
	private boolean bondedLastTime = false;
	public static final int ERROR_PAIR_FAILED = -11;
	private boolean dataReady = false;
	private boolean opening = false;
	private boolean aborting = false;
	public static final int ERROR_ABORTED = -13;

	/**
	 * Stays -1 until set; open reads it right after configure(true, commParam.pairPolicy), and a
	 * value of 0 makes the setup thread start with no bonding step.
	 */
	private short pairPolicy = -1;
	private short pairResult = -1;

	private ControlThread ctrlThread = null;
	private UnpackDataThread unpackThread = null;
	private ConditionVariable closeCondition = null;
	private int retryCount2 = 0;

	public static final int COMM_MODE_MASTERSLAVE = 1;

	private String macAddress = null;
	private boolean running = false;
	private int errorCount = 0;
	private boolean closingFlag = false;

	private int commMode = -1;

	private boolean connected;
	private BluetoothDevice remoteDevice;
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
	private boolean bluetoothEnabled;
	private ConditionVariable enableCondition;
	private BluetoothAdapter bluetoothAdapter2;
	private final BroadcastReceiver stateReceiver;
	private BroadcastReceiver pairingReceiver;

	private enum ProcessState {
		NOTSTART,
		START,
		FINISHED
	}

	/**
	 * States of the frame parser, named for the fields of a frame in the order listed; open resets
	 * the parser to STX together with both byte buffers, a new PacketParser and a zero LRC.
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

	/**
	 * Returns 0 if already opened or on a successful connect, -1 for an address that fails
	 * checkBluetoothAddress, -3 when connecting failed after the wait ran past 59 s, and -2 for
	 * every other failure. Being synchronized and holding stateLock, a second caller waits for the
	 * first, which can take well over a minute (10 s enable, 40 s pairing, 60 s connect, 10 s
	 * cancel).
	 */
	public synchronized int open(String identifiers,
			CommParam commParam) {
		this.stateLock.lock();
		if (this.opened) {
			this.stateLock.unlock();
			return 0;
		}
		BluetoothLog.debug(TAG,
				"tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		BluetoothLog.debug(TAG, "mac=" + identifiers);
		BluetoothLog.debug(TAG, "commMode = MODE_MASTERSLAVE");

		this.opening = true;
		CommunicationManagerBase.prepareOpen();
		this.macAddress = identifiers;
		this.running = false;
		this.retryCount2 = 0;
		this.errorCount = 0;
		this.commMode = 0;
		this.lastError = -1;

		this.connected = false;
		this.pairCondition = new ConditionVariable();
		this.bondAttempts = 0;
		this.userBreak = false;
		this.ready = false;
		this.pairing = false;
		this.dataLock = new ReentrantLock();
		this.closing = false;
		this.setupFailed = false;
		this.dataReady = false;
		this.aborting = false;
		this.frameCount = 0;
		this.pairResult = -1;
		// Any timer left from a previous session is cancelled so its task cannot post a timeout
		// message into this one.
		this.timeoutFlag = true;
		if(scanTimeoutTimer != null) {
			BluetoothLog.debug(TAG,
					"tryOpenDevice--cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The reset is inside a parseLock block so it does not interleave with other code that
		// synchronizes on parseLock.
		synchronized (this.parseLock) {
			this.frameState = FrameState.STX;
			this.receiveBuffer.clear();
			this.frameBuffer.clear();
			this.frameAssembler = new PacketParser();
			this.frameLrc = 0;
		}

		// Checked before any receiver or thread exists, so this -1 path only has to unlock
		// stateLock.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.error(TAG,
					"tryOpenDevice--bluetooth device is not legal,"
							+ identifiers);
			this.stateLock.unlock();
			return -1;
		}
		// connectedDevice is static, so the device chosen here is visible to every instance.
		this.bluetoothAdapter = this.bluetoothAdapter2;
		BluetoothDevice localBluetoothDevice = this.bluetoothAdapter
				.getRemoteDevice(identifiers);
		this.remoteDevice = localBluetoothDevice;
		connectedDevice = localBluetoothDevice;
		if (!this.bluetoothAdapter.isEnabled()) {
			BluetoothLog.error(TAG,
					"tryOpenDevice--Bluetooth is not open,opening now!");

			// A short-lived HandlerThread delivers ACTION_STATE_CHANGED broadcasts to
			// stateReceiver; the receiver is registered before enable() is called so the state
			// change cannot arrive before anyone listens.
			HandlerThread senderThread = new HandlerThread("BluetoothOPThread");
			senderThread.start();
			Handler senderHandler = new Handler(senderThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {


				appContext.registerReceiver(this.stateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, senderHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();

				BluetoothLog.error(TAG,
						"tryOpenDevice--IllegalStateException--1-1-");

				senderThread.quit();
				this.stateLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();

				BluetoothLog
						.error(TAG,
								"tryOpenDevice--registerReceiver-unknow Exception catched--3--");
				senderThread.quit();
				this.stateLock.unlock();
				return -2;
			}
			// enable() returning false means the request was not started, so the receiver is
			// removed, the helper thread quit and -2 returned.
			if (!this.bluetoothAdapter.enable()) {
				BluetoothLog.error(TAG,
						"tryOpenDevice--Bluetooth is opening failed !");

				try {
					appContext.unregisterReceiver(this.stateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.debug(TAG,
							"tryOpenDevice--IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog
							.debug(TAG,
									"tryOpenDevice----unknown Exception catched--9--");
				}
				senderThread.quit();

				this.stateLock.unlock();
				return -2;
			}
			// wait until the state receiver reports that the adapter is on
			this.enableCondition.block(10000L);
			// close() resets the condition so the next open blocks again rather than passing
			// straight through; the same pattern follows every ConditionVariable wait here.
			this.enableCondition.close();
			try {
				appContext.unregisterReceiver(this.stateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.debug(TAG,
						"tryOpenDevice--IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.debug(TAG,
						"tryOpenDevice----unknown Exception catched--10--");
			}
			senderThread.quit();

			// If bluetoothEnabled is false after the wait, whether or not the 10 s ran out, open
			// gives up with -2.
			if (!this.bluetoothEnabled) {

				this.stateLock.unlock();
				return -2;
			}
		}
		// An ongoing discovery is cancelled before connecting; cancelDiscovery is called once more
		// just before the setup thread starts.
		if (this.bluetoothAdapter.isDiscovering()) {
			BluetoothLog.error(TAG,
					"tryOpenDevice--is discovering, cancelDisCovery");
			this.bluetoothAdapter.cancelDiscovery();
		}
		// The pairing receiver gets PAIRING_REQUEST and BOND_STATE_CHANGED at the highest priority
		// on its own thread; that thread and registration last until after the connect wait or
		// until a failure path tears them down.
		this.broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		this.broadcastThread.start();
		this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

		IntentFilter localIntentFilter1 = new IntentFilter();
		localIntentFilter1
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		localIntentFilter1
				.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		localIntentFilter1.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(this.pairingReceiver, localIntentFilter1,
					null, this.broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.error(TAG,
					"tryOpenDevice--IllegalStateException--2-1-");
			this.broadcastThread.quit();
			this.stateLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog
					.error(TAG,
							"tryOpenDevice--registerReceiver-unknow Exception catched--4--");
			this.broadcastThread.quit();
			this.stateLock.unlock();
			return -2;
		}
		this.closingFlag = false;
		BluetoothLog.debug(TAG,
				"tryOpenDevice----ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		// The ACL_DISCONNECTED receiver is guarded by the static connectReceiverRegistered flag;
		// the preceding unregister only logs IllegalArgumentException when nothing was registered.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog
						.debug(TAG,
								"tryOpenDevice--Receiver not registered--7--");
			} catch (Exception e) {
				BluetoothLog
						.debug(TAG,
								"tryOpenDevice----unknown Exception catched--11--");
			}
			this.broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			this.broadcastThreadConnect.start();
			this.broadcastHandlerConnect = new Handler(
					this.broadcastThreadConnect.getLooper());

			IntentFilter localIntentFilter2 = new IntentFilter();
			localIntentFilter2
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			localIntentFilter2.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(aclReceiver, localIntentFilter2,
						null, this.broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				// Registration failed, so the pairing receiver and both handler threads are undone
				// before returning -2.
				e.printStackTrace();
				BluetoothLog.error(TAG,
						"tryOpenDevice--IllegalStateException--3-1-");
				this.broadcastThread.quit();
				try {
					appContext.unregisterReceiver(this.pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog
							.error(TAG,
									"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog
							.debug(TAG,
									"tryOpenDevice----unknown Exception catched--12--");
				}
				this.broadcastThreadConnect.quit();
				this.stateLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.error(TAG,
								"tryOpenDevice--registerReceiver-unknow Exception catched--5--");
				this.broadcastThread.quit();
				try {
					appContext.unregisterReceiver(this.pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog
							.error(TAG,
									"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					BluetoothLog
							.debug(TAG,
									"tryOpenDevice----unknown Exception catched--12--");
				}
				this.broadcastThreadConnect.quit();
				this.stateLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}

		// After configure, one of three branches starts the setup thread, each followed by
		// notifyState(1).
		configure(true, commParam.pairPolicy);
		this.setupSuccess = false;
		this.setupThread = new ConnectThread2(localBluetoothDevice);

		BluetoothLog.debug(TAG, "tryOpenDevice----cancelDiscovery");
		this.bluetoothAdapter.cancelDiscovery();

		BluetoothLog.debug(TAG, "phone model=" + Build.MODEL);

		// With pairPolicy 0 the setup thread starts at once; with bond state 10 (BOND_NONE) a bond
		// is created first; any other state, such as 11 (bonding) or 12 (bonded), connects
		// directly.
		if (this.pairPolicy == 0) {
			BluetoothLog
					.debug(TAG,
							"tryOpenDevice--par file indicate this phone can not pair here.");

			this.setupThread.setDaemon(true);
			this.setupThread.start();
			notifyState(1);
		} else if (localBluetoothDevice.getBondState() == 10) {
			this.bondedLastTime = false;
			try {
				// If createBond returns false the setup thread is started anyway, without waiting
				// on pairCondition.
				boolean bool = BondUtils.createBond(localBluetoothDevice.getClass(), localBluetoothDevice);
				if (!bool) {
					BluetoothLog.error(TAG,
							"tryOpenDevice--ClsUtils.createBond fail.");
					this.setupThread.setDaemon(true);
					this.setupThread.start();
					notifyState(1);
				} else {
					BluetoothLog.debug(TAG,
							"tryOpenDevice----wait pair");
					// The bond state is checked after the wait, not the wait's result, so a wait
					// that times out still succeeds if the device reached 12 (BOND_BONDED) by
					// then.
					this.pairCondition.block(40000L);
					this.pairCondition.close();
					this.pairCondition = null;
					if (localBluetoothDevice.getBondState() != 12) {
						this.broadcastThread.quit();
						try {
							appContext.unregisterReceiver(this.pairingReceiver);
						} catch (IllegalArgumentException e2) {
							BluetoothLog
									.error(TAG,
											"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e2) {
							BluetoothLog
									.debug(TAG,
											"tryOpenDevice----unknown Exception catched--13--");
						}
						if (this.broadcastThreadConnect != null) {
							this.broadcastThreadConnect.quit();
							this.broadcastThreadConnect = null;
						} else {
							BluetoothLog
									.debug(TAG,
											"tryOpenDevice--broadcastThreadConnect=null");
						}
						try {
							appContext.unregisterReceiver(aclReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e2) {
							BluetoothLog
									.debug(TAG,
											"tryOpenDevice--Receiver not registered--133--");
						} catch (Exception e2) {
							BluetoothLog
									.debug(TAG,
											"tryOpenDevice----unknown Exception catched--14--");
						}
						notifyState(0);
						if (this.setupThread != null) {
							// On this path the setup thread was created but never started; the
							// field is cleared before interrupt so later code sees no setup
							// thread.
							this.setupThread.cancel4();
							ConnectThread2 senderThread = this.setupThread;
							this.setupThread = null;
							senderThread.interrupt();
						}
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e1) {

							e1.printStackTrace();
						}
						BluetoothLog
								.error(TAG,
										"tryOpenDevice----pair timeout or pinCode wrong");
						this.stateLock.unlock();
						return -2;
					}
					this.setupThread.setDaemon(true);
					this.setupThread.start();
					notifyState(1);
				}
			} catch (Exception e2) {
				// If setupThread is still set, the exception is treated like a refused bond
				// request and connecting proceeds; if it is null everything is unwound and -2
				// returned.
				e2.printStackTrace();
				BluetoothLog.error(TAG,
						"tryOpenDevice--Exception e--ClsUtils.createBond fail.");
				if (this.setupThread == null) {
					BluetoothLog
							.error(TAG,
									"tryOpenDevice--mSetupConnectionThread=null--1--");
					this.broadcastThread.quit();
					try {
						appContext.unregisterReceiver(this.pairingReceiver);
					} catch (IllegalArgumentException e3) {
						BluetoothLog
								.error(TAG,
										"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
					} catch (Exception e3) {
						BluetoothLog
								.debug(TAG,
										"tryOpenDevice----unknown Exception catched--13--");
					}
					if (this.broadcastThreadConnect != null) {
						this.broadcastThreadConnect.quit();
						this.broadcastThreadConnect = null;
					} else {
						BluetoothLog
								.debug(TAG,
										"tryOpenDevice--broadcastThreadConnect=null");
					}
					try {
						appContext.unregisterReceiver(aclReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e3) {
						BluetoothLog
								.debug(TAG,
										"tryOpenDevice--Receiver not registered--133--");
					} catch (Exception e3) {
						BluetoothLog
								.debug(TAG,
										"tryOpenDevice----unknown Exception catched--14--");
					}
					notifyState(0);
					if (this.setupThread != null) {
						this.setupThread.cancel4();
						ConnectThread2 senderThread = this.setupThread;
						this.setupThread = null;
						senderThread.interrupt();
					}
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e1) {

						e1.printStackTrace();
					}
					BluetoothLog
							.error(TAG,
									"tryOpenDevice----mSetupConnectionThread=null,return -2");
					this.stateLock.unlock();
					return -2;
				}
				this.setupThread.setDaemon(true);
				this.setupThread.start();
				notifyState(1);
			}
		} else {
			// bondedLastTime records whether the device was already bonded or bonding when open
			// began; the no-bond branch sets it false.
			this.bondedLastTime = true;
			BluetoothLog.debug(TAG,
					"tryOpenDevice--bonded last time, connect directly");
			this.setupThread.setDaemon(true);
			this.setupThread.start();
			notifyState(1);
		}
		// l1 becomes the elapsed milliseconds of the connect wait and later picks -3 over -2.
		long l1 = System.currentTimeMillis();
		this.connectCondition.block(60000L);
		this.connectCondition.close();
		l1 = System.currentTimeMillis() - l1;
		// The pairing receiver and its thread are removed whatever the outcome; the ACL receiver
		// stays registered only when the connection succeeds.
		this.broadcastThread.quit();
		try {
			appContext.unregisterReceiver(this.pairingReceiver);
		} catch (IllegalArgumentException e2) {
			BluetoothLog
					.error(TAG,
							"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e2) {
			BluetoothLog.debug(TAG,
					"tryOpenDevice----unknown Exception catched--15--");
		}
		if (this.setupSuccess) {
			// Setup succeeded but userBreak was set, so the link is closed and -2 returned instead
			// of keeping it.
			if (this.userBreak) {
				BluetoothLog
						.error(TAG,
								"tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeConnection();
				this.stateLock.unlock();
				return -2;
			}
			BluetoothLog.error(TAG,
					"tryOpenDevice--creat CtrlThread");
			// Both worker threads start before opened is set, and the 100 ms pause comes before
			// notifyState(2); states seen here are 1 while connecting, 2 on success and 0 on
			// failure.
			this.ctrlThread = new ControlThread();
			this.ctrlThread.start();
			BluetoothLog.error(TAG,
					"tryOpenDevice--creat UnpackDataThread");
			this.unpackThread = new UnpackDataThread();
			this.unpackThread.start();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			this.opened = true;
			this.reconnecting = false;
			notifyState(2);

			BluetoothLog.error(TAG,
					"tryOpenDevice--connecting bluetooth success");
			this.stateLock.unlock();
			return 0;
		}
		BluetoothLog.error(TAG,
				"tryOpenDevice--mSetupConnectionSuccess=" + this.setupSuccess);
		if (this.broadcastThreadConnect != null) {
			this.broadcastThreadConnect.quit();
			this.broadcastThreadConnect = null;
		} else {
			BluetoothLog.debug(TAG,
					"tryOpenDevice--broadcastThreadConnect=null");
		}
		try {
			appContext.unregisterReceiver(aclReceiver);
			connectReceiverRegistered = false;
		} catch (IllegalArgumentException e2) {
			BluetoothLog.debug(TAG,
					"tryOpenDevice--Receiver not registered--133--");
		} catch (Exception e2) {
			BluetoothLog.debug(TAG,
					"tryOpenDevice----unknown Exception catched--16--");
		}
		// setupFailed is set and state 0 reported before the setup thread is cancelled.
		this.setupFailed = true;
		notifyState(0);
		if (this.setupThread != null) {
			// cancel the setup thread in the background, waiting at most 10 s for it
			new Thread() {
				@Override
				public void run() {

					// cancel4 runs on its own thread and then opens closeCondition, so open waits
					// at most 10 s even if cancel4 blocks, then interrupts the setup thread either
					// way.
					BluetoothCommManager.this.setupThread.cancel4();
					BluetoothCommManager.this.closeCondition.open();
				}
			}.start();

			this.closeCondition.block(10000L);
			this.closeCondition.close();
			ConnectThread2 localThread2 = this.setupThread;
			this.setupThread = null;
			localThread2.interrupt();
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothLog.error(TAG,
				"tryOpenDevice--connecting bluetooth failed");
		this.stateLock.unlock();
		// Example: if connectCondition timed out, l1 is about 60000, which exceeds 59000, so -3;
		// if setup reported failure after 12 s, l1 is about 12000, so -2.
		if (l1 > 59000L)
			return -3;
		return -2;
	}


	/**
	 * Posts a message with arg1 14 and a null obj to callbackHandler, skipping it when no handler
	 * is set.
	 */
	private class ScanTimeoutTask2 extends TimerTask {

		@Override
		public void run() {
			// receiveLock is taken first and stateLock second; code needing both should take them
			// in the same order.
			synchronized (receiveLock) {
				stateLock.lock();
				if (callbackHandler != null) {
					Message localMessage = callbackHandler.obtainMessage();
					localMessage.arg1 = 14;
					localMessage.obj = null;
					localMessage.sendToTarget();
				}
				stateLock.unlock();
			}
		}
	}
}
