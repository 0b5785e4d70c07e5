package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.AudioListener;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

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
	private static short defaultParamThird = -1;
	private static short defaultParamSecond = -1;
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

	private ConnectThread2 setupThread;

	private ConnectThread connectThread;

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

	private final int MODE_NONE;

	private final int MODE_DEFAULT;

	private boolean discovering;
	private boolean connected;
	private BluetoothDevice remoteDevice;
	private int bondAttempts;
	private int frameCount;
	private boolean timeoutFlag;
	private Timer scanTimeoutTimer;
	private Set<BluetoothDevice> bondedDevices;
	private FrameState frameState;
	private ArrayList<Byte> receiveBuffer;
	private ArrayList<Byte> frameBuffer;
	private PacketParser frameAssembler;
	private byte frameLrc;
	private Object parseLock;
	private Object receiveLock;
	private boolean downloadAborted;
	private boolean userBreak;
	private boolean pairing;
	private int lastError;
	private BaseExchangeManager.DiscoveryCallback discoveryCallback;
	private Map<String, String> discoveredDevices;
	private boolean bluetoothEnabled;
	private ConditionVariable enableCondition;
	private Context searchContext;
	private ConnectState searchState;
	private BluetoothAdapter bluetoothAdapter2;
	private AdapterHandler adapterHandler;
	private Object adapterLock;
	private DiscoveryHandler handler;
	private Object searchLock;

	private final BroadcastReceiver discoveryReceiver;

	private final BroadcastReceiver stateReceiver;

	private BroadcastReceiver pairingReceiver;
	private final int BUFFER_SIZE_LARGE;
	private final int BUFFER_SIZE_SMALL;
	private final int STATUS_OK;
	private final int STATUS_FAIL;
	private int frameIndex;
	private List<Byte> downloadBuffer;
	private ConditionVariable downloadCondition;
	private byte[] downloadBuffer2;
	private int downloadLength;
	private boolean downloading;
	private boolean downloadReceived;
	private DownloadCallback activeListener;
	private DownloadCallback listener;
	private int fileSize;
	private int recvCount;
	private boolean dataReady2;
	private int currentFrame;
	private int totalFrames;
	private boolean downloadCancelled;
	private boolean clearDeviceBuffer;
	private byte[] endFrame;
	private DownloadState downloadState;
	private short downloadFrameNo;
	private int downloadOffset;
	private AudioListener commCallback;
	private String calibrateMessage;
	private double calibrateProgress;
	private double calibrateTotal;
	private CommParam currentParam;
	private boolean calibrating;
	private boolean calibrateStopped;
}
