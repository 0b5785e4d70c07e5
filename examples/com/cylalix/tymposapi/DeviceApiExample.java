/*
 * Runs one DeviceApi instance through two sessions, first with a Bluetooth reader from
 * BtReader.start and then with one answering through the audio jack. Each session calls
 * initDevice, connectDevice, getDeviceSN, readCard and disconnectDevice in that order and prints
 * each answer. The second initDevice switches the same instance to audio. The ConfigServer is
 * started first and stays up through both sessions.
 */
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
 * A caller of the cylalix SDK through DeviceApi, with a reader over Bluetooth and then one in the audio jack: init,
 * connect, device SN, read a card (over Bluetooth with its PIN, under the PIN key loaded first), disconnect, printing
 * each answer. The readers and the device-config server are the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceApiExample {

	@Test
	public void readCardOverBluetoothAndAudio() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConfigServer server = ConfigServer.start();
		DeviceApi api = new DeviceApi(app);

		BtReader reader = BtReader.start();
		System.out.println("init Bluetooth: " + api.initDevice("BlueToothDevice"));
		System.out.println("connect " + BtReader.ADDRESS + ": " + api.connectDevice(BtReader.ADDRESS));
		System.out.println("SN: " + api.getDeviceSN());
		// updateWorkingKey returns an array and only its element 1 is printed; the key is two
		// 16-hex-digit halves joined into one 32-digit string.
		System.out.println("PIN key: " + api.updateWorkingKey("03", "1122334455667788" + "8899AABBCCDDEEFF", "82E13665")[1]);
		System.out.println("card: " + api.readCard("100", "0", (byte) 0, (byte) 30));
		System.out.println("disconnect: " + api.disconnectDevice());
		reader.stop();

		// This BtReader is built with new and never started: only its answer method is used,
		// handed to AudioJackReader to answer what the jack hears.
		BtReader audioReader = new BtReader();
		audioReader.pn = "D20063250"; // a reader without a keypad: no PIN
		new AudioJackReader(audioReader::answer).plugIn(app);
		System.out.println("init audio: " + api.initDevice("AudioDevice"));
		// The audio link has no address, so connectDevice gets null.
		System.out.println("connect: " + api.connectDevice(null));
		System.out.println("SN: " + api.getDeviceSN());
		System.out.println("card: " + api.readCard("100", "0", (byte) 0, (byte) 30));
		System.out.println("disconnect: " + api.disconnectDevice());
		// The server is stopped only here, after both sessions.
		server.stop();
	}
}
