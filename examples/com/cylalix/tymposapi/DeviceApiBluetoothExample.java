package com.cylalix.tymposapi;

import android.app.Application;

import com.cylalix.standin.BtReader;
import com.cylalix.standin.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A payment with the cylalix SDK over Bluetooth, as a caller writes it: connect the reader, read its SN,
 * load the work keys, read a card with its PIN, take a MAC, confirm and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceApiBluetoothExample {

	@Test
	public void payWithBluetoothReader() throws Exception {
		ConfigServer server = ConfigServer.start();
		BtReader reader = BtReader.start();

		DeviceApi api = new DeviceApi(RuntimeEnvironment.getApplication());
		System.out.println("init: " + api.initDevice("BlueToothDevice"));
		System.out.println("connect " + BtReader.ADDRESS + ": " + api.connectDevice(BtReader.ADDRESS));
		System.out.println("SN: " + api.getDeviceSN());
		System.out.println("main key: " + api.updateMainKey(new byte[20]));
		System.out.println("PIN key (slot 03): "
				+ api.updateWorkingKey("03", "1122334455667788" + "8899AABBCCDDEEFF", "82E13665")[1]);
		System.out.println("MAC key (slot 04): " + api.updateWorkingKey("04", "0123456789ABCDEF", "D5D44FF7")[2]);
		System.out.println("card: " + api.readCard("1000", "0", (byte) 0, (byte) 30));
		System.out.println("PIN block of 1234: " + api.getEncPinblock("1234"));
		System.out.println("MAC: " + api.getMacWithMKIndex(0, "order 0001 amount 10.00".getBytes("UTF-8")));
		System.out.println("confirm: " + api.confirmTransaction("请签名"));
		System.out.println("disconnect: " + api.disconnectDevice());

		reader.stop();
		server.stop();
	}
}
