package com.cylalix.tymposapi;

import android.app.Application;

import com.cylalix.standin.AudioJackReader;
import com.cylalix.standin.BtReader;
import com.cylalix.standin.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A caller of the cylalix SDK with a reader in the phone's audio jack: init, connect (the SDK fits
 * its audio line to the phone), device SN, read a card, disconnect, printing each answer. Run:
 * mvn -q test -Dtest=DeviceApiAudioExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceApiAudioExample {

	@Test
	public void readCardOverAudio() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the stand-ins: the device-config server on loopback, a keypad-less reader in the audio jack
		ConfigServer server = ConfigServer.start();
		BtReader reader = new BtReader();
		reader.pn = "D20063250";
		new AudioJackReader(reader::answer).plugIn(app);

		DeviceApi api = new DeviceApi(app);
		System.out.println("initDevice(AudioDevice): " + api.initDevice("AudioDevice"));
		System.out.println("connectDevice: " + api.connectDevice(null));
		System.out.println("device SN: " + api.getDeviceSN());
		System.out.println("readCard: " + api.readCard("100", "0", (byte) 0, (byte) 30));
		System.out.println("disconnectDevice: " + api.disconnectDevice());
		server.stop();
	}
}
