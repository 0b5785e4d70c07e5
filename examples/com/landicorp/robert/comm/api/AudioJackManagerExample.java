package com.landicorp.robert.comm.api;

import android.app.Application;
import android.content.Context;

import com.landicorp.robert.comm.AudioJackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the landicorp SDK over the audio jack: open the reader, send it a command, print its
 * answer, cancel, close. The reader is the stand-in on Robolectric's audio shadows (a loopback
 * reader: it answers a command with the same bytes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioJackManagerExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new AudioJackReader(context).plugIn();

		final CountDownLatch answered = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		ExchangeCallback callback = new ExchangeCallback() {
			@Override
			public void onSendComplete() {
				System.out.println("command sent");
			}

			@Override
			public void onCommandReceived(byte[] data) {
				System.out.println("reader message: " + new String(data));
			}

			@Override
			public void onDataReceived(byte[] data) {
				System.out.println("reader answer: " + new String(data));
				answered.countDown();
			}

			@Override
			public void onError(int code, String message) {
				System.out.println("error " + code + ": " + message);
				cancelled.countDown();
			}

			@Override
			public void onWaitTimeout() {
				System.out.println("no answer in time");
			}
		};

		AudioJackManager manager = AudioJackManager.getInstance(context);
		System.out.println("SDK " + AudioJackManager.getVersion());
		System.out.println("open: " + manager.open("audio", callback, BaseExchangeManager.Mode.MODE_DUPLEX));

		List<Byte> command = new ArrayList<Byte>();
		for (byte b : "READ CARD".getBytes()) {
			command.add(b);
		}
		System.out.println("send: " + manager.sendData(command, 10000));
		answered.await(20, TimeUnit.SECONDS);

		System.out.println("cancel: " + manager.cancel());
		cancelled.await(20, TimeUnit.SECONDS);

		manager.close();
		System.out.println("ready after close: " + manager.isReady());
	}
}
