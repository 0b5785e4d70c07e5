/*
 * Tests AudioManager over the audio jack. connect fits the driver to the reader for product number
 * PN and stores its params, and exchanges then work until disConnect. When the reader is silent,
 * nothing is stored and the audio ends up stopped.
 */
package com.cylalix.audio.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cylalix.standin.AudioJackReader;
import com.cylalix.standin.BtReader;
import com.cylalix.device.utils.GPMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioManagerTest {
	private static final String PN = "D20063240";
	private static final byte[] READ_PN = GPMethods.str2bytes("FE01010300");
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager<Boolean, Context, Object> manager = new AudioManager<Boolean, Context, Object>();
	private final byte[] resp = new byte[300];

	@Test
	public void connectFitsThenExchangesUntilDisconnect() {
		// The audio reader answers through BtReader's answer method, so its replies match those of
		// the Bluetooth reader.
		new AudioJackReader(new BtReader()::answer).plugIn(app);
		assertTrue(manager.init(app, ""));
		assertFalse(manager.checkAudioParamsExistingState(PN));
		assertTrue(manager.connect(PN));
		// The params are found in lower case too, so they are looked up without regard to case.
		assertTrue(manager.checkAudioParamsExistingState(PN.toLowerCase()));
		// The returned length trims resp to the bytes that were written.
		assertEquals("0307" + "54593731313432" + "9000",
				GPMethods.bytesToHexString(Arrays.copyOf(resp, manager.transCommand(READ_PN, 5, resp, 3000))));
		assertTrue(manager.disConnect());
		assertEquals(-4, manager.transCommand(READ_PN, 5, resp, 3000));
	}

	@Test
	public void fitFailsAndStopsAudioWhenTheReaderIsSilent() {
		new AudioJackReader(cmd -> null).plugIn(app);
		manager.init(app, "");
		assertFalse(manager.connect(PN));
		assertFalse(manager.checkAudioParamsExistingState(PN));
		// transCommand gives -4 here, as it does after disConnect, so the failed fit has stopped
		// the audio.
		assertEquals(-4, manager.transCommand(READ_PN, 5, resp, 3000));
	}
}
