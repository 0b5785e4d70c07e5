package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cylalix.device.utils.GPMethods;
import com.cylalix.standin.BtReader;
import com.cylalix.standin.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceApiTest {

	/**
	 * A double-length key of 32 hex digits (16 bytes), which encrypt turns into two-key 3DES.
	 */
	private static final String PIK = "1122334455667788" + "8899AABBCCDDEEFF";
	/**
	 * A single-length key of 16 hex digits (8 bytes), which encrypt repeats three times so that
	 * DESede behaves as plain DES.
	 */
	private static final String MAK = "0123456789ABCDEF";

	/**
	 * JUnit makes a new instance per test method, so each test sees only its own events, starting
	 * with "connected true" from the setup.
	 */
	private final List<String> events = new ArrayList<String>();
	private BtReader reader;
	private ConfigServer server;
	private DeviceApi api;

	@Before
	public void connect() throws Exception {
		server = ConfigServer.start();
		reader = BtReader.start();
		api = new DeviceApi(RuntimeEnvironment.getApplication());
		// Each callback becomes one short line. onReadCard and onGetMacWithMKIndex write null when
		// handed null, so that a failed call stays visible in the list.
		api.setDelegate(new IDeviceDelegate() {
			public void onConnectedDevice(boolean result) {
				events.add("connected " + result);
			}

			public void onDisconnectedDevice(boolean result) {
				events.add("disconnected " + result);
			}

			public void onReadCard(HashMap source) {
				events.add("card " + (source == null ? null : source.get("errorCode")));
			}

			public void onUpdateWorkingKey(boolean[] result) {
				// Reads three entries, so a result array shorter than three would throw here.
				events.add("keys " + result[0] + result[1] + result[2]);
			}

			public void onGetMacWithMKIndex(byte[] mac) {
				events.add("mac " + (mac == null ? null : GPMethods.bytesToHexString(mac)));
			}
		});
		assertTrue(api.initDevice("BlueToothDevice"));
		// Connecting in the setup means every test begins with one "connected true" event already
		// recorded.
		assertTrue(api.connectDevice(BtReader.ADDRESS));
	}

	@After
	public void stop() throws Exception {
		// This also runs after tests that disconnected themselves. The reader and server are
		// stopped only after it, so the disconnect still has a peer.
		api.disconnectDevice();
		reader.stop();
		server.stop();
	}

	@Test
	public void connectsReadsDeviceInfoAndDisconnects() {
		assertTrue(api.isConnected());
		assertEquals("7114200001", api.getDeviceSN());
		assertEquals("c5a1000042", api.getDeviceCSN());
		// The sub-application params come back with a leading newline before the version text.
		assertEquals("\nV1.0.3", api.getDeviceSubApplicationParams());
		assertTrue(api.disconnectDevice());
		assertFalse(api.isConnected());
		// Once disconnected, the serial number is no longer available and comes back null.
		assertNull(api.getDeviceSN());
		// Exactly one connect and one disconnect reached the delegate, in that order.
		assertEquals("[connected true, disconnected true]", events.toString());
	}

	@Test
	public void loadsMainKeyAndWorkKeysBySlot() {
		assertTrue(api.updateMainKey(new byte[20]));
		// Slot "03" with the pin key sets only the second of the three flags, while slot "09" sets
		// none. The same arrays reach onUpdateWorkingKey, as the event lines show.
		assertArrayEquals(new boolean[] { false, true, false }, api.updateWorkingKey("03", PIK, "00112233"));
		assertArrayEquals(new boolean[] { false, false, false }, api.updateWorkingKey("09", MAK, "00112233"));
		assertEquals("[connected true, keys falsetruefalse, keys falsefalsefalse]", events.toString());
	}

	@Test
	public void readsStripeAndChipCardsWithPin() {
		// The pin key must be loaded so that the card read can include an encrypted PIN.
		api.updateWorkingKey("03", PIK, "00112233");
		HashMap card = api.readCard("100", "0", (byte) 0, (byte) 30);
		assertEquals("9000", card.get("errorCode"));
		assertEquals("00", card.get("cardType"));
		assertEquals("6225880012345678", card.get("cardNumber"));
		assertEquals("2512", card.get("expiryDate"));
		assertEquals("0201", card.get("serviceCode"));
		assertEquals("000001000001", card.get("batchFlowNum"));
		// The pin is 16 hex digits, a single encrypted 8-byte block.
		assertEquals(16, ((String) card.get("pin")).length());

		// Switching the reader to a chip card makes the next read return IC fields: cardType 01, a
		// card sequence number and the icData TLV string.
		reader.card = BtReader.Card.CHIP;
		card = api.readCard("100", "0", (byte) 0, (byte) 30);
		assertEquals("01", card.get("cardType"));
		assertEquals("6214830000001234567", card.get("cardNumber"));
		assertEquals("01", card.get("cardSeqNum"));
		assertEquals("9F2608A1B2C3D4E5F607089F2701809F0206000000000100", card.get("icData"));
	}

	@Test
	public void cardReadRetriesOnceOnFallbackAndReportsErrors() {
		api.updateWorkingKey("03", PIK, "00112233");
		// The scripted reply "019000" to the 0xE7 card-read command takes the fallback path.
		// readCard's one retry then gets the reader's normal answer and ends with 9000.
		reader.answerNext(0xE7, "019000");
		HashMap card = api.readCard("100", "0", (byte) 0, (byte) 30);
		assertEquals("9000", card.get("errorCode"));

		// A 6A82 status is passed through as errorCode and is also broadcast under
		// ERROR_SWIPECARD.
		reader.answerNext(0xE7, "6A82");
		assertEquals("6A82", api.readCard("100", "0", (byte) 0, (byte) 30).get("errorCode"));
		assertEquals("6A82", lastError("ERROR_SWIPECARD"));

		// An empty reply counts as no answer: errorCode 0011 and the broadcast text "interaction
		// timeout".
		reader.answerNext(0xE7, "");
		assertEquals("0011", api.readCard("100", "0", (byte) 0, (byte) 30).get("errorCode"));
		assertEquals("interaction timeout", lastError("ERROR_SWIPECARD"));
	}

	@Test
	public void cardReadWithoutTheRandomTheFormatAsksForFails() {
		// byte 5 of the command format asks for a 4-byte card random, and none is given
		DeviceManager.getInstance(RuntimeEnvironment.getApplication()).setSubApplicationInfo("E7E8A6EB00" + "04" + "0000000007");
		// The format is set on the DeviceManager singleton for the same application, and the api's
		// next read uses it. readCard returns null and the delegate is handed null too.
		assertNull(api.readCard("100", "0", (byte) 0, (byte) 30));
		assertEquals("card null", events.get(events.size() - 1));
	}

	@Test
	public void encryptsPinBlockWithLoadedPinKey() throws Exception {
		// Before any pin key is loaded, the PIN block is refused and 6985 is broadcast.
		assertNull(api.getEncPinblock("1234"));
		assertEquals("6985", lastError("ERROR_GETENCPINBLOCK"));
		api.updateWorkingKey("03", PIK, "00112233");
		// Expected block: 04 for the PIN's length, the digits 1234, then F padding to 16 digits.
		// This is encrypted as one 3DES block under the pin key. The api returns lowercase hex,
		// hence toUpperCase.
		assertEquals(encrypt(PIK, "041234FFFFFFFFFF"), api.getEncPinblock("1234").toUpperCase());
	}

	@Test
	public void calculatesMacWithLoadedMacKey() throws Exception {
		// Without a MAC key loaded, index 0 fails with 6985.
		assertNull(api.getMacWithMKIndex(0, new byte[] { 1, 2, 3 }));
		assertEquals("6985", lastError("ERROR_CALCULATEMAC"));
		// Slot "04" loads the MAC key, unlike slot "09", which set no flag in
		// loadsMainKeyAndWorkKeysBySlot.
		api.updateWorkingKey("04", MAK, "00112233");
		String mac = api.getMacWithMKIndex(0, new byte[] { 1, 2, 3 });
		// The three bytes 010203 are zero-padded to one block, so the expected MAC is a single DES
		// encryption under the MAC key.
		assertEquals(encrypt(MAK, "010203"), mac.toUpperCase());
		// The same MAC is also handed to onGetMacWithMKIndex.
		assertEquals("mac " + mac.toUpperCase(), events.get(events.size() - 1));
	}

	@Test
	public void confirmsTransactionAndTakesTradeResponse() {
		assertTrue(api.confirmTransaction());
		// With no argument, the reader is sent an empty message.
		assertEquals("", reader.shownMessage);
		assertTrue(api.confirmTransaction("请签名"));
		assertEquals("请签名", reader.shownMessage);
		// An accepted trade response reaches the reader unchanged.
		assertTrue(api.confirmTradeResponse("3030910A11223344556677889900"));
		assertEquals("3030910A11223344556677889900", reader.tradeResponse);
		// The same string with 00 in place of 91 after the 3030 prefix is refused.
		assertFalse(api.confirmTradeResponse("3030000A11223344556677889900"));
	}

	@Test
	public void keepsTerminalSettings() {
		// Settings made through this singleton reach the api's reader, as
		// cardReadWithoutTheRandomTheFormatAsksForFails relies on.
		DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(manager.updateAID("A000000333010101"));
		assertTrue(manager.updateRID("A000000333"));
		// 15 digits of merchant number followed by 8 of terminal number; getMerTerNum hands back
		// the last 8 under terminalNum.
		assertTrue(manager.updateMerTerNum("123456789012345" + "87654321"));
		assertEquals("87654321", manager.getMerTerNum().get("terminalNum"));
		assertTrue(manager.updateBatchFlowNum("000002000010"));
		assertEquals("000002000010", manager.getBatchFlowNum());
		assertTrue(manager.updateUserDefinedInfo("C0FFEE", (byte) 1));
		// User-defined info goes in as uppercase hex and comes back lowercase.
		assertEquals("c0ffee", manager.getUserDefinedInfo((byte) 1));
		// An empty reply to command 0xA4 makes the next batch-number query time out: it returns
		// null and broadcasts under ERROR_QUERYBATCHFLOWNUM.
		reader.answerNext(0xA4, "");
		assertNull(manager.getBatchFlowNum());
		assertEquals("interaction timeout", lastError("ERROR_QUERYBATCHFLOWNUM"));
	}

	/**
	 * The last block (hex) of the data padded with zeros and encrypted in CBC with a zero IV under a DES (8-byte) or
	 * 3DES (16-byte) key: a single block's encryption, or the data's CBC-MAC.
	 */
	private static String encrypt(String key, String data) throws Exception {
		// An 8-byte key becomes K1K1K1 and a 16-byte key becomes K1K2K1. Those are the forms in
		// which DESede equals single DES and two-key 3DES.
		String tripleKey = key.length() == 16 ? key + key + key : key + key.substring(0, 16);
		// Pads with zero nibbles to whole 8-byte blocks; for example "010203" (6 digits) gets ten
		// zeros to reach 16.
		while (data.length() % 16 != 0) {
			data += "0";
		}
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GPMethods.str2bytes(tripleKey), "DESede"),
				new IvParameterSpec(new byte[8]));
		String encrypted = GPMethods.bytesToHexString(cipher.doFinal(GPMethods.str2bytes(data)));
		// Keeps the last 16 hex digits, the final CBC block; for one-block input this is the whole
		// ciphertext.
		return encrypted.substring(encrypted.length() - 16);
	}

	/** The extra of the last INTENT_ERROR broadcast carrying this key. */
	private static String lastError(String key) {
		// Later matches overwrite earlier ones, so the newest broadcast carrying the key wins, and
		// null comes back if none did.
		String value = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("INTENT_ERROR".equals(intent.getAction()) && intent.hasExtra(key)) {
				value = intent.getStringExtra(key);
			}
		}
		return value;
	}
}
