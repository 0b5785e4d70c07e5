/*
 * Scans for readers, connects to one and runs its commands. startDiscovery registers a broadcast
 * receiver and a main-thread timeout. The receiver lists found devices that pass the name filter
 * and ends the scan when the adapter's discovery finishes; stopDiscovery undoes the registration.
 * startConnect connects on a new thread and reports through the listener, which linkLost also uses
 * when the link drops. Every command goes through exchange, which packs the order, sends it and
 * waits for the reply through connectDevice, so each command blocks its calling thread for up to
 * the given time.
 */
package com.zaldalia.p27.lib.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth3.ConnectDevice;
import com.zaldalia.p27.lib.bluetooth3.posReceived;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;
import com.zaldalia.p27.lib.util.DcConstant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The reader session under CDCSwiperController: the discovery of readers over classic Bluetooth,
 * the link (ConnectDevice), and the reader's commands. Each command is a blocking exchange whose
 * answer comes as a map (DCPackageOrder.unpackAnswer); none returns null. States go to the
 * BlueStateListener.
 */
public class BlueManager {
	private final Context context;
	/**
	 * Volatile and copied into a local before each call, so onDestroy can clear it from another
	 * thread without causing a call on null.
	 */
	private volatile BlueStateListener listener;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ConnectDevice connectDevice = new ConnectDevice();
	private final List<DcBleDevice> deviceList = new ArrayList<DcBleDevice>();
	private List<String> nameFilter;
	/**
	 * Guarded by the instance lock; true between startDiscovery and stopDiscovery, which keeps the
	 * receiver from being unregistered twice.
	 */
	private boolean discovering;
	/**
	 * Set once the adapter reports that discovery started; until then other broadcasts, such as a
	 * finish from an earlier discovery, do not end the scan.
	 */
	private volatile boolean adapterStarted;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Any action other than a found device is a start or finish of discovery.
			if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
					adapterStarted = true;
				} else if (adapterStarted) {
					// A finish that follows a start ends the scan before the timeout.
					scanOver.run();
				}
				return;
			}
			BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The RSSI is Short.MIN_VALUE when the broadcast carries none.
			DcBleDevice device = new DcBleDevice(found.getName(), found.getAddress(),
					intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
			// Duplicates are found by address through DcBleDevice.equals, so each reader is
			// reported once per scan.
			if (passesFilter(device.getDeviceName()) && !deviceList.contains(device)) {
				deviceList.add(device);
				BlueStateListener l = listener;
				if (l != null) {
					l.scanDeviceState(1, device);
				}
			}
		}
	};

	private final Runnable scanOver = new Runnable() {
		public void run() {
			// stopDiscovery runs first, so a later finish broadcast finds the receiver
			// unregistered and the end is reported only once.
			stopDiscovery();
			BlueStateListener l = listener;
			if (l != null) {
				l.scanDeviceState(0, null);
			}
		}
	};

	private final posReceived linkLost = new posReceived() {
		public void onDisconnected() {
			BlueStateListener l = listener;
			if (l != null) {
				// 2 stands for a lost link, and no device is given.
				l.conDeviceState(2, null);
			}
		}
	};

	private BlueManager(Context context, BlueStateListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
		// Only the application context is kept, and the receiver is registered on it rather than
		// on the caller's context.
		return new BlueManager(context.getApplicationContext(), listener);
	}

	/** Only readers whose names begin with one of these are listed; null lists all. */
	public void setNameFilter(List<String> names) {
		nameFilter = names;
	}

	private boolean passesFilter(String name) {
		if (nameFilter == null) {
			return true;
		}
		for (String prefix : nameFilter) {
			// Prefix match, case sensitive; a device without a name passes only when there is no
			// filter.
			if (name != null && name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Starts a new scan, over when the adapter ends its discovery or after outTime ms. */
	public synchronized void startDiscovery(long outTime) {
		// Ends any running scan first, so the receiver is never registered twice and an earlier
		// timeout cannot end this scan.
		stopDiscovery();
		deviceList.clear();
		discovering = true;
		adapterStarted = false;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
		adapter.startDiscovery();
		// Runs on the main looper: with outTime 12000 the scan is ended and reported over after 12
		// s unless the adapter finishes first.
		handler.postDelayed(scanOver, outTime);
	}

	/** Ends a scan without reporting it over; does nothing when none runs. */
	public synchronized void stopDiscovery() {
		if (!discovering) {
			return;
		}
		discovering = false;
		handler.removeCallbacks(scanOver);
		// Runs only while discovering, so each registerReceiver is matched by exactly one
		// unregisterReceiver.
		context.unregisterReceiver(receiver);
		adapter.cancelDiscovery();
	}

	public List<DcBleDevice> getDeviceList() {
		// A copy, so changing it does not change the list.
		return new ArrayList<DcBleDevice>(deviceList);
	}

	/** Connects on a thread of its own, giving up after outTime ms, and reports how it went. */
	public void startConnect(final String mac, final long outTime) {
		new Thread(new Runnable() {
			public void run() {
				long begin = System.currentTimeMillis();
				connectDevice.connectDevice(mac, linkLost, outTime);
				BlueStateListener l = listener;
				if (l == null) {
					return;
				}
				// Three outcomes: connected, no answer, or an early failure; a failed connect that
				// took at least outTime ms is reported as no answer from the reader.
				if (connectDevice.isDeviceConnected()) {
					l.conDeviceState(1, connectDevice.getConnDevice());
				} else if (System.currentTimeMillis() - begin >= outTime) {
					l.deviceNoConnect();
				} else {
					l.conDeviceState(0, null);
				}
			}
		}).start();
	}

	public boolean isConnected() {
		return connectDevice.isDeviceConnected();
	}

	public void disconnectDevice() {
		connectDevice.disconnectDevice();
	}

	/** Tells the reader to stop waiting for a card, and ends any wait for an answer. */
	public void cancleTrans() {
		connectDevice.sendData(DCPackageOrder.packOrder(DcConstant.START_CHAR_1_4C, DcConstant.OrderId_1_1A,
				DcConstant.OrderId_2_08), 0);
	}

	/** Stops the scan, the callbacks and the link. */
	public void onDestroy() {
		// Cleared first, so callbacks from threads that are still running find no listener.
		listener = null;
		stopDiscovery();
		connectDevice.disconnectDevice();
	}

	/** "01" terminal SN and "06" KSN, as text. */
	public Map<String, String> getDeviceInfo() {
		return exchange(DcConstant.START_CHAR_1_4C, DcConstant.OrderId_1_1A, DcConstant.OrderId_2_04,
				DcConstant.TOTime, true);
	}

	/** Waits up to timeout seconds for a card: "01" is char 1 for a swipe, char 2 for a chip card. */
	public Map<String, String> startCSwiper(char cardType, int timeout) {
		// The exchange waits TOTime longer than the card wait the reader is given, so the reader's
		// own timeout answer can still arrive.
		return exchange(DcConstant.START_CHAR_1_4C, DcConstant.OrderId_1_1A, DcConstant.OrderId_2_05,
				timeout + DcConstant.TOTime, true, new byte[] { (byte) cardType, (byte) timeout });
	}

	/** The swiped card: "05" PAN, "06" expiry, "08"/"09" track lengths, "0A"/"0B" tracks 2 and 3. */
	public Map<String, String> getCardNumber() {
		return exchange(DcConstant.START_CHAR_1_4C, DcConstant.OrderId_1_1A, DcConstant.OrderId_2_10,
				DcConstant.TOTime, false);
	}

	/** The chip card's PBOC flow for amount (yuan): its EMV tags, field 55 and the result DF75. */
	public Map<String, String> dealPBOCStandTrans(int transType, String amount) {
		// Yuan becomes 12-digit cents before hexString2ByteArray converts it: "12.34" gives
		// "000000001234", and longValue drops anything below a cent, so "12.345" gives the same.
		String cents = String.format(Locale.US, "%012d", new BigDecimal(amount).movePointRight(2).longValue());
		return exchange(DcConstant.START_CHAR_2_4B, DcConstant.OrderId_1_F1, DcConstant.OrderId_2_1A,
				DcConstant.TOTime, false, new byte[] { (byte) transType }, DCCharUtils.hexString2ByteArray(cents));
	}

	/**
	 * Installs the work keys: keys holds the PIN key and the data key, macKey (or null) a MAC key,
	 * each 16 bytes encrypted under the reader's master key and 4 bytes of check value.
	 */
	public boolean loadWorkKey(int keyType, byte[] keys, byte[] macKey) {
		Map<String, String> answer = exchange(DcConstant.START_CHAR_1_4C, DcConstant.OrderId_1_1A,
				DcConstant.OrderId_2_21, DcConstant.TOTime, false, new byte[] { (byte) keyType }, keys,
				macKey == null ? new byte[0] : macKey);
		// Any answer other than the success value, including a lost link, counts as failure.
		return DcConstant.TRADE_VALUE_SUCCESS.equals(answer.get(DcConstant.TRADE_STATE_TAG));
	}

	/** "01": the PIN block of pinField and the last card's PAN, encrypted with the PIN key. */
	public Map<String, String> getPinBlock(byte[] pinField, int type) {
		return exchange(DcConstant.START_CHAR_1_4C, DcConstant.OrderId_1_1D, DcConstant.TAG_DEAL_PSW,
				DcConstant.TOTime, false, new byte[] { (byte) type }, pinField);
	}

	/** "01": the MAC of data (one char a byte) with work key keyIndex, ANSI X9.19 or else X9.9. */
	public Map<String, String> calcMac(int keyIndex, byte[] data, boolean x919) {
		return exchange(DcConstant.START_CHAR_1_4C, DcConstant.OrderId_1_1C, DcConstant.TAG_DEAL_MAC,
				DcConstant.TOTime, true, new byte[] { (byte) keyIndex, (byte) (x919 ? 1 : 0) }, data);
	}

	/**
	 * The data parts are passed to packOrder in order after the two ids, and raw is passed to
	 * unpackAnswer unchanged.
	 */
	private Map<String, String> exchange(char start, char id1, char id2, int outTime, boolean raw, byte[]... data) {
		byte[] order = DCPackageOrder.packOrder(start, id1, id2, data);
		byte[] reply = connectDevice.sendData(order, outTime);
		Map<String, String> answer = DCPackageOrder.unpackAnswer(order, reply, raw);
		// A missing reply while the link is down is marked as no connection; a missing reply on a
		// live link keeps what unpackAnswer put in.
		if (reply == null && !isConnected()) {
			answer.put(DcConstant.TRADE_STATE_TAG, DcConstant.TRADE_VALUE_EXCEPTION_NOCONNECT);
		}
		return answer;
	}
}
