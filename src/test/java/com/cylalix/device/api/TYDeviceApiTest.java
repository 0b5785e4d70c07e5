package com.cylalix.device.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cylalix.device.facade.TYDeviceType;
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
	public void readsDeviceInfoAndDisconnects() {
		assertTrue(api.isDevicePresent());
		assertEquals("7114200001", api.getDeviceSN());
		assertEquals("85", api.queryPower());
		HashMap<String, String> numbers = api.getMerTerNum();
		assertEquals("898310048990001", numbers.get("merchantNum"));
		assertEquals("10000001", numbers.get("terminalNum"));
		assertTrue(api.disconnect());
		assertFalse(api.isDevicePresent());
	}

	@Test
	public void loadsEachWorkKeyIntoItsOwnSlot() {
		assertFalse(api.getMainKeyUpdatedStatus());
		assertArrayEquals(new boolean[] { false, true, false },
				api.updateWorkKeys("1122334455667788" + "00112233", null, null));
		assertArrayEquals(new boolean[] { false, true, false }, api.getWorkKeyUpdatedStatus());
		api.updateWorkKeys(null, "8899AABBCCDDEEFF" + "00112233", null);
		assertEquals(16, api.calculateMac("0102", (byte) 0).length());
		assertEquals(16, api.requestPin().length());
	}

	@Test
	public void swipesWithShortOtherAmountAndConfirms() {
		HashMap<String, String> card = api.swipeCard("100", "0", (byte) 0);
		assertEquals("9000", card.get("errorCode"));
		assertEquals("6225880012345678", card.get("cardNumber"));
		assertTrue(api.confirmTransaction());
		assertTrue(api.tradeResponse("3030910A11223344556677889900"));
	}
}
