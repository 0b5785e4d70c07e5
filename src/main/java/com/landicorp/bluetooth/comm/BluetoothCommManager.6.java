/*
 * Opens a Bluetooth link to one remote device, given its MAC address, and blocks until that link
 * is up or has failed. It resets the per-session state and checks the address, then turns the
 * adapter on if it is off, waiting on a state broadcast. It registers the pairing and
 * ACL-disconnect receivers on their own handler threads, bonds if needed, starts ConnectThread2
 * and waits on connectCondition. On success it starts ControlThread and UnpackDataThread. On
 * failure it undoes the receivers and threads and reports state 0 through notifyState.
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
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Bluetooth communication manager: opening a device by its MAC address,
// pairing, connection setup and teardown.
public class BluetoothCommManager extends BaseExchangeManager {

	public static final int ERROR_PAIR_FAILED = -11;
	public static final int ERROR_ABORTED = -13;

	/**
	 * Set from bluetoothAdapter2 on each open, but only after the address passes validation; used
	 * to enable the adapter, cancel discovery and look up the remote device.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Static, so it is shared by all instances; every receiver that open registers or unregisters
	 * goes through this context.
	 */
	private static Context appContext;
	private static String sdkVersion = "1.5.18.0313";
	/**
	 * Static flag that lets the ACL-disconnect receiver outlive a single open: open registers it
	 * only while this is false, and clears it whenever it unregisters that receiver.
	 */
	private static boolean connectReceiverRegistered = false;
	private static boolean ready = false;
	private static boolean closing = false;
	private static BluetoothDevice connectedDevice = null;
	private static boolean noDelay = false;

	/**
	 * Held for the whole of open and released before each of its returns; the scan timeout task
	 * also takes it, nested inside receiveLock.
	 */
	private Lock stateLock = new ReentrantLock();
	private Lock dataLock = null;

	private boolean opened = false;
	private boolean reconnecting = false;
	private boolean mSetupConnectionSuccess = false;
	/**
	 * open blocks on this for up to 60 s and closes it afterwards, so the next open waits for a
	 * new signal instead of passing straight through on a stale one.
	 */
	private ConditionVariable connectCondition = new ConditionVariable();
	/**
	 * Created anew by each open and set to null after the bonding wait, so a bond signal can only
	 * reach the open that is waiting.
	 */
	private ConditionVariable pairCondition = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectHandler = null;
	private int iErrorCount = 0;

	// posts message 14 to the callback handler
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

	private ConnectThread2 mSetupConnectionThread;

	private boolean mSetupConnectionFail = false;
	private boolean bondedLastTime = false;

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

	/**
	 * States of the incoming frame parser; open resets frameState to STX and clears both byte
	 * buffers under parseLock.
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

	private boolean dataReady = false;

	private boolean opening = false;

	private boolean aborting = false;
	private int frameCount;

	/**
	 * -1 by default; the value 0 makes open skip bonding entirely and start the connection thread
	 * at once.
	 */
	private short pairPolicy = -1;
	/**
	 * Reset to -1 by each open and set to 0 when open goes on to connect even though the device
	 * did not end up bonded.
	 */
	private short pairResult = -1;

	private ControlThread ctrlThread = null;
	private UnpackDataThread unpackThread = null;
	private ConditionVariable closeCondition = new ConditionVariable();

	private String macAddress = null;

	private boolean running = false;

	private int errorCount = 0;
	private boolean closingFlag = false;

	private int commMode = -1;

	private Timer scanTimeoutTimer;

	private BluetoothDevice mBluetoothDevice;

	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();

	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	private PacketParser frameAssembler;
	private byte frameLrc;

	/**
	 * Guards the parser reset in open: frameState, both byte buffers, frameAssembler and frameLrc
	 * change together under it.
	 */
	private Object parseLock = new Object();

	private boolean userBreak;

	private boolean pairing;

	/**
	 * Reset to 0 by open; together with pairing it decides, after a bond wait that did not bond,
	 * whether open gives up or connects anyway.
	 */
	private int bondAttempts;
	private int lastError;
	private boolean bluetoothEnabled;
	private ConditionVariable enableCondition = new ConditionVariable();
	private FrameState frameState;

	private boolean connected;
	private boolean timeoutFlag;

	private BluetoothAdapter bluetoothAdapter2;

	/**
	 * Only STATE_ON counts and every other adapter state is ignored, so if the adapter never
	 * reaches ON, open waits the full 10 s and then decides from bluetoothEnabled.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
				bluetoothEnabled = true;
				enableCondition.open();
			}
		}
	};
	private BroadcastReceiver pairingReceiver;

	// Set up Bluetooth Control Connection
	@Override
	public synchronized int open(String bluetoothAddress) {
		stateLock.lock();
		if (opened) {
			stateLock.unlock();
			return 0;
		}
		BluetoothLog.d("BluetoothCommManager", "openDevice(String identifiers)");
		BluetoothLog.d("BluetoothCommManager","mac=" + bluetoothAddress);
		BluetoothLog.d("BluetoothCommManager","commMode = MODE_MASTERSLAVE");

		// These fields are reset before the address is checked, so even a rejected address clears
		// the previous session's flags and counters.
		opening = true;

		BaseExchangeManager.resetState();
		
		macAddress = bluetoothAddress;
		running = false;
		iErrorCount = 0;
		errorCount = 0;
		commMode = 0;
		lastError = -1;
		connected = false;
		pairCondition = new ConditionVariable();
		bondAttempts = 0;
		userBreak = false;
		ready = false;
		pairing = false;
		dataLock = new ReentrantLock();
		closing = false;
		mSetupConnectionFail = false;
		dataReady = false;

		aborting = false;

		frameCount = 0;
		pairResult = -1;
		
		timeoutFlag = false;
		// A scan timeout left from an earlier session is cancelled here, so it cannot post into
		// this one.
		if (scanTimeoutTimer != null) {
			BluetoothLog.d("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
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
		
		// checkBluetoothAddress accepts only the colon-separated form with upper-case hex digits;
		// any other string returns -1 before any adapter call is made.
		if (!android.bluetooth.BluetoothAdapter
				.checkBluetoothAddress(bluetoothAddress)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+ bluetoothAddress);
			stateLock.unlock();
			return -1;
		}
		// 获取蓝牙适配器
		bluetoothAdapter = bluetoothAdapter2;

		mBluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
		// Static, so the most recently opened device is visible to every instance.
		connectedDevice = mBluetoothDevice;
		// open bluetooth and create device
		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread handlerThread = new HandlerThread("BluetoothOPThread");
			handlerThread.start();
			Handler handler = new Handler(handlerThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// The state receiver runs on its own handler thread, so its broadcast can open
				// enableCondition while this thread is blocked waiting below.
				appContext.registerReceiver(stateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null,
						handler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
				handlerThread.quit();
				stateLock.unlock();
				return -2;
			}catch(Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");
				handlerThread.quit();
				stateLock.unlock();
				return -2;
			}
			// If enable is refused, the receiver just registered is removed and its thread is
			// stopped before -2 is returned.
			if (!bluetoothAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.d("BluetoothCommManager", "IllegalArgumentException");
				}catch(Exception e){
					BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--9--");
				}
				handlerThread.quit();
				stateLock.unlock();
				return -2;
			}

			// wait up to 10s for the adapter to report its new state
			enableCondition.block(10000);
			// Closing resets the condition, so a later open that must enable the adapter waits
			// again instead of returning at once.
			enableCondition.close();
			try {
				appContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.d("BluetoothCommManager", "IllegalArgumentException");
			}catch(Exception e){
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--10--");
			}
			handlerThread.quit();

			if (!bluetoothEnabled) {
				stateLock.unlock();
				return -2;
			}
		}
		if (bluetoothAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}

		// Pairing and bond-state broadcasts are handled on this separate looper, so they can be
		// delivered while open itself is blocked on pairCondition or connectCondition.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Pairing requests are ordered broadcasts, and the maximum priority makes this receiver
		// one of the first to get them.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(pairingReceiver, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
			broadcastThread.quit();
			stateLock.unlock();
			return -2;
		}catch(Exception e){
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			stateLock.unlock();
			return -2;
		}
		
		closingFlag = false;

		BluetoothLog.d("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="+ connectReceiverRegistered);
		if (!connectReceiverRegistered) {
			try {
				// Unregistering first covers a receiver left registered while the flag was false;
				// an IllegalArgumentException just means it was not registered.
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.d("BluetoothCommManager", "Receiver not registered--7--");
			}catch(Exception e){
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--11--");
			}
			//创建一个独立的线程处理ACL链接断开的广播
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectHandler = new Handler(connectBroadcastThread.getLooper());
			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter2.setPriority(Integer.MAX_VALUE);
			// If registration fails, the pairing receiver and both handler threads are undone
			// before -2 is returned, so no session thread outlives the failed open.
			try {
				appContext.registerReceiver(aclReceiver, filter2, null,
						connectHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}catch(Exception e2){
					BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--12--");
				}
				// connect broadcast Thread
				connectBroadcastThread.quit();
				stateLock.unlock();
				return -2;
			}catch(Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}catch(Exception e2){
					BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--12--");
				}
				// connect broadcast Thread
				connectBroadcastThread.quit();
				stateLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}

		mSetupConnectionSuccess = false;
		// The thread is created here but started only on the paths that go on to connect; the
		// paths that give up cancel and interrupt it without starting it.
		mSetupConnectionThread = new ConnectThread2(mBluetoothDevice);

		BluetoothLog.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		boolean isBonded = false;

		BluetoothLog.d("BluetoothCommManager", "phone model=" + Build.MODEL);

		if (pairPolicy == 0) {
			BluetoothLog.d("BluetoothCommManager",
					"par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			notifyState(1);
		} else {
			// Only an unbonded device is bonded here; a device that is already bonding or bonded
			// goes straight to connecting.
			if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					boolean createBond = BondUtils.createBond(
							mBluetoothDevice.getClass(), mBluetoothDevice);
					if (!createBond) {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						notifyState(1);
					} else {
						BluetoothLog.d("BluetoothCommManager", "opendevice()--wait pair");
						// wait up to 40s for the pairing to finish
						boolean ret = pairCondition.block(40000);
						pairCondition.close();
						pairCondition = null;
						
						// The bond state is read again after the wait; block may return true or
						// false whether or not bonding succeeded.
						isBonded = mBluetoothDevice.getBondState()==BluetoothDevice.BOND_BONDED;
						if(isBonded){
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							notifyState(1);
						}else{
							BluetoothLog.info("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + bondAttempts);
							// With no bond: if pairing is false and the wait timed out, open
							// connects anyway. Otherwise it gives up while pairing is true or
							// fewer than 6 bond attempts were counted. For example, pairing false,
							// ret true and bondAttempts 2 returns -2, but bondAttempts 6 falls
							// through to connect.
							if(!pairing && !ret){
								pairResult = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								notifyState(1);
							}else if (pairing || bondAttempts < 6) {
								// Giving up undoes both receivers and their threads, reports state
								// 0, and cancels and interrupts the connection thread, which was
								// never started.
								broadcastThread.quit();
								try {
									appContext
											.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException e2) {
									BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								}catch(Exception e2){
									BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--13--");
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
								}catch(Exception e){
									BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--14--");
								}
								notifyState(0);
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel4();
									ConnectThread2 iconthread = mSetupConnectionThread;
									mSetupConnectionThread = null;
									iconthread.interrupt();
								}

								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								BluetoothLog
										.e("BluetoothCommManager",
												"opendevice--pair timeout or pinCode wrong");
								
								stateLock.unlock();
								return -2;
							}else{
								pairResult = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								notifyState(1);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
					if (mSetupConnectionThread == null) {
						BluetoothLog
								.e("BluetoothCommManager",
										"mSetupConnectionThread=null--1--");
						broadcastThread.quit();
						try {
							appContext
									.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e2) {
							BluetoothLog
									.e("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						}catch(Exception e2){
							BluetoothLog
							.d("BluetoothCommManager", "--unknown Exception catched--13--");
						}
						if (connectBroadcastThread != null) {
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						} else {
							BluetoothLog.d("BluetoothCommManager",
									"broadcastThreadConnect=null");
						}
						try {
							appContext.unregisterReceiver(aclReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e2) {
							BluetoothLog.d("BluetoothCommManager",
									"Receiver not registered--133--");
						}catch(Exception e2){
							BluetoothLog
							.d("BluetoothCommManager", "--unknown Exception catched--14--");
						}
						notifyState(0);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel4();
							ConnectThread2 iconthread = mSetupConnectionThread;
							mSetupConnectionThread = null;
							iconthread.interrupt();
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						BluetoothLog
								.e("BluetoothCommManager",
										"opendevice--mSetupConnectionThread=null,return -2");
						stateLock.unlock();
						return -2;
					} else {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						notifyState(1);
					}
				}
			} else {
				// A device that is bonding or already bonded is connected without createBond.
				bondedLastTime = true;
				// in this case no need to create bond
				BluetoothLog.d("BluetoothCommManager",
						"bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				notifyState(1);
			}
		}

		// wait up to 60s for the connection thread to finish
		long startTime = System.currentTimeMillis();
		// The elapsed time is measured so that a wait that reached its 60 s limit can be told
		// apart from an early failure when the return code is chosen.
		connectCondition.block(60000);
		connectCondition.close();
		long waitTime = System.currentTimeMillis()-startTime;
		noDelay = false;

		// Pairing broadcasts are no longer needed once the connection wait ends, so that receiver
		// goes whatever the result; the ACL receiver stays registered on success.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager",
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		}catch(Exception e){
			BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--15--");
		}

		if (mSetupConnectionSuccess) {
			// A user break during the wait wins over a successful connection: the link is closed
			// and -2 is returned.
			if (userBreak) {
				BluetoothLog
						.e("BluetoothCommManager",
								"connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeConnection();
				stateLock.unlock();
				return -2;
			} else {
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// Both worker threads start before opened is set, and the 100 ms pause lets them
				// run before state 2 is reported.
				ctrlThread = new ControlThread();
				ctrlThread.start();
				BluetoothLog
						.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackDataThread();
				unpackThread.start();
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// From here on, a later open returns 0 at once until opened is cleared again.
				opened = true;
				reconnecting = false; 
				
				notifyState(2);
				BluetoothLog
						.e("BluetoothCommManager",
								"connecting bluetooth success");
			}
		} else {
			BluetoothLog.e("BluetoothCommManager",
					"mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			// On failure the ACL receiver and its thread are removed and mSetupConnectionFail is
			// set before state 0 is reported.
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
			}catch(Exception e){
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--16--");
			}
			mSetupConnectionFail = true;
			notifyState(0);
			if (mSetupConnectionThread != null) {
				// cancel on a helper thread and wait at most 10s for it
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel4();
						closeCondition.open();
					}
				}.start();
				closeCondition.block(10000);
				closeCondition.close();
				// The reference is cleared and the thread interrupted whether or not cancel4
				// finished within the 10 s.
				ConnectThread2 iconthread = mSetupConnectionThread;
				mSetupConnectionThread = null;
				iconthread.interrupt();
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			stateLock.unlock();
			// A connection wait that ended at its 60 s limit gives waitTime of about 60000, above
			// 59000, so -3; a failure signalled after, say, 3 s gives -2.
			if(waitTime>59000){
				return -3;
			}
			return -2;
		}
		stateLock.unlock();
		return 0;
	}

}
