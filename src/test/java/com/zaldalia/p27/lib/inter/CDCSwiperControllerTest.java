/*
 * Drives CDCSwiperController end to end against a simulated P27Reader under Robolectric: scanning,
 * connecting, loading working keys, reading swiped and inserted cards, PIN blocks, MACs, timeouts
 * and link loss. Every outcome arrives through the Calls listener, which records event names in
 * order and keeps the last device list, info map and card map. Callbacks come from other threads
 * or from posts to the main looper, so tests wait with until, which idles the main looper while it
 * polls. Crypto results are checked by redoing the triple-DES steps in the test with
 * P27Reader.tdes and the same clear keys.
 */
package com.zaldalia.p27.lib.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.reader.P27Reader;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CDCSwiperControllerTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Clear keys as 32 hex digits; the tests wrap them with P27Reader.workKey for loading and use
	 * them directly to check the results.
	 */
	private static final String PIN_KEY = "11111111111111112222222222222222";
	private static final String DATA_KEY = "33333333333333334444444444444444";
	/**
	 * The 19-digit card number, then '=' and data that starts with the expiry 2512; 37 characters
	 * in all.
	 */
	private static final String TRACK2 = "6222021234567890123=25121011234567890";

	private final Calls calls = new Calls();
	private Application app;
	private CDCSwiperController controller;
	private P27Reader reader;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The name, address, serial and KSN given here are what the scan and getDeviceInfo
		// assertions expect back.
		reader = new P27Reader("P27-10001234", ADDRESS, "10001234", "KSN0000000042");
		controller = new CDCSwiperController(app, calls);
	}

	@Test
	public void scanFindsTheReaderOnceAndEndsAtItsTimeout() throws IOException {
		controller.startScan(new String[] { "P27" }, 30);
		reader.advertise(app, (short) -60);
		// The same reader again with another signal strength must not add a second entry, and
		// OTHER-1 fails the "P27" filter.
		reader.advertise(app, (short) -58);
		new P27Reader("OTHER-1", "66:77:88:99:AA:BB", "1", "1").advertise(app, (short) -40);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls.devices.size());
		assertEquals("P27-10001234", calls.devices.get(0).getDeviceName());
		assertEquals(ADDRESS, calls.devices.get(0).getAddress());

		// Moving the main looper clock on by the 30-second timeout ends the scan and Bluetooth
		// discovery.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("[scanning, list, stopped]", calls.events.toString());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void connectsAndReadsTheDeviceInfo() {
		connect();
		assertTrue(controller.isConnected());
		controller.getDeviceInfo();
		assertEquals("10001234", calls.info.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TERMINALSN));
		assertEquals("KSN0000000042", calls.info.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_KSN));
	}

	@Test
	public void aConnectUnansweredOrRefusedIsReported() throws IOException {
		// Holds connect blocked on the serial port profile socket, so neither connect call can
		// complete.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).blockConnect();
		controller.connectDevice(ADDRESS, 1);
		until(() -> calls.events.contains("waitingForDevice"));
		controller.connectDevice(ADDRESS, 5);
		until(() -> calls.events.contains("connectFailed"));
		assertFalse(controller.isConnected());
	}

	@Test
	public void loadsOnlyKeysEncryptedUnderTheMasterKey() throws Exception {
		connect();
		assertTrue(controller.importWorkingKey(P27Reader.workKey(PIN_KEY), P27Reader.workKey(DATA_KEY)));
		// The clear keys with eight zero digits appended must be refused, so false is returned.
		assertFalse(controller.importWorkingKey(PIN_KEY + "00000000", DATA_KEY + "00000000"));
	}

	@Test
	public void swipedCardGivesTracksAndItsPinBlock() throws Exception {
		connectWithKeys();
		controller.setSwiperParameters(1, 4);
		controller.startSwiper("12.50", 30);
		reader.swipe(TRACK2, null);
		until(() -> calls.card != null);
		assertEquals("6222021234567890123", calls.card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_CARDNUMBER));
		assertEquals("2512", calls.card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_EXPIRED));
		// The '=' comes back as the hex digit D, and an F pads the 37 digits to an even 38, a
		// whole number of bytes.
		assertEquals("6222021234567890123D25121011234567890F", calls.card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK2));
		assertEquals("37", calls.card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH));
		assertEquals("01", calls.card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_NEEDPIN));
		// ISO format 0: the PIN field 06123456FFFFFFFF is the length 06, the six digits and F
		// padding, and 123456789012 is the card number's rightmost 12 digits without its check
		// digit 3.
		assertEquals("06123456FFFFFFFF", clearPinField(controller.encryptPin("123456"), "123456789012"));
	}

	@Test
	public void swipedChipCardAsksForTheChip() {
		connect();
		controller.startSwiper("1", 30);
		// Differs from TRACK2 only after the expiry; the controller answers it with onInsertICCard
		// and no card map.
		reader.swipe("6222021234567890123=25122201234567890", null);
		until(() -> calls.events.contains("insertIC"));
		assertNull(calls.card);
	}

	@Test
	public void insertedChipCardGivesItsEmvDataAndPinBlock() throws Exception {
		connectWithKeys();
		controller.setSwiperParameters(1, 4);
		controller.startSwiper("12.50", 30);
		reader.insert("6222021234567890123=25122201234567890", "01");
		until(() -> calls.card != null);
		Map<String, String> card = calls.card;
		assertEquals("01", card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG));
		assertEquals("6222021234567890123", card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_CARDNUMBER));
		assertEquals("01", card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_CRDSQN));
		assertEquals("251231", card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_EXPIRED));
		assertEquals("38", card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH));
		assertEquals("01", card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_NEEDPIN));
		// 9F02 is the EMV amount tag with length 06 and value 000000001250, the 12.50 given to
		// startSwiper in cents.
		assertTrue(card.get(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_ICDATA).contains("9F0206000000001250"));
		assertEquals("06123456FFFFFFFF", clearPinField(controller.encryptPin("123456"), "123456789012"));
	}

	@Test
	public void macIsTheX919MacWithTheDataKey() throws Exception {
		connectWithKeys();
		// For a single 8-byte block the X9.19 retail MAC reduces to one triple-DES encryption of
		// that block under the key, so the test computes it directly.
		byte[] expected = P27Reader.tdes(Cipher.ENCRYPT_MODE, DCCharUtils.hexString2ByteArray(DATA_KEY),
				DCCharUtils.hexString2ByteArray("0102030405060708"));
		assertEquals(DCCharUtils.showResult16Str(expected), controller.calcMac("0102030405060708"));
	}

	@Test
	public void aCardThatNeverComesTimesOut() {
		connect();
		controller.startSwiper("", 1);
		until(() -> {
			// Each poll moves the looper clock a second on so the 1-second card timeout can fire;
			// until still limits the wait to ten seconds of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return calls.events.contains("timeout");
		});
		assertNull(calls.card);
	}

	@Test
	public void disconnectClosesTheLinkWithoutReportingALoss() {
		connect();
		controller.disconnectDevice();
		assertFalse(controller.isConnected());
		until(() -> !reader.isLinked());
		// A disconnect asked for by the caller must not be reported as a lost link, unlike
		// dropLink below.
		assertFalse(calls.events.contains("disconnected"));
	}

	@Test
	public void lostLinkIsReported() {
		connect();
		reader.dropLink();
		until(() -> calls.events.contains("disconnected"));
		assertFalse(controller.isConnected());
	}

	@Test
	public void resetEndsTheScanTheLinkAndTheCallbacks() {
		connect();
		controller.startScan(null, 30);
		controller.resetSwiperController();
		until(() -> !reader.isLinked());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Had the scan still been running, its 30-second timeout would have reported stopped here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(calls.events.contains("stopped"));
	}

	@Test
	@Config(shadows = BluetoothLeftOff.class)
	public void bluetoothLeftOffEndsScanAndConnectAtTheirTimeout() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Run off the test thread because these calls may wait for the adapter, which this shadow
		// never lets turn on.
		new Thread(() -> {
			controller.startScan(null, 1);
			controller.connectDevice(ADDRESS, 1);
		}).start();
		try {
			until(() -> calls.events.size() == 2);
		} finally {
			// lets a caller still waiting go
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		}
		// onError is logged in hex, so both entries are the same error code, one for the scan and
		// one for the connect.
		assertEquals("[error 2003, error 2003]", calls.events.toString());
	}

	@Test
	public void aStaleDiscoveryEndDoesNotEndARestartedScan() {
		controller.startScan(null, 30);
		controller.startScan(null, 30);
		// the end of the first discovery arrives late
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		// The late FINISHED is ignored; only the STARTED and FINISHED pair sent next ends the
		// restarted scan.
		assertEquals("[scanning, scanning]", calls.events.toString());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[scanning, scanning, stopped]", calls.events.toString());
	}

	/** The PIN field inside an encrypted PIN block: decrypted with the PIN key, the PAN field taken out. */
	private static String clearPinField(String pinBlock, String pan12) throws Exception {
		byte[] block = P27Reader.tdes(Cipher.DECRYPT_MODE, DCCharUtils.hexString2ByteArray(PIN_KEY),
				DCCharUtils.hexString2ByteArray(pinBlock));
		// XORing with the PAN field 0000 followed by 12 digits undoes ISO format 0 and leaves the
		// PIN field, e.g. 06123456FFFFFFFF.
		byte[] panField = DCCharUtils.hexString2ByteArray("0000" + pan12);
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return DCCharUtils.showResult16Str(block);
	}

	private void connect() {
		controller.connectDevice(ADDRESS, 5);
		until(() -> calls.events.contains("connected"));
	}

	private void connectWithKeys() throws Exception {
		connect();
		assertTrue(controller.importWorkingKey(P27Reader.workKey(PIN_KEY), P27Reader.workKey(DATA_KEY)));
	}

	private static void until(BooleanSupplier done) {
		// Polls every 10 ms for up to ten seconds, running main looper posts each round so
		// callbacks can arrive; fails with "timed out" past the deadline.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** An adapter the user does not let be turned on. */
	@Implements(BluetoothAdapter.class)
	public static class BluetoothLeftOff extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			return false;
		}
	}

	static class Calls implements DCSwiperControllerListener {
		/**
		 * Written by callbacks off the test thread while until reads it, hence a copy-on-write
		 * list and a volatile card.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		List<DcBleDevice> devices;
		Map<String, String> info;
		volatile Map<String, String> card;

		public void onWaitingForDevice() { events.add("waitingForDevice"); }
		public void onReturnDeviceInfo(Map<String, String> results) { info = results; }
		public void onDeviceScanning() { events.add("scanning"); }
		public void onDeviceScanStopped() { events.add("stopped"); }
		public void onDeviceDisconnected() { events.add("disconnected"); }
		public void onDeviceConnected() { events.add("connected"); }
		public void onDeviceConnectedFailed() { events.add("connectFailed"); }
		public void onWaitingForCardSwipe() { events.add("waitingForCard"); }
		public void onError(int errorState) { events.add("error " + Integer.toHexString(errorState)); }
		public void onReturnCardInfo(Map<String, String> results) { card = results; }
		public void onTimeout() { events.add("timeout"); }
		public void onInsertICCard() { events.add("insertIC"); }
		public void onDeviceListRefresh(List<DcBleDevice> devicesList) { devices = devicesList; events.add("list"); }
	}
}
