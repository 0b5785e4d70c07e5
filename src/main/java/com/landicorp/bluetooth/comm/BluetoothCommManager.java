package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.adapter.AudioSetting;
import com.landicorp.robert.comm.api.AudioListener;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import com.landicorp.robert.comm.api.ReportItem;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A singleton Bluetooth SPP link that frames data to the terminal. Its shared state is guarded by
 * the handler locks shown: adapterLock for adapter lookup and searchLock for search completion.
 */
public class BluetoothCommManager extends BaseExchangeManager {

	private enum ConnectState {
		NOTSTART,
		START,
		FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	/**
	 * The states follow the byte order of one frame: STX, type, two number bytes (high first), two
	 * length bytes (high first), payload, LRC, ETX. For example, a length of 0x01 0x04 means 260
	 * payload bytes.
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

	// Fetches the default adapter on its own looper and wakes the thread waiting on adapterLock.
	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// The adapter is read and notify is called under adapterLock, so a thread that waits
			// on adapterLock after posting message 1 cannot miss the wake-up. It should wait in a
			// loop and recheck bluetoothAdapter2.
			synchronized (BluetoothCommManager.this.adapterLock) {
				if (message.what == 1) {
					BluetoothCommManager.this.bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
					BluetoothCommManager.this.adapterLock.notify();
				}
				return;
			}
		}
	}

	// Reports the end of a search to the discovery callback, only once.
	private class DiscoveryHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			synchronized (BluetoothCommManager.this.searchLock) {
				// Messages other than 1, and messages that arrive after discoveryCallback is
				// cleared, are ignored.
				if (message.what == 1 && BluetoothCommManager.this.discoveryCallback != null) {
					BluetoothLog.d(TAG, "complete search because stopDiscovery or timeout");
					// The opening flag latches after the first report, so a stop request and a
					// timeout arriving together still call onSearchComplete once. The flag has to
					// be cleared again before a new search can report.
					if (!BluetoothCommManager.this.opening) {
						BluetoothCommManager.this.discoveryCallback.onSearchComplete();
						BluetoothCommManager.this.opening = true;
					}
				}
				return;
			}
		}
	}

	public static final int ERROR_BLUETOOTH_DISABLED = -4;
	public static final int ERROR_DEVICE_NOT_FOUND = -5;
	public static final int ERROR_CONNECT_FAILED = -6;
	public static final int ERROR_SEND_FAILED = -7;
	public static final int ERROR_RECEIVE_FAILED = -8;
	public static final int ERROR_TIMEOUT = -9;
	public static final int ERROR_INVALID_PARAM = -10;
	public static final int ERROR_PAIR_FAILED = -11;
	public static final int ERROR_PAIRING_FAILED = -12;
	public static final int ERROR_PERMISSION_DENIED = -13;
	public static final int ERROR_BLUETOOTH_DISABLED2 = -14;
	public static final int ERROR_CANCELING = -15;
	public static final int ERROR_CANCEL_BUSY = -16;
	public static final int ERROR_GENERIC = -100;

	private static final String TAG = "BluetoothCommManager";
	private static BluetoothCommManager instance;
	private static Context appContext;
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	/**
	 * Upper bound on retries before the failure is reported.
	 */
	private static final int RETRY_LIMIT = 3;
	private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
	private static final String BLUETOOTH_SERVICE = "bluetooth";
	private static final String PARAMS_FILE_PATH = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";
	public static final int STATUS_CONNECTED = 2;
	private static final byte FRAME_TYPE_DATA = 3;

	private static final byte FRAME_TYPE_CONTROL = 23;
	private static final int STEP_IDLE = 0;
	private static final int STEP_SEARCH = 1;
	private static final int STEP_CONNECT = 2;
	private static final int STEP_PAIR = 3;
	private static final int STEP_OPEN = 4;
	private static final int STEP_CONFIRM = 5;
	private static final int STEP_DONE = 6;
	/**
	 * STEP_READY shares the value 1 with STEP_SEARCH, so it cannot be compared against the same
	 * step variable without ambiguity.
	 */
	private static final int STEP_READY = 1;
	private static final byte FRAME_TYPE_RESPONSE = 2;
	public static final int STATUS_FAILED = -1;
	private static final int RESULT_OK = 1;
	public static final int STATUS_TIMEOUT = -2;
	public static final int STATUS_CANCELLED = -3;
	/**
	 * This shares the value -4 with ERROR_BLUETOOTH_DISABLED. A caller that gets -4 cannot tell
	 * the two apart by the number alone.
	 */
	public static final int ERROR_FILE_NOT_FOUND = -4;
	public static final int STATUS_INVALID = -5;
	/**
	 * The values -11 to -14 are also used by ERROR_PAIR_FAILED through ERROR_BLUETOOTH_DISABLED2,
	 * so the meaning of a code depends on which call returned it.
	 */
	public static final int STATUS_NO_DEVICE = -11;
	public static final int ERROR_NOT_CONNECTED = -12;
	public static final int ERROR_ABORTED = -13;
	public static final int ERROR_CANCEL_FAILED = -14;

	public static final int MODE_SERIAL = 1;
	public static final int OPTION_ELEVEN = 11;
	public static final int OPTION_TWELVE = 12;
	public static final int MODE_NONE2 = 0;
	public static final int COMM_MODE_MASTERSLAVE = 1;
	public static final int MODE_DOUBLE = 2;
	public static final int LEVEL_THREE = 3;
	public static final int LEVEL_FOUR = 4;
	public static final int LEVEL_FIVE = 5;
	public static final int LEVEL_SIX = 6;
	public static final int LEVEL_SEVEN = 7;
	public static final int DEFAULT_TIMEOUT_SECONDS = 50;
	public static final int RESULT_NONE = -1;
	public static final int RESULT_NOT_FOUND = -2;
	public static final int RESULT_DENIED = -3;
	private static String VERSION = "1.5.18.0313";
	
	/**
	 * This is static and shared by all users of the class. It is opened by the disconnect
	 * receiver, so close() can block until the link really drops.
	 */
	private static ConditionVariable closeDeviceCondition = new ConditionVariable();
	/**
	 * This is the standard Serial Port Profile UUID, which an RFCOMM socket uses to reach the
	 * remote serial service.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Static, like aclReceiver, so the receiver is registered once per process and not once per
	 * instance.
	 */
	private static boolean connectReceiverRegistered = false;
	private static boolean ready = false;
	private static Handler callbackHandler = null;
	private static boolean closing = false;
	private static BluetoothDevice connectedDevice = null;
	private static boolean testMode = false;
	private static short connectedRfMethod = -1;
	private static short connectedNeedPair = -1;
	private static short connectedSleepTime = -1;
	private static boolean noDelay = false;
	private static int openFailedCount = 0;

	private static boolean aclDisconnected = false;
	// Forwards disconnect events of the last connected device to the callback handler.
	private static BroadcastReceiver aclReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothLog.e(TAG,"receive disconnect state change broadcast:" + intent.getAction());
			BluetoothDevice btDeviceCmp =(BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (btDeviceCmp == null) {
				BluetoothLog.d(TAG, "device is null");
			} else {
				BluetoothLog.e(TAG, "BluetoothDevice="+ btDeviceCmp);
				BluetoothLog.e(TAG, "btDeviceCmp="+ String.valueOf(BluetoothCommManager.connectedDevice));
				// Only connectedDevice's events are forwarded; a broadcast for any other device is
				// logged and dropped. This line assumes connectedDevice was set before the
				// receiver was registered, because a null field here throws on the first device
				// event.
				if (!(BluetoothCommManager.connectedDevice.equals(btDeviceCmp))) {
					BluetoothLog.e(TAG, "BluetoothDevice is not equal last,exit");
				} else {
					BluetoothLog.d(TAG, "BluetoothDevice equal last,coutinue...");
					if (intent.getAction().equals(ACTION_CONNECTION_STATE_CHANGED)) {
						int state = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", BluetoothAdapter.ERROR);
						BluetoothLog.d(TAG, "ACTION_CONNECTION_STATE_CHANGED state =" + state);
						switch (state) {
							case BluetoothAdapter.STATE_CONNECTED:
								BluetoothLog.e(TAG, "STATE_CONNECTED");
								break;
							case BluetoothAdapter.STATE_CONNECTING:
								BluetoothLog.e(TAG, "STATE_CONNECTING");
								break;
							case BluetoothAdapter.STATE_DISCONNECTED:
								BluetoothLog.e(TAG, "disconnect state change--STATE_DISCONNECTED");
								if (BluetoothCommManager.callbackHandler != null) {
									// The message goes to callbackHandler's own looper, so the
									// callback runs on that thread and not on the broadcast
									// thread.
									Message message = BluetoothCommManager.callbackHandler.obtainMessage();
									message.arg1 = 20;
									message.obj = null;
									message.sendToTarget();
								}
								break;
							case BluetoothAdapter.STATE_DISCONNECTING:
								BluetoothLog.e(TAG, "STATE_DISCONNECTING");
								break;
						}
					}

			          // The ACL check is a separate if rather than an else of the connection-state
			          // check, because an intent carries one action and at most one branch runs.
			          // Both branches post the same disconnect notice (arg1 = 20, no obj).
			          if (intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
			          {
			    		  BluetoothLog.d(TAG, "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
			            if (BluetoothCommManager.callbackHandler != null) {
			              Message message = BluetoothCommManager.callbackHandler.obtainMessage();
			              message.arg1 = 20;
			              message.obj = null;
			              message.sendToTarget();
			            }
			            // closeDeviceCondition is opened only while closing is set, so a drop of
			            // the link during a normal session never releases a waiter on close.
			            if (closing && closeDeviceCondition != null)
			            {
			              BluetoothLog.d(TAG, "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
			              BluetoothCommManager.closeDeviceCondition.open();
			            }
			          }
				}
			}
		}
	};

	private BluetoothAdapter bluetoothAdapter;

	private SetupConnectionThread setupThread;

	private ExchangeThread connectThread;

	private int status;

	private boolean initialized = false;

	private Lock stateLock = null;

	private Lock dataLock = null;

	private boolean opened = false;
	
	private boolean reconnecting = false;
	private boolean isSending = false;
	private boolean setupSuccess = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private ConditionVariable connectCondition2 = null;
	private int cancelRetryCount = 0;
	private int receiveRetries = 0;
	/**
	 * Milliseconds to wait for a frame acknowledgement before a retry.
	 */
	private long ackTimeout = 1000;
	/**
	 * Milliseconds allowed for a connection attempt.
	 */
	private long connectTimeoutMs = 5000;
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
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short pairPolicy = -1;
	private short pairResult = -1;
	private ControlThread ctrlThread = null;
	private UnpackDataThread unpackThread = null;
	private Handler dataHandler = null;
	private ConditionVariable closeCondition = null;
	private CommParam connectParams = null;
	private int retryCount2 = 0;
	private int ackRetryCount = 0;
	private ConditionVariable closeSignal = null;
	private BtSession pendingFrame = null;
	/**
	 * 75536 lies above the 16-bit range of the two frame-number bytes (0..65535), so the first
	 * frame received or acknowledged can never equal this start value.
	 */
	private int lastRecvFrameNum = 75536;
	/**
	 * Same out-of-range start as lastRecvFrameNum, so no real frame number matches before the
	 * first acknowledgement.
	 */
	private int lastAckedFrameNum = 75536;
	/**
	 * PIN offered when the device asks for pairing with a code.
	 */
	private String pinCode = "0000";
	private boolean busy = false;
	private boolean defaultNeedSetPin = false;
	private String macAddress = null;
	private boolean running = false;
	private int errorCount = 0;
	private boolean closingFlag = false;
	private Timer ackTimer = null;
	private Timer connectTimer = null;
	private long exchangeStartTime = 0;
	private int commMode = -1;

	private final int MODE_NONE = 0;

	private final int MODE_DEFAULT = 1;

	private boolean discovering;
	private boolean connected;
	private BluetoothDevice remoteDevice = null;
	private int bondAttempts = 0;
	private int frameCount = 0;
	private boolean timeoutFlag;
	private Timer scanTimeoutTimer;
	private Set<BluetoothDevice> bondedDevices = null;
	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	private PacketParser frameAssembler = null;
	private byte frameLrc = 0;
	private Object parseLock = new Object();
	private Object receiveLock = new Object();
	private boolean downloadAborted = true;
	private boolean userBreak = false;
	private boolean pairing = false;
	private int lastError = -1;
	private BaseExchangeManager.DiscoveryCallback discoveryCallback = null;
	private Map<String, String> discoveredDevices = null;
	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private Context searchContext = null;
	private ConnectState searchState = ConnectState.NOTSTART;
	private BluetoothAdapter bluetoothAdapter2 = null;
	private AdapterHandler adapterHandler = new AdapterHandler(
			Looper.getMainLooper());
	private Object adapterLock = new Object();
	private DiscoveryHandler handler = new DiscoveryHandler(
			Looper.getMainLooper());
	private Object searchLock = new Object();



	private final int BUFFER_SIZE_LARGE = 4096;
	private final int BUFFER_SIZE_SMALL = 2048;
	private final int STATUS_OK = 0;
	private final int STATUS_FAIL = 1;
	private int frameIndex = 0;
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	private ConditionVariable downloadCondition = new ConditionVariable();
	private byte[] downloadReply = new byte[512];
	private int downloadLength = 0;
	private boolean downloading = false;
	private boolean downloadReceived = false;
	private DownloadCallback activeListener = null;
	private DownloadCallback listener = null;
	private int fileSize = 0;
	private int recvCount = 0;
	private boolean unsPack;
	private int currentFrame = 0;
	private int totalFrames = 0;
	private boolean downloadCancelled = false;
	private boolean clearDeviceBuffer = false;
	private byte[] endFrame = { (byte) 0x60, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55 };
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private short downloadFrameNo;
	private int downloadOffset;
	private AudioListener commCallback;
	private String calibrateMessage;
	private double calibrateProgress;
	private double calibrateTotal;
	private CommParam currentParam;
	private boolean calibrating;
	private boolean calibrateStopped;

	public static final int BLUETOOTHMANAGER_FLAG = 1;
	public static final int CODE_ERROR = -12;
	public static final int CODE_FAILURE = -100;
	public static final int CODE_OK = 1;
	public static final int ERROR_CANCEL_SEARCHING_FAILED = -13;
	public static final int ERROR_CODE_11 = -11;
	public static final int ERROR_CODE_13 = -13;
	public static final int ERROR_CODE_MINUS_12 = -12;
	public static final int ERROR_CREATE_RFCOMM = -14;
	public static final int ERROR_HAS_BEEN_CONNECTED = -15;
	public static final int ERROR_INVALID_ADDRESS = -12;
	public static final int ERROR_MINUS_11 = -11;
	public static final int ERROR_MINUS_13 = -13;
	public static final int ERROR_REMOTE_FEEDBACK_TIMEOUT = -16;

	private int reconnectCount;
	private static boolean closeNoWaitAclDisconnectBroadcast=false;
	private boolean openWithPara;

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (searchState == ConnectState.START
					&& BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothLog.d(TAG, "find Device:" + device.getName()
						+ ",address:" + device.getAddress());

				if (Build.VERSION.SDK_INT >= 18) {
					BluetoothLog.d(TAG, " api level>=18,level=:"
							+ Build.VERSION.SDK_INT);
					int type = device.getType();
					BluetoothLog.d(TAG, " device type:" + type);
					if (type == BluetoothDevice.DEVICE_TYPE_DUAL
							|| type == BluetoothDevice.DEVICE_TYPE_CLASSIC
							|| type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
						if (discoveredDevices.containsKey(device.getName())) {
							BluetoothLog.e(TAG,
									"Repeat find Device:" + device.getName());
						} else {
							if (discoveryCallback != null) {
								ReportItem re = new ReportItem();
								re.setType(BaseExchangeManager.ChannelType.BLUETOOTH);
								re.setName(device.getName());
								re.setAddress(device.getAddress());
								// 查询device是否已经绑定;
								if (bondedDevices != null) {
									if (bondedDevices.contains(device)) {
										// device is binded
										re.setBonded(true);
										BluetoothLog.d(TAG,
												"this device paired");
									} else {
										// no binded
										re.setBonded(false);
										BluetoothLog.d(TAG,
												"this device not paired");
									}
								} else {
									BluetoothLog.d(TAG, "bondedDevices=null");
								}
								discoveryCallback.onDeviceFound(re);
								// Store device
								discoveredDevices.put(device.getName(),
										device.getAddress());
							}
						}
					} else {
						BluetoothLog.d(TAG, "isTestMode=" + testMode);
						if (testMode) {
							String name = "";
							name += device.getName();
							name += "-LE-4.0";
							BluetoothLog.d(TAG, "find Device:" + name
									+ ",address:" + device.getAddress());
							if (discoveredDevices.containsKey(name)) {
								BluetoothLog.e(TAG,
										"Repeat find Device:" + name);
							} else {
								if (discoveryCallback != null) {
									ReportItem re = new ReportItem();
									re.setType(BaseExchangeManager.ChannelType.BLUETOOTH);
									re.setName(name);
									re.setAddress(device.getAddress());
									// 查询device是否已经绑定;
									if (bondedDevices != null) {
										if (bondedDevices.contains(device)) {
											// device is binded
											re.setBonded(true);
											BluetoothLog.d(TAG,
													"this device paired");
										} else {
											// no binded
											re.setBonded(false);
											BluetoothLog.d(TAG,
													"this device not paired");
										}
									} else {
										BluetoothLog.d(TAG,
												"bondedDevices=null");
									}
									discoveryCallback.onDeviceFound(re);
									// Store device
									discoveredDevices.put(name,
											device.getAddress());
								}
							}
						}
					}
				} else {
					BluetoothLog.d(TAG,
							" api level<18,level=:" + Build.VERSION.SDK_INT);
					if (discoveredDevices.containsKey(device.getName())) {
						BluetoothLog.e(TAG,
								"Repeat find Device:" + device.getName());
					} else {
						if (discoveryCallback != null) {
							ReportItem re = new ReportItem();
							re.setType(BaseExchangeManager.ChannelType.BLUETOOTH);
							re.setName(device.getName());
							re.setAddress(device.getAddress());
							// 查询device是否已经绑定;
							if (bondedDevices != null) {
								if (bondedDevices.contains(device)) {
									// device is binded
									re.setBonded(true);
									BluetoothLog.d(TAG, "this device paired");
								} else {
									// no binded
									re.setBonded(false);
									BluetoothLog.d(TAG, "this device not paired");
								}
							} else {
								BluetoothLog.d(TAG, "bondedDevices=null");
							}
							discoveryCallback.onDeviceFound(re);
							// Store device
							discoveredDevices.put(device.getName(),
									device.getAddress());
						}
					}
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				BluetoothLog.e(TAG, "start search!");
				searchState = ConnectState.START;
			} else if (searchState == ConnectState.START
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED
							.equals(action)) {
				BluetoothLog.e(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
				searchState = ConnectState.NOTSTART;
				if (discoveryCallback != null) {
					if (!opening) {
						BluetoothLog.e(TAG, "complete search!");
						discoveryCallback.onSearchComplete();
						opening = true;
					}
				}
				if (searchContext == null) {
					BluetoothLog
							.e(TAG,
									"BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
					try {
						searchContext.unregisterReceiver(discoveryReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLog
								.d(TAG, "Receiver not registered--6--");
					} catch (Exception ex) {
						BluetoothLog.d(TAG, "--unknown Exception catched--8--");
					}
				}
			}
		}
	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					BluetoothLog.e(TAG, "STATE_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					BluetoothLog.e(TAG, "STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					BluetoothLog.e(TAG, "STATE_ON");
					bluetoothEnabled = true;
					enableCondition.open();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothLog.e(TAG, "STATE_TURNING_ON");
					break;
				}
			}
		}
	};

	private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothLog.e(TAG, "receive PairingRequest Broadcast:"
					+ intent.getAction());

			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null) {
				BluetoothLog.d(TAG, "device is null");
				return;
			}

			BluetoothLog.e(TAG, "BluetoothDevice=" + device);
			BluetoothLog.e(TAG, "btDeviceCmp="
					+ String.valueOf(connectedDevice));
			if (!connectedDevice.equals(device)) {
				BluetoothLog.e(TAG, "BluetoothDevice is not equal last,exit");
				return;
			} else {
				BluetoothLog.d(TAG,
						"BluetoothDevice equal last,coutinue...");
			}

			if (intent.getAction()
					.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				BluetoothLog.d(TAG, "PairingRequest");
				pairing = true;
				int pairingType = intent.getIntExtra(
						BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
				BluetoothLog.d(TAG, "Pair type=" + pairingType);
				try {
					if (busy) {// 用户设置过pin码
						String needSetPin = pinCode;

						BluetoothLog.d(TAG,
								"needSetpin=true--user ready setpin");
						if (pairingType == 0) {
							boolean setPin = BondUtils.setPin(device.getClass(),
									device, needSetPin);
							if (!setPin) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPin fail");
							}
						}
						else if (pairingType == 1) {
							boolean setPasskey = BondUtils
									.setPasskey(device.getClass(), device, needSetPin);
							if (!setPasskey) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPasskey fail");
							}
						} else if (pairingType == 2) {
							boolean confirm = BondUtils.setPairingConfirmation(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 3) {
							boolean confirm = BondUtils.setPairingConfirmation(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 4) {
							// nothing to set for this variant
						} else if (pairingType == 5) {
							boolean success = BondUtils.setRemoteOutOfBandData(device.getClass(),device, needSetPin);
							if (!success) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setRemoteOutOfBandData fail");
							}
						} else {
							// Incorrect pairing type received
							BluetoothLog
									.e(TAG, "Incorrect pairing type received");
						}

					}
					// 默认的pin码为设备名称的最后4位
					else if (defaultNeedSetPin) {
						String needSetPin = null;
						needSetPin = device.getName().substring(
								device.getName().length() - 4);
						BluetoothLog.d(TAG,
								"defaultNeedSetpin=true--ready setpin");

						if (pairingType == 0) {
							boolean setPin = BondUtils.setPin(device.getClass(),
									device, needSetPin);
							if (!setPin) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPin fail");
							}
						}
						else if (pairingType == 1) {
							boolean setPasskey = BondUtils
									.setPasskey(device.getClass(), device, needSetPin);
							if (!setPasskey) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPasskey fail");
							}
						} else if (pairingType == 2) {
							boolean confirm = BondUtils.setPairingConfirmation(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 3) {
							boolean confirm = BondUtils.setPairingConfirmation(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 4) {
							// nothing to set for this variant
						} else if (pairingType == 5) {
							boolean success = BondUtils.setRemoteOutOfBandData(device.getClass(),
									device, needSetPin);
							if (!success) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setRemoteOutOfBandData fail");
							}
						} else {
							// Incorrect pairing type received
							BluetoothLog
									.e(TAG, "Incorrect pairing type received");
						}
					} else {
						// no need to setPin;
						BluetoothLog
								.d(TAG, "defaultNeedSetpin=false--not setpin");
					}
				} catch (Exception e) {
					BluetoothLog
							.d(TAG, "PAIRING failed");
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(
					BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

				BluetoothLog
						.d(TAG,
								"ACTION_BOND_STATE_CHANGED--device.getBondState()="
										+ device.getBondState());
				int finishBind = device.getBondState();
				switch (finishBind) {
				case BluetoothDevice.BOND_NONE:
					BluetoothLog.d(TAG, "BOND_NONE--no bonded");
					frameCount = BluetoothDevice.BOND_NONE;
					if (userBreak) {
						BluetoothLog
								.d(TAG,
										"BOND_NONE--no bonded--isBreakOpenProcess="
												+ userBreak);
						if (pairCondition != null) {
							pairCondition.open();
							BluetoothLog.d(TAG,
									"BOND_NONE--mSetupBondCondition.open");
						}

					} else {
						// 配对失败时等待1秒调用系统绑定;
						BluetoothLog
								.d(TAG,
										"BOND_NONE--no bonded--isBreakOpenProcess="
												+ userBreak);
						try {

							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						BluetoothLog.d(TAG,
								"BOND_NONE--no bonded--pairing=" + pairing);
						if (!pairing) {
							BluetoothLog.d(
									TAG,
									"BOND_NONE--no bonded--creatBondCount="
											+ bondAttempts);
							if (bondAttempts < 6) {

								try {
									BluetoothLog.d(TAG,
											"BOND_NONE--no bonded--createBond again...");
									bondAttempts++;
									boolean creatB = BondUtils.createBond(
											remoteDevice.getClass(),
											remoteDevice);
									if (!creatB) {
										BluetoothLog
												.e(TAG,
														"ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
									}
								} catch (Exception e) {
									e.printStackTrace();
									BluetoothLog
											.e(TAG,
													"BOND_NONE--no bonded--ClsUtils.createBond Exception e");
								}
							} else {
								if (pairCondition != null) {
									pairCondition.open();
									BluetoothLog
											.d(TAG,
													"BOND_NONE--mSetupBondCondition.open");
								}
							}
						} else {
							BluetoothLog
									.d(TAG,
											"BOND_NONE--no bonded--pairing, no createBond again");
							if (pairCondition != null) {
								pairCondition.open();
								BluetoothLog
										.d(TAG,
												"BOND_NONE--mSetupBondCondition.open");
							}
						}
					}

					break;
				case BluetoothDevice.BOND_BONDING:
					BluetoothLog.d(TAG,
							"BOND_BONDING--is bonding......");
					frameCount = BluetoothDevice.BOND_BONDING;
					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLog.d(TAG, "BOND_BONDED--finish bonding");
					frameCount = BluetoothDevice.BOND_BONDED;
					if (pairCondition != null) {
						pairCondition.open();
						BluetoothLog.d(TAG,
								"BOND_BONDED--mSetupBondCondition.open");
					}
					break;
				}
			}
		}
	};

	private BluetoothCommManager(Context appContext) {

		Log.w(TAG, "BluetoothManager version=" + VERSION);

		this.appContext = appContext;
		stateLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		closeCondition = new ConditionVariable();
		connectCondition2 = new ConditionVariable();
		bluetoothEnabled = false;
		opened = false;
		reconnecting = false;

		frameState = FrameState.STX;
		receiveBuffer.clear();
		frameBuffer.clear();
		frameLrc = 0;
		connectParams = new ConfigLoader<CommParam>("bluetooth")
				.load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

		BluetoothLog.d(TAG, "phone model=" + Build.MODEL + ",rfCommMethod="
				+ connectParams.getRfCommMethod() + ",SleepTime=" + connectParams.getSleepTime()
				+ ",needPair=" + connectParams.getNeedPair());

		closeSignal = new ConditionVariable();

		try {
			// initial frame number from a fixed-seed generator
			byte framNum = (byte) (new Random(256).nextInt() % 256);
			BluetoothLog.d(TAG, "creator fun--framNum =" + framNum);
			FrameCodec.configure(BUFFER_SIZE_SMALL, (short) framNum, (short) 0,
					(byte) 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// the default adapter is fetched on the main looper
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
		} else {
			synchronized (adapterLock) {
				adapterHandler.obtainMessage(1).sendToTarget();
				try {
					adapterLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the library version string, despite its name.
	 */
	public static String cancel4() {
		return VERSION;
	}

	public static short getConnectedRfMethod() {
		return connectedRfMethod;
	}

	public static short getDefaultParamThird() {
		return connectedNeedPair;
	}

	public static short getDefaultParamSecond() {
		return connectedSleepTime;
	}

	public static void setOpenFailedCount(int openFailedCount) {
		BluetoothCommManager.openFailedCount = openFailedCount;
	}

	public static int getOpenFailedCount() {
		return openFailedCount;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	/**
	 * 设置测试用的蓝牙参数，para选择一组needPair/RfCommMethodNum/SleepTime组合
	 */
	public static void setTestBluetoothParameter(boolean testMode, short para) {
		BluetoothLog.d("BluetoothCommManager","setTestBluetoothParameter:testMode="+testMode+",para="+(int) para);
		BluetoothCommManager.testMode = testMode;
		if (BluetoothCommManager.testMode) {
			switch (para) {
			case 0:
				BluetoothCommManager.testMode = false;
				break;
			case 1:
				connectedNeedPair = 0;
				connectedRfMethod = 3;
				connectedSleepTime = 3000;
				break;
			case 2:
				connectedNeedPair = 0;
				connectedRfMethod = 3;
				connectedSleepTime = 1000;
				break;
			case 3:
				connectedNeedPair = 1;
				connectedRfMethod = 3;
				connectedSleepTime = 3000;
				break;
			case 4:
				connectedNeedPair = 1;
				connectedRfMethod = 3;
				connectedSleepTime = 1000;
				break;
			case 5:
				connectedNeedPair = 0;
				connectedRfMethod = 1;
				connectedSleepTime = 3000;
				break;
			case 6:
				connectedNeedPair = 0;
				connectedRfMethod = 1;
				connectedSleepTime = 1000;
				break;
			case 7:
				connectedNeedPair = 1;
				connectedRfMethod = 1;
				connectedSleepTime = 3000;
				break;
			case 8:
				connectedNeedPair = 1;
				connectedRfMethod = 1;
				connectedSleepTime = 1000;
				break;
			case 9:
				connectedNeedPair = 0;
				connectedRfMethod = 2;
				connectedSleepTime = 3000;
				break;
			case 10:
				connectedNeedPair = 0;
				connectedRfMethod = 2;
				connectedSleepTime = 1000;
				break;
			case 11:
				connectedNeedPair = 1;
				connectedRfMethod = 2;
				connectedSleepTime = 3000;
				break;
			case 12:
				connectedNeedPair = 1;
				connectedRfMethod = 2;
				connectedSleepTime = 1000;
				break;
			case 13: {
				BluetoothCommManager.testMode = false;
				noDelay = true;
				BluetoothLog.d("BluetoothCommManager","setTestBluetoothParameter--user set no delay");
				break;
			}
			default:
				BluetoothCommManager.testMode = false;
				break;
			}
			BluetoothLog.d("BluetoothCommManager","user set btParameter:needPair="+(int) connectedNeedPair+",RfCommMethodNum="+(int) connectedRfMethod+",SleepTime="+(int) connectedSleepTime);
		}
	}

	public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
		BluetoothLog.d("BluetoothCommManager","setCloseNoWaitAclDisconnectBroadcast--enable="+enable);
		BluetoothCommManager.closeNoWaitAclDisconnectBroadcast = enable;
	}

	/**
	 * These accessors read and write reconnectCount even though they are named as state accessors.
	 */
	private int getDeviceState() {
		return reconnectCount;
	}

	private void notifyState(int s) {
		reconnectCount=s;
	}

	@Override
	synchronized public ArrayList<ReportItem> getPackets()  {
		BluetoothLog.d("BluetoothCommManager","getBondedDevices() begin!");

		if (appContext==null)
		{
			BluetoothLog.d("BluetoothCommManager","ctx==null");
			return null;
		}

		if(!bluetoothAdapter2.isEnabled()){
			BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
			
			HandlerThread bluetoothOPTh=new HandlerThread("getBondedDevices-BluetoothOPThread");
			bluetoothOPTh.start();
			Handler bluetoothOPTHandler = new  Handler( bluetoothOPTh.getLooper());
			
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try
			{
				appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, bluetoothOPTHandler);
			}
			catch(IllegalStateException e){			
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","getBondedDevices-IllegalStateException--4-1-");
				bluetoothOPTh.quit();
				return null;
			}
			catch(Exception e){			
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--1--");
				bluetoothOPTh.quit();
				return null;
			}

			if(!bluetoothAdapter2.enable()){
				BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");
				try{
					appContext.unregisterReceiver(stateReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
				}catch(Exception e){			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--3--");
				}
				bluetoothOPTh.quit();
				return null;
			}
			//等待蓝牙打开，最多10秒
			enableCondition.block(10 *  1000);
			enableCondition.close();
			
			bluetoothOPTh.quit();
						
			try{
				appContext.unregisterReceiver(stateReceiver);
			}catch(IllegalArgumentException e){
				BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
			}catch(Exception e){			
				BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--4--");
			}
			
			if(!bluetoothEnabled)
				return null;
		}
		ArrayList<ReportItem> bondedDeviceNamesAdds=new ArrayList<ReportItem>(); 
		// A null result is reported as null, not as an empty list, so callers can tell a system
		// failure apart from having no paired devices.
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter2.getBondedDevices();
		if(bondedDevices!=null)
		{
			for (BluetoothDevice bd :bondedDevices  ) {	
				BluetoothLog.d("BluetoothCommManager","bondedDevice:name="+bd.getName()+",address="+bd.getAddress());
				ReportItem bondedDevice=new ReportItem();
				bondedDevice.setName(bd.getName());
				bondedDevice.setAddress(bd.getAddress());
				bondedDevice.setBonded(true);
				bondedDevice.setType(ChannelType.BLUETOOTH);
				bondedDeviceNamesAdds.add(bondedDevice);

			}
		}
		else
		{
			BluetoothLog.d("BluetoothCommManager","system method getBondedDevices() return is null");
			return null;
		}
		return bondedDeviceNamesAdds;
	}

	private void setContext(Context ctx) {
		appContext = ctx;
	}

	private Context getContext() {
		return appContext;	
	}

	/**
	 * 获得BluetoothCommManager实例；上下文变化时会更新保存的上下文
	 * 
	 * @param ctx
	 *            上下文环境。
	 * @return 实例对象.
	 */
	synchronized static public BluetoothCommManager getInstance2(Context ctx) {
		BluetoothLog.d("BluetoothCommManager","getInstance(Context ctx) begin!Context="+ctx);

		Log.w("BluetoothCommManager","BluetoothManager version="+VERSION);
		if(instance==null)
		{
			BluetoothLog.d("BluetoothCommManager","mBtCommManager == null, creat a new mBtCommManager!");
			instance=new BluetoothCommManager(ctx);
			
		}		
		else if (ctx!=instance.getContext())
		{
			BluetoothLog.d("BluetoothCommManager","context is not equal last, refresh it!");
			
			BluetoothLog.d("BluetoothCommManager","getInstance()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
			// Receivers registered through the old context must be unregistered with that same
			// context, so this runs before appContext is replaced.
			if(connectReceiverRegistered && aclReceiver!= null)
			{
				BluetoothLog.d("BluetoothCommManager","unregister aclReceiver Receiver");
				try{
					appContext.unregisterReceiver(aclReceiver);
					connectReceiverRegistered = false;
				}catch(IllegalArgumentException e){
					BluetoothLog.d("BluetoothCommManager","Receiver not registered--1--");
				}catch(Exception e){			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--1--");
				}
			}
			
			instance.setContext(ctx);
		}
		
		return instance;
	}

	/**
	 * 当确定上下文没有发生变化时,使用此方法获得实例。
	 * 
	 * @return 实例对象，未创建时为null
	 */
	static public BluetoothCommManager getDefaultInstance() {
		BluetoothLog.d("BluetoothCommManager","getInstance() begin!");

		Log.w("BluetoothCommManager","BluetoothManager version="+VERSION);
		if (instance==null)
		{
			return null;
		}
		return instance;
	}

	/**
	 * Enables Bluetooth if needed, registers for discovery broadcasts and starts a scan that the
	 * timer stops after timeout ms. Holds the instance lock for up to about 10 s while waiting for
	 * Bluetooth to turn on.
	 */
	synchronized public int connect(DiscoveryCallback dscb, long timeout,Context cnt) {
		Log.d("BluetoothCommManager","startDiscovery() begin");
	
		// Return codes: -4 bad arguments, -1 no adapter, -2 Bluetooth could not be enabled, -3
		// receiver or discovery start failed, 0 scan started.
		if ((cnt == null) || (dscb == null)) {
			Log.e("BluetoothCommManager","startDiscovery--ctx==null||dsl==null");
			return -4;
		} else {
			// Any earlier search is torn down first so its receiver is not left registered on the
			// old searchContext.
			if (searchState != ConnectState.NOTSTART) {
				searchState = ConnectState.NOTSTART;
	
				if (searchContext == null) {
					BluetoothLog.e("BluetoothCommManager","startDiscovery()-1-sSearchDeviceContext==null");
				} else {
					try {
						searchContext.unregisterReceiver(discoveryReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.d("BluetoothCommManager","Receiver not registered--2--");
					} catch (Exception e) {			
						BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--2--");
					}
				}
			}
	
			searchContext = cnt;
			discoveryCallback = dscb;
			discoveredDevices = new HashMap<String, String>();
			opening=false;
			//open bluetooth
			if(bluetoothAdapter2 != null){
				if(!bluetoothAdapter2.isEnabled()){
					
					 BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
					HandlerThread bluetoothOPTh=new HandlerThread("BluetoothOPThread");
					bluetoothOPTh.start();
					Handler bluetoothOPTHandler = new  Handler( bluetoothOPTh.getLooper());
					
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					try
					{
						// State broadcasts are delivered on the helper thread's looper, not the
						// caller's. The caller blocks on enableCondition below, so delivering on
						// its own thread could keep the wait from ever being released.
						searchContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, bluetoothOPTHandler);
					}
					catch(IllegalStateException e){			
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager","startDiscovery-IllegalStateException--4-1-");
						bluetoothOPTh.quit();
						return -3;
					}
					catch(Exception e){			
						BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--1--");
						bluetoothOPTh.quit();
						return -3;
					}

					if(!bluetoothAdapter2.enable()){
						BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");
						try{
							searchContext.unregisterReceiver(stateReceiver);
						}catch(IllegalArgumentException e){
							BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
						}catch(Exception e){			
							BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--3--");
						}
						bluetoothOPTh.quit();
						return -2;
					}
					//等待蓝牙打开，最多10秒
					enableCondition.block(10 *  1000);
					enableCondition.close();
					bluetoothOPTh.quit();
					
					try{
						searchContext.unregisterReceiver(stateReceiver);
					}catch(IllegalArgumentException e){
						BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
					}catch(Exception e){			
						BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--4--");
					}
					if(!bluetoothEnabled)
						return -2;
				}
				
				bondedDevices = bluetoothAdapter2.getBondedDevices();
				// Only logs the paired devices. getBondedDevices can return null, for example when
				// the adapter turns off; this loop has no null check, unlike the one in
				// getPackets.
				for (BluetoothDevice bd :bondedDevices  ) {	
					BluetoothLog.d("BluetoothCommManager","bondedDevice:name="+bd.getName()+",address="+bd.getAddress());
				}
				
				// A scan already in progress, possibly started outside this class, is cancelled so
				// the new scan starts fresh.
				if(bluetoothAdapter2.isDiscovering()){
					BluetoothLog.e("BluetoothCommManager","startDiscovery()--is discovering, cancelDisCovery");
					bluetoothAdapter2.cancelDiscovery();				
				}
	
				// Removes any earlier registration first so the registrations below do not stack
				// on the same receiver.
				try {
					searchContext.unregisterReceiver(discoveryReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.d("BluetoothCommManager","Receiver not registered--3--");
				} catch (Exception e) {			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--5--");
				}
	
				// One receiver is registered three times with three filters. A single
				// unregisterReceiver call removes all three registrations.
				try{
					searchContext.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
					searchContext.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
					searchContext.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}catch(IllegalStateException e){
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","startDiscovery-IllegalStateException--4-2-");
					return -3;
	
				}catch(Exception e){
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--2--");
					return -3;
				}
	
				try {
					// Short pause after registering the receivers and before discovery starts.
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BluetoothLog.d("BluetoothCommManager","Scanning timeout="+timeout);
				//超时后自动停止搜索
				if( scanTimeoutTimer != null)
				{
					BluetoothLog.d("BluetoothCommManager","cancel mScanTimeoutTimer--1");
					scanTimeoutTimer.cancel();
					scanTimeoutTimer = null;
				}
				scanTimeoutTimer = new Timer();
				// The timeout is in milliseconds and is armed before startDiscovery, so a failed
				// start still leaves a pending stop. A previous timer is cancelled first so only
				// one stop is ever pending.
				scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
				if(!bluetoothAdapter2.startDiscovery()){
					BluetoothLog.e("BluetoothCommManager","mBluetoothAdapter.startDiscovery() failed");
					if (searchContext == null) {
						BluetoothLog.e("BluetoothCommManager","startDiscovery()-2-sSearchDeviceContext==null");
					} else {					
						try{
							searchContext.unregisterReceiver(discoveryReceiver);
						}catch(IllegalArgumentException e){
							BluetoothLog.d("BluetoothCommManager","Receiver not registered--4--");
						}catch(Exception e){			
							BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--6--");
						}
					}
					return -3;
				}
				return 0;
	
			} else {
				return -1;
			}
		}
	}

    private class ScanTimeoutTask extends TimerTask{	
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager","ScanTimeoutTask--run()");			
			// Runs on the Timer thread; stopDiscovery2 is synchronized, so it waits for any
			// connect call still in progress on this instance.
			stopDiscovery2();
		}
    }

	synchronized public void stopDiscovery2(){
		BluetoothLog.d("BluetoothCommManager","stopDiscovery()--begin--");
				
		BluetoothLog.d("BluetoothCommManager","sSearchState="+searchState);
		// The teardown runs only while a search is active; searchState is reset before the
		// receiver is removed, so a second call skips straight to the notification.
		if (searchState != ConnectState.NOTSTART) {
			if ((bluetoothAdapter2 != null)&&(bluetoothAdapter2.isDiscovering()))
			{
				BluetoothLog.e("BluetoothCommManager","stopDiscovery()--is discovering, cancelDisCovery");
				bluetoothAdapter2.cancelDiscovery();
			}
	
			searchState = ConnectState.NOTSTART;
	
			if (searchContext == null) {
				BluetoothLog.e("BluetoothCommManager","stopDiscovery()--sSearchDeviceContext==null");
			} else {				
				try{
					searchContext.unregisterReceiver(discoveryReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.d("BluetoothCommManager","Receiver not registered--5--");
				}catch(Exception e){			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--7--");
				}
			}
		}
		//通知搜索结束
		handler.obtainMessage(1).sendToTarget();	
	}

	public synchronized int open(String identifiers,
			CommParam commParam) {
		// Every return path below must release stateLock. Each early return unlocks explicitly
		// because there is no finally block.
		this.stateLock.lock();
		// A second open while already opened is a no-op that returns 0.
		if (this.opened) {
			this.stateLock.unlock();
			return 0;
		}
		BluetoothLog.debug(TAG,
				"tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		BluetoothLog.debug(TAG, "mac=" + identifiers);
		BluetoothLog.debug(TAG, "commMode = MODE_MASTERSLAVE");

		this.opening = true;
		BaseExchangeManager.prepareOpen();
		this.macAddress = identifiers;
		this.running = false;
		this.retryCount2 = 0;
		this.errorCount = 0;
		this.commMode = MODE_NONE2;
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
		this.timeoutFlag = true;
		// A scan timeout timer left over from an earlier attempt is cancelled so that it cannot
		// fire into this one.
		if(scanTimeoutTimer != null) {
			BluetoothLog.debug(TAG,
					"tryOpenDevice--cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// Frame parsing state is reset under parseLock, so an unpack thread still running cannot
		// see a half-reset parser. Every new open starts at STX with empty buffers.
		synchronized (this.parseLock) {
			this.frameState = FrameState.STX;
			this.receiveBuffer.clear();
			this.frameBuffer.clear();
			this.frameAssembler = new PacketParser();
			this.frameLrc = 0;
		}

		// The address is checked before any adapter or receiver work, so an invalid MAC returns -1
		// with nothing registered.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.error(TAG,
					"tryOpenDevice--bluetooth device is not legal,"
							+ identifiers);
			this.stateLock.unlock();
			return -1;
		}
		this.bluetoothAdapter = this.bluetoothAdapter2;
		BluetoothDevice localBluetoothDevice = this.bluetoothAdapter
				.getRemoteDevice(identifiers);
		this.remoteDevice = localBluetoothDevice;
		connectedDevice = localBluetoothDevice;
		if (!this.bluetoothAdapter.isEnabled()) {
			BluetoothLog.error(TAG,
					"tryOpenDevice--Bluetooth is not open,opening now!");

			HandlerThread senderThread = new HandlerThread("BluetoothOPThread");
			senderThread.start();
			Handler senderHandler = new Handler(senderThread.getLooper());
			try {
				// Gives the new looper thread a moment to start before the receiver is bound to
				// its handler.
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
			// When enable() refuses, the state receiver is removed again so that it does not
			// outlive this failed attempt.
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
			// Closed again after the wait, whether it timed out or was opened, so a later enable
			// waits afresh.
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

			// bluetoothEnabled is set by the state receiver; if it is still false once the 10 s
			// wait ends, open fails with -2.
			if (!this.bluetoothEnabled) {

				this.stateLock.unlock();
				return -2;
			}
		}
		if (this.bluetoothAdapter.isDiscovering()) {
			BluetoothLog.error(TAG,
					"tryOpenDevice--is discovering, cancelDisCovery");
			this.bluetoothAdapter.cancelDiscovery();
		}
		this.broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		this.broadcastThread.start();
		this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

		IntentFilter localIntentFilter1 = new IntentFilter();
		localIntentFilter1
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		localIntentFilter1
				.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Maximum priority, so this receiver sees pairing requests before other receivers
		// registered for the same action.
		localIntentFilter1.setPriority(Integer.MAX_VALUE);
		try {
			// Broadcasts are delivered on broadcastThread rather than the main looper. This works
			// because open() blocks its own thread while waiting for them.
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
		// The ACL receiver is static and shared between instances, so it is registered only once.
		// The unregister first clears any earlier registration; IllegalArgumentException means
		// none was present.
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
			this.connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			this.connectBroadcastThread.start();
			this.connectHandler = new Handler(
					this.connectBroadcastThread.getLooper());

			IntentFilter localIntentFilter2 = new IntentFilter();
			localIntentFilter2
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			localIntentFilter2.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(aclReceiver, localIntentFilter2,
						null, this.connectHandler);
			} catch (IllegalStateException e) {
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
				this.connectBroadcastThread.quit();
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
				this.connectBroadcastThread.quit();
				this.stateLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}

		// Must run before pairPolicy is read below; the policy value comes from commParam.
		setTestBluetoothParameter(true, commParam.configCode);
		this.setupSuccess = false;
		this.setupThread = new SetupConnectionThread(localBluetoothDevice);

		BluetoothLog.debug(TAG, "tryOpenDevice----cancelDiscovery");
		this.bluetoothAdapter.cancelDiscovery();

		BluetoothLog.debug(TAG, "phone model=" + Build.MODEL);

		// With a pair policy of 0, pairing is skipped entirely and the setup thread is started
		// straight away.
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
				// If createBond returns false, the connection is still attempted without pairing
				// rather than failing open().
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
					// Waits up to 40 s for the pairing receiver to open pairCondition. The outcome
					// is decided only by the bond state read afterwards, so a wait that times out
					// and a pairing that fails take the same path.
					this.pairCondition.block(40000L);
					this.pairCondition.close();
					// Set to null after the wait, so that receiver code running later finds no
					// condition for this attempt.
					this.pairCondition = null;
					// 12 is BluetoothDevice.BOND_BONDED. Any other state after the wait tears down
					// both receivers and their threads, so a failed pairing leaves nothing
					// registered.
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
						if (this.connectBroadcastThread != null) {
							this.connectBroadcastThread.quit();
							this.connectBroadcastThread = null;
						} else {
							BluetoothLog
									.debug(TAG,
											"tryOpenDevice--connectBroadcastThread=null");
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
							this.setupThread.cancel();
							SetupConnectionThread senderThread = this.setupThread;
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
				e2.printStackTrace();
				BluetoothLog.error(TAG,
						"tryOpenDevice--Exception e--ClsUtils.createBond fail.");
				// The setup thread was created before the try block, so this branch runs only if
				// it has been cleared since then. In the usual case, connecting goes ahead even
				// after createBond threw.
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
					if (this.connectBroadcastThread != null) {
						this.connectBroadcastThread.quit();
						this.connectBroadcastThread = null;
					} else {
						BluetoothLog
								.debug(TAG,
										"tryOpenDevice--connectBroadcastThread=null");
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
						this.setupThread.cancel();
						SetupConnectionThread senderThread = this.setupThread;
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
			this.bondedLastTime = true;
			BluetoothLog.debug(TAG,
					"tryOpenDevice--bonded last time, connect directly");
			this.setupThread.setDaemon(true);
			this.setupThread.start();
			notifyState(1);
		}
		long waitMs = System.currentTimeMillis();
		// Blocks this caller, which still holds stateLock and the object monitor, for up to 60 s
		// until the connect condition is opened. The elapsed time is kept in waitMs so the return code
		// can tell a timeout apart from an early failure.
		this.connectCondition.block(60000L);
		// Closes the condition so that the next open() blocks again instead of passing straight
		// through on a stale signal.
		this.connectCondition.close();
		waitMs = System.currentTimeMillis() - waitMs;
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
			// A connection that succeeded is still torn down if the user broke the open process
			// during the wait.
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
			this.ctrlThread = new ControlThread();
			this.ctrlThread.start();
			BluetoothLog.error(TAG,
					"tryOpenDevice--creat UnpackDataThread");
			this.unpackThread = new UnpackDataThread();
			this.unpackThread.start();
			// Short pause after starting the worker threads, before the state is reported as
			// opened to callers.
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
		if (this.connectBroadcastThread != null) {
			this.connectBroadcastThread.quit();
			this.connectBroadcastThread = null;
		} else {
			BluetoothLog.debug(TAG,
					"tryOpenDevice--connectBroadcastThread=null");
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
		this.setupFailed = true;
		notifyState(0);
		if (this.setupThread != null) {
			// cancel the setup thread in the background, waiting at most 10 s for it
			new Thread() {
				@Override
				public void run() {

					BluetoothCommManager.this.setupThread.cancel();
					BluetoothCommManager.this.closeCondition.open();
				}
			}.start();

			this.closeCondition.block(10000L);
			this.closeCondition.close();
			SetupConnectionThread localThread2 = this.setupThread;
			this.setupThread = null;
			// The reference is cleared before interrupt, so other code sees no setup thread from
			// this point on.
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
		// The connect wait above lasts at most 60000 ms, so an elapsed time over 59000 ms means
		// the wait ran out rather than being opened early. That case returns -3. Every other
		// failure after the wait returns -2; for example, a wait that ends after 12000 ms gives
		// -2.
		if (waitMs > 59000L)
			return -3;
		return -2;
	}

    /**
     * Opens a link to the device at macAddress and blocks until it is usable or has failed.
     * Returns 0 on success or when already opened, -1 for an invalid address, -3 for an unknown
     * mode or when the connect wait ran out, and -2 for every other failure. Every return path
     * must release stateLock, since the method holds it from its first line.
     */
    public synchronized int open(String macAddress, CommParam commParam, ExchangeCallback callback,
            Mode communicationMode) {
        // stateLock is taken in addition to the method's own monitor so that ReceiveTimeoutTask and
        // other holders of stateLock are kept out for the whole open sequence.
        this.stateLock.lock();

        if (this.opened) {
            this.stateLock.unlock();
            return 0;
        }

        BluetoothLog.d(TAG, "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");

        BluetoothLog.d(TAG, "mac=" + macAddress);
        // DUPLEX maps to commMode 1 and MASTERSLAVE to commMode 0. Any other mode is rejected
        // before any state is touched.
        if (communicationMode == Mode.MODE_DUPLEX) {
            commMode = MODE_SERIAL;
            BluetoothLog.d(TAG, "tryOpenDevice with callback--Mode=MODE_DUPLEX");
        } else if (communicationMode == Mode.MODE_MASTERSLAVE) {
            commMode = MODE_NONE2;
            BluetoothLog.d(TAG, "tryOpenDevice with callback--Mode=MODE_MASTERSLAVE");
        } else {
            BluetoothLog.d(TAG, "tryOpenDevice with callback--Mode error");
            this.stateLock.unlock();
            return -3;
        }

        // All per-session flags and counters are reset here, before the address is checked. A
        // rejected address therefore still leaves the previous session's state cleared.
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

        // Any scan timeout left from an earlier session is cancelled so its task cannot fire into
        // this one.
        timeoutFlag = true;
        if (scanTimeoutTimer != null) {
            BluetoothLog.d(TAG, "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // The frame parser is reset under parseLock so an unpacking thread never sees a
        // half-cleared buffer or stale state. Parsing always restarts at STX with an LRC of 0.
        synchronized (parseLock) {
            frameState = FrameState.STX;
            receiveBuffer.clear();
            frameBuffer.clear();
            frameAssembler = new PacketParser();
            frameLrc = 0;
        }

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

        // When the adapter is off, it is enabled here and a temporary receiver for STATE_CHANGED
        // is registered first. That receiver runs on its own HandlerThread so it can signal
        // enableCondition while this thread is blocked on it.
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
                // The four-argument registerReceiver delivers onReceive on the given handler's
                // looper instead of the main thread.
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
            // Waits at most 10 s for the receiver to report the state change. The outcome is read
            // from bluetoothEnabled, not from the return value of block(), so a late or missed
            // broadcast ends in -2.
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

        // An active discovery is cancelled before connecting, since discovery competes with an
        // RFCOMM connection for the radio.
        if (this.bluetoothAdapter.isDiscovering()) {
            BluetoothLog.e(TAG, "tryOpenDevice with callback--is discovering, cancelDisCovery");

            this.bluetoothAdapter.cancelDiscovery();
        }

        this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        this.broadcastThread.start();

        this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

        // One receiver handles both the pairing request and bond state changes. It runs on
        // broadcastThread so it can open pairCondition while open() waits.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // 0x7fffffff is the highest priority an IntentFilter accepts. It puts this receiver ahead
        // of others for these ordered broadcasts.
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
        // The ACL-disconnect receiver is shared through a static flag across instances. It is only
        // registered when no instance has done so yet. It is first unregistered to clear any
        // leftover registration, and IllegalArgumentException just means none existed.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
                BluetoothLog.d(TAG, "tryOpenDevice with callback--Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "tryOpenDevice with callback--unknown Exception catched--43--");
            }

            this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            this.connectBroadcastThread.start();
            this.connectHandler = new Handler(this.connectBroadcastThread.getLooper());
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

            filter1.setPriority(0x7fffffff);
            // If this registration fails, the pairing receiver and both handler threads registered
            // above are torn down before returning -2.
            try {
                appContext.registerReceiver(aclReceiver, filter1, null, this.connectHandler);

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
                this.connectBroadcastThread.quit();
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
                this.connectBroadcastThread.quit();
                this.stateLock.unlock();
                return -2;
            }

            connectReceiverRegistered = true;
        }

        // using user input to config bluetooth paras
        BluetoothLog.d(TAG, "user indicate para:RfCommMethod=" + (int) commParam.getRfCommMethod()
                + ",SleepTime=" + (int) commParam.getSleepTime() + ",NeedPair=" + (int) commParam.getNeedPair());

        // The caller's parameters are copied into a new CommParam and applied through its
        // configCode before the connect thread is created.
        setTestBluetoothParameter(true, new CommParam(commParam.getRfCommMethod(), commParam.getSleepTime(),
                commParam.getNeedPair()).configCode);

        this.setupSuccess = false;

        this.setupThread = new SetupConnectionThread(device);

        BluetoothLog.d(TAG, "tryOpenDevice with callback----cancelDiscovery");
        this.bluetoothAdapter.cancelDiscovery();
        BluetoothLog.d(TAG, "phone model=" + Build.MODEL);

        // There are three ways to the connect thread: pairPolicy 0 skips pairing entirely, an
        // existing bond connects directly, and otherwise a bond is requested first. Each path that
        // starts the thread also reports state 1.
        if (this.pairPolicy == 0) {
            BluetoothLog.d(TAG, "tryOpenDevice with callback--par file indicate this phone can not pair here.");
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            notifyState(1);
        } else {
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
                    // When createBond reports false, connection is still attempted without a bond,
                    // not treated as a failure.
                    if (!BondUtils.createBond(device.getClass(), device)) {
                        BluetoothLog.e(TAG, "tryOpenDevice with callback--ClsUtils.createBond fail.");
                        this.setupThread.setDaemon(true);
                        this.setupThread.start();
                        notifyState(1);
                    } else {
                        BluetoothLog.d(TAG, "tryOpenDevice with callback--wait pair");
                        // Waits up to 40 s for the pairing receiver to open pairCondition. The
                        // condition is dropped afterwards, so a late bond broadcast has no
                        // condition left to open.
                        boolean block = this.pairCondition.block(40000);
                        this.pairCondition.close();
                        pairCondition = null;
                        // A finished bond always proceeds, whatever block() returned.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            this.setupThread.setDaemon(true);
                            this.setupThread.start();
                            notifyState(1);
                        } else {
                            BluetoothLog.log(TAG, "pairing=" + this.pairing + ",block ret=" + block
                                    + ",creabBondCount=" + bondAttempts);
                            // No pairing request was seen and the wait timed out, so the device is
                            // assumed not to need pairing. pairResult is set to 0 and the
                            // connection is tried anyway.
                            if (!this.pairing && !block) {
                                this.pairResult = 0;
                                this.setupThread.setDaemon(true);
                                this.setupThread.start();
                                notifyState(1);
                            } else {
                                // pairing was started or rejected: give up unless enough bond attempts were made
                                if (this.pairing || bondAttempts < 6) {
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
                                    if (this.connectBroadcastThread != null) {
                                        this.connectBroadcastThread.quit();
                                        this.connectBroadcastThread = null;
                                    } else {
                                        BluetoothLog
                                                .d(TAG,
                                                        "tryOpenDevice with callback--connectBroadcastThread=null");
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
                                    // The teardown order matters: receivers and handler threads go
                                    // first, then state 0 is reported, then the connect thread is
                                    // cancelled. The field is cleared before interrupt() so no
                                    // other code picks up the stopping thread.
                                    notifyState(0);
                                    if (this.setupThread != null) {
                                        this.setupThread.cancel();
                                        SetupConnectionThread stoppingThread = this.setupThread;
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
                        if (this.connectBroadcastThread != null) {
                            this.connectBroadcastThread.quit();
                            this.connectBroadcastThread = null;
                        } else {
                            BluetoothLog
                                    .d(TAG,
                                            "tryOpenDevice with callback--connectBroadcastThread=null");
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
                            this.setupThread.cancel();
                            SetupConnectionThread stoppingThread = this.setupThread;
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

        // Waits up to 60 s for the connect thread to open connectCondition. The elapsed time is
        // kept so the failure branch can tell a timeout apart from an early failure.
        long timestamp = System.currentTimeMillis();
        this.connectCondition.block(60000);
        this.connectCondition.close();
        timestamp = System.currentTimeMillis() - timestamp;
        // The pairing receiver is only needed until the link is set up, so it is removed on both
        // the success and failure paths. The ACL receiver stays registered on success.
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

        if (this.setupSuccess) {
            // A user break during the wait wins over a successful connection. The new link is
            // closed and -2 returned.
            if (this.userBreak) {
                BluetoothLog
                        .e(TAG,
                                "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                closeConnection();
                this.stateLock.unlock();
                return -2;
            } else {
                BluetoothLog.e(TAG, "tryOpenDevice with callback--creat CtrlThread");
                // The control and unpack threads are only started once the socket is up. opened is
                // set after them, so a second open() cannot return 0 before they exist.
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
                this.opened = true;
                this.reconnecting = false;
                notifyState(2);
                BluetoothLog.e(TAG, "tryOpenDevice with callback--connecting bluetooth success");

                this.stateLock.unlock();
                return 0;
            }

        } else {
            BluetoothLog.e(TAG, "tryOpenDevice with callback--setupSuccess="
                    + setupSuccess);
            // On failure the shared ACL receiver and its thread are released, so the next open
            // registers them again.
            if (this.connectBroadcastThread != null) {
                this.connectBroadcastThread.quit();
                this.connectBroadcastThread = null;
            } else {
                BluetoothLog.d(TAG,
                        "tryOpenDevice with callback--connectBroadcastThread=null");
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
                // cancel runs on a helper thread while this thread waits at most 10 s on
                // closeCondition. A cancel that hangs therefore cannot block open() for longer
                // than that.
                new Thread() {
                    @Override
                    public void run() {
                        BluetoothCommManager.this.setupThread.cancel();
                        BluetoothCommManager.this.closeCondition.open();
                    }
                }.start();
                this.closeCondition.block(10000);
                this.closeCondition.close();
                SetupConnectionThread stoppingThread = this.setupThread;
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
            // Elapsed time over 59000 ms means the 60 s wait on connectCondition ran out, and -3
            // is returned. An earlier failure returns -2. For example, a failure signalled after
            // 12000 ms gives -2.
            return timestamp > 59000 ? -3 : -2;

        }
    }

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

		opening = true;

		BaseExchangeManager.prepareOpen();
		
		macAddress = bluetoothAddress;
		running = false;
		errorCount = 0;
		errorCount = 0;
		commMode = MODE_NONE2;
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
		// Cancels a scan timeout left from an earlier use, so its task cannot post message 14 into
		// this open.
		if (scanTimeoutTimer != null) {
			BluetoothLog.d("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// Resets the frame parser under parseLock, so a parse running on another thread never sees
		// a half-reset state.
		synchronized (parseLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			frameBuffer.clear();
			frameAssembler = new PacketParser();
			frameLrc = 0;
		}
		
		// Validation comes after the reset above, so even a rejected address leaves the per-open
		// fields cleared.
		if (!android.bluetooth.BluetoothAdapter
				.checkBluetoothAddress(bluetoothAddress)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+ bluetoothAddress);
			stateLock.unlock();
			return -1;
		}
		// 获取蓝牙适配器
		bluetoothAdapter = bluetoothAdapter2;

		// Both the instance and the static connectedDevice now refer to this device, even if the
		// open fails later.
		remoteDevice = bluetoothAdapter.getRemoteDevice(macAddress);
		connectedDevice = remoteDevice;
		// open bluetooth and create device
		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// A temporary looper thread delivers ACTION_STATE_CHANGED while enable() runs. It is
			// quit on every exit from this block.
			HandlerThread handlerThread = new HandlerThread("BluetoothOPThread");
			handlerThread.start();
			Handler handler = new Handler(handlerThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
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
			// If enable() reports failure, the state receiver is removed again before returning
			// -2.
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
			// Closing right after the wait makes a later block() wait again instead of returning
			// at once on a stale open.
			enableCondition.close();
			try {
				appContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.d("BluetoothCommManager", "IllegalArgumentException");
			}catch(Exception e){
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--10--");
			}
			handlerThread.quit();

			// The adapter counts as enabled only if bluetoothEnabled is true after the wait. A
			// timeout leaves it as it was and fails with -2.
			if (!bluetoothEnabled) {
				stateLock.unlock();
				return -2;
			}
		}
		if (bluetoothAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority lets this receiver get pairing and bond broadcasts before
		// lower-priority receivers.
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
		// connectReceiverRegistered is static and shared by all instances. Unregistering first
		// means aclReceiver is never registered twice; the expected "not registered" exception is
		// only logged.
		if (!connectReceiverRegistered) {
			try {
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

		setupSuccess = false;
		setupThread = new SetupConnectionThread(remoteDevice);

		BluetoothLog.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		boolean isBonded = false;

		BluetoothLog.d("BluetoothCommManager", "phone model=" + Build.MODEL);

		// A pairPolicy of 0 skips bonding entirely and starts the connection thread at once.
		if (pairPolicy == 0) {
			BluetoothLog.d("BluetoothCommManager",
					"par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			notifyState(1);
		} else {
			// Only BOND_NONE starts a new bond. A device that is already bonding, or bonded, falls
			// to the else branch and connects directly.
			if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					boolean createBond = BondUtils.createBond(
							remoteDevice.getClass(), remoteDevice);
					if (!createBond) {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						notifyState(1);
					} else {
						BluetoothLog.d("BluetoothCommManager", "opendevice()--wait pair");
						// wait up to 40s for the pairing to finish
						boolean ret = pairCondition.block(40000);
						// Closed and dropped after one use, so the next open() creates a fresh
						// ConditionVariable.
						pairCondition.close();
						pairCondition = null;
						
						isBonded = remoteDevice.getBondState()==BluetoothDevice.BOND_BONDED;
						if(isBonded){
							setupThread.setDaemon(true);
							setupThread.start();
							notifyState(1);
						}else{
							BluetoothLog.info("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + bondAttempts);
							// Nothing signalled within 40 s and no pairing was seen, so pairResult
							// becomes 0 and a connection is attempted without a bond.
							if(!pairing && !ret){
								pairResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								notifyState(1);
							}else if (pairing || bondAttempts < 6) {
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
									BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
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
								if (setupThread != null) {
									setupThread.cancel();
									// The field is cleared before interrupting, so nothing else
									// reaches the thread through setupThread once it is
									// being stopped.
									SetupConnectionThread iconthread = setupThread;
									setupThread = null;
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
						BluetoothLog
								.e("BluetoothCommManager",
										"setupThread=null--1--");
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
									"connectBroadcastThread=null");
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
						if (setupThread != null) {
							setupThread.cancel();
							SetupConnectionThread iconthread = setupThread;
							setupThread = null;
							iconthread.interrupt();
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						BluetoothLog
								.e("BluetoothCommManager",
										"opendevice--setupThread=null,return -2");
						stateLock.unlock();
						return -2;
					} else {
						setupThread.setDaemon(true);
						setupThread.start();
						notifyState(1);
					}
				}
			} else {
				bondedLastTime = true;
				// in this case no need to create bond
				BluetoothLog.d("BluetoothCommManager",
						"bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				notifyState(1);
			}
		}

		// wait up to 60s for the connection thread to finish
		long startTime = System.currentTimeMillis();
		// Waits up to 60 s for the connection thread. The elapsed time is measured so a timeout
		// can be reported with -3.
		connectCondition.block(60000);
		connectCondition.close();
		long waitTime = System.currentTimeMillis()-startTime;
		noDelay = false;

		// The pairing receiver and its thread are removed on every path after the connect wait.
		// aclReceiver stays registered only when the connection succeeded.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager",
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		}catch(Exception e){
			BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--15--");
		}

		if (setupSuccess) {
			// The link came up but a user break was requested meanwhile, so the connection is
			// closed and -2 is returned.
			if (userBreak) {
				BluetoothLog
						.e("BluetoothCommManager",
								"connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeConnection();
				stateLock.unlock();
				return -2;
			} else {
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				ctrlThread = new ControlThread();
				ctrlThread.start();
				BluetoothLog
						.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackDataThread();
				unpackThread.start();
				
				// Short pause after starting the control and unpack threads, before the manager is
				// marked opened and state 2 is reported.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				opened = true;
				reconnecting = false; 
				
				notifyState(2);
				BluetoothLog
						.e("BluetoothCommManager",
								"connecting bluetooth success");
			}
		} else {
			BluetoothLog.e("BluetoothCommManager",
					"setupSuccess=" + setupSuccess);
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
			}
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.d("BluetoothCommManager", "Receiver not registered--133--");
			}catch(Exception e){
				BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--16--");
			}
			// Sets the failure flag and reports state 0 before the setup thread is cancelled.
			setupFailed = true;
			notifyState(0);
			if (setupThread != null) {
				// cancel on a helper thread and wait at most 10s for it
				new Thread() {
					@Override
					public void run() {
						setupThread.cancel();
						closeCondition.open();
					}
				}.start();
				closeCondition.block(10000);
				closeCondition.close();
				SetupConnectionThread iconthread = setupThread;
				setupThread = null;
				iconthread.interrupt();
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			stateLock.unlock();
			// The connect wait is capped at 60 s, so more than 59 s elapsed means it almost
			// certainly ran out rather than being signalled; that case returns -3 instead of -2 so
			// callers can tell a timeout from any other failure.
			if(waitTime>59000){
				return -3;
			}
			return -2;
		}
		stateLock.unlock();
		return 0;
	}

    @Override
    public synchronized int openDevice4(String identifiers, ExchangeCallback cb) {
        int retVal = 0;
        // A second call while already open returns 0 at once and leaves the existing link as it
        // is.
        stateLock.lock();
        if (opened) {
            stateLock.unlock();
            return retVal;
        }
        BluetoothLog.d("BluetoothCommManager", "openDevice(identifiers,cb)");
        BluetoothLog.d("BluetoothCommManager", "mac=" + identifiers);
        int mode = 1;
        BluetoothLog.d("BluetoothCommManager", "commMode = MODE_DUPLEX");
        // Every per-connection flag, counter and lock is reset here before any early return, so a
        // failed open still leaves the fields in their initial state.
        opening = true;
        BaseExchangeManager.prepareOpen();
        macAddress = identifiers;
        this.callback = cb;
        running = false;
        retryCount2 = 0;
        errorCount = 0;
        commMode = mode;
        lastError = -1;
        connected = false;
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
        // Cancels a scan timeout timer left over from an earlier session, so a late timeout event
        // cannot reach this session.
        if (scanTimeoutTimer != null) {
            BluetoothLog.d("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // The frame parser state is reset under parseLock so the unpack thread never sees
        // half-reset buffers; parsing restarts at STX with an empty buffer and a zero LRC.
        synchronized (parseLock) {
            frameState = FrameState.STX;
            receiveBuffer.clear();
            frameBuffer.clear();
            frameAssembler = new PacketParser();
            frameLrc = 0;
        }
        // The address is checked only after the reset above, so an invalid address returns -1 with
        // the state cleared but with no thread started and no receiver registered.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            stateLock.unlock();
            return -1;
        }

        bluetoothAdapter = bluetoothAdapter2;

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(identifiers);
        remoteDevice = device;
        connectedDevice = device;

        // When the adapter is off, it is switched on here and the call waits for stateReceiver to
        // report the result through enableCondition and bluetoothEnabled.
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

            try {
                // The state receiver runs on its own looper thread, not on the caller's thread, so
                // it can open enableCondition while this thread is blocked.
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

            if (bluetoothAdapter.enable()) {
                // Waits at most 10 seconds for the adapter to come on. The outcome is read from
                // bluetoothEnabled below, not from block's return value.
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

            // Still off after the wait, whether it timed out or the enable was refused, so the
            // open gives up with -2.
            if (!bluetoothEnabled) {
                stateLock.unlock();
                return result2;
            }

        }

        // An ongoing discovery is cancelled before pairing and connecting.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }

        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Maximum priority so this receiver gets the pairing request and bond change broadcasts
        // before other receivers.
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
        // The ACL disconnect receiver is static state shared by all instances, so it is registered
        // only once. It is unregistered first in case the flag is out of step with the real
        // registration, and an IllegalArgumentException here only means it was not registered.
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
                appContext.registerReceiver(aclReceiver, filterConnectState, null, connectHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-2-");
                // A failure here undoes the pairing receiver registered just above, so no
                // broadcast thread or receiver outlives the failed open.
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
            connectReceiverRegistered = true;

        }


        setupSuccess = false;
        setupThread = new SetupConnectionThread(device);

        BluetoothLog.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
        bluetoothAdapter.cancelDiscovery();

        BluetoothLog.d("BluetoothCommManager", "phone model=" + android.os.Build.MODEL);
        // A pairPolicy of 0 skips bonding and connects straight away.
        if (pairPolicy == 0) {
            BluetoothLog.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            notifyState(1);
        } else {
            // Only a device with no bond is paired first. A device in any other bond state is
            // treated as bonded last time and connected directly.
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
                        // Waits up to 40 seconds for the pairing receiver to open pairCondition.
                        // The bond state is then read again, because the wait may have timed out.
                        boolean pairStatus = pairCondition.block(40 * 1000);
                        pairCondition.close();
                        pairCondition = null;
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            notifyState(1);
                        } else {
                            BluetoothLog.info("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + pairStatus + ",creabBondCount=" + bondAttempts);

                            // Not bonded after the wait: if pairing was in progress, or the
                            // condition was signalled with fewer than 6 bond attempts, the open is
                            // abandoned with -2. Otherwise, or on a plain timeout, pairResult is
                            // set to 0 and a connect is still tried without a bond.
                            if (pairing || pairStatus) {
                                if (pairing || bondAttempts < 6) {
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
                                        BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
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

                                    // The setup thread was created but never started on this path;
                                    // it is cancelled and dropped so no later step uses it.
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        SetupConnectionThread th = setupThread;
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
                            BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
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
                            setupThread.cancel();
                            SetupConnectionThread th = setupThread;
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

        long startTime = System.currentTimeMillis();
        // Waits up to 60 seconds for the setup thread to report through connectCondition;
        // setupSuccess holds the result. The elapsed time is used below to tell a timeout (-3)
        // from an ordinary failure (-2).
        connectCondition.block(60 * 1000);
        connectCondition.close();
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        noDelay = false;

        // The pairing receiver is needed only while opening, so it is removed whether the link
        // came up or not. The ACL receiver stays registered only on success.
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
        } catch (Exception e3) {
            BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--23--");
        }

        if (setupSuccess) {
            // A user break that arrives while connecting wins over a successful setup: the new
            // connection is closed and -2 is returned.
            if (userBreak) {
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
                closeConnection();
                stateLock.unlock();
                retVal = -2;
            } else {
                BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
                // The control and unpack threads start before opened is set. The 100 ms sleep
                // gives them time to begin before the state becomes 2.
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
                opened = true;
                reconnecting = false;
                notifyState(2);
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
                stateLock.unlock();
                retVal = 0;
            }
        } else {
            BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupSuccess);

            if (connectBroadcastThread != null) {
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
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
                // cancel runs on a helper thread, and this thread waits at most 10 seconds for
                // it, so a cancel that hangs cannot block the open forever.
                Thread t1 = new Thread() {
                    @Override
                    public void run() {
                        setupThread.cancel();
                        closeCondition.open();
                    }
                };
                t1.start();
                closeCondition.block(10 * 1000);
                closeCondition.close();
                SetupConnectionThread th = setupThread;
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
            // More than 59 seconds means the 60 second wait above ran out rather than ending on a
            // failure signal, and this is reported as -3.
            if (duration > 59000L) {
                retVal = -3;
            }

        }
        return retVal;
    }

	/**
	 * Opens a link to the device whose MAC address is given, pairing first if needed, and blocks
	 * until the link is up or the attempt fails. Returns 0 on success or if already opened, -3 for
	 * an unsupported mode or when the connect wait ran out, -1 for a malformed address, and -2 for
	 * every other failure. stateLock is held for the whole call, so every return path must unlock
	 * it first.
	 */
	@Override
	public synchronized int openWithPin(String identifiers, final String pinCode, final ExchangeCallback cb, BaseExchangeManager.Mode communicationMode)
	{
		/************************** 数据变量的初始化 ******************************************/
		stateLock.lock();
		// A second open on an already opened manager succeeds right away and changes no state.
		if (opened)
		{
			stateLock.unlock();
			return 0;
		}
		BluetoothLog.d(TAG, "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.d(TAG, "mac=" + identifiers);
		if (communicationMode == BaseExchangeManager.Mode.MODE_DUPLEX)
		{
			commMode = MODE_SERIAL;
			BluetoothLog.d(TAG, "opening device--Mode=MODE_DUPLEX");
		}
		else if (communicationMode == BaseExchangeManager.Mode.MODE_MASTERSLAVE)
		{
			commMode = MODE_NONE2;
			BluetoothLog.d(TAG, "opening device--Mode=MODE_MASTERSLAVE");
		}
		else
		{
			BluetoothLog.d(TAG, "opening device--Mode error");
			stateLock.unlock();
			return -3;
		}
		opening = true;
		BaseExchangeManager.prepareOpen();
		busy = true;
		this.pinCode = pinCode;
		macAddress = identifiers;
		callback = cb;
		running = false;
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
		if (scanTimeoutTimer != null)
		{
			BluetoothLog.d(TAG, "cancel scanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// The parser state is reset under parseLock so a parsing thread never sees a half-cleared
		// buffer. The next byte is expected to be STX.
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
			BluetoothLog.e(TAG, "bluetooth device is not legal," + identifiers);
			stateLock.unlock();
			return -1;
		}
		/***************************** 本地蓝牙设备状态检测 ***************************************/
		this.bluetoothAdapter = this.bluetoothAdapter2;
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(identifiers);
		remoteDevice = device;
		connectedDevice = device;
		// If the phone's Bluetooth is off, it is switched on here on a private looper thread,
		// waiting up to 10 s for the result.
		if (!bluetoothAdapter.isEnabled())// 手机端蓝牙未打开
		{
			BluetoothLog.e(TAG, "Bluetooth is not open,opening now!");
			// SDK打开手机蓝牙-creat a thread
			HandlerThread hthread = new HandlerThread("BluetoothOPThread");
			hthread.start();
			Handler handler = new Handler(hthread.getLooper());
			try
			{
				// This short pause gives the new HandlerThread time to start before its handler is
				// used to register the receiver.
				Thread.sleep(200);
			}
			catch (InterruptedException e2)
			{
				e2.printStackTrace();
			}
			try
			{
				// The state receiver is registered before enable() so the state change broadcast
				// cannot arrive before anyone is listening.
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
			// The outcome is read from bluetoothEnabled after the wait. If the wait times out,
			// open fails with -2 unless the flag was set.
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
		// Discovery is cancelled before connecting because an active scan competes with the
		// connection attempt.
		if (bluetoothAdapter.isDiscovering())
		{
			BluetoothLog.e(TAG, "is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}
		/************************************* 注册蓝牙通信广播线程 *********************************/
		(this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread"))
				.start();
		this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority lets this receiver handle pairing requests before other receivers.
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
		// A stale registration of aclReceiver is removed first. IllegalArgumentException only
		// means it was not registered, so it is ignored.
		if (!connectReceiverRegistered)
		{
			try
			{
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
			// connectReceiverRegistered is static, so this receiver stays registered across
			// instances until a failure path clears the flag.
			connectReceiverRegistered = true;
		}
		setupSuccess = false;

		/********************************* 建立与远端设备通信通道 ******************************/
		setupThread = new SetupConnectionThread(device);
		BluetoothLog.d(TAG, "opendevice()--cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		BluetoothLog.d(TAG, "phone model=" + Build.MODEL);
		// A pairPolicy of 0 skips bonding and connects directly. Any other value bonds first when
		// the device is not bonded.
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
				try
				{
					if (BondUtils.createBond(device
							.getClass(), device))
					{
						BluetoothLog.d(TAG, "opendevice()--wait pair");
						// Waits up to 40 s for the pairing receiver to open pairCondition. block
						// is false on timeout.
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
							// If no pairing dialog ever started and the wait timed out, the
							// connection is tried anyway with pairResult set to 0.
							if (!pairing && !block)
							{
								pairResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								notifyState(1);
							}
							else
							{
								// Open gives up if pairing began but did not bond, or if fewer
								// than 6 bond attempts were counted. Otherwise it still tries to
								// connect.
								if (pairing || bondAttempts < 6)
								{
									// The teardown order is: stop the threads and receivers,
									// report state 0, then cancel and interrupt the setup thread.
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
										BluetoothLog.d(TAG, "connectBroadcastThread=null");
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
										setupThread.cancel();
										// setupThread is cleared before interrupt() so other code
										// no longer reaches the cancelled thread through the
										// field.
										SetupConnectionThread t = setupThread;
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
					// This branch only cleans up if the setup thread was never created. Otherwise
					// the connection attempt still starts despite the bonding exception.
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
							BluetoothLog.d(TAG, "connectBroadcastThread=null");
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
							setupThread.cancel();
							SetupConnectionThread t = setupThread;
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
				bondedLastTime = true;
				BluetoothLog.d(TAG, "bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				notifyState(1);
			}
		}

		// x measures how long the connect wait really took. The failure path uses it to tell a
		// timeout apart from an early failure.
		long x = System.currentTimeMillis();
		// Waits up to 60 s for the setup thread to report, with setupSuccess holding the outcome.
		connectCondition.block(60000);
		connectCondition.close();
		x = System.currentTimeMillis() - x;
		noDelay = false;
		// The pairing receiver is only needed while opening, so it is removed on both success and
		// failure.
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
			// The link came up, but the caller aborted the open meanwhile, so it is closed again
			// and -2 is returned.
			if (userBreak)
			{
				BluetoothLog.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
				closeConnection();
				stateLock.unlock();
				return -2;
			}
			BluetoothLog.e(TAG, "creat CtrlThread");
			ctrlThread = new ControlThread();
			ctrlThread.start();// 起控制线程
			BluetoothLog.e(TAG, "creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();// 起解析包线程
			try
			{
				// A 100 ms pause after starting the control and unpack threads, before the manager
				// is marked opened.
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
			if (connectBroadcastThread != null)
			{
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			}
			else
			{
				BluetoothLog.d(TAG, "connectBroadcastThread=null");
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
				// cancel runs on its own thread and the wait for it is capped at 10 s, so a
				// blocking cancel cannot hang open.
				new Thread()
				{
					@Override
					public void run()
					{
						setupThread.cancel();
						closeCondition.open();
					}
				}.start();
				closeCondition.block(10000);
				closeCondition.close();
				SetupConnectionThread t = setupThread;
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
			// A wait longer than 59000 ms means the 60 s connect wait almost certainly ran out, so
			// -3 is returned instead of -2. For example, x = 60003 gives -3 and x = 1200 gives -2.
			if (x > 59000)
			{
				return -3;
			}
			return -2;
		}
	}

	@Override
	public synchronized int openDevice(String identifiers, ExchangeCallback cb, Mode mode) {
		int ret = 0;
		stateLock.lock();
		if (opened) {
			stateLock.unlock();
			return ret;
		}
		BluetoothLog.d("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
		BluetoothLog.d("BluetoothCommManager", "mac=" + identifiers);
		if (mode == Mode.MODE_DUPLEX) {
			commMode = MODE_SERIAL;
			BluetoothLog.d("BluetoothCommManager", "opening device--Mode=MODE_DUPLEX");
		} else if (mode == Mode.MODE_MASTERSLAVE) {
			commMode = MODE_NONE2;
			BluetoothLog.d("BluetoothCommManager", "opening device--Mode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.d("BluetoothCommManager", "opening device--Mode error");
			ret = -3;
			stateLock.unlock();
			return ret;
		}
		opening = true;
		BaseExchangeManager.prepareOpen();
		macAddress = identifiers;
		callback = cb;
		running = false;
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

		// A scan timeout timer left over from an earlier open is cancelled. Otherwise its task
		// could post message 14 during this open.
		if (scanTimeoutTimer != null) {
			BluetoothLog.d("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The frame parser is reset under parseLock so the unpacking thread never sees a
		// half-reset state. Each new open starts at STX with empty buffers.
		synchronized (parseLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			frameBuffer.clear();
			frameAssembler = new PacketParser();
			frameLrc = 0;
		}

		// The address is checked only after all state is reset, so even a rejected open leaves the
		// fields cleared.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			ret = -1;
			stateLock.unlock();
			return ret;
		}

		bluetoothAdapter = bluetoothAdapter2;
		remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
		// The device is stored in a static field, so it is shared by every instance.
		connectedDevice = remoteDevice;
		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread broadcastThread = new HandlerThread("BluetoothOPThread");
			broadcastThread.start();
			Handler blueout = new Handler(broadcastThread.getLooper());
			try {
				// The short pause gives the new looper thread time to run before a receiver is
				// registered on its handler.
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
			// Waits up to 10 seconds for the state receiver to open enableCondition. The receiver
			// is then removed whatever the outcome, and bluetoothEnabled decides whether to go on.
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
			if (!bluetoothEnabled) {
				stateLock.unlock();
				ret = -2;
				return ret;
			}
		}
		// Any discovery running is cancelled before connecting. cancelDiscovery is called again
		// just before the setup thread starts.
		if (bluetoothAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter3.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority asks for these broadcasts ahead of other ordered receivers.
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
		// The disconnect receiver is static state shared across instances and is registered once.
		// The unregister first clears any stale registration, and its failure is expected and
		// ignored.
		if (!connectReceiverRegistered) {
			try {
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
				appContext.registerReceiver(aclReceiver, filter4, null, connectHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
				// If this registration fails, the pairing receiver and its thread that were
				// already set up are undone before returning -2.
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
		// A pairPolicy of 0 skips bonding and connects straight away. Since the field starts at
		// -1, this path is taken only if something else sets it to 0.
		if (pairPolicy == 0) {
			BluetoothLog.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			notifyState(1);
		} else if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;
			try {
				if (!BondUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
					BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					notifyState(1);
				} else {
					BluetoothLog.d("BluetoothCommManager", "opendevice()--wait pair");
					// Waits up to 40 seconds for the pairing receiver to open pairCondition. The
					// flag returned here is false only when that wait ran out.
					boolean block = pairCondition.block(40000);
					pairCondition.close();
					pairCondition = null;
					if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						setupThread.setDaemon(true);
						setupThread.start();
						notifyState(1);
					} else {
						BluetoothLog.info("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + block + ",creabBondCount=" + bondAttempts);
						// The wait ran out with no pairing in progress, so the code sets
						// pairResult to 0 and tries to connect anyway.
						if (!pairing && !block) {
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start();
							notifyState(1);
						} else {
							// This ends the open with -2 and undoes every receiver and thread set
							// up so far. The open goes on anyway only when no pairing is in
							// progress and bondAttempts is 6 or more.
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
									BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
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
								// cancel runs before the interrupt. The field is cleared
								// before interrupting so nothing else reaches the thread through
								// setupThread afterwards.
								if (setupThread != null) {
									setupThread.cancel();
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
				// setupThread is assigned just before this try and no code in the try clears it,
				// so this branch is entered only if that holds otherwise. Otherwise the code
				// treats a bonding error like a failed bond and still tries to connect.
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
						BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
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
						setupThread.cancel();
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
		// Blocks for up to 60 seconds until the setup thread opens connectCondition. The elapsed
		// time is kept in d so a failure can be reported as a timeout (-3) rather than a plain
		// failure (-2).
		connectCondition.block(60000);
		connectCondition.close();
		long d = System.currentTimeMillis() - currentTimeMillis;
		noDelay = false;
		// The pairing receiver is needed only while the open is in progress, so it is removed on
		// every outcome past this point. The disconnect receiver is kept only on success.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		} catch (Exception e) {
			BluetoothLog.d("BluetoothCommManager", "--unknown Exception catched--47--");
		}

		if (setupSuccess) {
			// Even when setup succeeded, a user break set during the wait tears down the
			// connection and reports failure.
			if (userBreak) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeConnection();
				stateLock.unlock();
				ret = -2;
				return ret;
			} else {
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				ctrlThread = new ControlThread();
				ctrlThread.start();
				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackDataThread();
				unpackThread.start();
				// The pause gives the control and unpacking threads time to start before the
				// device is marked opened and state 2 is reported.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// opened is set only on this success path, so a later call returns 0 at once until
				// the device is closed.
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
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLog.d("BluetoothCommManager", "connectBroadcastThread=null");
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
						// This reads the field when it runs, so the cancel still reaches the
						// thread because the field is cleared only after the wait.
						setupThread.cancel();
						closeCondition.open();
					}
				};
				exitThread.start();
				// Waits up to 10 seconds for cancel to finish. After that the thread is
				// interrupted whether or not the cancel completed.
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
			// 59000 rather than 60000 leaves a margin, so a wait that ran out at about 60000 ms is
			// still treated as a timeout. For example, d = 60003 gives -3, and a setup that fails
			// after 2000 ms gives -2.
			if (d > 59000) {
				ret = -3;
			} else {
				ret = -2;
			}
			return ret;
		}
	}

    @Override
    public void startDownload(String filePath, DownloadCallback listener) {
        this.listener = listener;
        downloadCancelled = false;
        // Without an open link the download ends before any state is marked as started; the
        // listener gets -6.
        if (!opened) {
            BluetoothLog.e("BluetoothCommManager", "downLoad-1-: Device is not open");
            downloadBuffer.clear();
            downloading = false;
            downloadReceived = false;
            downloadLength = 0;
            downloadAborted = true;
            downloadState = DownloadState.DOWNLOAD_END;
            // Results are always delivered from a new thread, so the listener never runs on the
            // caller's thread, even when the call fails at once.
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
        // Only one download may run at a time; a second call while downloading gets -7 and leaves
        // the running download's state alone.
        if (downloading == false) {
            activeListener = listener;
            downloading = true;
            downloadState = DownloadState.DOWNLOAD_START;
            downloadAborted = false;
            downloadReceived = false;
            downloadLength = 0;
            for (int ii = 0; ii < downloadReply.length; ii++) {
                downloadReply[ii] = 0;
            }

            BluetoothLog.d("BluetoothCommManager", "downLoad-3-: filePath=" + filePath);

            // Before initialisation the old protocol is used directly, without the 0x80 probe.
            if (initialized == false) {
                BluetoothLog.d("BluetoothCommManager", "downLoad-33-: bAbroadVersion=false,old protocal");
                download(filePath, listener);
            } else {
                // probe whether the device answers the new download protocol
                downloadBuffer.clear();
                downloadBuffer.add((byte) 0x80);

                downloadReceived = false;
                // downloadAborted stays true while the probe is pending, and the probe fields are
                // cleared again so that a late earlier reply is not mistaken for the answer.
                downloadAborted = true;
                downloadLength = 0;
                for (int ii = 0; ii < downloadReply.length; ii++) {
                    downloadReply[ii] = 0;
                }
                // The probe sends the single byte 0x80 and allows 2000 ms for the send; a negative
                // result means the send itself failed, so the device is never waited on.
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
                // Waits up to 10 s for a reply to the probe; downloadState then tells which way it
                // went: RECEIVE means a reply arrived, TIMEOUT means no answer.
                downloadCondition.block(10000L);
                downloadCondition.close();
                BluetoothLog.d("BluetoothCommManager", "downLoad-6-:mDownLoadCondition close");
                BluetoothLog.d("BluetoothCommManager", "downLoad-7-:mDownloadState=" + downloadState);
                if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
                    switch (downloadState) {
                        // No answer to the probe is taken to mean the device only speaks the old
                        // protocol, so the download falls back to download() rather than failing.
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
                    // A reply shorter than two bytes cannot hold the bytes compared below, so it
                    // is reported as -3.
                    if (downloadLength >= 2) {
                        byte tmpRcv1 = downloadReply[0];
                        byte tmpRcv2 = downloadReply[1];
                        // The check fails only when both bytes differ, i.e. the first is not 0x80
                        // and the second is not 1; a reply matching either byte goes on to
                        // downloadFile().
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

    /**
     * Both synchronized and holding stateLock for the whole open, so every return path below must
     * unlock stateLock first. Returns 0 on success or when already open, -1 for a malformed
     * address, -2 for a setup failure and -3 when the connect wait timed out.
     */
    private synchronized int openDeviceForReconnect(String identifiers) {
        int ret = 0;
        stateLock.lock();
        if (opened) {
            stateLock.unlock();
            return ret;
        }
        BluetoothLog.d(TAG, "openDeviceForReconnect(String identifiers)");
        BluetoothLog.d(TAG, "mac=" + identifiers);
        // The frame parser is reset under parseLock so a parser thread still running never sees a
        // half-reset state.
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
        // The address is checked before getRemoteDevice, which rejects a malformed address.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e(TAG, "bluetooth device is not legal," + identifiers);
            ret = -1;
            stateLock.unlock();
            return ret;
        }
        bluetoothAdapter = bluetoothAdapter2;
        connectedDevice = bluetoothAdapter.getRemoteDevice(identifiers);
        // If Bluetooth is off, the adapter is enabled and the state-change receiver is run on its
        // own looper thread; up to 10 s is then allowed for bluetoothEnabled to be set.
        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLog.e(TAG, "Bluetooth is not open,opening now!");
            HandlerThread enableThread = new HandlerThread("BluetoothOPThread");
            enableThread.start();
            Handler enableHandler = new Handler(enableThread.getLooper());
            try {
                // Short pause so the new HandlerThread's looper is running before the receiver is
                // attached to it.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, enableHandler);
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

            // enable() returning false means the request was refused; the receiver and thread are
            // removed again before returning -2.
            if (!bluetoothAdapter.enable()) {
                BluetoothLog.e(TAG, "Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.d(TAG, "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--49--");
                }
                enableThread.quit();
                stateLock.unlock();
                return -2;
            }
            enableCondition.block(10000);
            enableCondition.close();
            try {
                appContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "--unknown Exception catched--50--");
            }
            enableThread.quit();
            // bluetoothEnabled is still false when no enabled state arrived within the 10 s wait.
            if (!bluetoothEnabled) {
                stateLock.unlock();
                return -2;
            }
        }

        // An ongoing discovery is cancelled first, because it slows a Bluetooth connection down.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLog.e(TAG, "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        // Highest priority so this receiver sees the pairing request before lower-priority
        // receivers.
        intentFilter.setPriority(Integer.MAX_VALUE);
        try {
            appContext.registerReceiver(pairingReceiver, intentFilter, null, broadcastHandler);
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
        BluetoothLog.d(TAG, "opendeviceForReconnect()--connectReceiverRegistered=" + connectReceiverRegistered);
        // The ACL-disconnect receiver is registered only once across instances, since the flag is
        // static. The unregister first clears any leftover registration, and the exception it
        // throws when nothing is registered is expected.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "Receiver not registered--10--");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "--unknown Exception catched--51--");
            }

            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectHandler = new Handler(connectBroadcastThread.getLooper());
            IntentFilter intentFilterConnect = new IntentFilter();
            intentFilterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilterConnect.setPriority(Integer.MAX_VALUE);
            try {
                appContext.registerReceiver(aclReceiver, intentFilterConnect, null, connectHandler);
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
                BluetoothLog.e(TAG, "IllegalStateException--3-6-");
                // If registration fails, the pairing receiver and both broadcast threads set up
                // above are removed before returning -2.
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
                } catch (Exception e) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--52--");
                }
                connectBroadcastThread.quit();
                stateLock.unlock();
                return -2;
            } catch (Exception e2) {
                e2.printStackTrace();
                BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--20--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
                } catch (Exception e) {
                    BluetoothLog.d(TAG, "--unknown Exception catched--52--");
                }
                connectBroadcastThread.quit();
                stateLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }
        // Cleared before the connect thread starts; only that thread can set it, and it is read
        // after the wait.
        this.setupSuccess = false;
        setupThread = new SetupConnectionThread(connectedDevice);
        setupThread.setDaemon(true);
        setupThread.start();
        notifyState(1);
        // wait for the connect thread to report the result
        long connectblocktime = System.currentTimeMillis();
        // Blocks for up to 60 s until the connect thread opens connectCondition; close() re-arms
        // it so the next open waits again instead of passing straight through.
        connectCondition.block(60000L);
        connectCondition.close();
        long connectcostTime = System.currentTimeMillis() - connectblocktime;
        // The pairing receiver is needed only while connecting, so it is removed whether or not
        // the link came up.
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
        } catch (Exception e) {
            BluetoothLog.d(TAG, "--unknown Exception catched--53--");
        }

        if (setupSuccess) {
            BluetoothLog.e(TAG, "creat CtrlThread");
            ctrlThread = new ControlThread();
            ctrlThread.start();

            BluetoothLog.e(TAG, "creat UnpackDataThread");
            unpackThread = new UnpackDataThread();
            unpackThread.start();

            // Short pause so the control and unpack threads are running before the link is marked
            // opened.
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
            // On failure the disconnect receiver and its thread are removed, so the static flag
            // goes back to false and the next open registers them again.
            if (connectBroadcastThread != null) {
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLog.d(TAG, "connectBroadcastThread=null");
            }
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.d(TAG, "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.d(TAG, "--unknown Exception catched--54--");
            }
            setupFailed = true;
            notifyState(0);
            if (setupThread != null) {
                // cancel runs on a helper thread, and the wait for it is capped at 10 s, so a
                // stuck cancel cannot hold stateLock forever.
                new Thread() {
                    public void run() {
                        setupThread.cancel();
                        closeCondition.open();
                    }
                }.start();
                closeCondition.block(10000);
                closeCondition.close();
                // The field is cleared before interrupt so other code never sees a thread that is
                // being torn down.
                SetupConnectionThread connectThread2 = setupThread;
                setupThread = null;
                connectThread2.interrupt();
            }

            BluetoothLog.e(TAG, "connecting bluetooth failed");
            stateLock.unlock();
            // A wait of more than 59 s means the 60 s block ran out rather than the connect thread
            // reporting back, so the caller gets -3 for a timeout instead of -2 for a plain
            // failure.
            if (connectcostTime > 59000) {
                return -3;
            } else {
                return -2;
            }

        }

        return ret;
    }

	public void downloadFile(String path, DownloadCallback callback) {
		listener = callback;
		if (opened) {
			activeListener = callback;
			downloading = true;
			downloadState = DownloadState.DOWNLOAD_START;
		} else {
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-1-: Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {

					if (listener != null) {
						listener.onError(-6);
					}
				}
			}.start();
			return;
		}

		downloadAborted = false;
		downloadReceived = false;
		downloadLength = 0;

		for (int i = 0; i < downloadReply.length; i++) {
			downloadReply[i] = 0;
		}

		byte[] fileDataTemp = null;
		FileInputStream is = null;
		int fileLen = 0;
		byte typeStringArray[] = new byte[16];
		String fileTypeString = null;
		int readLen = 0;

		BluetoothLog.d("BluetoothCommManager", "downLoad_new-3-:" + "filePath=" + path);
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-4-:"
					+ "downLoad FileNotFoundException--1");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(ERROR_FILE_NOT_FOUND);
					}
				}
			}.start();
			return;
		}
		try {
			fileLen = is.available();
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-5-:" + "downLoad IOException--1");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		fileDataTemp = new byte[fileLen];

		try {
			readLen = is.read(fileDataTemp);
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-6-: is.read failed--IOException--");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		if (readLen != fileLen) {
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-7-: file size!=readLen,size=" + fileLen
					+ ",readLen=" + readLen);
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		if (fileLen < 16) {
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-8-:" + "fileLen<16, no surport this file");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-1);
					}
				}
			}.start();
			return;
		}

		try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-9-: is.close() failed--IOException--11--");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		for (int i = 0; i < 16; i++) {
			typeStringArray[i] = fileDataTemp[i];
		}

		try {
			fileTypeString = new String(typeStringArray, "UTF-8");
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-10-:" + "fileTypeString="
					+ fileTypeString);
			if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-11-:" + "file is UNS file");
			} else {
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-12-:" + "no surport type");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-1);
						}
					}
				}.start();

				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-13-:" + "UnsupportedEncodingException");
		}

		if (clearDeviceBuffer) {
			// 清除设备缓冲区
			BluetoothLog.log("BluetoothCommManager", "downLoad_new-16-0-clear device buffer");
			downloadBuffer.clear();
			downloadBuffer.add((byte) 0x30);
			downloadBuffer.add((byte) 0x43);
			downloadLength = 0;

			for (int i = 0; i < downloadReply.length; i++) {
				downloadReply[i] = 0;
			}
			downloadReceived = false;
			downloadAborted = true;
			if (parseFrame(downloadBuffer, 10000) < 0) {
				// judgment send state
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-16-1-:" + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			}

			// judgment receive data
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-17-1-:" + "mDownLoadCondition block");
			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLog.d("BluetoothCommManager", "downLoad_new-18-1-:" + "mDownLoadCondition close");
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-19-1-:" + "mDownloadState="
					+ downloadState);
			switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-20-1-:" + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-21-1-:" + "DOWNLOAD_ERROR");

				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;

			default:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-22-1-:" + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			}

			if ((downloadReply[0] == 0x30) && (downloadReply[1] == 0x05)) {
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-23-2-:" + "clear device buf successful");
			} else {
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-23-1-:" + "clear device buf failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			}
		}

		byte[] data = new byte[20];
		Crc16Calculator calculator = new Crc16Calculator();
		short uns_CRC16 = calculator.calculate(fileDataTemp);
		byte cac_uns_CRC16_low = (byte) (uns_CRC16 & 0x00ff);
		byte cac_uns_CRC16_hi = (byte) ((uns_CRC16 >> 8) & 0x00ff);
		BluetoothLog.d("BluetoothCommManager", "downLoad_new-14-:" + "cac_uns_CRC16_hi="
				+ (cac_uns_CRC16_hi & 0xff) + ",cac_uns_CRC16_low="
				+ (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16="
				+ (uns_CRC16 & 0xffff));
		int totalFrame = (fileLen + 0x1000 - 1) / 0x1000;

		// 第一步:发送文件信息：文件CRC、文件长度
		int k = 0;
		data[k++] = 0x70;

		data[k++] = cac_uns_CRC16_hi;
		data[k++] = cac_uns_CRC16_low;

		data[k++] = (byte) ((fileLen >> 24) & 0xff);
		data[k++] = (byte) ((fileLen >> 16) & 0xff);
		data[k++] = (byte) ((fileLen >> 8) & 0xff);
		data[k++] = (byte) ((fileLen) & 0xff);

		BluetoothLog.d("BluetoothCommManager", "downLoad_new-15-:" + "size=" + fileLen + ",data[3]="
				+ (data[3] & 0xff) + ",data[4]=" + (data[4] & 0xff)
				+ ",data[5]=" + (data[5] & 0xff) + ",data[6]="
				+ (data[6] & 0xff));
		downloadBuffer.clear();
		for (int m = 0; m < 7; m++) {
			downloadBuffer.add(data[m]);
		}
		downloadLength = 0;

		for (int i = 0; i < downloadReply.length; i++) {
			downloadReply[i] = 0;
		}
		downloadReceived = false;
		downloadAborted = true;
		if (parseFrame(downloadBuffer, 10000) < 0) {
			// judgment send state
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-16-:" + "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		}

		// judgment receive data
		BluetoothLog.d("BluetoothCommManager", "downLoad_new-17-:" + "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();

		BluetoothLog.d("BluetoothCommManager", "downLoad_new-18-:" + "mDownLoadCondition close");
		BluetoothLog.d("BluetoothCommManager", "downLoad_new-19-:" + "mDownloadState=" + downloadState);
		switch (downloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-20-:" + "DOWNLOAD_TIMEOUT");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-21-:" + "DOWNLOAD_ERROR");

			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;

		default:
			BluetoothLog.e("BluetoothCommManager", "downLoad_new-22-:" + "default--DOWNLOAD_ERROR");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		}

		boolean crcflag = false;
		int rcvFrameno = 0;
		if (downloadReply[0] == 0x70) {
			rcvFrameno = (downloadReply[3]*256 & 0xff00)
					+ (downloadReply[4] & 0x00ff);
			if (rcvFrameno == 65535) {
				rcvFrameno = 0;
			}

			BluetoothLog.d("BluetoothCommManager", "downLoad_new-24-: " + "rcv_CRC16_hi = "
					+ downloadReply[1] + ",rcv_CRC16_low=" + downloadReply[2]
					+ ",rcvFrameno=" + rcvFrameno);
			if ((downloadReply[1] == cac_uns_CRC16_hi)
					&& (downloadReply[2] == cac_uns_CRC16_low)) {
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-26-: " +

				"receive crc==send crc");
				crcflag = true;
			} else {
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-25-: " + "receive crc!=send crc");
				crcflag = false;
			}

			// 第二步:开始传输文件
			downloadBuffer.clear();
			downloadBuffer.add((byte) 0x06);
			downloadBuffer.add((byte) 0x42);
			downloadLength = 0;

			for (int i = 0; i < downloadReply.length; i++) {
				downloadReply[i] = 0;
			}
			downloadReceived = false;
			downloadAborted = true;
			if (parseFrame(downloadBuffer, 10000) < 0) {
				// judgment send state
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-27-:" + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			}

			// judgment receive data
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-28-:" + "mDownLoadCondition block");
			downloadCondition.block(10000);
			downloadCondition.close();
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-29-:" + "mDownLoadCondition close");

			BluetoothLog.d("BluetoothCommManager", "downLoad_new-30-:" + "mDownloadState=" + downloadState);
			switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-31-:" + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-32-:" + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;

			default:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-33-:" + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			}

			if ((downloadReply[0] == 0x06) && (downloadReply[1] == 0x42)) {
			} else {
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-34-:"
						+ "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			}
		} else {
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-23-:"
					+ "hand shake failed,tmprcv!=0x70");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		}

		try {
			// 延时100毫秒
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-35-:" + "downLoad IOException");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-100);
					}
				}
			}.start();
			return;
		}

		// 第三步:传输文件内容
		byte currentFrameHi = 0;
		byte currentFrameLo = 0;
		final int SEND_PACK_LENGTH = 2048;
		byte[] sendData = new byte[SEND_PACK_LENGTH + 4];
		byte sendPackNum = 0;
		int sendLeftCount = 0;
		int sendIndex = 0;
		int realSendLength = 0;
		byte[] tmpSendData = new byte[SEND_PACK_LENGTH];

		sendLeftCount = fileLen;

		int i;
		for (i = 0; i < totalFrame; i++) {
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-36-: " + "totalFrame=" + totalFrame
					+ ",rcvFrameno=" + rcvFrameno + ",i=" + i);

			sendPackNum = (byte) (0x1000 / SEND_PACK_LENGTH);
			for (int h = 0; h < sendPackNum; h++) {
				if (downloadCancelled) {
					if (suspendDownload() == 0) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_new-36-1-: "
								+ "downLoadSuspend ok");
						new Thread() {
							@Override
							public void run() {
								if (activeListener != null) {
									activeListener.onError(-14);
								}
							}
						}.start();
					} else {
						BluetoothLog.e("BluetoothCommManager", "downLoad_new-36-2-: "
								+ "downLoadSuspend failed");
						new Thread() {
							@Override
							public void run() {
								if (activeListener != null) {
									activeListener.onError(-15);
								}
							}
						}.start();
					}

					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;
					downloadCancelled = false;

					return;
				}
				if (sendLeftCount > SEND_PACK_LENGTH) {
					realSendLength = SEND_PACK_LENGTH;
				} else {
					realSendLength = sendLeftCount;
				}

				BluetoothLog.d("BluetoothCommManager", "downLoad_new-37-: " + "h=" + 0 + ",sendLen="
						+ sendIndex + ",sendLeft=" + sendLeftCount);

				for (int m = 0; m < realSendLength; m++) {
					tmpSendData[m] = fileDataTemp[sendIndex + m];
				}
				sendIndex += realSendLength;
				sendLeftCount = fileLen - sendIndex;

				// CRC一致时跳过设备已收到的帧
				if ((crcflag == true) && (i < rcvFrameno)) {
					continue;
				}

				// control frame
				currentFrameHi = (byte) (i / 256);
				currentFrameLo = (byte) (i % 256);

				sendData[0] = currentFrameHi;
				sendData[1] = currentFrameLo;

				if ((h != sendPackNum - 1) && (realSendLength >= SEND_PACK_LENGTH)) {
					sendData[2] = 0x00;
				} else {
					sendData[2] = (byte) 0x80;
				}

				sendData[3] = 0x00;

				BluetoothLog.d("BluetoothCommManager", "sendData[2]=" + sendData[2]
						+ ",sendData[3]=" + sendData[3] + ",realsize="
						+ realSendLength);

				System.arraycopy(tmpSendData, 0, sendData, 4, realSendLength);

				downloadBuffer.clear();

				for (int j = 0; j < (realSendLength + 4); j++) {
					downloadBuffer.add(sendData[j]);
				}

				downloadReceived = true;
				downloadAborted = false;
				if (parseFrame(downloadBuffer, 1000) < 0) {
					// judgment send state
					BluetoothLog.d("BluetoothCommManager", "downLoad_new-38-:"
							+ "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;
				}

				// judgment receive data
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-39-:" + "mDownLoadCondition block");
				downloadCondition.block(10000);
				downloadCondition.close();

				BluetoothLog.d("BluetoothCommManager", "downLoad_new-40-:" + "mDownLoadCondition close");
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-42-:" + "mDownloadState="
						+ downloadState);
				switch (downloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", "downLoad_new-43-:" + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-12);
							}
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", "downLoad_new-44-:" + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;

				default:
					BluetoothLog.e("BluetoothCommManager", "downLoad_new-45-:"
							+ "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;
				}

				try {
					// 延时30毫秒，再发送下一帧数据
					Thread.sleep(30);

				} catch (InterruptedException e) {
					e.printStackTrace();
					BluetoothLog.d("BluetoothCommManager", "downLoad_new-46-:" + "downLoad IOException");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;
				}
			}

			if ((crcflag == true) && (i < rcvFrameno)) {
			}

			else {
				currentFrame = i;
				totalFrames = totalFrame;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onProgress(currentFrame + 1,
									totalFrames);
						}
					}
				}.start();

			}
		}

		// 第四步:发送文件传输完毕标记，等待接收文件写入结果
		if (i == totalFrame) {

			downloadBuffer.clear();

			for (int m = 0; m < endFrame.length; m++) {
				downloadBuffer.add(endFrame[m]);
			}
			downloadLength = 0;

			for (int n = 0; n < downloadReply.length; n++) {
				downloadReply[n] = 0;
			}
			downloadReceived = false;
			downloadAborted = true;

			long timeLimitTemp = 6000 + (long) (fileLen * 0.04);

			BluetoothLog.d("BluetoothCommManager", "downLoad_new-47-1-:" + "size=" + fileLen
					+ ",timeout=" + timeLimitTemp);

			if (parseFrame(downloadBuffer, timeLimitTemp) < 0) {
				// judgment send state
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-47-:" + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;
			}

			// judgment receive data
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-48-:" + "mDownLoadCondition block");
			downloadCondition.block(timeLimitTemp + 5);
			downloadCondition.close();

			BluetoothLog.d("BluetoothCommManager", "downLoad_new-49-:" + "mDownLoadCondition close");
			BluetoothLog.d("BluetoothCommManager", "downLoad_new-50-:" + "mDownloadState=" + downloadState);
			switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-51-:" + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-52-:" + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;

			default:
				BluetoothLog.e("BluetoothCommManager", "downLoad_new-53-:" + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;
			}

			if ((downloadReply[0] == 0x60) && (downloadReply[1] == 0x05)) {
				BluetoothLog.d("BluetoothCommManager", "downLoad_new-55-:" + "Download successful");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onComplete();
						}
					}
				}.start();
				finishDownload();
				return;
			} else {

				BluetoothLog.d("BluetoothCommManager", "downLoad_new-54-:"
						+ "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");

				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;

			}

		} else {

			BluetoothLog.d("BluetoothCommManager", "downLoad_new-56-:" + "Download failed--" + i
					+ " files downloaded");

			downloadBuffer.clear();

			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-100);
					}
				}
			}.start();
			return;
		}
	}

    /**
     * Sends one file to the opened device and reports the result to the callback on a separate
     * thread, so the callback never runs on the caller's thread. Errors: -6 not open, -4 missing
     * file, -5 read failure, -1 unsupported or short file, -2 unsupported entry in a UNS pack, -13
     * UNS header or CRC failure, -3 start frame failure, -100 end frame failure. This method
     * blocks for up to 10 s at each handshake, so don't call it from a looper thread.
     */
    public void download(String filePath,DownloadCallback callback) {
    	frameIndex = 0;
    	
		listener = callback;
    	// Every exit path below resets the same fields: downloading, downloadReceived,
    	// downloadLength, downloadAborted and downloadState. Keep them in step if a field is
    	// added.
    	if ( opened == true ) {
    		activeListener = callback;
    		downloading = true;
    		downloadState = DownloadState.DOWNLOAD_START;
    		
    		downloadAborted	= false;
    		downloadReceived = false;
    		downloadLength = 0;

			for(int t=0; t<downloadReply.length; t++) {
				downloadReply[t] = 0x00;
			}
			
    		BluetoothLog.d("BluetoothCommManager", "downLoad_old-3-: filePath="+filePath);
    		
    		// A name ending in NLP or nlp skips the 16 byte type header. Type 50 is used instead,
    		// and the start and end frames are sent the same way.
    		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
    			BluetoothLog.d("BluetoothCommManager", "newLand download--0");
    			frameIndex = 1;
    		}
    		
	    	FileInputStream is;
			try {
				is = new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-4-:downLoad FileNotFoundException");
				
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-4);
						}
					}
				}.start();
				
				return;
			}
			
			int size;
			try {
				size = is.available();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-5-:downLoad IOException");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();
				
				return;
			}
			
			byte rawFileData[] = new byte[size];
			int readLen;
			try {
				readLen = is.read(rawFileData);
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-6-: is.read failed--IOException--");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();					
				return;
			}
			// The buffer is sized from available(), so a short read is treated as a failure
			// instead of sending a truncated image.
			if (readLen != size) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-7-: file size!=readLen,size="+size+",readLen="+readLen);
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();					
				return;
			}
			// The type check below copies bytes 0 to 15 without bounds checks, so at least 16
			// bytes are required.
			if(readLen < 16) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-8-:fileLen<16, no surport this file");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-1);
						}
					}
				}.start();
				return;
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-9-: is.close() failed--IOException--11--");
				
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();				
				return;
			}
			byte[] fileType1 = new byte[16];
			int type = -1;
			String fileTypeString;
			// The first 16 bytes hold an ASCII tag. Checks run in order and the first substring
			// match wins, so a tag containing both CTRL and PAR counts as CTRL.
			if( frameIndex == 0 ) {
				for (int i = 0; i < 16; i++) {
					fileType1[i] = rawFileData[i];
				}	
				try {
					fileTypeString = new String(fileType1, "UTF-8");
					BluetoothLog.d("BluetoothCommManager", "downLoad_old-10-:fileTypeString="+fileTypeString);
					if (fileTypeString.contains("CTRL")) {	
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-11-:file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-12-:file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-13-:file is PARA file");
						type = 2;
					} else if (fileTypeString.contains("LANDI-UNS")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-14-:file is UNS file");
						type = 3;
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-15-:file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-16-:file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-17-:file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-18-:file is PROMPT file");
						type = 7;
					} else	{
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-19-:no surport type");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
							
						new Thread() {
							@Override
							public void run() {
								if (activeListener != null) {
									activeListener.onDownloadError(-1);
								}
							}
						}.start();			
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-20-:download:UnsupportedEncodingException");
				}
			} else if ( frameIndex == 1 ) {
				type = 50;	// newLand flag
			}
			
			int i = 0;
			int k;
			int fileNum;
			// UNS is a pack file. Bytes 16 and 17 hold the CRC (low byte, then high byte), bytes
			// 18 and 19 hold the entry count, and the entry table starts at byte 128.
			if( type == 3 ) {	//UNS file
				unsPack = true;
    			// Bytes 16 to 19 are read next, so anything under 20 bytes is rejected first.
    			if (readLen < 20) {
    				BluetoothLog.e("BluetoothCommManager", "downLoad_old-21-:uns header too short, readLen="+readLen);
    				failUnsDownload();
    				return;
    			}
    			//check uns file crc
    			byte uns_CRC16_hi;
    			byte uns_CRC16_low;
    			uns_CRC16_hi = rawFileData[17];
    			uns_CRC16_low = rawFileData[16];
    			
    			// The entry count is a 16 bit little-endian value. For example, byte 18 = 0x03 and
    			// byte 19 = 0x01 give 0x0103 = 259.
    			fileNum = (0xFF00&(rawFileData[19]*256))+((rawFileData[18])&0xFF);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-21-:rawFileData[16]="+rawFileData[16]+",rawFileData[17]="+rawFileData[17]+",rawFileData[18]="+rawFileData[18]+",rawFileData[19]="+rawFileData[19]);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-22-:((int)rawFileData[18])&0xff="+((rawFileData[18])&0xFF));
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-23-:fileNum="+fileNum);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-24-:uns_CRC16_hi="+uns_CRC16_hi+",uns_CRC16_low="+uns_CRC16_low);
    			
    			// The CRC covers everything from byte 18 to the end, so the count and entry table
    			// are included but the tag and stored CRC are not.
    			byte[] uns_data_buf = new byte[readLen-18];
    			for (int t = 18; t < readLen; t++) {
    				uns_data_buf[t-18] = rawFileData[t];
    			}
    			Crc16Calculator crcCal3 = new Crc16Calculator();
    			int uns_CRC16_int = crcCal3.calculate(uns_data_buf);
    			byte cac_uns_CRC16_hi = (byte) (0xFF & ((uns_CRC16_int>>8)));
    			byte cac_uns_CRC16_low = (byte) (0xFF & uns_CRC16_int);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-25-:cac_uns_CRC16_hi="+(cac_uns_CRC16_hi&0xFF)+",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xFF)+",cac_uns_CRC16="+(uns_CRC16_int&0xFFFF));
    			// The bytes are compared as signed values on both sides, so no masking is needed
    			// for the comparison.
    			if((cac_uns_CRC16_hi != uns_CRC16_hi)||(cac_uns_CRC16_low != uns_CRC16_low)) {
    				BluetoothLog.e("BluetoothCommManager", "downLoad_old-26-:uns CRC wrong");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
    				downloadLength = 0;
    				downloadAborted	= true;
    				downloadState = DownloadState.DOWNLOAD_END;
    					
    				new Thread() {
    					@Override
    					public void run() {
    						if (activeListener != null) {
    							activeListener.onDownloadError(-13);
    						}
    					}
    				}.start();			
    				return;
    			}
    			
    			// entry table from byte 128, 32 bytes per file: little-endian offset, then little-endian length
    			int fileOffSet = 0;
    			int fileLen = 0;
    			fileSize = 0;
    			recvCount = 0;
    			// This first pass only validates entries and totals their frames. Nothing is sent
    			// until every entry has passed, so a bad entry aborts before the device is
    			// touched.
    			for (k = 0; k < fileNum; k++) {
    				// Entry k spans bytes k*32+128 to k*32+135. Entry 0 needs a file of at least
    				// 136 bytes, and entry 1 needs at least 168.
    				if (k*32+136 > readLen) {
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-27-:k="+k+",entry table exceeds file, readLen="+readLen);
    					failUnsDownload();
    					return;
    				}
    				
    				// 32 bit little-endian offset. The top byte is not masked down to 31 bits, so
    				// values of 0x80000000 and above come out negative. The check below rejects
    				// them.
    				fileOffSet = (0xFF000000&(rawFileData[k*32+131]*256*256*256))+(0xFF0000&(rawFileData[k*32+130]*256*256))+(0xFF00&(rawFileData[k*32+129]*256))+(rawFileData[k*32+128]&0xFF);
    				fileLen = (0xFF000000&(rawFileData[k*32+135]*256*256*256))+(0xFF0000&(rawFileData[k*32+134]*256*256))+(0xFF00&(rawFileData[k*32+133]*256))+(rawFileData[k*32+132]&0xFF);
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-27-:k="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
    				// The bound is written as readLen - fileLen so the sum cannot overflow int.
    				// The minimum length of 16 matches the tag copy that follows.
    				if (fileOffSet < 0 || fileLen < 16 || fileOffSet > readLen - fileLen) {
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-27-:k="+k+",entry out of range, readLen="+readLen);
    					failUnsDownload();
    					return;
    				}
    				for (i = 0; i < 16; i++) {
    					fileType1[i] = rawFileData[i+fileOffSet];
    				}	
    				try {
    					fileTypeString = new String(fileType1, "UTF-8");
    					BluetoothLog.d("BluetoothCommManager", "downLoad_old-28-:k="+k+",fileTypeString="+fileTypeString);
    					if (fileTypeString.contains("CTRL")) {	
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-29-:k="+k+",file is CTRL file");
						} else if (fileTypeString.contains("USER")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-30-:k="+k+",file is USER file");
						} else if (fileTypeString.contains("PAR")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-31-:k="+k+",file is PARA file");
							// A PARA entry is sent as at most 8192 bytes, which is two 4096 byte
							// frames. The frame count must use this capped length so it matches
							// what is actually sent.
							if (fileLen > 8192) {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-32-:k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-33-:k="+k+",PARA file--fileLen="+fileLen);
							}
    					} else if (fileTypeString.contains("FONT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-34-:k="+k+",file is FONT file");
    					} else if (fileTypeString.contains("USCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-35-:k="+k+",file is USCFG file");
    					} else if (fileTypeString.contains("DBCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-36-:k="+k+",file is DBCFG file");
    					} else if (fileTypeString.contains("PMPT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-37-:k="+k+",file is PROMPT file");
    					} else {
    						BluetoothLog.e("BluetoothCommManager", "downLoad_old-38-:k="+k+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadReceived = false;
							downloadLength = 0;
							downloadAborted	= true;
							downloadState = DownloadState.DOWNLOAD_END;
								
							new Thread() {
								@Override
								public void run() {
									if (activeListener != null) {
										activeListener.onDownloadError(-2);
									}
								}
							}.start();			
							return;
    					}
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-39-:i="+0+",UnsupportedEncodingException--11");
    				}
    				
    				// Frames carry 0x1000 = 4096 bytes, rounded up. For example, fileLen 5000
    				// gives 2 frames. fileSize is the total over all entries and recvCount is the
    				// progress against it.
    				int singleFileTotalFrame = (fileLen+(0x1000)-1)/(0x1000);
    				fileSize += singleFileTotalFrame;
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-40-:k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);    				
				}
    			
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-41-:AllFileTotalFrame="+fileSize);
    			downloadBuffer.clear();
    			// Start frame: 0x70 followed by the CRC high byte and low byte. A UNS pack sends
    			// the stored pack CRC; other files send the CRC computed over the whole file.
    			downloadBuffer.add((byte) 0x70);
    			downloadBuffer.add(uns_CRC16_hi);
    			downloadBuffer.add(uns_CRC16_low);
    			
    			downloadReceived = true;
    			downloadAborted	= false;

				int ret = parseFrame(downloadBuffer, 1000);
				if (ret < 0) {
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-42-:downloadSendData failed");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
    				downloadLength = 0;
    				downloadAborted	= true;
    				downloadState = DownloadState.DOWNLOAD_END;
    					
    				new Thread() {
    					@Override
    					public void run() {
    						if (activeListener != null) {
    							activeListener.onDownloadError(-3);
    						}
    					}
    				}.start();			
    				return;
    				}

				BluetoothLog.d("BluetoothCommManager", "downLoad_old-43-:mDownLoadCondition block");
				// Waits up to 10 s for downloadState to change, then close() rearms the condition
				// so the next wait blocks again. On timeout the state is whatever was last set.
				downloadCondition.block(10000);
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-44-:mDownLoadCondition close");
	    			
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-45-:mDownloadState="+downloadState);
    			// Only DOWNLOAD_SEND_OK continues. Timeout, error and any other state return here
    			// without calling the listener.
    			switch(downloadState) {
    				case DOWNLOAD_SEND_OK:
    					break;
    				case DOWNLOAD_TIMEOUT:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-46-:DOWNLOAD_TIMEOUT");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				case DOWNLOAD_ERROR:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-47-:DOWNLOAD_ERROR");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				default:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-48-:default--DOWNLOAD_ERROR");
    					downloadBuffer.clear();
    					downloading = false;
    					downloadReceived = false;
    					downloadLength = 0;
    					downloadAborted	= true;
    					downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
				}
    			// The second pass re-decodes the same entries from the same bytes, so the range
    			// checks from the first pass still hold here.
    			for (k = 0; k < fileNum; k++) {
    				
    				fileOffSet = (0xFF000000&(rawFileData[k*32+131]*256*256*256))+(0xFF0000&(rawFileData[k*32+130]*256*256))+(0xFF00&(rawFileData[k*32+129]*256))+(rawFileData[k*32+128]&0xFF);
    				
    				fileLen = (0xFF000000&(rawFileData[k*32+135]*256*256*256))+(0xFF0000&(rawFileData[k*32+134]*256*256))+(0xFF00&(rawFileData[k*32+133]*256))+(rawFileData[k*32+132]&0xFF);
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-49-:i="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);

    				byte[] SingleFile = new byte[fileLen];
    				for (int t = fileOffSet; t < (fileOffSet+fileLen); t++) {
    					SingleFile[t-fileOffSet] = rawFileData[t];
    				}
    				
    				for (i = 0; i < 16; i++) {
    					fileType1[i] = SingleFile[i];
    				}	
    				// Reset per entry so a type left over from an earlier entry or from the pack
    				// tag is never reused.
    				type = -1;
    				try {
    					fileTypeString = new String(fileType1, "UTF-8");
    					BluetoothLog.d("BluetoothCommManager", "downLoad_old-50-:i="+k+",fileTypeString="+fileTypeString);
    					if (fileTypeString.contains("CTRL")) {	
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-51-:i="+k+",file is CTRL file");
    						type = 0;
						} else if (fileTypeString.contains("USER")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-52-:i="+k+",file is USER file");
							type = 1;
						} else if (fileTypeString.contains("PAR")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-53-:i="+k+",file is PARA file");
							type = 2;
							if (fileLen > 8192) {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-54-:i="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-55-:i="+k+",PARA file--fileLen="+fileLen);
							}
    					} else if (fileTypeString.contains("FONT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-56-:i="+k+",file is FONT file");
    						type = 4;
    					} else if (fileTypeString.contains("USCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-57-:i="+k+",file is USCFG file");
    						type = 5;
    					} else if (fileTypeString.contains("DBCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-58-:i="+k+",file is DBCFG file");
    						type = 6;
    					} else if (fileTypeString.contains("PMPT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-59-:i="+k+",file is PROMPT file");
    						type = 7;
    					} else {
    						BluetoothLog.e("BluetoothCommManager", "downLoad_old-60-:i="+k+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadReceived = false;
							downloadLength = 0;
							downloadAborted	= true;
							downloadState = DownloadState.DOWNLOAD_END;
								
							new Thread() {
								@Override
								public void run() {
									if (activeListener != null) {
										activeListener.onDownloadError(-2);
									}
								}
							}.start();			
							return;
    					}
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-61-:i="+k+",UnsupportedEncodingException--11");
    				}
    				
    				// A PARA entry is copied to a buffer of the capped length, so only the first
    				// 8192 bytes are sent.
    				if(type == 2) {
    					byte[] fileData2 = new byte[fileLen];
    					for (int t = 0; t < fileLen; t++) {
    						fileData2[t] = SingleFile[t];
    					}
    					ret = downloadSingleFile(fileData2, type, fileLen);
    					if(ret != 0) {
    						// On a failed entry the loop stops early. Then k < fileNum, so the end
    						// frame below is skipped.
    						break;
    					}
    				} else {
    					ret = downloadSingleFile(SingleFile, type, fileLen);
    					if(ret != 0) {
    						break;
    					}
    				}
    				// Counted only after a successful send, and rounded up in the same way as
    				// fileSize.
    				recvCount += (fileLen+(0x1000)-1)/(0x1000);
				}

    			// i ends equal to fileNum only when every entry was sent.
    			i = k;
				
			} else {
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-62-: not uns file");

    			Crc16Calculator crcCal2 = new Crc16Calculator();
    			
    			// Non-UNS files use a CRC over every byte read, including the 16 byte tag.
    			int data_CRC16_int2 = crcCal2.calculate(rawFileData);
    			int data_CRC16_hi2 = 0xFF & ((data_CRC16_int2>>8));
    			int data_CRC16_low2 = 0xFF & data_CRC16_int2;
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-63-:0x70+crc-- data_CRC16 = "+(data_CRC16_int2&0xFFFF)+",data_CRC16_hi="+(data_CRC16_hi2&0xFF)+",data_CRC16_low="+(data_CRC16_low2&0xFF));

    			downloadBuffer.clear();
    			downloadBuffer.add((byte) 0x70);
    			downloadBuffer.add((byte) data_CRC16_hi2);
    			downloadBuffer.add((byte) data_CRC16_low2);

    			downloadReceived = true;
    			downloadAborted	= false;
    			
				int ret = parseFrame(downloadBuffer, 1000);
				if (ret < 0) {
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-64-:downloadSendData failed-");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
					downloadLength = 0;
					downloadAborted	= true;
					downloadState = DownloadState.DOWNLOAD_END;
    					
					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onDownloadError(-3);
							}
						}
					}.start();
					return;
				}
				
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-65-:mDownLoadCondition block");
				downloadCondition.block(10000);
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-66-:mDownLoadCondition close");
	    			
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-67-:mDownloadState="+downloadState);
    			switch(downloadState) {
    				case DOWNLOAD_SEND_OK:
    					break;
    				case DOWNLOAD_TIMEOUT:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-68-:DOWNLOAD_TIMEOUT");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				case DOWNLOAD_ERROR:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-69-:DOWNLOAD_ERROR");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				default:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-70-:default--DOWNLOAD_ERROR");
    					downloadBuffer.clear();
    					downloading = false;
    					downloadReceived = false;
    					downloadLength = 0;
    					downloadAborted	= true;
    					downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
				}
    			
				recvCount = 0;
    			unsPack = false;
    			// A single file counts as one entry, so setting i = 1 on success satisfies the
    			// check below.
    			fileNum = 1;
    			if(type == 2) {
    				
					// Same 8192 byte cap as PARA entries inside a pack. For example, size 10000 is
					// sent as 8192 bytes in 2 frames.
					if (size > 8192) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-71-:PARA file--size="+size+",set it to 8192");
						size = 8192;
					} else {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-72-:PARA file--fileLen="+size);
					}
					fileSize = (size+(0x1000)-1)/(0x1000);
					BluetoothLog.d("BluetoothCommManager", "downLoad_old-73-:AllFileTotalFrame="+fileSize);
					
					
					byte[] fileData = new byte[size];
					for (i = 0; i < size; i++) {
						fileData[i] = rawFileData[i];
					}
					ret = downloadSingleFile(fileData, type, size);
	    			if (ret != 0) {
	    				i = 0; 
	    			} else {
	    				i = 1;
	    			}
    			} else {					
	    			fileSize = (size+(0x1000)-1)/(0x1000);
	    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-74-:AllFileTotalFrame="+fileSize);

	    			ret = downloadSingleFile(rawFileData, type, size);
	    			if (ret != 0) {
	    				i = 0; 
	    			} else {
	    				i = 1;
	    			}
    			}
        	}
			
			BluetoothLog.d("BluetoothCommManager", "downLoad_old-75-:fileNum="+fileNum+",i="+i);
        	// The end frame is sent only after every entry succeeded. A partial failure resets
        	// state without calling the listener.
        	if (i == fileNum) {
        		downloadBuffer.clear();
    			for (i = 0; i < endFrame.length; i++) {
    				downloadBuffer.add(endFrame[i]);
    			}
    			
    			downloadReceived = true;
    			downloadAborted	= false;
    			
				int ret = parseFrame(downloadBuffer, 1000);
				if (ret < 0) {
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-76-:downloadSendData failed");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
					downloadLength = 0;
					downloadAborted	= true;
					downloadState = DownloadState.DOWNLOAD_END;
    					
					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onDownloadError(-100);
							}
						}
					}.start();
					return;
				}
	            	
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-77-:mDownLoadCondition block");
				// Same 10 s handshake as the start frame. Only DOWNLOAD_SEND_OK counts as success.
				downloadCondition.block(10000);
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-78-:mDownLoadCondition close");
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-79-:mDownloadState="+downloadState);
				switch(downloadState) {
					case DOWNLOAD_SEND_OK:
						break;
					case DOWNLOAD_TIMEOUT:
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-80-:DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-81-:DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
					default:
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-82-:default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
    					downloading = false;
    					downloadReceived = false;
    					downloadLength = 0;
    					downloadAborted	= true;
    					downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
				}

				BluetoothLog.d("BluetoothCommManager", "downLoad_old-83-:Download successful");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				// The fields are reset in the same way as on failure, so the next download starts
				// from a known state.
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
    				@Override
    				public void run() {
    					if (activeListener != null) {
    						activeListener.onDownloadComplete();
    					}
    				}
    			}.start();
    			// Called only after a complete download.
    			finishDownload();
			} else {
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-84-:Download failed--"+i+" files downloaded");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
			}
    	} else {
    		// Reports through listener because activeListener is set only when the device is open.
    		BluetoothLog.e("BluetoothCommManager", "downLoad_old-1-: Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted	= true;
			downloadState = DownloadState.DOWNLOAD_END;
				
			new Thread() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onDownloadError(-6);
					}
				}
			}.start();	
    	}
    }

    /**
     * Shared exit for a malformed UNS header or entry table. It reports -13, the same code as a
     * CRC mismatch.
     */
    private void failUnsDownload() {
    	downloadBuffer.clear();
    	downloading = false;
    	downloadReceived = false;
    	downloadLength = 0;
    	downloadAborted	= true;
    	downloadState = DownloadState.DOWNLOAD_END;
    	new Thread() {
    		@Override
    		public void run() {
    			if (activeListener != null) {
    				activeListener.onDownloadError(-13);
    			}
    		}
    	}.start();
    }

	// Sends one file to the device in 4 KB frames made of two 2 KB packets; returns 0 on success, -1 on failure.
	private int downloadSingleFile(final byte[] data, int cmd, int size) {
		int i = 0;
		int halfOffset = 0;
		int frameNo = 0, segmentLen = 0;
		int crcflag = 0;
		int sendlen = 0;
		int sendroll_len = 0;
		int totalframe;
		int sendleft_len = 0;

		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile begin,type=" + cmd);
		downloadState = DownloadState.DOWNLOAD_START;
		downloadAborted = false;
		downloadReceived = false;
		downloadLength = 0;

		for (int j = 0; j < downloadReply.length; j += 1) {
			downloadReply[j] = (byte) 0x00;
		}
		downloadBuffer.clear();
		downloadBuffer.add((byte) 0x50);

		// Each supported cmd maps to one type byte sent after 0x50; any other cmd fails at once
		// with onError(-1) before anything is sent.
		switch (cmd) {
			case 0:
				downloadBuffer.add((byte) 0x43);
				break;
			case 1:
				downloadBuffer.add((byte) 0x55);
				break;
			case 2:
				downloadBuffer.add((byte) 0x50);
				break;
			case 4:
				downloadBuffer.add((byte) 0x44);
				break;
			case 5:
				downloadBuffer.add((byte) 0x47);
				break;
			case 6:
				downloadBuffer.add((byte) 0x48);
				break;
			case 7:
				downloadBuffer.add((byte) 0x4f);
				break;
			case 50:
				downloadBuffer.add((byte) 0x4E);
				break;
			default:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-1-:no surport type");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				(new Thread() {
					public void run() {
						if (activeListener != null)
							activeListener.onError(-1);
					}
				}).start();
				return -1;
		}

		downloadAborted = true;
		if (parseFrame(downloadBuffer,5000) < 0) {
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-2-:downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-3-:mDownLoadCondition block");
		// block(10000) returns after 10 s even if nothing opened the condition; then downloadState
		// still holds DOWNLOAD_START and the default branch fails. close() re-arms it for the next
		// wait.
		downloadCondition.block(10000);//等待10秒
		downloadCondition.close();
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-4-:mDownLoadCondition close");

		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-5-:mDownloadState=" + downloadState);

		// Only DOWNLOAD_RECEIVE goes on; the reply bytes are then read from downloadReply, which
		// was zeroed above so a stale reply cannot pass the 0x50 check.
		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-6-:DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-7-:DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-8-:default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
		}
		//应答检查
		if (downloadReply[0] != (byte) 0x50) {	//应答出错

			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-9-:hand shake failed,tmprcv!=0x50");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}
		byte rcv_CRC16_hi = downloadReply[1];
		byte rcv_CRC16_low = downloadReply[2];
		// The frame number comes big-endian from bytes 3 and 4; masking drops sign extension of
		// the high byte. Example: 0x01, 0x2C gives 300. 0xFFFF is read as no frames held and
		// becomes 0.
		int rcvFrameno = (downloadReply[3] * 0x100) & 0x0000FF00;
		rcvFrameno += (downloadReply[4] & 0x000000FF);
		if (rcvFrameno == 0xffff) {
			rcvFrameno = 0;
		}
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-10-: rcv_CRC16_hi = " + rcv_CRC16_hi
				+ ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvFrameno);
		downloadBuffer.clear();

		int startCmdLen = 0;
		byte[] startCmd = new byte[20];
		startCmd[0] = (byte) 0x06;//

		// The CRC covers the whole data array, not just the first size bytes, so data must be
		// exactly size bytes long for it to match the device's value.
		short crc16 = new Crc16Calculator().calculate(data);
		byte crc16_low = (byte) (crc16 & 0xff);
		byte crc16_hi = (byte) ((crc16 >> 8) & 0xff);
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-11-: data_CRC16 = " + (crc16 & 0xffff)
				+ ",data_CRC16_hi=" + (crc16_hi & 0xff) + ",data_CRC16_low=" + (crc16_low & 0xff));
		// crcflag 0 means the CRC reported by the device matches this data, so frames below
		// rcvFrameno may be skipped; any mismatch resends the whole file from frame 0.
		if (crc16_hi == rcv_CRC16_hi && crc16_low == rcv_CRC16_low) {
			crcflag = 0;
		} else {
			crcflag = 1;
		}
		startCmd[1] = crc16_hi;
		startCmd[2] = crc16_low;
		// Rounds up to whole 4096-byte frames. Example: size 10000 gives 3 frames, the last
		// carrying 1808 bytes.
		totalframe = (size + 4096 - 1) / 4096;
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-12-: size = " + size + ",totalframe=" + totalframe + ",rcvFrameno=" + rcvFrameno);
		// The file size goes big-endian in bytes 3 to 6, after the 0x06 code and the data CRC high
		// and low bytes.
		startCmd[3] = (byte) ((size >> 24) & 0x000000FF);
		startCmd[4] = (byte) ((size >> 16) & 0x000000FF);
		startCmd[5] = (byte) ((size >> 8) & 0x000000FF);
		startCmd[6] = (byte) (size & 0x000000FF);
		startCmdLen = 7;
		i = 0;
		byte b;
		while (i < startCmdLen) {
			b = startCmd[i];
			downloadBuffer.add(b);
			i += 1;
		}

		downloadAborted = true;
		if (parseFrame(downloadBuffer, 5000) < 0) {
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}
		//接收打开应答:
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-13-:mDownLoadCondition block");
		downloadCondition.block(10000);//等待10秒
		downloadCondition.close();
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-14-:mDownLoadCondition close");

		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-15-:mDownloadState=" + downloadState);

		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-16-:DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-17-:DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-18-:default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
		}

		//应答检查
		if (downloadReply[0] != (byte) 0x06) {	//应答出错

			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-19-:hand shake failed,tmprcv!=0x06");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}

		// A short pause after the open reply before the first data packet; an interrupt here ends
		// the download with error -100.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-20-:downLoad IOException");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-100);
				}
			}.start();
			return -1;
		}

		byte[] sendBuffer = new byte[2048];
		byte[] sendBuffer2 = new byte[2052];

		sendlen = 0;
		sendroll_len = size;

		for (frameNo = 0; frameNo < totalframe; frameNo += 1) {
			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-21-: totalFrame=" + totalframe + ",rcvFrameno=" + rcvFrameno + ",i=" + frameNo);
			//发送时按照2K为单位来发
			for (halfOffset = 0; halfOffset < 4096; halfOffset += 2048) {
				downloadReceived = true;
				// Each half takes at most 2048 bytes of what is left; at end of data it is shorter
				// and may be 0 for the second half of the last frame.
				if (sendroll_len > 2048) {
					sendleft_len = 2048;
				} else {
					sendleft_len = sendroll_len;
				}
				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-22-: h=0,sendLen=" + sendlen + ",sendLeft=" + sendroll_len);
				segmentLen = 0;
				while (segmentLen < sendleft_len) {
					sendBuffer[segmentLen] = data[sendlen + segmentLen];
					segmentLen += 1;
				}

				sendlen += segmentLen;
				sendroll_len = size - sendlen;

				// Frames the device already holds with a matching CRC are skipped
				if ((crcflag == 0) && (frameNo < rcvFrameno)) {
					continue;
				}

				// Packet header: frame number as two bytes, high then low, then the last-segment
				// flag and a 0x00 mode byte; the 4-byte header plus up to 2048 data bytes fits
				// sendBuffer2's 2052.
				byte frameNoByte = (byte) (frameNo / 256);//高位
				sendBuffer2[0] = frameNoByte;
				frameNoByte = (byte) (frameNo % 256);//低位
				sendBuffer2[1] = frameNoByte;

				// The first 2 KB half gets flag 0x00 only when it is full; the second half, or a
				// short first half at end of data, gets 0x01 to mark the last segment of the 4 KB
				// frame.
				if (2048 != halfOffset && segmentLen >= 2048) {
					sendBuffer2[2] = (byte) 0x00;
				} else {
					sendBuffer2[2] = (byte) 0x01;//最后一段
				}
				sendBuffer2[3] = (byte) 0x00;//非CRC16校验传送模式
				System.arraycopy(sendBuffer, 0, sendBuffer2, 4, segmentLen);
				downloadBuffer.clear();
				int pos = 0;
				while (pos < segmentLen + 4) {
					b = sendBuffer2[pos];
					downloadBuffer.add(b);
					pos += 1;
				}
				// downloadAborted is false only while data packets are in flight; the handshake
				// sends above set it true before sending.
				downloadAborted = false;
				if (parseFrame(downloadBuffer, 1000) < 0) {
					BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-23-:downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (activeListener != null) activeListener.onError(-100);//发送数据错误
						}
					}.start();
					return -1;
				}
				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-24-:mDownLoadCondition block");
				downloadCondition.block(10000);//等待10秒
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-25-:mDownLoadCondition close");

				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-26-:mDownloadState=" + downloadState);

				// Data packets need DOWNLOAD_SEND_OK. Unlike the handshake steps, these failures
				// return without calling onError.
				switch (downloadState) {
					case DOWNLOAD_SEND_OK:
						break;
					case DOWNLOAD_TIMEOUT:
						BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-27-:DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return -1;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-28-:DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return -1;
					default:
						BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-29-:default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return -1;
				}
			}
			// Frames skipped by resume report no progress.
			if ((crcflag == 0) && (frameNo < rcvFrameno)) {
				continue;
			}
			// With unsPack set, progress is offset by recvCount and measured against fileSize
			// instead of this file's frame count.
			if (unsPack) {
				currentFrame = frameNo;
				totalFrames = recvCount;
				new Thread() {
					public void run() {
						if (activeListener != null)
							activeListener.onProgress(currentFrame + 1 + totalFrames, fileSize);
					}
				}.start();
			} else {
				currentFrame = frameNo;
				totalFrames = totalframe;
				new Thread() {
					public void run() {
						if (activeListener != null)
							activeListener.onProgress(currentFrame + 1, totalFrames);
					}
				}.start();
			}
		}

		// The loop only ends normally with frameNo equal to totalframe, so this returns 0; every
		// failure returned -1 earlier.
		if (frameNo == totalframe) {
			return 0;
		} else {
			return -1;
		}

	}

	/**
	 * Runs after a download has finished; nothing further is needed on this link.
	 */
	private void finishDownload() {
	}

    @Override
    public int exchangeData3(List<Byte> data, long timeout, ExchangeCallback callback) {
        // Returns -2 when not open, -3 while a download is running, -1 if an exchange is already
        // in progress, otherwise 0 after the caller has been woken from the block.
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
        // The do/while(false) only gives break a way out to the single unlock below; every path
        // that leaves early before the loop must unlock on its own.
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
            // reconnecting acts as the in-progress flag: while it is true every further exchange
            // returns -1 from the check at the top of the loop.
            this.reconnecting = true;

            notifyState(3);

            // byte_data is filled but the frame is built from the original list, so data must not
            // change until the send completes.
            byte[] byte_data = new byte[data.size()];

            for (int i = 0; i < data.size(); i++) {
                byte_data[i] = data.get(i);
            }
            // Ack wait grows by one second per full 3072 bytes on top of a 1500 ms base, using
            // integer division: 3071 bytes gives 1500 ms, 3072 gives 2500 ms, 10000 bytes gives
            // 4500 ms.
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
                // The receive deadline is the larger of the caller's timeout and the ack wait, so
                // a short or zero timeout never ends an exchange before its ack could arrive.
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
                connectTimer.schedule(new ReceiveTimeoutTask(), connectTimeoutMs);
            }

            pendingFrame = new BtSession((byte) 'D', data);
            sendFrame(pendingFrame);

            // closeSignal is closed before stateLock is released so that an open() arriving right
            // after the unlock is not lost; reversing these two lines could let the caller block
            // after the wakeup already happened.
            closeSignal.close();
            stateLock.unlock();
            BluetoothLog.debug(TAG, "mSendFrameBlockConditione block");
            // The calling thread parks here, after stateLock is released, until closeSignal is
            // opened again; closeDevice2 and the send-failure thread in sendFrame open it, so a
            // reply path that never opens it leaves the caller blocked with no timeout.
            closeSignal.block();
            BluetoothLog.error(TAG, "mSendFrameBlockConditione block and close...");
            return ret;
        } while (false);
        stateLock.unlock();

        return ret;
    }

    @Override
    public int exchangeData4(List<Byte> data, long timeout) {
        // Same flow as exchangeData3 without storing a callback, so a previously stored callback
        // stays in place.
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
                connectTimer.schedule(new ReceiveTimeoutTask(), connectTimeoutMs);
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
        // Unlike the public exchange methods this skips the downloading check, which is what lets
        // suspendDownload send its frame while a download is active; it also leaves discovering
        // untouched.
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
                connectTimer.schedule(new ReceiveTimeoutTask(), connectTimeoutMs);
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
     * send struct frame
     *
     * @param session
     * @return always 0
     */
    private int sendFrame(BtSession session) {
        try {
            PacketParser attempt = FrameCodec.encode(session);
            byte[] serializedFrame = attempt.toBytes();
            connectThread.write(serializedFrame);
        } catch (NullPointerException e) {
            BluetoothLog.error(TAG, "exchangeData(CommData commdata)--NullPointerException");
            // The release runs on a separate thread so that the caller first reaches
            // closeSignal.block(); opening it before that would be undone by the close() that
            // precedes the block.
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

        return 0;
    }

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
            // State 5 is the cancelling state set just below, so a second cancel returns -3 until
            // the state changes.
            if (getDeviceState() == 5) {
                BluetoothLog.error(TAG, "canceling ,can't cancel exchange again");
                ret = -3;
                break;
            }
            if (discovering) {
                discovering = false;
            }
            notifyState(5);
            this.reconnecting = true;
            // A cancel resets the retry count and uses a fixed 1000 ms ack wait, independent of
            // any data size.
            cancelRetryCount = 0;
            ackTimeout = 1000;
            if (ackTimer != null) {
                ackTimer.cancel();
                ackTimer = null;
            }
            ackTimer = new Timer();
            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);

            // The cancel frame carries no payload; unlike exchanges, this method does not block
            // waiting for a reply.
            sendFrame(new BtSession((byte) 'C', null));
        } while (false);
        stateLock.unlock();
        return ret;
    }

    @Override
    public synchronized void closeDevice2() {
        stateLock.lock();
        if (!opened) {
            BluetoothLog.debug(TAG, "closeDevice--not open");
            stateLock.unlock();
            return;
        }
        BluetoothLog.debug(TAG, "closing device");
        // closing and closingFlag are set, followed by a short sleep, before running is cleared
        // and waiting threads are woken, giving worker threads a moment to see the close flags.
        closing = true;
        closingFlag = true;
        //sleep to close.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        this.running = false;
        // Opening closeSignal releases any caller still blocked in an exchange; that caller then
        // returns its stored result.
        this.closeSignal.open();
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
            // Each looper is quit and its handler nulled so that timer tasks that check
            // callbackHandler for null stop posting messages after close.
            BluetoothCommManager.callbackHandler.removeMessages(0);
            BluetoothCommManager.callbackHandler.getLooper().quit();

            BluetoothCommManager.callbackHandler = null;
            ctrlThread = null;
        }
        if (dataHandler != null) {
            dataHandler.removeMessages(0);
            dataHandler.getLooper().quit();
            dataHandler = null;
            unpackThread = null;
        }

        if (setupThread != null) {
            setupThread.cancel();

            // setupThread is cleared before it is interrupted so any code reacting to the
            // interrupt already sees the field as null.
            SetupConnectionThread tempSetupThread = setupThread;
            setupThread = null;
            tempSetupThread.interrupt();
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.debug(TAG, "close--wait ACL disconnect broadcast");
        // Waits up to 3 s for the ACL disconnect broadcast if it has not arrived yet, and only 500
        // ms if it already has.
        if (!aclDisconnected) {
            closeDeviceCondition.block(3 * 1000);
        } else {
            closeDeviceCondition.block(500);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Closed again so the next close waits for a fresh disconnect broadcast instead of passing
        // straight through.
        closeDeviceCondition.close();
        if (connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        } else {
            BluetoothLog.debug(TAG, "broadcastThreadConnect=null");
        }

        BluetoothLog.debug(TAG, "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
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

        // A download interrupted by close is ended here and downloadCondition is opened so a
        // thread waiting in suspendDownload wakes and reads DOWNLOAD_END.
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
        // If no disconnect broadcast arrived and less than 2 s has passed since the wait began,
        // one more second is spent so the link can drop before a reopen.
        if (!aclDisconnected && (tempTime2 - tempTime1 < 2000)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        aclDisconnected = false;
        // dataLock is dropped on close, so anything using it afterwards has to be set up again by
        // an open.
        dataLock = null;

        stateLock.unlock();
        BluetoothLog.debug(TAG, "closing device end");
    }

    /**
     * Sends a 5-byte suspend frame, four 0xff bytes then 'S', and waits up to 10 s for the reply.
     * Returns 0 only when the reply state is DOWNLOAD_RECEIVE and the reply starts with 0x06 'S';
     * every other outcome returns -1.
     */
    private int suspendDownload() {
        int exchangeRet = 0;
        BluetoothLog.debug(TAG, "downloadSuspend_internal-1-:" + "download suspend");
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

        downloadLength = 0;
        for (int i = 0; i < downloadReply.length; i++) {
            downloadReply[i] = 0;
        }
        downloadReceived = false;
        // downloadAborted is set before sending so that parseFrame also arms the ReceiveTimeoutTask
        // timer for this frame.
        downloadAborted = true;

        exchangeRet = parseFrame(downloadBuffer, 10 * 1000);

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
            // block(10 s) returns on timeout as well; downloadState then tells the outcome, and
            // any state not handled below falls to the default branch as an error.
            downloadCondition.block(10 * 1000);
            downloadCondition.close();
            BluetoothLog.debug(TAG, "downloadSuspend_internal-4-:" + "mDownLoadCondition close");
            BluetoothLog.debug(TAG, "downloadSuspend_internal-5-:" + "mDownloadState=" + downloadState);
            switch (downloadState) {
                case DOWNLOAD_RECEIVE:
                    // On a bad reply the download fields are left as they are, unlike the timeout
                    // and error branches, which also end the download.
                    if (downloadReply[0] != 0x06 || downloadReply[1] != 'S') {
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
     * Closes an open session under stateLock. With sendShutDown it first sends a shutdown frame
     * and waits for its ack or timeout, then tears down timers, looper threads, worker threads and
     * the ACL receiver. Does nothing but release the lock when not opened.
     */
    public synchronized void closeDevice3(boolean sendShutDown) {
		this.stateLock.lock();
		if (this.opened) {
			BluetoothLog.e(TAG, "closing device");
			closing = true;
			try {
				// The short pause gives worker loops a chance to see the closing flag before
				// running is cleared and closeSignal wakes them.
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			this.running = false;
			// Opening closeSignal releases any thread blocked on it, so those threads must read
			// running as false afterwards.
			this.closeSignal.open();
			if (sendShutDown) {
				if (this.discovering) {
					this.discovering = false;
				}
				notifyState(6);
				this.reconnecting = true;
				this.receiveRetries = 0;
				// Session type 83 with no payload is the shutdown frame sent to the peer.
				BtSession mSession = new BtSession((byte) 83, null);
				this.ackTimeout = 1000L;
				if (this.ackTimer != null) {
					this.ackTimer.cancel();
					this.ackTimer = null;
				}
				// Send the shutdown frame and wait until its ack or the ack timeout releases the condition
				this.ackTimer = new Timer();
				// The timer is armed before the frame is sent, so even a lost frame or a missing
				// ack will post event 5 after ackTimeout (1000 ms here).
				this.ackTimer.schedule(new AckTimeoutTask(), this.ackTimeout);
				sendFrame(mSession);
				this.stateLock.unlock();
				// Blocks with no timeout until the ack handling or the ack timeout task releases
				// it; stateLock is dropped first so the callback side can take it to send that
				// event.
				this.connectCondition2.block();
				// Re-closed so that the next wait on connectCondition2 blocks again and does not
				// pass through straight away.
				this.connectCondition2.close();
				this.stateLock.lock();
			}
			// The read loop stops only now, so that the reader's answer to the shutdown is read.
			closingFlag = true;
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
				// Quitting the looper ends the control thread's message loop; the handler is
				// nulled so the ack timeout task skips posting from now on.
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
				// The field is cleared before interrupt so that code reacting to the interrupt
				// finds no setupThread still registered.
				SetupConnectionThread setupThread = this.setupThread;
				this.setupThread = null;
				setupThread.interrupt();
			}
			if (this.connectThread != null) {
				this.connectThread.cancel();
				this.connectThread = null;
			}
			long tempTime1 = System.currentTimeMillis();
			BluetoothLog.d(TAG, "close--wait ACL disconnect broadcast");
			// Waits up to 500 ms if the ACL disconnect broadcast was already seen and up to 3000
			// ms otherwise; block returns early once the receiver opens the condition.
			if (aclDisconnected) {
				closeDeviceCondition.block(500);
			} else {
				closeDeviceCondition.block(3000L);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Closed after the wait so the next close waits for a fresh disconnect broadcast and
			// not for this one.
			closeDeviceCondition.close();
			if (this.connectBroadcastThread != null) {
				this.connectBroadcastThread.quit();
				this.connectBroadcastThread = null;
			} else {
				BluetoothLog.d(TAG, "broadcastThreadConnect=null");
			}
			BluetoothLog.d(TAG, "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
			// Unregistering throws IllegalArgumentException when the receiver is not registered;
			// the flag only goes false after a successful unregister.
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
			resetState();
			// A download still in progress is marked aborted and ended, and its waiter is released
			// so it cannot block forever on a closed link.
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
			// If no ACL disconnect was seen and the wait ended in under 2000 ms, one more second
			// is allowed for the link to drop. For example, an early return at 300 ms gives about
			// 1300 ms in total before the next open.
			if (!aclDisconnected && tempTime2 - tempTime1 < 2000L) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			aclDisconnected = false;
			// dataLock is dropped while stateLock is still held; the next open has to supply it
			// again.
			this.dataLock = null;
			this.stateLock.unlock();
			BluetoothLog.d(TAG, "closing device end");
		} else {
			BluetoothLog.d(TAG, "closeDevice(boolean needShutDown)--not open");
			this.stateLock.unlock();
		}
	}

    /**
     * Restores the default ack (1000 ms) and connect (5000 ms) timeouts and reports state 2, but
     * leaves opened as it is.
     */
    private void resetConnection() {
		this.ackTimeout = 1000L;
		this.connectTimeoutMs = 5000L;
		notifyState(2);
		this.reconnecting = false;
	}

    /**
     * Same defaults as resetConnection, but reports state 0 and clears opened, so later close
     * calls take the not-open path.
     */
    private void resetState() {
		this.ackTimeout = 1000L;
		this.connectTimeoutMs = 5000L;
		notifyState(0);
		this.reconnecting = false;
		this.opened = false;
	}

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
                SetupConnectionThread setupThread = this.setupThread;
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
                closeDeviceCondition.block(500);
            } else {
                closeDeviceCondition.block(3000L);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            closeDeviceCondition.close();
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
     * Teardown without stateLock, without the opened check and with no reset of aclDisconnected.
     * The caller is expected to handle locking; it always waits the full ACL timeout and may add
     * the extra one-second pause.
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
            SetupConnectionThread setupThread = this.setupThread;
            this.setupThread = null;
            setupThread.interrupt();
        }
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.d(TAG, "close--wait ACL disconnect broadcast");
        closeDeviceCondition.block(3000L);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        closeDeviceCondition.close();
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
        // Unlike the locked variants, this check ignores aclDisconnected, so a wait that returns
        // quickly always adds one second.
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
     * Lighter teardown used before reconnecting. The connect timer, pending download and scan
     * timer are left alone, and a fixed 500 ms pause is used in place of waiting for the ACL
     * broadcast.
     */
    private synchronized void closeResourceForReconnect() {
        this.stateLock.lock();
        if (this.opened) {
            BluetoothLog.d(TAG, "closeResourceForReconnect");
            // The static closing flag is left unset here, unlike the full close paths.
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
                SetupConnectionThread setupThread = this.setupThread;
                this.setupThread = null;
                setupThread.interrupt();
            }
            if (this.connectThread != null) {
                this.connectThread.cancel();
                this.connectThread = null;
            }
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
     * Writes the parameters to files/btCommParam/btCommParams.xml. The file is only created
     * explicitly when the directory is missing. Returns false if that creation fails or the save
     * reports failure.
     */
    private boolean saveCommParam(Context context, CommParam commParam) {
		boolean ret = false;
		CommParamFile btCommParamFile = new CommParamFile(commParam);
		BluetoothLog.d(TAG, "save par to filesystem,BluetoothCommParam.rfCommMethod=" + commParam.getRfCommMethod() + ",BluetoothCommParam.sleepTime="
				+ commParam.getSleepTime() + ",BluetoothCommParam.needPair=" + commParam.getNeedPair());
		File filesDir = context.getFilesDir();
		File saveDir = new File(filesDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(filesDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
		// If the directory already exists but the file does not, creation is left to the save
		// call.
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
	 * Loads the saved comm parameter from btCommParam/btCommParams.xml in the
	 * files directory; returns null if it is missing or cannot be loaded.
	 */
	private CommParam createParam(Context context) {

		CommParam btCommParam = null;
		CommParamFile btCommParamFile = new CommParamFile();
		File file_dir = context.getFilesDir();
		File file_dir1 = new File(file_dir.getPath() + File.separator
				+ "btCommParam");

		File btCommParamFiles = new File(file_dir.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");

		if (!btCommParamFiles.exists()) {

			BluetoothLog.d("BluetoothCommManager", "load-- " + btCommParamFiles.toString()
					+ ",not exist ");

		} else {
			BluetoothLog.d("BluetoothCommManager", "Load path = " + btCommParamFiles.getAbsolutePath());
			if (btCommParamFile.load(btCommParamFiles.getAbsolutePath())) {
				BluetoothLog.d("BluetoothCommManager", "load path success!");
				BluetoothLog.d("BluetoothCommManager", "load--commparams = " + btCommParamFile.getParam().toString());

				btCommParam = btCommParamFile.getParam();
			} else {
				BluetoothLog.d("BluetoothCommManager", "load--load path failure!");
			}
		}

		return btCommParam;

	}

	/**
	 * Feeds received bytes through the frame state machine; state and partial data persist across
	 * calls, so a frame may arrive split over several calls. Any bytes left in receiveBuffer after
	 * a complete frame are parsed as the start of the next frame in the same call.
	 */
	public void unpackFrame(byte[] buffer, int len) throws FrameException {
		synchronized(parseLock){
		for (int i = 0; i < len; i++) {
			receiveBuffer.add(buffer[i]);
		}
		BluetoothLog.d("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size="
				+ receiveBuffer.size() + ",curUnpackState=" + frameState);

		// The loop runs until the buffer is empty; on a bad STX, frame type, LRC or ETX byte that
		// byte is dropped and parsing restarts at STX. On a bad length a FrameException leaves
		// frameState, frameLrc, frameBuffer and the unread bytes as they were, so parsing resumes
		// from the failing state on the next call.
		while (receiveBuffer.size() != 0) {
			switch (frameState) {
			case STX: {
				BluetoothLog.d("BluetoothCommManager", "STX");
				if (receiveBuffer.get(0) != 2) {
					BluetoothLog.d("BluetoothCommManager", "STX is wrong!");
					receiveBuffer.remove(0);
					
					FrameException ex =new FrameException("STX is wrong!");
					int errorCode = -1;
					ex.setErrorCode(errorCode);
					throw ex;
				}
				
				frameAssembler.setStx(receiveBuffer.get(0));
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMETYPE;
				break;
			}
			case FRAMETYPE: {
				BluetoothLog.d("BluetoothCommManager", "FRAMETYPE");
				BluetoothLog.d("BluetoothCommManager", "FRAMETYPE=" + receiveBuffer.get(0));
				if (receiveBuffer.get(0) != (byte) 'P'
						&& receiveBuffer.get(0) != (byte) 'S'
						&& receiveBuffer.get(0) != (byte) 'A'
						&& receiveBuffer.get(0) != (byte) 'N'
						&& receiveBuffer.get(0) != (byte) 'M'
						&& receiveBuffer.get(0) != (byte) 'D'
						&& receiveBuffer.get(0) != (byte) 'C') {
					BluetoothLog.d("BluetoothCommManager", "FrameType is wrong!");
					receiveBuffer.remove(0);
					frameState = FrameState.STX;
					FrameException ex = new FrameException("FrameType is wrong!");
					int errorCode  = -3;
					ex.setErrorCode(errorCode );
					throw ex;
				}
				// The LRC is the XOR of every byte from the frame type through the last data byte;
				// STX, the LRC byte and ETX are excluded.
				frameLrc ^= receiveBuffer
						.get(0);
				frameAssembler.setFrameType(receiveBuffer.get(0));
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMENUMBER_HI;
				break;
			}
			case FRAMENUMBER_HI: {
				BluetoothLog.d("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI="
						+ ((receiveBuffer.get(0)) & 0xFF));
				frameLrc ^= receiveBuffer
						.get(0);
				downloadOffset = 0;
				// The frame number is big-endian; masking with 0xff00 drops the sign bits of a
				// negative byte, e.g. 0x81 gives 0x8100, not 0xFFFF8100.
				downloadOffset = (receiveBuffer
						.get(0) << 8) & 0xff00;
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMENUMBER_LO;
				break;
			}
			case FRAMENUMBER_LO: {
				BluetoothLog.d("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO="
						+ ((receiveBuffer.get(0)) & 0xFF));

				downloadOffset |= ((receiveBuffer.get(0)) & 0x000000ff);
				BluetoothLog.d("BluetoothCommManager", "RcvFrameNumber=" + downloadOffset);
				
				frameLrc ^= receiveBuffer
						.get(0);
				receiveBuffer.remove(0);
				frameAssembler.setFrameNumber(downloadOffset);
				frameState = FrameState.FRAMELENGTH_HI;
				break;
			}
			case FRAMELENGTH_HI: {
				BluetoothLog.d("BluetoothCommManager", "FRAMELENGTH_HI");
				frameLrc ^= receiveBuffer
						.get(0);
				downloadFrameNo = 0;
				// The high length byte is shifted without a mask, so a byte of 0x80 or more makes
				// downloadFrameNo negative and fails the length check below.
				downloadFrameNo = (short) (receiveBuffer
						.get(0) << 8);
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMELENGTH_LO;
				break;
			}
			case FRAMELENGTH_LO: {
				BluetoothLog.d("BluetoothCommManager", "FRAMELENGTH_LO");
				// Example: bytes 0x01, 0x2C give a length of 300. Because downloadFrameNo is a
				// short, it can never exceed 65534, so only the negative check can ever reject a
				// length.
				downloadFrameNo |= (short) (receiveBuffer
						.get(0) & 0xff);
				BluetoothLog.d("BluetoothCommManager", "frameLength=" + downloadFrameNo);
				if (downloadFrameNo < 0
						|| downloadFrameNo > 65534) {
					BluetoothLog.d("BluetoothCommManager", "FrameLength is wrong!");
					FrameException ex = new FrameException("FrameLength is wrong!");
					int errorCode  = -2;
					ex.setErrorCode(errorCode );
					throw ex;
					
				}
				frameLrc ^= receiveBuffer
						.get(0);
				receiveBuffer.remove(0);
				frameAssembler.setFrameLength(downloadFrameNo);
				frameState = FrameState.FRAMEDATA;
				break;
			}
			case FRAMEDATA:
				// Consumes at most one data byte per loop pass. With a length of zero, the next
				// check passes at once and no data bytes are read.
				if (frameBuffer.size() < frameAssembler.getDataLength()) {
					byte byteChecked = receiveBuffer
							.get(0);
					
					frameLrc ^= byteChecked;
					
					frameBuffer.add(receiveBuffer.get(0));
					receiveBuffer.remove(0);
				}
				// Checked in the same pass, so the frame moves to FRAMELRC as soon as the last
				// data byte arrives, even when the receive buffer is then empty.
				if (frameBuffer.size() == frameAssembler.getDataLength()) {
					BluetoothLog.d("BluetoothCommManager", "FRAMEDATA--read all data="
							+ frameBuffer.size());

					frameAssembler.setData(frameBuffer);
					frameState = FrameState.FRAMELRC;
				}

				break;
			case FRAMELRC: {
				BluetoothLog.d("BluetoothCommManager", "FRAMELRC");
				byte rcvLrc = receiveBuffer
						.get(0);
				receiveBuffer.remove(0);
				BluetoothLog.d("BluetoothCommManager", " calcLRC:" + (frameLrc & 0xff)
						+ " compareLRC:" + (rcvLrc & 0xff));
				// On a mismatch, frameLrc and the data are reset and parsing restarts at STX.
				if (frameLrc != rcvLrc) {
					FrameException ex = new FrameException("FrameLRC is wrong! "
							+ "calcLRC:" + (frameLrc & 0xff) + " compareLRC:"
							+ (rcvLrc & 0xff));
					stateLock.lock();
					// Sets dataReady under stateLock even though the frame is rejected.
					dataReady = true;
					stateLock.unlock();
					frameLrc = 0;
					frameBuffer.clear();
					frameState = FrameState.STX;

					int errorCode = -4;
					ex.setErrorCode(errorCode );
					throw ex;
				}

				frameAssembler.setLrc(rcvLrc);
				// The reset happens after a good LRC too. The next frame's XOR must start from
				// zero.
				frameLrc = 0;
				frameState = FrameState.FRAMEETX;
				break;
			}
			case FRAMEETX:
				BluetoothLog.d("BluetoothCommManager", "FRAMEETX");
				if (receiveBuffer.get(0) != 3) {
					BluetoothLog.d("BluetoothCommManager", "ETX is wrong!");
					receiveBuffer.remove(0);
					frameBuffer.clear();
					frameState = FrameState.STX;
					FrameException ex = new FrameException("ETX is wrong!");
					int errorCode  = -5;
					ex.setErrorCode(errorCode );
					throw ex;
				}
				frameAssembler.setEtx(receiveBuffer.get(0));
				
				receiveBuffer.remove(0);

				
				BluetoothLog.d("BluetoothCommManager", "rawDataList size=" + receiveBuffer.size());
				
				
				// Copies the payload because frameBuffer is cleared and reused for the next frame,
				// while the session is handed to another thread.
				ArrayList<Byte> data_stream = new ArrayList<Byte>();
				for(int i=0;i<frameBuffer.size();i++){
					data_stream.add(frameBuffer.get(i));
				}
				BtSession session = new BtSession(frameAssembler.getFrameType(),data_stream);
				session.setLrc(frameAssembler.getLrc());
				session.setFrameNum(frameAssembler.getFrameNum());
				frameBuffer.clear();
				frameState = FrameState.STX;

				// A fresh parser is created per frame so the session just posted never shares it
				// with the next frame.
				frameAssembler = new PacketParser();
				
				stateLock.lock();
				if (callbackHandler!=null) {					
					// If the state is 2, a received frame moves it to 4 and marks the exchange as
					// aborting before the data is delivered.
					if(this.getDeviceState()==2){
						this.notifyState(4);
						this.aborting = true;
					}
					BluetoothLog.d("BluetoothCommManager","UnPackBluetoothFrame-send data handle event");
					Message msg = callbackHandler.obtainMessage();
					// arg1 0 carries a received frame; the scan timeout posts arg1 14.
					msg.arg1 = 0;
					msg.obj = session;
					msg.sendToTarget();	
				} 
				stateLock.unlock();
				
				break;
			}
		}
		}
	}

	@Override
	public void stopCalibrate2() {
		BluetoothLog.d("BluetoothCommManager", "stopCalibrate()");
		calibrateStopped = true;
	}

	/**
	 * Tries parameter numbers 0 to 12 in order, opening the device with each, and stops at the
	 * first that opens. All callbacks run on new threads, so they may arrive after this method
	 * returns. Result codes are -1 for a null identifier, -2 if calibration is already running, -3
	 * if every number fails, -4 if stopped, and 0 on success.
	 */
	@Override
	public boolean calibrateCommParameter(String identifiers,
			AudioListener cpcb) {
		BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter begin!!");
		final AudioListener listener = cpcb;

		if (identifiers == null) {
			if (listener != null) {
				BluetoothLog
						.d("BluetoothCommManager", "calibrateCommParameter--identifiers==null");
				calibrateMessage = "identifiers==null";
				final String msg = calibrateMessage;
				new Thread() {
					@Override
					public void run() {
						listener.onMessage(msg);
						listener.onResult(-1,
									null);
					}
				}.start();
			}
			// Calibrating is reset even though it was never set, so a null identifier also clears
			// the flag on a run already in progress.
			calibrating = false;
			return false;
		}

		// The flag is a plain boolean with no lock, so two threads entering together can both pass
		// this check.
		if (calibrating) {
			if (listener != null) {
				BluetoothLog
						.d("BluetoothCommManager",
								"calibrateCommParameter--is Calibrating now, can't calibrate again!");
				calibrateMessage = "is Calibrating now, can't calibrate again!";
				final String msg = calibrateMessage;
				new Thread() {
					@Override
					public void run() {
						listener.onMessage(msg);
						listener
								.onResult(-2,
										null);
					}
				}.start();
			}
			return false;
		}

		// begin calibrating...
		commCallback = cpcb;
		calibrating = true;
		calibrateStopped = false;

		// the progress is weighted by the parameter numbers: total is their sum
		double progressTotal = 0;
		// The total is 0+1+...+12 = 78. After number n the progress is n(n+1)/2 * 100 / 78, e.g.
		// 78 * 100 / 78 = 100% after 12.
		for (int number = 0; number <= 12; number++) {
			progressTotal += number;
		}

		// try each parameters one by one
		double progressWeight = 0;
		for (short NUMBER = 0; NUMBER <= 12; NUMBER++) {
			// Stopping is checked only between attempts; an open call already under way runs to
			// completion first.
			if (calibrateStopped) {
				BluetoothLog
						.d("BluetoothCommManager",
								"calibrateCommParameter--exit beacuse stopCalibrate()");
				if (commCallback != null) {
					calibrateMessage = "stopCalibrate successful";
					final String msg = calibrateMessage;
					new Thread() {
						@Override
						public void run() {
							commCallback.onMessage(msg);
							commCallback
									.onResult(
											-4,
											null);
						}
					}.start();
				}

				calibrating = false;
				return false;
			}
			currentParam = new CommParam(NUMBER);
			// notify the progress
			BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--try use " + "PARAMETER_NUMBER_"
					+ currentParam.getNumber());
			progressWeight += NUMBER;
			if (commCallback != null) {
				if (NUMBER == 0) {
					calibrateMessage = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					calibrateMessage = "try use " + "PARAMETER_NUMBER_"
							+ currentParam.getNumber() + " to open";
				}

				// These are held in fields and read later by the thread, so a later attempt may
				// overwrite them before an earlier thread reads them.
				calibrateProgress = progressWeight;
				calibrateTotal = progressTotal;
				final String msg = calibrateMessage;
				new Thread() {
					@Override
					public void run() {
						commCallback.onMessage(msg);
						commCallback.onProgress(calibrateProgress * 100
								/ calibrateTotal);
					}
				}.start();
			}

			// 清除连接状态
			resetState();

			
			
			final BluetoothDevice device = bluetoothAdapter2.getRemoteDevice(identifiers);
			
			// Any existing bond is removed before each attempt so every number starts unpaired. A
			// failure or exception here is only logged, and the attempt still goes ahead.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!BondUtils.removeBond(device.getClass(), device)) {
						BluetoothLog.d("BluetoothCommManager", "cancel pair failed");

					} else {
						BluetoothLog.d("BluetoothCommManager", "cancel pair Success");
					}

				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.d("BluetoothCommManager", "cancel pair Exception");
				}
			} else {
				BluetoothLog.d("BluetoothCommManager", "not paired");

			}
			
			
			
			
			try {
				// Waits 3 seconds after unbonding before opening. The loop can therefore take
				// about 39 seconds on the sleeps alone.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (open(identifiers,currentParam)!= 0) {
				BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--PARAMETER_NUMBER_"
						+ currentParam.getNumber() + " is failed");
				if (commCallback != null) {

					if (NUMBER == 0) {
						calibrateMessage = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						calibrateMessage = "PARAMETER_NUMBER_" + currentParam.getNumber()
								+ " is failed";
					}
					final String msg = calibrateMessage;
					new Thread() {
						@Override
						public void run() {
							commCallback.onMessage(msg);
						}
					}.start();
				}

				continue;
			}
			// success: return result and exit
			else {
				BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--PARAMETER_NUMBER_"
						+ currentParam.getNumber() + " is ok");

				// 清除连接状态(连接成功后清除)
				resetState();

				if (commCallback != null) {

					if (NUMBER == 0) {
						// Number 0 is reported back as the three stored default values rather than
						// as CommParam(0).
						currentParam = new CommParam(connectedRfMethod,connectedSleepTime,connectedNeedPair);
						calibrateMessage = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						calibrateMessage = "PARAMETER_NUMBER_" + currentParam.getNumber()
								+ " is ok";
					}
					final String msg = calibrateMessage;
					new Thread() {
						@Override
						public void run() {
							commCallback.onMessage(msg);
							commCallback.onProgress(100);
							AudioSetting param = new AudioSetting(currentParam, AudioSetting.ParamType.TYPE_BLUETOOTH);

							commCallback.onResult(0, param);
						}
					}.start();
				} else {
					BluetoothLog
							.d("BluetoothCommManager",
									"calibrateCommParameter--cpcb=null,return directly");
				}

				calibrating = false;
				return true;
			}
		}

		// all parameters are tried, failed
		BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--sorry...all para is failed,");
		if (commCallback != null) {
			calibrateMessage = "all PARAMETER_NUMBER failed";
			final String msg = calibrateMessage;
			new Thread() {
				@Override
				public void run() {
					commCallback.onMessage(msg);
					commCallback.onResult(-3,
							null);
				}
			}.start();
		}

		calibrating = false;
		return false;
	}

	@Override
	public boolean isOpened() {
		return opened;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLog.d("BluetoothCommManager", "breakOpenProcess");
		userBreak = true;
	}

	@Override
	public int openDevice4(String identifiers, AudioSetting param) {
		BluetoothLog.d("BluetoothCommManager", "openDevice(identifier, param) begin!");
		// Throws if param is null; only its Bluetooth part is used.
		return open(identifiers, param.getBluetoothParam());
	}

	@Override
	public int openDevice2(String identifiers, AudioSetting param,
			ExchangeCallback comcb, Mode mode) {
		BluetoothLog.d("BluetoothCommManager", "openDevice(identifier,param, cb, mode) begin!");
		return open(identifiers, param.getBluetoothParam(), comcb, mode);
	}

	@Override
	public void suspendDownload2() {
		BluetoothLog.d("BluetoothCommManager","downloadSuspend,set bDownloadSuspend = true");
		downloadCancelled = true;
	}

	@Override
	public void newDownload(String filePath, DownloadCallback dc) {
		BluetoothLog.d("BluetoothCommManager","newDownload,set bDownloadClear = true");
		// The flag is set only while download runs on this thread. It is cleared as soon as
		// download returns, and it is not reset if download throws.
		clearDeviceBuffer = true;
		download(filePath, dc);
		clearDeviceBuffer = false;
	}

    private class ControlThread extends Thread {

        @Override
        public void run() {

            Looper.prepare(); //对当前线程准备成为loop线程。
            // Every protocol event is handled on this looper thread. arg1 0 carries a parsed
            // frame, arg1 20 means disconnect, and any other value is an error or timeout code.
            callbackHandler = new Handler() {
                @Override
                public void handleMessage(Message mes) {
                    int frameNum = 0;
                    BluetoothLog.error("BluetoothCommManager", "CtrlThread handleMessage result:"
                            + mes.arg1);
                    // Every branch below must release stateLock exactly once. Some branches
                    // release it early so they can call out or block.
                    stateLock.lock();
                    BluetoothLog.error("BluetoothCommManager", "CtrlThread  lock 1");
                    if (mes.arg1 == 0) {
                        BtSession recvCommData = (BtSession) mes.obj;
                        if (recvCommData == null) {
                            BluetoothLog.error("BluetoothCommManager", "recvCommData==null");
                        }

                        BluetoothLog.error("BluetoothCommManager", "Device state:"
                                + getDeviceState());
                        switch (getDeviceState()) {
                            case 0:
                                stateLock.unlock();
                                break;
                            case 1:
                                stateLock.unlock();
                                break;
                            case 2:
                                stateLock.unlock();
                                break;
                            case 3:
                                if (commMode == MODE_SERIAL && recvCommData.getFrameType() == 68) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "in state_sending--MODE_DUPLEX--receive data");
                                    lastRecvFrameNum = recvCommData.getFrameNum();
                                    BluetoothLog.debug("BluetoothCommManager", "recvData framNum=" + lastRecvFrameNum);
                                    final byte[] data = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        data[i] = recvCommData.getData().get(i);
                                    }
                                // The ACK is sent with the peer's frame number plus one. The
                                // shared FrameCodec counter is swapped for this single send and
                                // then restored, so the outgoing data sequence is not disturbed.
                                BtSession commData = new BtSession((byte) 65, null);
                                    frameNum = FrameCodec.getFrameNum();
                                    FrameCodec.setFrameNum((short) (lastRecvFrameNum + 1));
                                    sendFrame(commData);
                                    FrameCodec.setFrameNum((short) frameNum);
                                    // The ACK has already been sent above even for a repeated
                                    // frame, so a peer that missed the ACK stops retransmitting.
                                    // Only the delivery of the data is suppressed.
                                    if (lastRecvFrameNum == lastAckedFrameNum) {
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "in state_sending--MODE_DUPLEX-received same fram,"
                                                                + "but we have received it last time,abandon it now");
                                    } else {
                                        lastAckedFrameNum = lastRecvFrameNum;
                                        // Callbacks run on a new thread so user code never
                                        // executes on the control looper or while stateLock is
                                        // held.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onDataReceived(data);
                                                }
                                            }
                                        }.start();
                                    }
                                    stateLock.unlock();
                                } else {
                                    if (recvCommData.getFrameType() == 65) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "received ACK:FrameNum="
                                                        + recvCommData.getFrameNum() + ",last send data framNUM="
                                                        + (FrameCodec.getFrameNum() - 8));
                                        boolean ackOK;
                                        // the last sent frame is FrameCodec.getFrameNum() - 8; frame numbers wrap at 65536
                                        if ((FrameCodec.getFrameNum() >= 0) && (FrameCodec.getFrameNum() <= 7)) {
                                            int i = 65536 + FrameCodec.getFrameNum() - 8;
                                            // The counter value 7 gives 65535, whose successor
                                            // wraps to 0. In that case only an ACK numbered 0 is
                                            // accepted.
                                            if ((recvCommData.getFrameNum() == 0) && (i == 65535)) {
                                                ackOK = true;
                                            } else {
                                                i++;
                                                if (recvCommData.getFrameNum() == i) {
                                                    ackOK = true;
                                                } else {
                                                    ackOK = false;
                                                }
                                            }

                                        } else {
                                            // With the counter at 8 or above there is no wrap. For
                                            // example, a counter of 20 means the data frame was 12
                                            // and the expected ACK is 13.
                                            if (recvCommData.getFrameNum() ==(FrameCodec.getFrameNum() - 8 + 1)) {
                                                ackOK = true;
                                            } else {
                                                ackOK = false;
                                            }
                                        }
                                        if (ackOK) {
                                            retryCount2 = 0;
                                            ackRetryCount = 0;
                                            reconnecting = false;
                                            notifyState(4);
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "time of from send to received ack ="
                                                                    + (System
                                                                    .currentTimeMillis() - exchangeStartTime));
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }

                                                BluetoothLog.debug("BluetoothCommManager", "send open 2");
                                                closeSignal.open();
                                                running = false;
                                            retryCount2 = 0;
                                            errorCount = 0;
                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_SEND_OK;
                                                if (downloadReceived) {
                                                    downloadCondition.open();
                                                    BluetoothLog.debug("BluetoothCommManager",
                                                            "mDownLoadCondition open--0");
                                                }
                                            } else {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onSendComplete();
                                                        }
                                                    }
                                                }.start();

                                            }
                                        } else {
                                            // After three wrong ACKs the exchange is abandoned
                                            // instead of resending again. ackRetryCount restarts
                                            // at 0 for the next exchange.
                                            if (ackRetryCount >= RETRY_LIMIT) {
                                                ackRetryCount = 0;
                                                resetConnection();
                                                BluetoothLog
                                                        .debug("BluetoothCommManager",
                                                                "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                                BluetoothLog.debug("BluetoothCommManager", "send open 9");
                                                closeSignal.open();
                                                if (ackTimer != null) {
                                                    ackTimer.cancel();
                                                    ackTimer = null;
                                                }
                                                if (downloading) {
                                                    downloadState = DownloadState.DOWNLOAD_ERROR;
                                                    downloadCondition.open();
                                                    BluetoothLog.debug("BluetoothCommManager",
                                                            "mDownLoadCondition open--1");
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (activeListener != null) {
                                                                activeListener
                                                                        .onError(-8);
                                                            }
                                                        }
                                                    }.start();
                                                } else {
                                                    if (discovering) {
                                                        discovering = false;
                                                    }
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (callback != null) {
                                                                callback.onError(8,
                                                                        "Sending StateUnknown Error, call closeResource and open device again.");
                                                            }
                                                        }
                                                    }.start();

                                                }
                                            } else {
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "received wrong ACK, resend data");
                                                frameNum = FrameCodec.getFrameNum();
                                                // To resend, the counter is wound back 8 so
                                                // pendingFrame goes out under its original frame
                                                // number. The counter is then put back.
                                                FrameCodec.setFrameNum((short) (frameNum - 8));
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "resend data framNumber=" + FrameCodec.getFrameNum());
                                                if (ackTimer != null) {
                                                    ackTimer.cancel();
                                                    ackTimer = null;
                                                }
                                                ackTimer = new Timer();
                                                ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                sendFrame(pendingFrame);
                                                FrameCodec.setFrameNum((short) frameNum);
                                                ackRetryCount++;
                                            }
                                        }
                                    } else if (recvCommData.getFrameType() == 78) {
                                        // NAKs share the same retry limit of three, counted
                                        // separately in retryCount2.
                                        if (retryCount2 >= RETRY_LIMIT) {
                                            retryCount2 = 0;
                                            resetConnection();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                                            BluetoothLog.debug("BluetoothCommManager", "send open 3");
                                            closeSignal.open();
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }
                                            if (connectTimer != null) {
                                                connectTimer.cancel();
                                                connectTimer = null;
                                            }

                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_ERROR;
                                                downloadCondition.open();
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "mDownLoadCondition open--2");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (activeListener != null) {
                                                            activeListener.onError(-8);
                                                        }
                                                    }
                                                }.start();

                                            } else {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onError(8,
                                                                    "Sending StateUnknown Error, call closeResource and open device again.");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        } else {
                                            BluetoothLog.error("BluetoothCommManager", "received NAK, resend data");
                                            frameNum = FrameCodec.getFrameNum();
                                            FrameCodec.setFrameNum((short) (frameNum - 8));
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "resend data framNumber=" + FrameCodec.getFrameNum());
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }
                                            ackTimer = new Timer();
                                            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                            sendFrame(pendingFrame);
                                            FrameCodec.setFrameNum((short) frameNum);
                                            retryCount2++;
                                        }

                                    } else {
                                        if ((recvCommData.getFrameType() == 68) || (recvCommData.getFrameType() == 77)) {
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "received data or message in sending state");
                                            // While a send is in progress, a data frame is
                                            // re-ACKed only if it repeats the last delivered one.
                                            // Any other data or message frame is dropped without a
                                            // reply.
                                            if ((recvCommData.getFrameType() == 68)
                                                    && (lastAckedFrameNum == recvCommData.getFrameNum())) {

                                            BtSession commData = new BtSession((byte) 65, null);
                                            int temFramNum = FrameCodec.getFrameNum();
                                            FrameCodec.setFrameNum((short) (lastRecvFrameNum + 1));
                                            sendFrame(commData);
                                            FrameCodec.setFrameNum((short) temFramNum);
                                            }
                                        } else {
                                            if (recvCommData.getFrameType() == 80) {
                                                BluetoothLog
                                                        .debug("BluetoothCommManager",
                                                                "receive paramater fram in sending state,abandon");
                                            } else {
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "unknoe commond,abandon...");
                                            }
                                        }
                                    }
                                    stateLock.unlock();
                                }
                                break;
                            case 4: {
                                if (recvCommData == null) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "recvCommData==null in ctrl thread");
                                }
                                if (recvCommData.getData() == null) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "recvCommData.getData()==null in ctrl thread");
                                }
                                BluetoothLog.debug("BluetoothCommManager", "SUCCESS STATE_RECVING");
                                lastRecvFrameNum = recvCommData.getFrameNum();
                                BluetoothLog.debug("BluetoothCommManager",
                                        "SUCCESS STATE_RECVING,FrameNum= " + lastRecvFrameNum);
                                if ((recvCommData.getFrameType() == 65)
                                        || (recvCommData.getFrameType() == 78)
                                        || (recvCommData.getFrameType() == 80)) {
                                    BluetoothLog.debug("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--1");
                                        aborting = false;
                                        notifyState(2);
                                    }
                                    stateLock.unlock();
                                } else if (recvCommData.getFrameType() == 68) {
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--2");
                                        aborting = false;
                                    }
                                    final byte[] data = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        data[i] = recvCommData.getData().get(i);
                                        // downloadReply must be at least as long as the incoming
                                        // payload, because nothing here checks its size.
                                        if (downloading) {
                                            downloadReply[i] = recvCommData.getData().get(i);
                                        }
                                    }
                                BtSession commData = new BtSession((byte) 65,null);
                                    frameNum = FrameCodec.getFrameNum();
                                    FrameCodec.setFrameNum((short) (lastRecvFrameNum + 1));
                                    sendFrame(commData);
                                    FrameCodec.setFrameNum((short) frameNum);
                                    // Both branches reset the connection, but only a new frame
                                    // number updates lastAckedFrameNum and hands the data on.
                                    if (lastRecvFrameNum == lastAckedFrameNum) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "received same fram,but we have received it last time,abandon it now");
                                        resetConnection();
                                        stateLock.unlock();
                                    } else {
                                        lastAckedFrameNum = lastRecvFrameNum;
                                        resetConnection();
                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }
                                        // stateLock is released before the download wait is
                                        // signalled and before any callback thread is started, so
                                        // the listeners cannot deadlock against the control
                                        // thread.
                                        stateLock.unlock();
                                        BluetoothLog.debug("BluetoothCommManager", "downloadFlag=" + downloading + ",commMode=" + commMode);
                                        if (downloading) {
                                            downloadLength = data.length;
                                            downloadState = DownloadState.DOWNLOAD_RECEIVE;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--3");
                                        } else {
                                            // In MODE_NONE2, received data is delivered only while
                                            // discovering is set, and the flag is cleared so that
                                            // data is delivered once. In MODE_SERIAL it is always
                                            // delivered.
                                            if (commMode == MODE_NONE2) {
                                                BluetoothLog.debug("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,"
                                                        + "isExchanging=" + discovering);
                                                if (discovering) {
                                                    discovering = false;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (callback != null) {
                                                                callback.onDataReceived(data);
                                                            }
                                                        }
                                                    }.start();
                                                }
                                            } else if (commMode == MODE_SERIAL) {
                                                BluetoothLog.debug("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onDataReceived(data);
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    }
                                } else if (recvCommData.getFrameType() == 77) {
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--3");
                                        aborting = false;
                                    }
                                    final byte[] data = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        data[i] = recvCommData.getData().get(i);
                                    }
                                    // A message frame that arrives during a download ends the
                                    // download with error -9 instead of being delivered.
                                    if (downloading) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }

                                        resetConnection();
                                        stateLock.unlock();

                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--333");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener.onError(-9);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        stateLock.unlock();
                                        if (commMode == MODE_NONE2) {
                                            if (discovering) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onCommandReceived(data);
                                                        }
                                                    }
                                                }.start();
                                            }
                                        } else if (commMode == MODE_SERIAL) {
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onCommandReceived(data);
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                } else {
                                    if (aborting) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "lastStateIsConnected=true,set it false--4");
                                        aborting = false;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    resetConnection();
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--4");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener
                                                            .onError(-9);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onError(11,
                                                            "Recving StateExchage state error,prompt send command again.");
                                                }
                                            }
                                        }.start();

                                    }
                                }
                            }
                            break;
                            case 5:
                                if (recvCommData.getFrameType() == 67) {
                                    BluetoothLog.error("BluetoothCommManager", "cancel success!");
                                    resetConnection();
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--5");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener.onError(-10);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onError(12,
                                                            "Cancel success.");
                                                }
                                            }
                                        }.start();

                                    }
                                } else {
                                    BluetoothLog.error("BluetoothCommManager", "cancell failed!");
                                    cancelRetryCount++;
                                    // The cancel frame (type 67) is retried up to two times. A
                                    // third failure reports "Cancel failed" with code 13, or -10
                                    // during a download.
                                    if (cancelRetryCount > 2) {
                                        resetConnection();

                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        stateLock.unlock();

                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--6");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener
                                                                .onError(-10);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onError(13,
                                                                "Cancel failed.");
                                                    }
                                                }
                                            }.start();

                                        }
                                    } else {
                                        // Every retry of cancel or shutdown forces the ACK timeout
                                        // back to 1000 ms.
                                        ackTimeout = 1000;

                                BtSession commData = new BtSession((byte) 67, null);
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        ackTimer = new Timer();
                                        ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                        sendFrame(commData);
                                        stateLock.unlock();
                                    }
                                }
                                break;
                            case 6:
                                if (recvCommData.getFrameType() == 83) {
                                    BluetoothLog.error("BluetoothCommManager", "shutdown success!");
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    connectCondition2.open();
                                } else {
                                    BluetoothLog.error("BluetoothCommManager", "shutdown failed!");
                                    receiveRetries++;
                                    // Shutdown gives up after three failures. connectCondition2 is
                                    // still opened so the waiter is released either way.
                                    if (receiveRetries > 2) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        stateLock.unlock();
                                        connectCondition2.open();
                                    } else {
                                        ackTimeout = 1000;

                                BtSession commData = new BtSession((byte) 83, null);
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }
                                        ackTimer = new Timer();
                                        ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                        sendFrame(commData);
                                        stateLock.unlock();
                                    }
                                }
                                // This check runs after both shutdown branches, so a download
                                // still in progress is always marked as an error in state 6.
                                if (downloading) {
                                    downloadState = DownloadState.DOWNLOAD_ERROR;
                                    downloadCondition.open();
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "mDownLoadCondition open--7");
                                }
                                break;
                        }
                    } else if (mes.arg1 == 20) {
                        BluetoothLog.error("BluetoothCommManager", "ctrl thread--disconnect,"
                                + "deviceState=" + getDeviceState());
                        // For a disconnect (arg1 20), receiveLock is held across teardown and
                        // reconnect so the scan timeout task cannot post in the middle of it.
                        stateLock.unlock();
                        synchronized (receiveLock) {
                            stateLock.lock();
                            switch (getDeviceState()) {
                                case 0: // IDLE
                                    lastError = 0;
                                    stateLock.unlock();
                                    break;
                                case 1:// 正在连接过程中，连接失败
                                    setupSuccess = false;
                                    stateLock.unlock();
                                    connectCondition.open();
                                    lastError = 1;
                                    break;

                                case 2:// 连接已建立之后,异常断开连接
                                    // If the device has already been closed, only the lock is
                                    // released. Nothing is torn down twice.
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    // Clearing callbackHandler stops timer tasks from posting any
                                    // more messages. getLooper().quit() below ends this control
                                    // thread.
                                    callbackHandler = null;
                                    ctrlThread = null;
                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    getLooper().quit();
                                    lastError = 2;
                                    stateLock.unlock();
                                    break;
                                case 3:// 发送过程中
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    callbackHandler = null;
                                    ctrlThread = null;

                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }

                                    BluetoothLog.debug("BluetoothCommManager", "send open 7");
                                    closeSignal.open();
                                    getLooper().quit();
                                    stateLock.unlock();
                                    lastError = 3;
                                    break;
                                case 4:// 后续接收过程中
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    callbackHandler = null;
                                    ctrlThread = null;

                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    getLooper().quit();
                                    stateLock.unlock();
                                    lastError = 4;
                                    break;
                                case 5:// 请求退出回应
                                    if (!opened) {
                                        BluetoothLog.error("BluetoothCommManager", "already closed device");
                                        stateLock.unlock();
                                        break;
                                    }
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        setupThread = null;
                                    }
                                    if (connectThread != null) {
                                        connectThread.cancel();
                                        connectThread = null;
                                    }
                                    callbackHandler = null;
                                    ctrlThread = null;
                                    if (dataHandler != null) {
                                        dataHandler.removeMessages(0);
                                        dataHandler.getLooper().quit();
                                        dataHandler = null;
                                        unpackThread = null;
                                    }
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    getLooper().quit();
                                    stateLock.unlock();
                                    lastError = 5;
                                    break;
                                case 6:
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    connectCondition2.open();
                                    lastError = 6;
                                    break;

                            }
                            if (commMode == MODE_NONE2) {
                                BluetoothLog.debug("BluetoothCommManager",
                                        "MODE_MASTERSLAVE--mDeviceState_temp ="
                                                + lastError);
                                // In MODE_NONE2, only a drop in the sending or receiving states (3
                                // or 4) tries to reconnect. Every other state reports disconnect
                                // 20 and closes.
                                if (lastError != 3
                                        && lastError != 4) {
                                    if (commMode == MODE_NONE2) {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE" + "--disconnect--");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == MODE_SERIAL) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX" + "--commMode=MODE_DUPLEX");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    closeResource();
                                } else {
                                    // The state is saved before closeResourceForReconnect clears
                                    // things, so it can be restored once the reconnect succeeds.
                                    int tempState = lastError;
                                    closeResourceForReconnect();
                                    if (openDeviceForReconnect(macAddress) < 0) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }

                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }

                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--mDownLoadCondition open--8");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener
                                                                .onError(-11);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            if (commMode == MODE_NONE2) {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == MODE_SERIAL) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        }
                                    } else {
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_MASTERSLAVE--reconnect successful--not send data again--");
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_MASTERSLAVE--reconnect successful-"
                                                                + "set DeviceState to before reconnect,DeviceState="
                                                                + tempState);
                                        notifyState(tempState);
                                        if (tempState == 3) {
                                            if (pendingFrame == null) {
                                                BluetoothLog
                                                        .error("BluetoothCommManager",
                                                                "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
                                            } else {
                                                try {
                                                    // This call only checks that pendingFrame can still
                                                    // be used. A NullPointerException from it is caught
                                                    // below and the resend is skipped.
                                                    pendingFrame.getFrameNum();
                                                    notifyState(3);
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
                                                    frameNum = FrameCodec.getFrameNum();
                                                    FrameCodec.setFrameNum((short) (frameNum - 8));
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_MASTERSLAVE--reconnect successful--resend data framNumber="
                                                                            + FrameCodec.getFrameNum());
                                                    if (ackTimer != null) {
                                                        ackTimer.cancel();
                                                        ackTimer = null;
                                                    }
                                                    ackTimer = new Timer();
                                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                    sendFrame(pendingFrame);
                                                    FrameCodec.setFrameNum((short) frameNum);
                                                    // Setting running to true marks that a resend after
                                                    // reconnect is in flight. The timeout path below
                                                    // then counts errorCount instead of reconnecting
                                                    // again.
                                                    running = true;
                                                } catch (NullPointerException e) {
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (commMode == MODE_SERIAL) {
                                BluetoothLog.debug("BluetoothCommManager",
                                        "MODE_DUPLEX--mDeviceState_temp=" + lastError);

                                // MODE_SERIAL reconnects only after a drop while sending.
                                if (lastError == 3) {
                                    int tempState = lastError;
                                    closeResourceForReconnect();
                                    if (openDeviceForReconnect(macAddress) < 0) {
                                        if (ackTimer != null) {
                                            ackTimer.cancel();
                                            ackTimer = null;
                                        }

                                        if (connectTimer != null) {
                                            connectTimer.cancel();
                                            connectTimer = null;
                                        }

                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "MODE_DUPLEX--mDownLoadCondition open--8");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener.onError(-11);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            if (commMode == MODE_NONE2) {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == MODE_SERIAL) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        BluetoothLog
                                                                .error("BluetoothCommManager",
                                                                        "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        }
                                    } else {
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_DUPLEX--reconnect successful--not send data again--");
                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="
                                                                + tempState);
                                        notifyState(tempState);
                                        if (tempState == 3) {
                                            if (pendingFrame == null) {
                                                BluetoothLog
                                                        .error("BluetoothCommManager",
                                                                "MODE_DUPLEX--reconnect successful--commdata==null--1");
                                            } else {
                                                try {
                                                    pendingFrame.getFrameNum();
                                                    notifyState(3);
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_DUPLEX--reconnect successful--timeout, resend data");
                                                    frameNum = FrameCodec.getFrameNum();
                                                    FrameCodec.setFrameNum((short) (frameNum - 8));
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_DUPLEX--reconnect successful--resend data framNumber="
                                                                            + FrameCodec.getFrameNum());
                                                    if (ackTimer != null) {
                                                        ackTimer.cancel();
                                                        ackTimer = null;
                                                    }
                                                    ackTimer = new Timer();
                                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                    sendFrame(pendingFrame);
                                                    FrameCodec.setFrameNum((short) frameNum);
                                                    running = true;
                                                } catch (NullPointerException e) {
                                                    BluetoothLog
                                                            .error("BluetoothCommManager",
                                                                    "MODE_DUPLEX--reconnect successful--commdata==null--2");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (commMode == MODE_NONE2) {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE" + "--disconnect--");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == MODE_SERIAL) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                BluetoothLog.error("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX" + "--disconnect--");
                                                if (callback != null) {
                                                    callback.onError(20,
                                                            "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    closeResource();
                                }
                            }
                        }
                    } else {// mes.arg1 != 0 and != 20

                        ProtocolError error = new ProtocolError(8,
                                "Unknown Error, call closeResource and open device again.");
                        error.setCode(mes.arg1);
                        error.setSubCode(mes.arg1);
                        int parsedFrameNum;
                        // A frame format error (arg1 7) resets the parser. stateLock is released
                        // while parseLock is taken and then taken back, so the lock order is never
                        // stateLock before parseLock.
                        if (mes.arg1 == 7) {
                            BluetoothLog.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,"
                                    + "code=" + mes.arg1);
                            stateLock.unlock();
                            synchronized (parseLock) {
                                frameState = FrameState.STX;
                                receiveBuffer.clear();
                                frameBuffer.clear();
                                parsedFrameNum = frameAssembler.getFrameNum();
                                BluetoothLog.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,"
                                        + "frameNum =" + parsedFrameNum);
                                // The frame number is read from the old parser before it is
                                // replaced, so the NAK can answer the frame that failed.
                                frameAssembler = new PacketParser();
                                frameLrc = 0;
                            }
                            stateLock.lock();
                        } else {
                            parsedFrameNum = 0;
                        }
                        BluetoothLog.debug("BluetoothCommManager", "DeviceState=" + getDeviceState());
                        switch (getDeviceState()) {
                            case 0:// IDLE, return directly on error
                                stateLock.unlock();
                                break;
                            case 1:// 正在连接过程中，连接失败
                                stateLock.unlock();
                                break;

                            case 2:// 连接已建立之后，接受用户发送指令或接受设备传输数据时抛出异常
                                if (mes.arg1 == 7) {
                                    BluetoothLog.debug("BluetoothCommManager", "STATE_CONNECTED--lrcError=" + dataReady);
                                    if (dataReady) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "STATE_CONNECTED--LRC ERROR,send NAK");
                                BtSession commData = new BtSession((byte) 78, null);
                                        frameNum = FrameCodec.getFrameNum();
                                        // The NAK is sent with the bad frame's number plus one.
                                        // This mirrors how ACKs are numbered.
                                        parsedFrameNum++;
                                        FrameCodec.setFrameNum((short) parsedFrameNum);
                                        sendFrame(commData);
                                        FrameCodec.setFrameNum((short) frameNum);
                                        // Clearing dataReady means only one NAK is sent per
                                        // reported bad frame.
                                        dataReady = false;
                                    }
                                    stateLock.unlock();
                                } else {
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--9");
                                    }
                                }
                                break;

                            case 3:// 发送过程中
                                if (mes.arg1 == 14) {
                                    BluetoothLog.debug("BluetoothCommManager",
                                            "wait data timeout--state=STATE_SENDING");
                                    if (!downloading) {
                                        if (commMode == MODE_NONE2) {
                                            if (discovering) {
                                                discovering = false;
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onWaitTimeout();
                                                        }
                                                    }
                                                }.start();

                                            }
                                        }
                                    }
                                }
                                // The first timeouts resend up to three times while no reconnect
                                // is in progress. After that, a reconnect is tried.
                                if (retryCount2 < RETRY_LIMIT && !running) {
                                    BluetoothLog.error("BluetoothCommManager", "timeout, resend data");
                                    frameNum = FrameCodec.getFrameNum();
                                    FrameCodec.setFrameNum((short) (frameNum - 8));
                                    BluetoothLog.error("BluetoothCommManager", "resend data framNumber=" + FrameCodec.getFrameNum());
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    ackTimer = new Timer();
                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                    sendFrame(pendingFrame);
                                    FrameCodec.setFrameNum((short) frameNum);
                                    retryCount2++;
                                } else {
                                    if (!running) {
                                        retryCount2 = 0;
                                        resetConnection();

                                        BluetoothLog
                                                .debug("BluetoothCommManager",
                                                        "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
                                        BluetoothLog.debug("BluetoothCommManager", "send open 7");
                                        closeSignal.open();
                                        // stateLock is dropped before the blocking reconnect so
                                        // other threads are not stalled, and it is taken again for
                                        // the result.
                                        stateLock.unlock();
                                        int count = 0;
                                        synchronized (receiveLock) {
                                            closeResourceForReconnect();
                                            count = openDeviceForReconnect(macAddress);
                                        }
                                        if (count < 0) {
                                            stateLock.lock();
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }

                                            if (connectTimer != null) {
                                                connectTimer.cancel();
                                                connectTimer = null;
                                            }
                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_ERROR;
                                                downloadCondition.open();
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "mDownLoadCondition open--10");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (activeListener != null) {
                                                            activeListener.onError(-11);
                                                        }
                                                    }
                                                }.start();
                                            } else {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                        } else {
                                            stateLock.lock();
                                            if (opened) {
                                                notifyState(3);
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "reconnect successful--timeout, resend data");
                                                frameNum = FrameCodec.getFrameNum();
                                                FrameCodec.setFrameNum((short) (frameNum - 8));
                                                BluetoothLog.error("BluetoothCommManager",
                                                        "reconnect successful--resend data framNumber="
                                                                + FrameCodec.getFrameNum());
                                                if (ackTimer != null) {
                                                    ackTimer.cancel();
                                                    ackTimer = null;
                                                }
                                                ackTimer = new Timer();
                                                ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                                sendFrame(pendingFrame);
                                                FrameCodec.setFrameNum((short) frameNum);
                                                BluetoothLog.debug("BluetoothCommManager", "set reconnected=true--1");
                                                running = true;
                                            }
                                        }
                                    } else {

                                        // After a reconnect, one further timeout is allowed to
                                        // resend. A second one gives up entirely and tears the
                                        // connection down.
                                        if (errorCount < 1) {
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "reconnect successful--timeout, resend data");
                                            frameNum = FrameCodec.getFrameNum();
                                            FrameCodec.setFrameNum((short) (frameNum - 8));
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "reconnect successful--resend data framNumber="
                                                            + FrameCodec.getFrameNum());
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }
                                            ackTimer = new Timer();
                                            ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                            sendFrame(pendingFrame);
                                            FrameCodec.setFrameNum((short) frameNum);
                                            errorCount++;
                                        } else {
                                            errorCount = 0;
                                            resetConnection();
                                            BluetoothLog
                                                    .debug("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
                                            closeSignal.open();
                                            notifyState(0);
                                            running = false;
                                            if (ackTimer != null) {
                                                ackTimer.cancel();
                                                ackTimer = null;
                                            }

                                            if (connectTimer != null) {
                                                connectTimer.cancel();
                                                connectTimer = null;
                                            }

                                            if (connectBroadcastThread != null) {
                                                connectBroadcastThread.quit();
                                                connectBroadcastThread = null;
                                            } else {
                                                BluetoothLog.debug("BluetoothCommManager", "broadcastThreadConnect=null");
                                            }
                                            BluetoothLog
                                                    .debug("BluetoothCommManager",
                                                            "ctrlThread()--ConnectStateReceiverRegistered="
                                                                    + connectReceiverRegistered);
                                            if (connectReceiverRegistered) {
                                                try {
                                                    appContext.unregisterReceiver(aclReceiver);
                                                    connectReceiverRegistered = false;
                                                } catch (IllegalArgumentException e) {
                                                    BluetoothLog.debug("BluetoothCommManager",
                                                            "Receiver not registered--14--");
                                                } catch (Exception e) {
                                                    BluetoothLog.debug("BluetoothCommManager", "--unknown Exception catched--60--");
                                                }
                                            }
                                            BluetoothLog.error("BluetoothCommManager",
                                                    "reconnect--send reach max 2, set STATE_DISCONNECT");
                                            if (downloading) {
                                                downloadState = DownloadState.DOWNLOAD_ERROR;
                                                downloadCondition.open();
                                                BluetoothLog.debug("BluetoothCommManager",
                                                        "mDownLoadCondition open--11");
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (activeListener != null) {
                                                            activeListener.onError(-11);
                                                        }
                                                    }
                                                }.start();

                                            } else {
                                                if (discovering) {
                                                    discovering = false;
                                                }
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onError(20,
                                                                    "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            }
                                            // closeResource is called with stateLock released. The
                                            // lock is then taken again so the unlock after the
                                            // switch stays balanced.
                                            stateLock.unlock();
                                            closeResource();
                                            stateLock.lock();
                                        }
                                    }
                                }
                                stateLock.unlock();
                                break;

                            case 4:// 后续接收过程中
                                if (mes.arg1 == 7) {
                                    BluetoothLog.debug("BluetoothCommManager", "STATE_RECVING--lrcError=" + dataReady);
                                    if (dataReady) {
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "STATE_RECVING--LRC ERROR,send NAK");
                                BtSession commData = new BtSession((byte) 78,null);
                                        frameNum = FrameCodec.getFrameNum();
                                        parsedFrameNum++;
                                        FrameCodec.setFrameNum((short) parsedFrameNum);
                                        sendFrame(commData);
                                        FrameCodec.setFrameNum((short) frameNum);
                                        dataReady = false;
                                    }
                                    stateLock.unlock();
                                } else {
                                    resetConnection();
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    stateLock.unlock();
                                    if (mes.arg1 == 14) {
                                        BluetoothLog.debug("BluetoothCommManager", "wait data timeout--state="
                                                + "STATE_RECVING");
                                        if (downloading) {
                                            // A wait timeout during a download is reported as
                                            // DOWNLOAD_TIMEOUT, not as an error.
                                            downloadState = DownloadState.DOWNLOAD_TIMEOUT;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--12");
                                        } else {
                                            BluetoothLog
                                                    .debug("BluetoothCommManager", "ctrlThead:timeout,commMode="
                                                            + commMode + ",isExchanging="
                                                            + discovering);
                                            if (commMode == MODE_NONE2) {
                                                if (discovering) {
                                                    discovering = false;
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            if (callback != null) {
                                                                callback.onWaitTimeout();
                                                            }
                                                        }
                                                    }.start();

                                                }
                                            }
                                        }
                                    } else {
                                        if (downloading) {
                                            downloadState = DownloadState.DOWNLOAD_ERROR;
                                            downloadCondition.open();
                                            BluetoothLog.debug("BluetoothCommManager",
                                                    "mDownLoadCondition open--13");
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (activeListener != null) {
                                                        activeListener.onError(ERROR_GENERIC);
                                                    }
                                                }
                                            }.start();

                                        } else {
                                            if (discovering) {
                                                discovering = false;
                                            }
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    if (callback != null) {
                                                        callback.onError(error.getCode(),
                                                                error.getMessage());
                                                    }
                                                }
                                            }.start();

                                        }
                                    }
                                }
                                break;

                            case 5:// 请求退出回应
                                BluetoothLog.error("BluetoothCommManager", "cancel failed!");
                                cancelRetryCount++;
                                if (cancelRetryCount > 2) {
                                    resetConnection();
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    stateLock.unlock();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--14");
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (activeListener != null) {
                                                    activeListener.onError(-10);
                                                }
                                            }
                                        }.start();

                                    } else {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onError(13,
                                                            "Cancel failed.");
                                                }
                                            }
                                        }.start();

                                    }
                                } else {
                                    ackTimeout = 1000;
                                BtSession commData = new BtSession((byte) 67,null);
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    ackTimer = new Timer();
                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                    sendFrame(commData);
                                    stateLock.unlock();
                                }
                                break;

                            case 6:
                                BluetoothLog.error("BluetoothCommManager", "shutdown failed!");
                                receiveRetries++;
                                if (receiveRetries > 2) {
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    if (connectTimer != null) {
                                        connectTimer.cancel();
                                        connectTimer = null;
                                    }
                                    stateLock.unlock();
                                    connectCondition2.open();
                                    if (downloading) {
                                        downloadState = DownloadState.DOWNLOAD_ERROR;
                                        downloadCondition.open();
                                        BluetoothLog.debug("BluetoothCommManager",
                                                "mDownLoadCondition open--15");
                                    } else {
                                        if (discovering) {
                                            discovering = false;
                                        }
                                    }
                                } else {
                                    ackTimeout = 1000;
                                BtSession commData = new BtSession((byte) 83,null);
                                    if (ackTimer != null) {
                                        ackTimer.cancel();
                                        ackTimer = null;
                                    }
                                    ackTimer = new Timer();
                                    ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
                                    sendFrame(commData);
                                    stateLock.unlock();
                                }
                                break;
                        }
                    }
                }
            };
            Looper.loop(); // callbackHandler 接收消息
        }
    }

    private class ExchangeThread extends Thread {
        private BluetoothSocket socket;
        /**
         * Either stream is null if getting it from the socket failed, and later read or write
         * calls then throw NullPointerException.
         */
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ExchangeThread(BluetoothSocket socket) {
            BluetoothLog.d("BluetoothCommManager", "create ExchangeThread");
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            // because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "temp sockets not created", e);
            }
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[4096];
            int bytes;

            try {
                // Each pass holds dataLock while it checks the adapter, polls and reads, then
                // sleeps 10 ms unlocked so cancel can take the lock between passes.
                while (!closingFlag) {
                    dataLock.lock();

                    // This path releases dataLock itself before returning, because the lock was
                    // taken at the top of this pass.
                    if (!bluetoothAdapter2.isEnabled()) {
                        BluetoothLog.d("BluetoothCommManager", "BluetoothAdapter is disabled");

                        if (dataLock != null) try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e) {
                            BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }

                        // 蓝牙已关闭且不是用户关闭设备：通知应用通讯错误
                        // adapter disabled while not closing: notify application of a communication error
                        if (!closingFlag && callbackHandler != null) {
                            Message msg = callbackHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                        return;
                    }

                    // A null socket means cancel has already closed it, so the loop releases the
                    // lock and exits without notifying.
                    if (socket != null) {
                        // read() runs only after available() reports bytes, so a pass normally
                        // does not block while holding dataLock.
                        if (inputStream.available() != 0) {
                            BluetoothLog.d("BluetoothCommManager", "begin read");
                            // ready stays true for the duration of read(); cancel uses it to
                            // decide whether it may wait on dataLock.
                            ready = true;
                            BluetoothLog.d("BluetoothCommManager", "begin read------22222");
                            for (int i = 0; i < buffer.length; i++)
                                buffer[i] = 0;


                            bytes = inputStream.read(buffer);// ready block

                            ready = false;
                            if (bytes > 0) {
                                // Only the bytes actually read are copied, so the handler gets an
                                // array of exactly that length (for example 37 bytes, not the
                                // 4096-byte buffer); message what=2, arg1 is the same length.
                                byte[] received = new byte[bytes];
                                System.arraycopy(buffer, 0, received, 0, bytes);
                                BluetoothLog.e("BluetoothCommManager", "read thread readLen=" + bytes);
                                if (dataHandler != null) {
                                    dataHandler.obtainMessage(2, bytes, -1, received).sendToTarget();
                                }
                            }
                        }

                        dataLock.unlock();
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dataLock.unlock();
                        return;
                    }

                }
                BluetoothLog.d("BluetoothCommManager", "user close device, so exit ExchangeThread");
            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
                // An exception can arrive with or without dataLock held; the unlock attempt is
                // made anyway, and the IllegalMonitorStateException thrown when the lock is not
                // held is caught.
                if (dataLock != null) try {
                    dataLock.unlock();
                } catch (IllegalMonitorStateException e2) {
                    BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
                // A read failure is reported as error 20 only if the close was not user-initiated;
                // other exceptions are logged and not reported.
                if (!closingFlag && callbackHandler != null) {
                    Message msg = callbackHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
                if (dataLock != null) try {
                    dataLock.unlock();
                } catch (IllegalMonitorStateException e2) {
                    BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
                if (dataLock != null) try {
                    dataLock.unlock();
                } catch (IllegalMonitorStateException e2) {
                    BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
            }
        }

        // 该方法的目的是在异常时可以通知读阻塞线程退出
        public void cancel() {
            try {
                BluetoothLog.d("BluetoothCommManager", "ExchangeThread--cancel()");

                // While read() may be blocking, waiting for dataLock would stall, so the socket is
                // closed straight away to break the read.
                if (ready) {
                    BluetoothLog.d("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag=" + ready);
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } else {
                    boolean gotLock = false;// get socketObjectLock
                    try {
                        // Otherwise it waits up to one second for the read loop to finish its
                        // pass; the socket is closed even if the lock was not obtained, and the
                        // lock is released only if it was taken.
                        gotLock = dataLock.tryLock(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    BluetoothLog.d("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    if (gotLock) {
                        dataLock.unlock();
                    }

                }
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "close() of connect socket failed", e);
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "Exception during write", e);
                // 写入失败/write failed, has a communication error, notify application
                if (callbackHandler != null) {
                    Message msg = callbackHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
        }
    }

	/**
	 * Sets up the rfcomm socket to the device, trying the stored method first, then methods 1, 3
	 * and 2. It reports the result through setupSuccess and connectCondition, and hands a
	 * connected socket to ExchangeThread.
	 */
	private class SetupConnectionThread extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private int retryCount;
		private int rf2Tried;
		private int rf3Tried;

        @SuppressLint("NewApi")
        public SetupConnectionThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            this.device = device;
            retryCount = 0;
            rf2Tried = 0;
            rf3Tried = 0;

            // Parameters come from createParam first; when that returns null, connectParams must
            // already be set or this dereference throws.
            CommParam commParam = createParam(appContext);

            if (commParam == null) {
                BluetoothLog.d("BluetoothCommManager", "load par from FileSystem failed, load it from base table");

                rfCommMethod = connectParams.getRfCommMethod();
                sleepTime = connectParams.getSleepTime();
                pairPolicy = connectParams.getNeedPair();
                BluetoothLog.d("BluetoothCommManager", "phone model=" + Build.MODEL
                        + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + pairPolicy);
            } else {
                BluetoothLog.d("BluetoothCommManager", "load par from FileSystem successful");
                rfCommMethod = commParam.getRfCommMethod();
                sleepTime = commParam.getSleepTime();
                pairPolicy = commParam.getNeedPair();

                BluetoothLog.d("BluetoothCommManager", "phone model=" + Build.MODEL
                        + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + pairPolicy);
            }


            // In test mode the stored static values replace the ones just loaded, so they have to
            // be assigned before this thread is constructed.
            if (testMode) {
                //测试模式--用户参数
                BluetoothLog.d("BluetoothCommManager", "isTestMode-user parameter:needPair="
                        + connectedNeedPair + ",rfCommMethod="
                        + connectedRfMethod + ",sleepTime="
                        + connectedSleepTime);
                pairPolicy = connectedNeedPair;
                rfCommMethod = connectedRfMethod;
                sleepTime = connectedSleepTime;

            } else {
                BluetoothLog.d("BluetoothCommManager", "is not in TestMode");
            }


            // The chosen values are written back to the static fields and test mode is cleared, so
            // a test-mode override applies to one connection attempt only, and the next
            // SetupConnectionThread starts from the stored values unless test mode is set again.
            testMode = false;
            connectedNeedPair = pairPolicy;
            connectedSleepTime = sleepTime;
            connectedRfMethod = rfCommMethod;

            BluetoothLog.d("BluetoothCommManager", "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // Below API level 10, method 3 (createRfcommSocketToServiceRecord) is always used,
            // whatever the file, the base table or test mode chose.
            if (Build.VERSION.SDK_INT < 10) {
                BluetoothLog.d("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
                rfCommMethod = 3;
            }


            try {
                if (rfCommMethod == 1) {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod=1,phone model=" + Build.MODEL);
                    retryCount = 1;
                    tmp = BondUtils.createRfcommSocket(device.getClass(), device, SPP_UUID);
                } else if (rfCommMethod == 2) {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod=2,phone model=" + Build.MODEL);
                    rf2Tried = 1;
                    tmp = BondUtils.createRfcommSocket(device.getClass(), device, 6);
                } else if (rfCommMethod == 3) {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod=3,phone model=" + Build.MODEL);
                    rf3Tried = 1;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod is default,phone model=" + Build.MODEL);
                    rf3Tried = 1;
                    rfCommMethod = 3;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "create() failed", e);
            } catch (IllegalArgumentException e) {
                BluetoothLog.logException("BluetoothCommManager", "IllegalArgumentException-", e);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                BluetoothLog.logException("BluetoothCommManager", "NoSuchMethodException-", e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                BluetoothLog.logException("BluetoothCommManager", "IllegalAccessException-", e);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                BluetoothLog.logException("BluetoothCommManager", "InvocationTargetException-", e);
                e.printStackTrace();
            }
            socket = tmp;
        }

		public void cancel() {
			try {
				BluetoothLog.d("BluetoothCommManager", "SetupConnectionThread--cancel()");
				// When ready is set, a read is assumed to be blocked on the socket, so closing it
				// at once is the only way to make read() return.
				if (ready) {
					BluetoothLog.d("BluetoothCommManager", "SetupConnectionThread--cancel()--readBlockFlag=" + ready);

					// read data process
					// close the socket,It will interrupt the read() waiting
					if (socket != null) {
						socket.close();
						socket = null;
					}
				} else {
					// while not reading,read data process may be this moment, if get read lock, read() is complete
					boolean hasGetSocketObjectLock = false;
					// Without the lock, the socket could be closed while a read() is still
					// running; waiting at most one second bounds how long cancel can block before
					// it closes the socket anyway.
					try {
						hasGetSocketObjectLock = dataLock.tryLock(1L, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					BluetoothLog.d("BluetoothCommManager", "SetupConnectionThread--cancel()--get socketObjectLock");
					if (socket != null) {
						socket.close();
						socket = null;
					}
					// Unlock only if tryLock succeeded; unlocking a lock this thread does not hold
					// throws IllegalMonitorStateException.
					if (hasGetSocketObjectLock) dataLock.unlock();
				}
			} catch (IOException e) {
				BluetoothLog.logException("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			BluetoothLog.d(TAG, "BEGIN ConnectThread ");
			// A break requested before the thread starts releases the waiter right away with
			// setupSuccess false.
			if (userBreak) {
				BluetoothLog.e(TAG, "user BreakOpenProcess--1");
				if (setupThread != null) {
					setupThread = null;
				}
				setupSuccess = false;
				connectCondition.open();
				return;
			}
			boolean connectionSuccessful = false;
			if (socket != null) {
				// A sleepTime of 1000 means the stored parameters asked for a short wait; any
				// other value, including the initial -1, takes the 3 s path below.
				if(sleepTime == 1000){
					try{
						BluetoothLog.d(TAG, "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if(noDelay){
							BluetoothLog.d(TAG, "user set no delay,so no delay--1");
						}else{
							// With a 1 s sleep from the parameters and pairing required, a device
							// that was not bonded last time waits 3 s instead of 1 s, giving
							// pairing time to finish before connect.
							if(pairPolicy == 1){
								if(bondedLastTime){
									BluetoothLog.d(TAG, "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								}else{
									BluetoothLog.d(TAG, "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							}else{
								BluetoothLog.d(TAG, "par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}
						BluetoothLog.d(TAG, "BEGIN mmSocket.connect()");
						socket.connect();
						// connectedRfMethod is static, so it records which method worked across
						// manager instances: retryCount marks method 1, rf2Tried method 2 and
						// rf3Tried method 3, checked in that order.
						if(retryCount == 1)
							connectedRfMethod = 1;
						else if(rf2Tried == 1)
						{
							connectedRfMethod = 2;
						}
						else if(rf3Tried == 1)
						{
							connectedRfMethod = 3;
						}
						sleepTime = 1000;

						// pairPolicy is replaced by pairResult only when pairResult is 0, so a
						// nonzero result keeps the policy that was read.
						if (pairResult == 0) {
							pairPolicy = pairResult;
						}
						// After each successful connect, the method, the sleep time that worked
						// and the pair policy are saved so the next open can start from them. A
						// failed save is only logged and the connection still counts as made.
						CommParam bp = new CommParam(rfCommMethod, sleepTime,	pairPolicy);
						boolean success = saveCommParam(appContext,bp);
						if (!success) {
							BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
						connectionSuccessful = true;
					} catch (IOException e) {
						BluetoothLog.e(TAG, "connect failed--1--IOException--message="+e.getMessage());
						if(setupThread != null)
							setupThread.cancel();
						// Host is down ends the whole attempt at once: no retry and no fallback
						// method is tried.
						if(e.getMessage().contains("Host is down")){
							if (setupThread != null) {
								setupThread = null;
							}
							setupSuccess = false;
							connectCondition.open();
							return ;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
						if(setupThread != null)
							setupThread.cancel();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--NullPointerException");
						if(setupThread != null)
							setupThread.cancel();
					}
					if (setupFailed) {
						BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--1");
						openFailedCount++;
						return;
					}

					// If the 1 s attempt failed, the same rfcomm method is tried once more with a
					// fresh socket and a 3 s wait, unless noDelay is set.
					if (!connectionSuccessful) {
						if (noDelay) {
							BluetoothLog.d(TAG, "user set no delay,so no try delay 3s--1");
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							if (userBreak || calibrating || openWithPara || pairing) {
								BluetoothLog.e(TAG, "user BreakOpenProcess--2");
								BluetoothLog.e(TAG, "isBreakOpenProcess="+ userBreak + ",isCalibrating="+ calibrating + ",isOpenWithPara="+ openWithPara + ",pairing=" +pairing );
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return;
							}
							// retry with the same rfcomm method and a longer sleep
							try {
								if (rfCommMethod == 1) {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=1");
									retryCount = 1;
									socket = BondUtils.createRfcommSocket(device.getClass(), device, SPP_UUID);
								} else if (rfCommMethod == 2) {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=2");
									rf2Tried = 1;
									socket = BondUtils.createRfcommSocket(device.getClass(),device, 6);
								} else if (rfCommMethod == 3) {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=3");
									rf3Tried = 1;
									socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
								} else {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod is default");
									retryCount = 1;
									socket = BondUtils.createRfcommSocket(device.getClass(),device, SPP_UUID);
								}
								// A null socket is only logged; the run then falls through to the
								// fallback methods.
								if (socket == null) {
									BluetoothLog.e(TAG, "mmSocket == null--1--");
								} else {
									Thread.sleep(3000);
									BluetoothLog.d(TAG, "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									socket.connect();
									if(retryCount == 1)
										connectedRfMethod = 1;
									else if(rf2Tried == 1)
									{
										connectedRfMethod = 2;
									}
									else if(rf3Tried == 1)
									{
										connectedRfMethod = 3;
									}
									sleepTime = 3000;

									if (pairResult == 0) {
										pairPolicy = pairResult;
									}
									CommParam bp = new CommParam(rfCommMethod, sleepTime,	pairPolicy);
									boolean success = saveCommParam(appContext,bp);
									if (!success) {
										BluetoothLog.e(TAG,"saveBluetoothCommParameterToFileSystem() failed");
									}
									connectionSuccessful = true;
								}
							}
							catch (IOException e) {
								BluetoothLog.e(	TAG,
										"connect failed--1--IOException--message="	+ e.getMessage());
								if (setupThread != null)
									setupThread.cancel();
								if(e.getMessage().contains("Host is down")){
									if (setupThread != null) {
										setupThread = null;
									}
									setupSuccess = false;
									connectCondition.open();
									return ;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG,	"connect failed--1--InterruptedException");
								if (setupThread != null)
									setupThread
											.cancel();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
							catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG,	"connect failed--2--NullPointerException");
								if (setupThread != null)
									setupThread
											.cancel();
							}
						}
					}
				}else{
					try {
						if(noDelay){
							BluetoothLog.d(TAG, "user set no delay,so no delay--2");
						}else{
							Thread.sleep(3000);
						}
						BluetoothLog.d(TAG, "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
						socket.connect();
						if(retryCount == 1)
							connectedRfMethod = 1;
						else if(rf2Tried == 1)
						{
							connectedRfMethod = 2;
						}
						else if(rf3Tried == 1)
						{
							connectedRfMethod = 3;
						}
						sleepTime = 3000;

						if (pairResult == 0) {
							pairPolicy = pairResult;
						}
						CommParam bp = new CommParam(rfCommMethod, sleepTime,	pairPolicy);
						boolean success = saveCommParam(appContext,bp);
						if (!success) {
							BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
						connectionSuccessful = true;
					} catch (IOException e) {
						BluetoothLog.e(TAG, "connect failed--1--IOException--message="+e.getMessage());
						if(setupThread != null)
							setupThread.cancel();
						if(e.getMessage().contains("Host is down")){
							if (setupThread != null) {
								setupThread = null;
							}
							setupSuccess = false;
							connectCondition.open();
							return ;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
						if(setupThread != null)
							setupThread.cancel();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--3--NullPointerException");
						if(setupThread != null)
							setupThread
							.cancel();
					}
				}
			} else {
				BluetoothLog.d(TAG, "mmSocket=null--0--");
			}

			// When setupFailed is set, the thread returns without opening connectCondition and
			// only counts the failure in openFailedCount.
			if (setupFailed) {
				BluetoothLog.e(TAG,"openFailedReturned,setup thread now return--2");
				openFailedCount++;
				return;
			}
			BluetoothLog.d(TAG, "phone model=" + Build.MODEL);

			// fall back to rfcomm method 1
			if (!connectionSuccessful && (!connected)
					&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Before each fallback, a user break, calibration, an open with parameters or a
				// pairing in progress ends the attempt and reports failure. On that one phone
				// model with noDelay set, the fallbacks are skipped as well.
				if (userBreak || calibrating || openWithPara || pairing
						|| (Build.MODEL.equals("MX4") && noDelay)) {
					BluetoothLog.e(TAG, "user BreakOpenProcess--4");
					BluetoothLog.e(TAG, "isBreakOpenProcess="+ userBreak + ",isCalibrating="+ calibrating+ ",isOpenWithPara="+ openWithPara + ",pairing=" +pairing );
					if (setupThread != null) {
						setupThread = null;
					}
					setupSuccess = false;
					connectCondition.open();
					return;
				}
				// The method 1 fallback runs only while retryCount is 0, which is also the marker
				// that method 1 was already used.
				if (retryCount == 0) {
					BluetoothLog.d(TAG,"try connect--RfCommMethod=1--sleep 3s ");
					try {
						socket = BondUtils.createRfcommSocket(device.getClass(), device, SPP_UUID);
						retryCount = 1;
						try {
							if (socket == null) {
								BluetoothLog.e(TAG,"mmSocket == null--2--");
							} else {
								if (noDelay) {
									BluetoothLog.d(TAG, "user set no delay,so no delay--3");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLog.d(TAG,"BEGIN mmSocket.connect()---1 ");
								socket.connect();
								if(retryCount == 1) 
									connectedRfMethod = 1;
								rfCommMethod = 1;
								if (connectParams.getSleepTime() == 3000) {
									BluetoothLog.d(TAG,"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								if (pairResult == 0) {
									pairPolicy = pairResult;
								}
								CommParam bp = new CommParam(rfCommMethod, sleepTime,pairPolicy);
								boolean success = saveCommParam(appContext, bp);
								if (!success) {
									BluetoothLog.e(TAG,"saveBluetoothCommParameterToFileSystem() failed");
								}
								connectionSuccessful = true;
							}
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--2--IOException--message="+ e.getMessage());
							if (setupThread != null)
								setupThread.cancel();
							if(e.getMessage().contains("Host is down")){
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return ;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--2--InterruptedException");
							if (setupThread != null)
								setupThread.cancel();
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--4--NullPointerException");
							if (setupThread != null)
								setupThread.cancel();
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						BluetoothLog.logException(TAG,"IllegalArgumentException-",e);
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						BluetoothLog.logException(TAG,"NoSuchMethodException-",e);
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						BluetoothLog.logException(TAG,"IllegalAccessException-",e);
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						BluetoothLog.logException(TAG,"InvocationTargetException-",e);
						e.printStackTrace();
					}
				}
			}
			if (setupFailed) {
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--3");
				openFailedCount++;
				return;
			}

			// fall back to rfcomm method 3
			if (!connectionSuccessful && (!connected)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (userBreak || calibrating || openWithPara || pairing
						|| (Build.MODEL.equals("MX4") && noDelay)) {
					BluetoothLog.e(TAG,	"isBreakOpenProcess="+ userBreak+ ",isCalibrating="+ calibrating+ ",isOpenWithPara="+ openWithPara	+ ",pairing=" +pairing );
					BluetoothLog.e(TAG, "user BreakOpenProcess--5");
					if (setupThread != null) {
						setupThread = null;
					}
					setupSuccess = false;
					connectCondition.open();
					return;
				}
				// Method 3 runs only if rf3Tried is still 0, so a method already used in the retry
				// above is not repeated here.
				if (rf3Tried == 0) {
					BluetoothLog.d(TAG,"try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLog.d(TAG, "RfCommMethod=3 ");
						socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
						rf3Tried = 1;
						try {
							if(socket == null){
								BluetoothLog.e(TAG, "mmSocket == null--3--");
							}
							else{
								if(noDelay){
									BluetoothLog.d(TAG, "user set no delay,so no delay--4");
								}else{
									Thread.sleep(3000);
								}
								BluetoothLog.d(TAG, "BEGIN mmSocket.connect()---3 ");
								socket.connect();
								if(rf3Tried == 1)
									connectedRfMethod = 3;
								rfCommMethod = 3;
								if (connectParams.getSleepTime() == 3000) {
									BluetoothLog.d(TAG,"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (pairResult == 0) {
									pairPolicy = pairResult;
								}
								CommParam bp = new CommParam(rfCommMethod, sleepTime,
										pairPolicy);
								boolean success = saveCommParam(appContext,bp);
								if (!success) {
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								connectionSuccessful = true;
							}
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--4--IOException--message="+ e.getMessage());
							if (setupThread != null)
								setupThread.cancel();
							if(e.getMessage().contains("Host is down")){
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return ;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (setupThread != null)
								setupThread.cancel();
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--6--NullPointerException");
							if (setupThread != null)
								setupThread.cancel();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						BluetoothLog.logException(TAG,"IllegalArgumentException-",e);
						e.printStackTrace();
					}
				}
			}
			if (setupFailed) {
				BluetoothLog.e(TAG,"openFailedReturned,setup thread now return--4");
				openFailedCount++;
				return;
			}

			// fall back to rfcomm method 2
			if (!connectionSuccessful && (!connected)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (userBreak || calibrating || openWithPara || pairing
						|| (Build.MODEL.equals("MX4") && noDelay)) {
					BluetoothLog.e(TAG, "user BreakOpenProcess--6");
					BluetoothLog.e(TAG,"isBreakOpenProcess="	+ userBreak + ",isCalibrating="+ calibrating+ ",isOpenWithPara="+
							openWithPara + ",pairing=" +pairing );
					if (setupThread != null) {
						setupThread = null;
					}
					setupSuccess = false;
					connectCondition.open();
					return;
				}
				// Method 2 is tried last, and only if it has not been tried yet; rf2Tried set to 1
				// stops a second attempt in the same run.
				if (rf2Tried == 0) {
					BluetoothLog.d(TAG,"try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLog.d(TAG, "RfCommMethod=2 ");
						socket = BondUtils.createRfcommSocket(device.getClass(),device, 6);
						rf2Tried = 1;
						try {
							if (socket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--4--");
							}
							else{
								if(noDelay){
									BluetoothLog.d(TAG, "user set no delay,so no delay--5");
								}else{
									Thread.sleep(3000);
								}
								BluetoothLog.d(TAG, "BEGIN mmSocket.connect()---2 ");
								socket.connect();
								if(rf2Tried == 1)
									connectedRfMethod = 2;

								// After method 2 succeeds, the saved parameters are written only
								// when pairResult is 0, and method 1 is stored in place of method
								// 2.
								if (pairResult == 0) {
									pairPolicy = pairResult;
									rfCommMethod = 1;
									if (connectParams.getSleepTime() == 3000) {
										BluetoothLog.d(TAG,"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}
									CommParam bp1 = new CommParam(rfCommMethod, sleepTime,
											pairPolicy);
									boolean success = saveCommParam(appContext,bp1);
									if (!success) {
										BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
									}
								}
								connectionSuccessful = true;
							}
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--3--IOException--message="+ e.getMessage());
							if (setupThread != null)
								setupThread.cancel();
							if(e.getMessage().contains("Host is down")){
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return ;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--3--InterruptedException");
							if (setupThread != null)
								setupThread.cancel();
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--7--NullPointerException");
							if (setupThread != null)
								setupThread.cancel();
						}
					}   catch (IOException e) {
						e.printStackTrace();
					}catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Every path that reaches here opens connectCondition exactly once, so the thread
			// waiting on it is released whether or not a connection was made.
			if (!connectionSuccessful) {
				BluetoothLog.e(TAG, "connect failed");
				setupThread = null;
				setupSuccess = false;
				connectCondition.open();
			} else {
				BluetoothLog.d(TAG, "connect ok");
				setupThread = null;
				if (connectThread != null) {
					connectThread.cancel();
					connectThread = null;
				}
				
				// Only one ExchangeThread is kept; any earlier one is cancelled before this one
				// takes over the connected socket.
				connectThread = new ExchangeThread(socket);
				connectThread.start();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The parameter frame is sent only when connected is still false; the 100 ms sleep
				// before it gives the new ExchangeThread a moment to start before the first frame
				// goes out.
				if (!connected) {
					// tell the device which rfcomm method and sleep time worked, followed by the phone model
					BluetoothLog.d(TAG, "send PARAMATER");
					List<Byte> paraLsit = new ArrayList<Byte>();
					// The parameter frame payload is one byte for the rfcomm method, then the
					// sleep time as two bytes high first, then the bytes of the phone model; for
					// example sleepTime 3000 (0x0BB8) gives 0x0B then 0xB8.
					byte rfCommMethod_byte = (byte) (rfCommMethod&0xff);
					byte sleepTemeHi =  (byte) ((sleepTime>>8)&0xff);
					byte sleepTemeLow = (byte) (sleepTime&0xff);
					String phoneModel = Build.MODEL;
					BluetoothLog.d(TAG, "phoneModel ="+ phoneModel
							+ ",rfCommMethod = "+rfCommMethod_byte
							+ ",sleepTemeHi="+(sleepTemeHi&0xff)
							+ ",sleepTemeLow="+(sleepTemeLow&0xff));
					paraLsit.add(rfCommMethod_byte);
					paraLsit.add(sleepTemeHi);
					paraLsit.add(sleepTemeLow);
					// add phone model to byte array
					byte[] secondParaByte = phoneModel.getBytes();
					for(int i = 0; i < secondParaByte.length; i++)
						paraLsit.add(secondParaByte[i]);
					BtSession frame = new BtSession(
							(byte) 80,paraLsit);
					sendFrame(frame);
				}
				setupSuccess = true;
				connectCondition.open();
			}
		}
	}

	private class UnpackDataThread extends Thread {

		@Override
		public void run() {
			// The Handler below binds to this thread's Looper, so prepare() must come first;
			// dataHandler stays null until this thread has run this far.
			Looper.prepare();
			dataHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.d("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch (msg.what) {
						// Only messages with what == 2 carry a byte[] in obj; any other message is
						// ignored.
						case 2:
							byte[] data = (byte[]) msg.obj;
							BluetoothLog.d("BluetoothCommManager", "data len=" + data.length);

							try {
								unpackFrame(data, data.length);
							} catch (FrameException e) {
								BluetoothLog.e("BluetoothCommManager", e.toString());
								// A frame that fails to unpack is reported to the callback with
								// arg1 = 7 instead of being thrown, so the loop keeps running.
								if (callbackHandler != null) {
									Message m = callbackHandler.obtainMessage();
									m.arg1 = 7;
									m.obj = null;
									m.sendToTarget();
								}
							}

							break;

						default:
							break;
					}
				}
			};

			// loop() blocks for the life of the thread, and every unpack runs here in message
			// order.
			Looper.loop();
		}
	}

	/**
	 * 超时管理线程句柄
	 */
	private class AckTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Taking stateLock makes the timeout report wait for any state change in progress.
			stateLock.lock();

			if (callbackHandler != null) {
				BluetoothLog.d("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");

				Message msg = callbackHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}

			stateLock.unlock();
		}
	}

	private class ReceiveTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Locks are taken in the order receiveLock, then stateLock; other code that takes both
			// must keep this order to avoid deadlock.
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
}
