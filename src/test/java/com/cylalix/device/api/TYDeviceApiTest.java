/*
 * Tests TYDeviceApi over Bluetooth. Before each test a ConfigServer and a BtReader are started and
 * the device is connected, and after it everything is disconnected and stopped. One test loads
 * work keys and checks the MAC and PIN block against DES computed here. The other swipes a card
 * and completes the transaction.
 */
package com.cylalix.device.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cylalix.device.facade.TYDeviceType;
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

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TYDeviceApiTest {

	private BtReader reader;
	private ConfigServer server;
	private TYDeviceApi api;

	@Before
	public void connect() throws Exception {
		server = ConfigServer.start();
		reader = BtReader.start();
		api = new TYDeviceApi(RuntimeEnvironment.getApplication());
		assertTrue(api.initDevice(TYDeviceType.BT_DEVICE));
		assertTrue(api.connectDevice(BtReader.ADDRESS));
	}

	@After
	public void stop() throws Exception {
		api.disconnect();
		reader.stop();
		server.stop();
	}

	@Test
	public void loadsEachWorkKeyIntoItsOwnSlot() throws Exception {
		// No main key has been updated on a fresh connection.
		assertFalse(api.getMainKeyUpdatedStatus());
		assertArrayEquals(new boolean[] { false, true, false },
				api.updateWorkKeys("1122334455667788" + "00112233", null, null));
		// The status kept by the API matches what updateWorkKeys returned.
		assertArrayEquals(new boolean[] { false, true, false }, api.getWorkKeyUpdatedStatus());
		// Loading the second key alone leaves the first one in place, since requestPin below still
		// uses it.
		api.updateWorkKeys(null, "8899AABBCCDDEEFF" + "00112233", null);
		// the MAC under the MAC key, the reader's PIN block (PIN 123456) under the PIN key
		assertEquals(des("8899AABBCCDDEEFF", "0102000000000000"), api.calculateMac("0102", (byte) 0).toUpperCase());
		assertEquals(des("1122334455667788", "06123456FFFFFFFF"), api.requestPin().toUpperCase());
	}

	/** One block encrypted under a DES key, in hex (for one block the CBC-MAC too). */
	private static String des(String key, String block) throws Exception {
		// ECB on a single block gives the same result as CBC with a zero IV, which is the usual
		// start of a CBC-MAC.
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GPMethods.str2bytes(key), "DES"));
		return GPMethods.bytesToHexString(cipher.doFinal(GPMethods.str2bytes(block)));
	}

	@Test
	public void swipesWithShortOtherAmountAndConfirms() {
		HashMap<String, String> card = api.swipeCard("100", "0", (byte) 0);
		// 9000 is the ISO 7816 success status.
		assertEquals("9000", card.get("errorCode"));
		assertEquals("6225880012345678", card.get("cardNumber"));
		assertTrue(api.confirmTransaction());
		assertTrue(api.tradeResponse("3030910A11223344556677889900"));
	}
}
