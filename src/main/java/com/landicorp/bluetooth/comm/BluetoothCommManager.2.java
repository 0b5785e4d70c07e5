/*
 * Sets up and drives a Bluetooth link for the exchange API. The constructor loads connection
 * parameters, resets the frame-parsing fields, seeds FrameCodec and obtains the default adapter.
 * When it is built off the main thread, it fetches the adapter through a main-looper handler.
 * Three broadcast receivers update shared fields. discoveryReceiver reports found devices to
 * discoveryCallback and stores them in discoveredDevices. stateReceiver opens enableCondition when
 * the adapter turns on. pairingReceiver answers pairing requests for connectedDevice, retries
 * bonding and opens pairCondition once bonding settles. DiscoveryHandler and discoveryReceiver
 * share the opening flag, so the callback's no-argument a() runs at most once per search.
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.AudioListener;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ReportItem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor is private, so instances can only be created by code inside this class.
 */
public class BluetoothCommManager extends BaseExchangeManager {
	private static final String TAG = "BluetoothCommManager";

	/**
	 * Static and shared by every instance; each construction overwrites it with the context passed
	 * in.
	 */
	private static Context appContext;
	public static final int ERROR_CANCEL_FAILED = -14;

	public static final int MODE_SERIAL = 1;

	public static final int LEVEL_FOUR = 4;

	public static final int DEFAULT_TIMEOUT_SECONDS = 50;

	private static String VERSION = "1.5.18.0313";

	/** Device whose pairing broadcasts are handled. */
	private static BluetoothDevice connectedDevice = null;
	/** Reports BLE devices during discovery as well. */
	private static boolean testMode = false;

	/**
	 * Null until the constructor creates a ReentrantLock.
	 */
	private Lock stateLock = null;

	private boolean opened = false;
	private boolean reconnecting = false;

	/**
	 * Created in the constructor, along with enableCondition, closeCondition and
	 * connectCondition2.
	 */
	private ConditionVariable connectCondition = null;
	/** 配对动作的条件变量. */
	private ConditionVariable pairCondition = null;
	private ConditionVariable connectCondition2 = null;
	/** Set once the search-complete callback has been delivered. */
	private boolean opening = false;

	private ConditionVariable closeCondition = null;

	private CommParam connectParams = null;

	/**
	 * Created in the constructor only after connectParams has been loaded.
	 */
	private ConditionVariable closeSignal = null;

	/** 设备绑定后的PIN码的值. */
	private String pinCode = "0000";

	/**
	 * 定义外部设置是否需要pin码，true 需要设置;false 不需要设置;
	 */
	private boolean busy = false;

	/**
	 * 没有外部设置pin码的情况下，lib是否要设置默认的pin码true- need 设置;false-不需要设置;
	 */
	private boolean defaultNeedSetPin = false;

	private final int MODE_NONE = 0;

	private final int MODE_DEFAULT = 1;

	private boolean rs232IsOpen = false;

	private boolean stopThreads = false;

	/**
	 * The pairing receiver retries createBond on this device, not on the device carried by the
	 * broadcast.
	 */
	private BluetoothDevice remoteDevice = null;

	/** Number of createBond retries after a failed bonding. */
	private int bondAttempts = 0;

	/**
	 * Last bond state: 12 bonded, 11 bonding, 10 not bonded.
	 */
	private int frameCount = 0;

	private boolean repeatPairDevices = false;

	private Timer timer = null;

	/**
	 * When null, discovery reports leave the bonded flag unset and only log it.
	 */
	private Set<BluetoothDevice> bondedDevices = null;

	/**
	 * Reset to STX by the constructor, together with receiveBuffer, frameBuffer and frameLrc.
	 */
	private FrameState frameState = FrameState.STX;

	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();

	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();

	private PacketParser frameAssembler = null;

	private byte frameLrc = 0;
	private Object parseLock = new Object();
	private Object receiveLock = new Object();

	private boolean downloadAborted = true;

	/**
	 * 用户是否要中断交互流程.
	 */
	private boolean userBreak = false;

	/**
	 * Set true by any pairing request for connectedDevice. Once true, a later BOND_NONE opens
	 * pairCondition instead of retrying createBond.
	 */
	private boolean pairing = false;
	private int lastError = -1;

	/**
	 * The device search callback interface.
	 */
	private BaseExchangeManager.DiscoveryCallback discoveryCallback = null;
	/** Hold a Bluetooth Device List. */
	private Map<String, String> discoveredDevices = null;

	/**
	 * Cleared in the constructor and set true only by stateReceiver on STATE_ON.
	 */
	private boolean bluetoothEnabled = false;
	/**
	 * Opened by stateReceiver on STATE_ON; a ConditionVariable stays open until closed, so later
	 * block() calls return at once.
	 */
	private ConditionVariable enableCondition = null;
	/**
	 * discoveryReceiver unregisters itself from this context when discovery finishes; if it is
	 * null, the receiver only logs and stays registered.
	 */
	private Context searchContext = null;

	/**
	 * Only ACTION_DISCOVERY_STARTED sets START. Found and finished broadcasts are ignored unless
	 * the state is START, so devices reported before the start broadcast are dropped.
	 */
	private ConnectState searchState = ConnectState.NOTSTART;
	private BluetoothAdapter bluetoothAdapter2 = null;
	/**
	 * Bound to the main looper, so the adapter lookup runs on the main thread however the
	 * constructor was reached.
	 */
	private AdapterHandler adapterHandler = new AdapterHandler(
			Looper.getMainLooper());
	private Object adapterLock = new Object();
	private DiscoveryHandler handler = new DiscoveryHandler(
			Looper.getMainLooper());
	private Object searchLock = new Object();

	private enum ConnectState {
		NOTSTART, START, FINISHED;
	}

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	// 帧状态
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/** Fetches the default adapter on the main looper. */
	private class AdapterHandler extends Handler {
		/**
		 * Takes the looper explicitly; the field passes the main looper.
		 */
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The constructor holds adapterLock from posting the message until wait() releases it.
			// This block therefore cannot call notify() before the constructor is waiting, and the
			// wake-up is not lost.
			synchronized (adapterLock) {
				switch (msg.what) {
				// Only message 1 is handled; any other what value is ignored.
				case 1:
					bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
					break;
				default:
					break;
				}
			}
		}
	}

	private class DiscoveryHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// searchLock serialises this check-and-set of opening.
			synchronized (searchLock) {
				switch (msg.what) {
				case 1:
					if (discoveryCallback != null) {
						BluetoothLog.d(TAG,
								"complete search because stopDiscovery or timeout");
						// opening is shared with the finished branch of discoveryReceiver.
						// Whichever of message 1 or ACTION_DISCOVERY_FINISHED arrives first calls
						// a(); the other sees opening true and skips it.
						if (!opening) {
							discoveryCallback.a();
							opening = true;
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (searchState == ConnectState.START
					&& BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Every found device is logged before any filtering.
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothLog.d(TAG, "find Device:" + device.getName()
						+ ",address:" + device.getAddress());

				// BluetoothDevice.getType exists only from API level 18, so older platforms take
				// the unfiltered branch below.
				if (Build.VERSION.SDK_INT >= 18) {
					BluetoothLog.d(TAG, " api level>=18,level=:"
							+ Build.VERSION.SDK_INT);
					int type = device.getType();
					BluetoothLog.d(TAG, " device type:" + type);
					// Classic, dual-mode and unknown-type devices are reported under their plain
					// name. LE-only devices go to the else branch and are reported only in test
					// mode.
					if (type == BluetoothDevice.DEVICE_TYPE_DUAL
							|| type == BluetoothDevice.DEVICE_TYPE_CLASSIC
							|| type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
						// Duplicates are keyed by name, so a second device with the same name but
						// a different address is logged as a repeat and never reported.
						if (discoveredDevices.containsKey(device.getName())) {
							BluetoothLog.e(TAG,
									"Repeat find Device:" + device.getName());
						} else {
							// With no callback the device is neither reported nor stored, so it
							// can still be reported on a later ACTION_FOUND once a callback
							// exists.
							if (discoveryCallback != null) {
								ReportItem re = new ReportItem();
								re.a(BaseExchangeManager.ChannelType.BLUETOOTH);
								re.a(device.getName());
								re.b(device.getAddress());
								// 查询device是否已经绑定;
								if (bondedDevices != null) {
									if (bondedDevices.contains(device)) {
										// device is binded
										re.a(true);
										BluetoothLog.b(TAG,
												"this device paired");
									} else {
										// no binded
										re.a(false);
										BluetoothLog.b(TAG,
												"this device not paired");
									}
								} else {
									BluetoothLog.b(TAG, "bondedDevices=null");
								}
								// The item is stored in discoveredDevices only after it is
								// reported, keeping the map equal to the set of reported names.
								discoveryCallback.a(re);
								// Store device
								discoveredDevices.put(device.getName(),
										device.getAddress());
							}
						}
					} else {
						BluetoothLog.d(TAG, "isTestMode=" + testMode);
						if (testMode) {
							// Appending to an empty string turns a null device name into the text
							// "null". A nameless LE device therefore becomes "null-LE-4.0".
							String name = "";
							name += device.getName();
							// The suffix gives an LE entry its own key, so a classic device with
							// the same name does not block it in discoveredDevices.
							name += "-LE-4.0";
							BluetoothLog.d(TAG, "find Device:" + name
									+ ",address:" + device.getAddress());
							if (discoveredDevices.containsKey(name)) {
								BluetoothLog.e(TAG,
										"Repeat find Device:" + name);
							} else {
								if (discoveryCallback != null) {
									ReportItem re = new ReportItem();
									re.a(BaseExchangeManager.ChannelType.BLUETOOTH);
									re.a(name);
									re.b(device.getAddress());
									// 查询device是否已经绑定;
									if (bondedDevices != null) {
										if (bondedDevices.contains(device)) {
											// device is binded
											re.a(true);
											BluetoothLog.b(TAG,
													"this device paired");
										} else {
											// no binded
											re.a(false);
											BluetoothLog.b(TAG,
													"this device not paired");
										}
									} else {
										BluetoothLog.b(TAG,
												"bondedDevices=null");
									}
									discoveryCallback.a(re);
									// Store device
									discoveredDevices.put(name,
											device.getAddress());
								}
							}
						}
					}
				} else {
					// Below API 18 every found device is treated alike, with the same duplicate
					// and callback checks as the classic branch.
					BluetoothLog.d(TAG,
							" api level<18,level=:" + Build.VERSION.SDK_INT);
					if (discoveredDevices.containsKey(device.getName())) {
						BluetoothLog.e(TAG,
								"Repeat find Device:" + device.getName());
					} else {
						if (discoveryCallback != null) {
							ReportItem re = new ReportItem();
							re.a(BaseExchangeManager.ChannelType.BLUETOOTH);
							re.a(device.getName());
							re.b(device.getAddress());
							// 查询device是否已经绑定;
							if (bondedDevices != null) {
								if (bondedDevices.contains(device)) {
									// device is binded
									re.a(true);
									BluetoothLog.b(TAG, "this device paired");
								} else {
									// no binded
									re.a(false);
									BluetoothLog.b(TAG, "this device not paired");
								}
							} else {
								BluetoothLog.b(TAG, "bondedDevices=null");
							}
							discoveryCallback.a(re);
							// Store device
							discoveredDevices.put(device.getName(),
									device.getAddress());
						}
					}
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				BluetoothLog.e(TAG, "start search!");
				// A started broadcast is handled whatever the current state, so a new scan always
				// re-arms the found and finished handling.
				searchState = ConnectState.START;
			} else if (searchState == ConnectState.START
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED
							.equals(action)) {
				BluetoothLog.e(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
				// Reset first, so a repeated finished broadcast falls through and neither calls
				// a() nor unregisters again.
				searchState = ConnectState.NOTSTART;
				if (discoveryCallback != null) {
					if (!opening) {
						BluetoothLog.e(TAG, "complete search!");
						discoveryCallback.a();
						opening = true;
					}
				}
				if (searchContext == null) {
					BluetoothLog
							.e(TAG,
									"BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
					try {
						// The receiver unregisters itself from searchContext.
						// IllegalArgumentException, thrown when it is not registered there, is
						// caught and only logged.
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

			// Only adapter state changes are handled; other actions pass through untouched.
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
					// The flag is set before enableCondition opens, so a thread released by the
					// open sees bluetoothEnabled already true.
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
			// Broadcasts without a device extra are ignored.
			if (device == null) {
				BluetoothLog.d(TAG, "device is null");
				return;
			}

			BluetoothLog.e(TAG, "BluetoothDevice=" + device);
			BluetoothLog.e(TAG, "btDeviceCmp="
					+ String.valueOf(connectedDevice));
			// Filters on the static connectedDevice. While that is null, equals returns false and
			// every pairing broadcast is dropped here.
			if (!device.equals(connectedDevice)) {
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
				// A missing variant extra yields Integer.MIN_VALUE, which matches no case and ends
				// in the "Incorrect pairing type" log.
				int pairingType = intent.getIntExtra(
						BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
				BluetoothLog.d(TAG, "Pair type=" + pairingType);
				try {
					// busy selects pinCode as the value to answer with. Otherwise
					// defaultNeedSetPin selects a pin taken from the device name. With neither
					// set, nothing is sent.
					if (busy) {// 用户设置过pin码
						String needSetPin = pinCode;

						BluetoothLog.d(TAG,
								"needSetpin=true--user ready setpin");
						// Variants 0, 1 and 5 pass the pin, 2 and 3 pass true, and 4 sends
						// nothing. Each BondUtils result is only logged on false.
						if (pairingType == 0) {
							boolean setPin = BondUtils.a(device.getClass(),
									device, needSetPin);
							if (!setPin) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPin fail");
							}
						}
						else if (pairingType == 1) {
							boolean setPasskey = BondUtils
									.b(device.getClass(), device, needSetPin);
							if (!setPasskey) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPasskey fail");
							}
						} else if (pairingType == 2) {
							boolean confirm = BondUtils.a(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 3) {
							boolean confirm = BondUtils.a(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 4) {
							// nothing to set for this variant
						} else if (pairingType == 5) {
							boolean success = BondUtils.c(device.getClass(),device, needSetPin);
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
						// Takes the last four characters; for a name "ABC-1234" the pin is "1234".
						// A name shorter than four characters makes substring throw, and a null
						// name throws as well. The catch below logs either case.
						needSetPin = device.getName().substring(
								device.getName().length() - 4);
						BluetoothLog.d(TAG,
								"defaultNeedSetpin=true--ready setpin");

						if (pairingType == 0) {
							boolean setPin = BondUtils.a(device.getClass(),
									device, needSetPin);
							if (!setPin) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPin fail");
							}
						}
						else if (pairingType == 1) {
							boolean setPasskey = BondUtils
									.b(device.getClass(), device, needSetPin);
							if (!setPasskey) {
								// 没有设置成功
								BluetoothLog.e(TAG, "setPasskey fail");
							}
						} else if (pairingType == 2) {
							boolean confirm = BondUtils.a(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 3) {
							boolean confirm = BondUtils.a(
									device.getClass(), device, true);
							if (!confirm) {
								BluetoothLog.e(TAG,
										"setPairingConfirmation fail");
							}
						} else if (pairingType == 4) {
							// nothing to set for this variant
						} else if (pairingType == 5) {
							boolean success = BondUtils.c(device.getClass(),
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
					// Any exception from the pin steps is logged and printed; the broadcast is
					// then simply ignored.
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
				// The state is read from the device itself rather than from the broadcast extras.
				int finishBind = device.getBondState();
				switch (finishBind) {
				case BluetoothDevice.BOND_NONE:
					BluetoothLog.d(TAG, "BOND_NONE--no bonded");
					// Each bond state is recorded in frameCount before any action is taken.
					frameCount = BluetoothDevice.BOND_NONE;
					// When userBreak is set, the waiter is released at once with no retry.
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

							// Waits one second on the receiving thread before deciding whether to
							// retry bonding.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						BluetoothLog.d(TAG,
								"BOND_NONE--no bonded--pairing=" + pairing);
						// A retry happens only if no pairing request was seen for this device.
						if (!pairing) {
							BluetoothLog.d(
									TAG,
									"BOND_NONE--no bonded--creatBondCount="
											+ bondAttempts);
							// bondAttempts is incremented before each retry. Starting at 0,
							// retries happen at counts 0 through 5, six in all. The seventh
							// BOND_NONE opens pairCondition instead.
							if (bondAttempts < 6) {

								try {
									BluetoothLog.d(TAG,
											"BOND_NONE--no bonded--createBond again...");
									bondAttempts++;
									// The retry result is only logged. Another BOND_NONE broadcast
									// drives the next attempt.
									boolean creatB = BondUtils.a(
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
							// A failure after a pairing request is final: the waiter is released
							// with frameCount holding BOND_NONE.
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
					// Bonding in progress is only recorded; waiters stay blocked.
					frameCount = BluetoothDevice.BOND_BONDING;
					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLog.d(TAG, "BOND_BONDED--finish bonding");
					frameCount = BluetoothDevice.BOND_BONDED;
					// pairCondition is opened only when it exists; with a null condition the
					// bonded state is just recorded.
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

	private final int BUFFER_SIZE_LARGE = 4096;

	private final int BUFFER_SIZE_SMALL = 2048;

	private final int STATUS_OK = 0;

	private final int STATUS_FAIL = 1;
	private int frameIndex = 0;

	private List<Byte> downloadBuffer = new ArrayList<Byte>();

	/**
	 * Created at field initialisation, unlike the conditions that the constructor creates.
	 */
	private ConditionVariable downloadCondition = new ConditionVariable();

	private byte[] downloadBuffer2 = new byte[512];

	private int downloadLength = 0;

	private boolean downloading = false;

	private boolean downloadReceived = false;

	private DownloadCallback activeListener = null;

	private DownloadCallback listener = null;

	private int fileSize = 0;

	private int recvCount = 0;

	private boolean downloadCancelled = false;

	private int currentFrame = 0;

	private int totalFrames = 0;

	private boolean clearDeviceBuffer = false;

	private boolean debug = false;

	private byte[] endFrame = { (byte) 0x60, (byte) 0x55, (byte) 0x55,
			(byte) 0x55, (byte) 0x55 };

	private DownloadState downloadState = DownloadState.DOWNLOAD_START;

	/**
	 * A short counter kept beside frameIndex.
	 */
	private short frameSerial = 0;

	private int retryTimes = 0;

	private AudioListener commListener = null;

	private String fileName = null;

	private double downloadTimeout = 0.0;

	private double requestTimeout = 0.0;

	private CommParam paramInfo = null;

	private boolean mIsAutoRetry = false;

	private boolean mLastTimeReceivedError = false;

	private BluetoothCommManager(Context appContext) {

		Log.w(TAG, "BluetoothManager version=" + VERSION);

		this.appContext = appContext;
		stateLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		closeCondition = new ConditionVariable();
		connectCondition2 = new ConditionVariable();
		// Clears the connection flags so a new instance starts closed and not reconnecting.
		bluetoothEnabled = false;
		opened = false;
		reconnecting = false;

		// Resets the frame parser to STX with empty buffers and a zero LRC before any data can
		// arrive.
		frameState = FrameState.STX;
		receiveBuffer.clear();
		frameBuffer.clear();
		frameLrc = 0;
		// connectParams must be set before the log line below, which dereferences it.
		connectParams = new ConfigLoader<CommParam>("bluetooth")
				.b("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

		BluetoothLog.d(TAG, "phone model=" + Build.MODEL + ",rfCommMethod="
				+ connectParams.b() + ",SleepTime=" + connectParams.c()
				+ ",needPair=" + connectParams.d());

		closeSignal = new ConditionVariable();

		try {
			// initial frame number from a fixed-seed generator
			byte framNum = (byte) (new Random(256).nextInt() % 256);
			BluetoothLog.d(TAG, "creator fun--framNum =" + framNum);
			// A failure here is printed and construction continues.
			FrameCodec.a(BUFFER_SIZE_SMALL, (short) framNum, (short) 0,
					(byte) 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// the default adapter is fetched on the main looper
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
		} else {
			synchronized (adapterLock) {
				// Posts message 1 to adapterHandler while holding adapterLock; wait() releases the
				// lock so the handler can set the adapter and notify.
				adapterHandler.obtainMessage(1).sendToTarget();
				try {
					adapterLock.wait();
				} catch (InterruptedException e) {
					// If the wait is interrupted, the constructor can return before the handler
					// has run, leaving bluetoothAdapter2 null for now.
					e.printStackTrace();
				}
			}
		}
	}
}
