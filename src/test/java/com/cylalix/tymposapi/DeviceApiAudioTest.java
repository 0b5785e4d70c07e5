/*
 * Runs a whole DeviceApi session over the audio path. A ConfigServer serves parameters keyed by
 * this Build.MODEL, and a jack reader wraps a BtReader. The test checks that the connection uses
 * the downloaded sample rate, then reads the serial number and a card, then disconnects. The
 * server is stopped in finally so that a failed assertion does not leave it running for later
 * tests.
 */
package com.cylalix.tymposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.cylalix.standin.AudioJackReader;
import com.cylalix.standin.BtReader;
import com.cylalix.standin.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceApiAudioTest {

	@Test
	public void connectsOverAudioWithDownloadedParamsReadsInfoAndCard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConfigServer server = ConfigServer.start();
		// The served parameters carry a sampleRate of 22050, which the jack reader must later
		// report as the rate it heard.
		server.keepParams("1", Build.MODEL, "<mobile model=\"" + Build.MODEL + "\"><deviceType>D20063240</deviceType>"
				+ "<sampleRate>22050</sampleRate><baudRate>0</baudRate></mobile>");
		BtReader reader = new BtReader();
		// a reader without PIN pad: DeviceApi reads its cards without asking it for a PIN
		reader.pn = "D20063250";
		AudioJackReader jack = new AudioJackReader(reader::answer).plugIn(app);
		DeviceApi api = new DeviceApi(app);
		try {
			assertTrue(api.initDevice("AudioDevice"));
			assertTrue(api.connectDevice(null));
			assertTrue(api.isConnected());
			// This matches only if the rate used on the audio link came from the server's
			// parameters rather than from a default.
			assertEquals(22050, jack.heardRate);
			assertEquals("7114200001", api.getDeviceSN());
			// No working key is loaded first; the reader set up above is one that DeviceApi does
			// not ask for a PIN.
			HashMap card = api.readCard("100", "0", (byte) 0, (byte) 30);
			assertEquals("9000", card.get("errorCode"));
			assertEquals("6225880012345678", card.get("cardNumber"));
			// After disconnectDevice, isConnected must report false.
			assertTrue(api.disconnectDevice());
			assertFalse(api.isConnected());
		} finally {
			server.stop();
		}
	}
}
