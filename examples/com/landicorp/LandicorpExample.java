/*
 * Sends one command through landicorp's AudioJackManager and then through its
 * BluetoothCommManager, each opened with the same ExchangeCallback. Answers arrive on the
 * callback, which puts them in a blocking queue. After each send the test thread polls that queue,
 * so the send call only starts the exchange and the poll waits for its result. Every other
 * callback event is only printed.
 */
package com.landicorp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.landicorp.bluetooth.comm.BluetoothCommManager;
import com.landicorp.bluetooth.comm.StandInReader;
import com.landicorp.robert.comm.AudioJackReader;
import com.landicorp.robert.comm.api.AudioJackManager;
import com.landicorp.robert.comm.api.BaseExchangeManager.Mode;
import com.landicorp.robert.comm.api.ExchangeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the landicorp SDK with a reader in the audio jack and then one over Bluetooth: open it, send it a
 * command, print its answer, close. The readers are the stand-ins on Robolectric's audio and Bluetooth shadows; both
 * answer a command with the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandicorpExample {

	/**
	 * Hands answer strings from callback threads to the test thread. Both exchanges share this one
	 * queue, so an answer still waiting from the audio exchange would be the first one the
	 * Bluetooth poll takes.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	private final ExchangeCallback callback = new ExchangeCallback() {
		public void onSendComplete() {
		}

		// Data delivered as a command rather than as an answer is printed, not queued.
		public void onCommandReceived(byte[] data) {
			System.out.println("reader message: " + new String(data));
		}

		public void onDataReceived(byte[] data) {
			// Decoded with the platform default charset; add never blocks on this unbounded queue.
			answers.add(new String(data));
		}

		public void onError(int code, String message) {
			System.out.println("error " + code + ": " + message);
		}

		public void onWaitTimeout() {
			System.out.println("no answer in time");
		}
	};

	@Test
	public void exchangeOverAudioJackAndBluetooth() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Both managers take the command as a List<Byte>, so the bytes of "READ CARD" are boxed
		// one by one.
		List<Byte> command = new ArrayList<Byte>();
		for (byte b : "READ CARD".getBytes()) {
			command.add(b);
		}

		new AudioJackReader(context).plugIn();
		AudioJackManager audio = AudioJackManager.getInstance(context);
		// Duplex mode on the jack; whatever open returns is printed, and the sequence goes on in
		// any case.
		System.out.println("open audio: " + audio.open("audio", callback, Mode.MODE_DUPLEX));
		System.out.println("send: " + audio.sendData(command, 10000));
		// poll returns null if no answer came within 20 seconds, and that null is what gets
		// printed.
		System.out.println("answer: " + answers.poll(20, TimeUnit.SECONDS));
		audio.close();

		// Bluetooth is switched on through Robolectric's shadow adapter before the reader starts
		// and the manager opens.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The address given to the reader is the same one openDevice connects to below.
		StandInReader reader = new StandInReader(context, "M35-4711", "00:11:22:33:44:55");
		reader.start();
		BluetoothCommManager bluetooth = BluetoothCommManager.getInstance2(context);
		BluetoothCommManager.setTestBluetoothParameter(true, (short) 13); // no wait before connecting
		System.out.println("open 00:11:22:33:44:55: "
				+ bluetooth.openDevice("00:11:22:33:44:55", callback, Mode.MODE_MASTERSLAVE));
		// exchangeData3 takes the callback again for this exchange, and its answer reaches the
		// same queue.
		System.out.println("exchange: " + bluetooth.exchangeData3(command, 10000, callback));
		System.out.println("answer: " + answers.poll(10, TimeUnit.SECONDS));
		bluetooth.closeDevice3(true);
		reader.stop();
	}
}
