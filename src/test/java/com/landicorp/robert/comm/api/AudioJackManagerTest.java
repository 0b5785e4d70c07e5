/*
 * Tests AudioJackManager against an AudioJackReader plugged in at a chosen baud rate. It covers
 * open and close, a missing reader, duplex sends, reader messages and ACK timeouts, cancelled and
 * timed-out master/slave requests, and the search that finds and saves the baud rate. One Events
 * object is both the ExchangeCallback and the AudioListener, so every report lands in one ordered
 * queue. setUp resets the static singleton for each test. Every test must call plugIn, because
 * tearDown unplugs the reader field.
 */
package com.landicorp.robert.comm.api;

import android.app.Application;

import com.landicorp.robert.comm.AudioJackReader;
import com.landicorp.robert.comm.adapter.AudioSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioJackManagerTest {
	private AudioJackReader reader;
	private AudioJackManager manager;
	private final Events events = new Events();

	/** What the SDK reports, in order. */
	private static class Events extends LinkedBlockingQueue<Object> implements ExchangeCallback, AudioListener {
		/**
		 * Waits up to 20 seconds and returns the text "nothing" if no event came. A missing
		 * callback then fails as an unequal value instead of a null.
		 */
		Object next() throws InterruptedException {
			Object e = poll(20, TimeUnit.SECONDS);
			return (e != null) ? e : "nothing";
		}

		@Override
		public void onSendComplete() {
			add("sent");
		}

		@Override
		public void onCommandReceived(byte[] data) {
			add("message " + new String(data));
		}

		@Override
		public void onDataReceived(byte[] data) {
			// Data is queued as the raw array, unlike the text events, so tests cast it back to
			// byte[] to compare it.
			add(data);
		}

		@Override
		public void onError(int code, String message) {
			add("error " + code);
		}

		@Override
		public void onWaitTimeout() {
			add("timeout");
		}

		@Override
		public void onProgress(double progress) {
		}

		@Override
		public void onResult(int code, AudioSetting setting) {
			// A successful search queues the AudioSetting itself, and a failure queues text
			// carrying the code.
			add(code == 0 ? setting : "search failed " + code);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Clears the private static sInstance so that getInstance builds a new manager instead of
		// returning the previous test's one.
		Field instance = AudioJackManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		manager = AudioJackManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		manager.release();
		reader.unplug();
	}

	private void plugIn(int baud) {
		// Every test plugs in at HOST_BAUD except the search, which uses 1837 so that the manager
		// has to find the rate.
		reader = new AudioJackReader(RuntimeEnvironment.getApplication(), baud);
		reader.plugIn();
	}

	/**
	 * Boxes a byte array into the List<Byte> that sendData takes.
	 */
	private static List<Byte> bytes(byte[] data) {
		List<Byte> list = new ArrayList<Byte>();
		for (byte b : data) {
			list.add(b);
		}
		return list;
	}

	@Test
	public void openHandshakesAndCloseShutsDown() {
		plugIn(AudioJackReader.HOST_BAUD);
		// RESULT_OK here is followed by isReady being true, and close below must turn it false.
		assertEquals(AudioJackManager.RESULT_OK, manager.open("audio", events, BaseExchangeManager.Mode.MODE_DUPLEX));
		assertTrue(manager.isReady());

		long start = System.currentTimeMillis();
		manager.close();
		// the reader's 'S' answer ends the close at once (not the 12 s wait)
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertFalse(manager.isReady());
	}

	@Test
	public void openFailsWithoutReader() {
		plugIn(AudioJackReader.HOST_BAUD);
		// The reader is unplugged right after plugIn, so the field is still set for tearDown while
		// open finds no headset.
		reader.unplug();
		assertEquals(AudioJackManager.RESULT_NO_HEADSET, manager.open("audio", events));
	}

	@Test
	public void sendDataRoundTripWithCallbacks() throws Exception {
		plugIn(AudioJackReader.HOST_BAUD);
		manager.open("audio", events, BaseExchangeManager.Mode.MODE_DUPLEX);
		byte[] command = new byte[700]; // two sub-frames each way
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte) (i * 7);
		}

		// sent must come first, then the reader's answer of the same 700 bytes.
		assertEquals(AudioJackManager.RESULT_OK, manager.sendData(bytes(command), 5000));
		assertEquals("sent", events.next());
		assertArrayEquals(command, (byte[]) events.next());

		// Text the reader sends on its own arrives through onCommandReceived, not as data.
		reader.sendMessage("insert card".getBytes());
		assertEquals("message insert card", events.next());

		// no acknowledgement after the resends: an ACK timeout
		reader.setMuted(true);
		// The return value is not checked; only the error reported through onError matters here.
		manager.sendData(bytes(new byte[] { 1 }), 5000);
		assertEquals("error " + AudioJackManager.ERROR_TIMEOUT, events.next());
	}

	/** A master/slave request the reader takes but doesn't answer. */
	private void sendUnanswered(long timeout) throws InterruptedException {
		plugIn(AudioJackReader.HOST_BAUD);
		manager.open("audio", events, BaseExchangeManager.Mode.MODE_MASTERSLAVE);
		// With answering off, sent still arrives but no data ever follows.
		reader.setAnswering(false);
		manager.sendData(bytes(new byte[] { 1, 2, 3 }), timeout);
		assertEquals("sent", events.next());
	}

	@Test
	public void cancelIsAnsweredByTheReader() throws Exception {
		// The 10000 wait keeps the request pending, so the first event after cancel is the
		// cancellation and not a timeout.
		sendUnanswered(10000);
		assertEquals(AudioJackManager.RESULT_OK, manager.cancel());
		assertEquals("error " + AudioJackManager.ERROR_CANCELLED, events.next());
	}

	@Test
	public void masterSlaveSendTimesOut() throws Exception {
		// With a 500 wait, the manager ends the request on its own through onWaitTimeout.
		sendUnanswered(500);
		assertEquals("timeout", events.next());
	}

	@Test
	public void searchFindsTheReadersBaudRateAndSavesIt() throws Exception {
		plugIn(1837);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio-setting");
		// registerListener starts the search and returns true. The found AudioSetting arrives on
		// the listener and must also be saved at the given file path.
		assertTrue(manager.registerListener(file.getPath(), events));

		AudioSetting found = (AudioSetting) events.next();
		// The found receive baud must equal the 1837 the reader was plugged in at.
		assertEquals(1837, found.getAudioParam().XCP_getRecvBaud());
		assertTrue(file.exists());
		// Opening with the found setting must succeed at the reader's rate.
		assertEquals(AudioJackManager.RESULT_OK, manager.open("audio", found, events, BaseExchangeManager.Mode.MODE_DUPLEX));
	}
}
