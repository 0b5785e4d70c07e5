/*
 * Opens a Bluetooth link to one remote device by MAC address and tears it down again if any step
 * fails. openWithPin first resets this instance's state and the frame parser. It turns the adapter
 * on if needed and registers receivers for pairing, bond-state and ACL-disconnect broadcasts on
 * their own handler threads. It then bonds if needed, starts ConnectThread2 and waits up to 60 s
 * on connectCondition. On success it starts ControlThread and UnpackDataThread; on failure it
 * undoes the setup. The method holds stateLock from start to end, and each return path releases
 * it. ScanTimeoutTask2 also takes that lock, so it waits until an open in progress returns.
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

public class BluetoothCommManager extends BaseExchangeManager
{
	public static final int ERROR_CODE_11 = -11;
	public static final int ERROR_CODE_13 = -13;
	private static String TAG = "BluetoothCommManager";
	private static String version = "1.5.18.0313";
	/**
	 * Static, so it is shared by every instance: it records whether aclReceiver is registered with
	 * the application context, and it is cleared only where an unregister call returns without
	 * throwing.
	 */
	private static boolean connectReceiverRegistered = false;
	private static Context appContext;
	private static boolean ready = false;
	private static boolean closing = false;
	private BluetoothAdapter bluetoothAdapter2;
	private static BluetoothDevice connectedDevice = null;
	private static boolean noDelay = false;

	private ConnectThread2 setupThread;

	private BluetoothAdapter bluetoothAdapter;
	private Lock stateLock = new ReentrantLock();
	private Lock dataLock = null;
	private boolean opened = false;
	private boolean reconnecting = false;
	private boolean setupSuccess = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private ExchangeCallback callback = null;
	// handler for broadcast
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectHandler = null;

	private boolean setupFailed = false;
	private boolean dataReady = false;
	private boolean opening = false;
	private boolean aborting = false;
	private boolean timeoutFlag;
	private boolean bondedLastTime = false;
	/**
	 * 0 makes openWithPin skip bonding and connect at once; any other value, including the initial
	 * -1, lets it bond an unbonded device first.
	 */
	private short pairPolicy = -1;
	/**
	 * openWithPin resets this to -1, then sets it to 0 when it goes on to connect even though the
	 * bond did not complete.
	 */
	private short pairResult = -1;
	private ControlThread ctrlThread = null;
	private UnpackDataThread unpackThread = null;
	private ConditionVariable closeCondition = null;
	private int retryCount2 = 0;
	private String pinCode = "0000";
	private boolean busy = false;
	private String macAddress = null;
	private boolean receiver = false;
	private int errorCount = 0;
	private boolean closingFlag = false;
	private int commMode = -1;
	private boolean connected;
	private BluetoothDevice remoteDevice;
	private int bondAttempts;
	private int frameCount;
	private Timer mScanTimeoutTimer;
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
	private final BroadcastReceiver stateReceiver;
	private BroadcastReceiver pairingReceiver;

	private enum ProcessState
	{
		NOTSTART,
		START,
		FINISHED
	}

	/**
	 * Parser states; openWithPin resets the parser to STX, the first constant, under parseLock
	 * together with the buffers and LRC.
	 */
	private enum FrameState
	{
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

	@Override
	public synchronized int openWithPin(String identifiers, final String pinCode, final ExchangeCallback cb, BaseExchangeManager.CommunicationMode communicationMode)
	{
		/************************** 数据变量的初始化 ******************************************/
		stateLock.lock();
		// A second call while already open returns 0 at once and leaves the current link, callback
		// and PIN unchanged.
		if (opened)
		{
			stateLock.unlock();
			return 0;
		}
		BluetoothLog.d(TAG, "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.d(TAG, "mac=" + identifiers);
		// The mode maps to commMode as DUPLEX to 1 and MASTERSLAVE to 0; any other value returns
		// -3 before any state is reset.
		if (communicationMode == BaseExchangeManager.CommunicationMode.MODE_DUPLEX)
		{
			commMode = 1;
			BluetoothLog.d(TAG, "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if (communicationMode == BaseExchangeManager.CommunicationMode.MODE_MASTERSLAVE)
		{
			commMode = 0;
			BluetoothLog.d(TAG, "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else
		{
			BluetoothLog.d(TAG, "opening device--CommunicationMode error");
			stateLock.unlock();
			return -3;
		}
		// All per-attempt flags and counters are reset here, before the address is checked, so a
		// rejected address still leaves opening and busy set to true.
		opening = true;
		BaseExchangeManager.prepareOpen();
		busy = true;
		this.pinCode = pinCode;
		macAddress = identifiers;
		callback = cb;
		receiver = false;
		retryCount2 = 0;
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
		// A timer left over from an earlier attempt is cancelled so it cannot fire during this
		// one.
		if (mScanTimeoutTimer != null)
		{
			BluetoothLog.d(TAG, "cancel mScanTimeoutTimer--5");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		// Parser state is swapped under parseLock so that code parsing under the same lock never
		// sees half-reset buffers.
		synchronized (parseLock)
		{
			frameState = FrameState.STX;
			receiveBuffer.clear();
			frameBuffer.clear();
			frameAssembler = new PacketParser();
			frameLrc = 0;
		}
		/***************************** 输入蓝牙地址参数合法性判断 *************************************/
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
		{
			// BluetoothAdapter.checkBluetoothAddress accepts only the colon-separated form with
			// upper-case hex digits, so a lower-case MAC is rejected here with -1.
			BluetoothLog.e(TAG, "bluetooth device is not legal," + identifiers);
			stateLock.unlock();
			return -1;
		}
		/***************************** 本地蓝牙设备状态检测 ***************************************/
		this.bluetoothAdapter = this.bluetoothAdapter2;
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(identifiers);
		remoteDevice = device;
		connectedDevice = device;
		// The adapter is off: the method asks it to turn on and waits for the state-change
		// broadcast before going on.
		if (!bluetoothAdapter.isEnabled())// 手机端蓝牙未打开
		{
			BluetoothLog.e(TAG, "Bluetooth is not open,opening now!");
			// SDK打开手机蓝牙-creat a thread
			HandlerThread hthread = new HandlerThread("BluetoothOPThread");
			// The state receiver runs on this separate looper, so its broadcasts can be handled
			// while the calling thread blocks on enableCondition.
			hthread.start();
			Handler handler = new Handler(hthread.getLooper());
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e2)
			{
				e2.printStackTrace();
			}
			try
			{
				appContext.registerReceiver(stateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
			}
			catch (IllegalStateException e1)
			{
				e1.printStackTrace();
				BluetoothLog.e(TAG, "IllegalStateException--1-4-");
				hthread.quit();
				stateLock.unlock();
				return -2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--11--");
				hthread.quit();
				stateLock.unlock();
				return -2;
			}
			// If enable() is refused at once, the receiver and its thread are removed and -2 is
			// returned without waiting.
			if (!bluetoothAdapter.enable())
			{
				BluetoothLog.e(TAG, "Bluetooth is opening failed !");
				try
				{
					appContext.unregisterReceiver(stateReceiver);
				}
				catch (IllegalArgumentException e)
				{
					BluetoothLog.d(TAG, "IllegalArgumentException");
				}
				catch (Exception e)
				{
					BluetoothLog.d(TAG, "--unknown Exception catched--33--");
				}
				hthread.quit();
				stateLock.unlock();
				return -2;
			}
			// Waits at most 10 s; the outcome is taken from bluetoothEnabled afterwards, not from
			// the block result, so a timeout with the flag still false returns -2.
			enableCondition.block(10000);
			enableCondition.close();
			try
			{
				appContext.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLog.d(TAG, "IllegalArgumentException");
			}
			catch (Exception e)
			{
				BluetoothLog.d(TAG, "--unknown Exception catched--34--");
			}
			hthread.quit();
			if (!bluetoothEnabled)
			{
				stateLock.unlock();
				return -2;
			}
		}
		if (bluetoothAdapter.isDiscovering())
		{
			BluetoothLog.e(TAG, "is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}
		/************************************* 注册蓝牙通信广播线程 *********************************/
		(this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread"))
				.start();
		this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
		// Pairing requests and bond-state changes are delivered at top priority on
		// broadcastThread's looper; this receiver stays registered only until the connect wait
		// ends.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.setPriority(Integer.MAX_VALUE);
		try
		{
			appContext.registerReceiver(this.pairingReceiver, filter, null,
					broadcastHandler);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			BluetoothLog.e(TAG, "IllegalStateException--2-4-");
			this.broadcastThread.quit();
			stateLock.unlock();
			return -2;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--12--");
			this.broadcastThread.quit();
			stateLock.unlock();
			return -2;
		}
		closingFlag = false;
		BluetoothLog.d(TAG, "opendeviceWithsetpin()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		// The disconnect receiver is set up once and shared through the static flag; if another
		// instance already registered it, this instance creates no connectBroadcastThread of its
		// own.
		if (!connectReceiverRegistered)
		{
			try
			{
				// Unregistering first clears any registration the flag does not know about; the
				// "not registered" exception is expected and only logged.
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLog.d(TAG, "Receiver not registered--9--");
			}
			catch (Exception e)
			{
				BluetoothLog.d(TAG, "--unknown Exception catched--35--");
			}
			(this.connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect")).start();
			this.connectHandler = new Handler(this.connectBroadcastThread.getLooper());
			IntentFilter connectionfilter = new IntentFilter();
			connectionfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			connectionfilter.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(aclReceiver, connectionfilter, null,
						this.connectHandler);
			}
			catch (IllegalStateException e)
			{
				// A failure here also undoes the pairing receiver and its thread registered just
				// before, so nothing from this attempt stays registered.
				e.printStackTrace();
				BluetoothLog.e(TAG, "IllegalStateException--3-4-");
				this.broadcastThread.quit();
				try
				{
					appContext.unregisterReceiver(pairingReceiver);
				}
				catch (IllegalArgumentException ee)
				{
					BluetoothLog
							.e(TAG,
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch (Exception e2)
				{
					BluetoothLog.d(TAG, "--unknown Exception catched--36--");
				}
				this.connectBroadcastThread.quit();
				stateLock.unlock();
				return -2;

			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--14--");
				this.broadcastThread.quit();
				try
				{
					appContext.unregisterReceiver(pairingReceiver);
				}
				catch (IllegalArgumentException ee)
				{
					BluetoothLog
							.e(TAG,
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch (Exception e2)
				{
					BluetoothLog.d(TAG, "--unknown Exception catched--36--");
				}
				this.connectBroadcastThread.quit();
				stateLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		// Reset just before the connect thread starts; the result check after the 60 s wait reads
		// it.
		setupSuccess = false;

		/********************************* 建立与远端设备通信通道 ******************************/
		setupThread = new ConnectThread2(device);
		BluetoothLog.d(TAG, "opendevice()--cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		BluetoothLog.d(TAG, "phone model=" + Build.MODEL);
		// With pairPolicy 0 no bond is attempted, and ConnectThread2 starts straight away.
		if (pairPolicy == 0)
		{
			BluetoothLog.d(TAG, "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			notifyState(1);
		}
		else
		{
			if (device.getBondState() == BluetoothDevice.BOND_NONE)
			{
				// device not paired
				bondedLastTime = false;
				// Device not bonded: createBond is called through BondUtils, and the result
				// decides whether to wait for the bond.
				try
				{
					if (BondUtils.createBond(device
							.getClass(), device))
					{
						BluetoothLog.d(TAG, "opendevice()--wait pair");
						// Waits at most 40 s; block is false on timeout, and the bond state is
						// read again afterwards instead of trusting the wait.
						boolean block = pairCondition.block(40000);
						pairCondition.close();
						pairCondition = null;
						if (device
								.getBondState() == BluetoothDevice.BOND_BONDED)
						{
							setupThread.setDaemon(true);
							setupThread.start();
							notifyState(1);
						}
						else
						{
							BluetoothLog.log(TAG, "pairing=" + pairing + ",block ret="
									+ block + ",creabBondCount=" + bondAttempts);
							// Bond still missing: if no pairing was seen and the wait timed out,
							// it connects anyway with pairResult 0. Otherwise, if pairing was seen
							// or bondAttempts is below 6, it gives up. Example: block true,
							// pairing false, bondAttempts 2 returns -2; the same with bondAttempts
							// 6 connects with pairResult 0.
							if (!pairing && !block)
							{
								pairResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								notifyState(1);
							}
							else
							{
								// Failure teardown in reverse order of setup: the pairing receiver
								// and its thread, then the disconnect receiver and its thread,
								// then state 0, then cancel4 and interrupt on the connect thread.
								if (pairing || bondAttempts < 6)
								{
									broadcastThread.quit();
									try
									{
										appContext.unregisterReceiver(pairingReceiver);
									}
									catch (IllegalArgumentException e)
									{
										BluetoothLog
												.e(TAG,
														"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
									}
									catch (Exception e)
									{
										BluetoothLog.d(TAG, "--unknown Exception catched--37--");
									}
									if (connectBroadcastThread != null)
									{
										connectBroadcastThread.quit();
										connectBroadcastThread = null;
									}
									else
									{
										BluetoothLog.d(TAG, "broadcastThreadConnect=null");
									}
									try
									{
										appContext.unregisterReceiver(aclReceiver);
										connectReceiverRegistered = false;
									}
									catch (IllegalArgumentException e)
									{
										BluetoothLog.d(TAG, "Receiver not registered--133--");
									}
									catch (Exception e)
									{
										BluetoothLog.d(TAG, "--unknown Exception catched--38--");
									}
									notifyState(0);
									if (setupThread != null)
									{
										setupThread.cancel4();
										ConnectThread2 t = setupThread;
										setupThread = null;
										t.interrupt();
									}
									try
									{
										Thread.sleep(100);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									BluetoothLog.e(TAG, "opendevice--pair timeout or pinCode wrong");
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
					else
					{
						// A refused createBond does not end the open; the connect thread is
						// started anyway.
						BluetoothLog.e(TAG, "ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						notifyState(1);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					BluetoothLog.e(TAG, "Exception e--ClsUtils.createBond fail.");
					// An exception from the bond call tears everything down with -2 only if no
					// connect thread exists; otherwise the connect thread is started as in the
					// other paths.
					if (setupThread == null)
					{
						BluetoothLog.e(TAG, "mSetupConnectionThread=null--4--");
						broadcastThread.quit();
						try
						{
							appContext.unregisterReceiver(pairingReceiver);
						}
						catch (IllegalArgumentException ee)
						{
							BluetoothLog
									.e(TAG,
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						}
						catch (Exception e2)
						{
							BluetoothLog.d(TAG, "--unknown Exception catched--37--");
						}
						if (connectBroadcastThread != null)
						{
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						}
						else
						{
							BluetoothLog.d(TAG, "broadcastThreadConnect=null");
						}
						try
						{
							appContext.unregisterReceiver(aclReceiver);
							connectReceiverRegistered = false;
						}
						catch (IllegalArgumentException ee)
						{
							BluetoothLog.d(TAG, "Receiver not registered--133--");
						}
						catch (Exception e2)
						{
							BluetoothLog.d(TAG, "--unknown Exception catched--38--");
						}
						notifyState(0);
						if (setupThread != null)
						{
							setupThread.cancel4();
							ConnectThread2 t = setupThread;
							setupThread = null;
							t.interrupt();
						}
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
						BluetoothLog
								.e(TAG, "opendevice--mSetupConnectionThread=null,return -2");
						stateLock.unlock();
						return -2;
					}
					setupThread.setDaemon(true);
					setupThread.start();
					notifyState(1);
				}
			}
			else
			{ // this device is already paired.
				// Already bonded: bondedLastTime records this, and the connect thread starts
				// without waiting for pairing.
				bondedLastTime = true;
				BluetoothLog.d(TAG, "bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				notifyState(1);
			}
		}

		// Elapsed time across the connect wait is kept in x to tell a full timeout from an earlier
		// failure.
		long x = System.currentTimeMillis();
		// Waits at most 60 s; success is judged from setupSuccess afterwards, not from whether the
		// wait timed out.
		connectCondition.block(60000);
		connectCondition.close();
		x = System.currentTimeMillis() - x;
		noDelay = false;
		// The pairing receiver is removed whatever the outcome; the disconnect receiver stays
		// registered on success and is removed only on the failure path below.
		broadcastThread.quit();
		try
		{
			appContext.unregisterReceiver(pairingReceiver);
		}
		catch (IllegalArgumentException ee)
		{
			BluetoothLog
					.e(TAG,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		}
		catch (Exception e2)
		{
			BluetoothLog.d(TAG, "--unknown Exception catched--39--");
		}
		/********************************* 建立连接是否返回成功 *********************************/
		if (setupSuccess)
		{
			// A link that came up after the user broke off the open is closed again and reported
			// as -2.
			if (userBreak)
			{
				BluetoothLog.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
				closeConnection();
				stateLock.unlock();
				return -2;
			}
			BluetoothLog.e(TAG, "creat CtrlThread");
			// The control and unpack threads are started before opened is set, with a 100 ms pause
			// between, so both are running when the caller sees 0.
			ctrlThread = new ControlThread();
			ctrlThread.start();// 起控制线程
			BluetoothLog.e(TAG, "creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();// 起解析包线程
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			opened = true;
			reconnecting = false;
			notifyState(2);
			BluetoothLog.e(TAG, "connecting bluetooth success");
			stateLock.unlock();
			return 0;
		}
		else
		{
			BluetoothLog.e(TAG, "mSetupConnectionSuccess=" + setupSuccess);
			// Failure: the disconnect receiver is removed and setupFailed is set before state 0 is
			// sent and the connect thread is cancelled.
			if (connectBroadcastThread != null)
			{
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			}
			else
			{
				BluetoothLog.d(TAG, "broadcastThreadConnect=null");
			}
			try
			{
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			}
			catch (IllegalArgumentException ee)
			{
				BluetoothLog.d(TAG, "Receiver not registered--133--");
			}
			catch (Exception e2)
			{
				BluetoothLog.d(TAG, "--unknown Exception catched--40--");
			}
			setupFailed = true;
			notifyState(0);
			if (setupThread != null)
			{
				// cancel4 runs on a helper thread that opens closeCondition when done, so a cancel
				// that blocks can hold up this return for 10 s at most.
				new Thread()
				{
					@Override
					public void run()
					{
						setupThread.cancel4();
						closeCondition.open();
					}
				}.start();
				closeCondition.block(10000);
				closeCondition.close();
				ConnectThread2 t = setupThread;
				setupThread = null;
				t.interrupt();
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			BluetoothLog.e(TAG, "connecting bluetooth failed");
			stateLock.unlock();
			// A wait longer than 59 s counts as a connect timeout and gives -3, any earlier
			// failure -2; for example 60000 ms elapsed returns -3 and 30000 ms returns -2.
			if (x > 59000)
			{
				return -3;
			}
			return -2;
		}
	}

	/**
	 * Posts one message to callbackHandler. It takes receiveLock first and stateLock second, so it
	 * blocks while openWithPin holds stateLock.
	 */
	private class ScanTimeoutTask2 extends TimerTask
	{
		@Override
		public void run()
		{
			synchronized (receiveLock)
			{
				stateLock.lock();
				if (BluetoothCommManager.callbackHandler != null)
				{
					Message msg = BluetoothCommManager.callbackHandler.obtainMessage();
					// Code 14 is the value the callback handler receives in arg1; obj carries
					// nothing.
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				stateLock.unlock();
			}
		}
	}
}
