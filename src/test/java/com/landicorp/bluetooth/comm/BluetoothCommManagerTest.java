/*
 * Runs BluetoothCommManager against a StandInReader over Robolectric's Bluetooth shadows. It
 * covers scanning, duplex and master/slave opens, exchanges that are answered, time out or are
 * cancelled, closing, file download in two protocols, and calibration. Every SDK callback becomes
 * a string on one blocking queue, so tests assert the event order with next(). The manager is a
 * singleton with static state, so setUp clears it by reflection before each test. tearDown closes
 * the device and stops the reader so that no link outlives its test.
 */
package com.landicorp.bluetooth.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import com.landicorp.robert.comm.adapter.AudioSetting;
import com.landicorp.robert.comm.api.AudioListener;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import com.landicorp.robert.comm.api.ReportItem;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothCommManagerTest {
	/**
	 * The StandInReader is created with this address, and both the opens and the bonded-list check
	 * refer to it.
	 */
	static final String MAC = "00:11:22:33:44:55";
	private Application app;
	private StandInReader reader;
	private BluetoothCommManager manager;
	/**
	 * SDK threads fill this queue and the test thread drains it, so it must be a thread-safe
	 * queue.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * Payloads are logged with Arrays.toString, so a byte 0x90 shows as -112.
	 */
	private final ExchangeCallback callback = new ExchangeCallback() {
		public void onSendComplete() {
			events.add("sent");
		}

		public void onCommandReceived(byte[] data) {
			events.add("message " + Arrays.toString(data));
		}

		public void onDataReceived(byte[] data) {
			events.add("data " + Arrays.toString(data));
		}

		public void onError(int code, String message) {
			events.add("error " + code);
		}

		public void onWaitTimeout() {
			events.add("timeout");
		}
	};

	/**
	 * This shares the event queue, so download errors are logged in the same "error code" form as
	 * exchange errors.
	 */
	private final DownloadCallback download = new DownloadCallback() {
		public void onProgress(int current, int total) {
			events.add(current + "/" + total);
		}

		public void onComplete() {
			events.add("complete");
		}

		public void onError(int code) {
			events.add("error " + code);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The shadow adapter is switched on before the manager is created, so every test starts
		// with Bluetooth enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// a fresh manager for each test's Android
		for (String name : new String[] {"instance", "connectReceiverRegistered"}) {
			Field field = BluetoothCommManager.class.getDeclaredField(name);
			field.setAccessible(true);
			// instance is set to null so getInstance2 builds a new manager on this test's
			// application. connectReceiverRegistered is reset to false so the flag does not carry
			// over from an earlier test.
			field.set(null, name.equals("instance") ? null : false);
		}
		// The reader is started before the manager is fetched.
		reader = new StandInReader(app, "M35-4711", MAC);
		reader.start();
		manager = BluetoothCommManager.getInstance2(app);
		// The tests repeat this call after each close, before the next open.
		BluetoothCommManager.setTestBluetoothParameter(true, (short) 13);
	}

	@After
	public void tearDown() throws Exception {
		manager.closeDevice2();
		reader.stop();
	}

	/**
	 * Builds the List<Byte> that exchangeData3 takes. Each int is narrowed by a cast, so for
	 * example 0x90 would become -112.
	 */
	static List<Byte> bytes(int... values) {
		List<Byte> list = new ArrayList<Byte>();
		for (int v : values) {
			list.add((byte) v);
		}
		return list;
	}

	private String next() throws InterruptedException {
		// Returns null after ten seconds with no event. A missing event then fails an equality
		// check instead of hanging the test.
		return events.poll(10, TimeUnit.SECONDS);
	}

	/** The SDK calls back each on a thread of its own, so "sent" and the answer come in either order. */
	private Set<String> nextTwo() throws InterruptedException {
		// Because a set is used, two equal events would collapse into one entry, and the
		// comparison with sentAnd would then fail.
		return new HashSet<String>(Arrays.asList(next(), next()));
	}

	private static Set<String> sentAnd(String answer) {
		return new HashSet<String>(Arrays.asList("sent", answer));
	}

	/**
	 * Fills size bytes with i * 7 truncated to a byte, then overwrites the start with the tag's
	 * UTF-8 bytes. The tags used are ASCII, so tag.length() equals their byte count; a
	 * ten-character tag fills offsets 0 to 9. The bytes are written to the file and returned for
	 * later comparison.
	 */
	static byte[] writeFile(File file, String tag, int size) throws Exception {
		byte[] content = new byte[size];
		for (int i = 0; i < size; i++) {
			content[i] = (byte) (i * 7);
		}
		System.arraycopy(tag.getBytes("UTF-8"), 0, content, 0, tag.length());
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return content;
	}

	@Test
	public void scanFindsTheReaderAndListsTheBondedOnes() throws Exception {
		// Bonding first lets the same device appear both in the scan result and in getPackets.
		reader.bond();
		final List<ReportItem> found = new ArrayList<ReportItem>();
		final boolean[] complete = new boolean[1];
		// 300 is the scan timeout passed to connect. onSearchComplete sets the flag that the loop
		// below waits for.
		assertEquals(0, manager.connect(new BaseExchangeManager.DiscoveryCallback() {
			public void onSearchComplete() {
				complete[0] = true;
			}

			public void onDeviceFound(ReportItem item) {
				found.add(item);
			}
		}, 300, app));
		reader.announce();
		// Runs up to 100 rounds, each advancing the main looper by 50 ms and sleeping 20 ms of
		// real time. This lets both posted main-thread work and the reader's own threads run, for
		// at most about two seconds of real time.
		for (int i = 0; i < 100 && !complete[0]; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue("the scan ends at its timeout", complete[0]);
		assertEquals(1, found.size());
		assertEquals("M35-4711", found.get(0).getName());
		assertTrue(found.get(0).isBonded());
		// getPackets lists bonded devices, and the reader bonded above is its first entry.
		ArrayList<ReportItem> bonded = manager.getPackets();
		assertEquals(MAC, bonded.get(0).getAddress());
	}

	@Test
	public void opensInDuplexAndMasterSlaveMode() throws Exception {
		reader.bond();
		// duplex: whatever the reader sends reaches the callback
		assertEquals(0, manager.openDevice(MAC, callback, BaseExchangeManager.Mode.MODE_DUPLEX));
		// push sends bytes from the reader side without any request.
		reader.push(new byte[] {9});
		assertEquals("data [9]", next());
		manager.closeDevice2();
		// master/slave: only the answer to a request
		BluetoothCommManager.setTestBluetoothParameter(true, (short) 13);
		assertEquals(0, manager.openWithPin(MAC, "1234", callback, BaseExchangeManager.Mode.MODE_MASTERSLAVE));
		reader.push(new byte[] {9});
		// Waits up to two seconds of real time for the reader's frame log to end in "A". Only
		// after that does the exchange start.
		for (int i = 0; i < 200 && !reader.getFrameLog().endsWith("A"); i++) {
			Thread.sleep(10);
		}
		// In master/slave mode the pushed 9 is not expected as data. The only data event expected
		// is [5], the answer to this request.
		assertEquals(0, manager.exchangeData3(bytes(5), 2000, callback));
		assertEquals(sentAnd("data [5]"), nextTwo());
	}

	@Test
	public void exchangeDeliversTheAnswerOrTimesOut() throws Exception {
		// The reader answers each command with 0x90 followed by the command's first byte. A
		// command whose first byte is 0 gets no answer, since the handler returns null.
		reader.setCommandHandler(command -> command[0] == 0 ? null : new byte[] {(byte) 0x90, command[0]});
		assertEquals(0, manager.open(MAC, new CommParam((short) 2)));
		assertEquals(0, manager.exchangeData3(bytes(1, 2), 2000, callback));
		// The command [1, 2] is answered with [0x90, 1], which the log prints as [-112, 1].
		assertEquals(sentAnd("data [-112, 1]"), nextTwo());
		// With no answer, the order is fixed: sent first, then timeout once the 500 wait ends.
		assertEquals(0, manager.exchangeData3(bytes(0), 500, callback));
		assertEquals("sent", next());
		assertEquals("timeout", next());
	}

	@Test
	public void cancelEndsAnExchangeTheReaderStillWorksOn() throws Exception {
		reader.setCommandHandler(command -> null);
		assertEquals(0, manager.open(MAC, new CommParam((short) 2)));
		// The 30000 wait is longer than next()'s ten-second poll, so the error that follows can
		// only come from cancelExchange2.
		assertEquals(0, manager.exchangeData3(bytes(0x20), 30000, callback));
		assertEquals("sent", next());
		assertEquals(0, manager.cancelExchange2());
		// Cancellation is reported through onError with code 12.
		assertEquals("error 12", next());
	}

	@Test
	public void closesWithAndWithoutTheShutdownHandshake() throws Exception {
		assertEquals(0, manager.open(MAC, new CommParam((short) 2)));
		// closeDevice3(true) is the close that performs the shutdown handshake. closeDevice2 after
		// the second open leaves it out, which the frame log checked below reflects.
		manager.closeDevice3(true);
		assertFalse(manager.isOpened());
		BluetoothCommManager.setTestBluetoothParameter(true, (short) 13);
		assertEquals(0, manager.open(MAC, new CommParam((short) 2)));
		manager.closeDevice2();
		assertFalse(manager.isOpened());
		// parameters on each connect, one shutdown
		assertEquals("PSP", reader.getFrameLog());
	}

	@Test
	public void downloadsAFileWithProgressInBothProtocols() throws Exception {
		// The 9000-byte file is expected to report progress in three steps, 1/3 to 3/3, before
		// complete.
		File file = new File(app.getFilesDir(), "user.bin");
		byte[] content = writeFile(file, "LANDI-USER", 9000);
		assertEquals(0, manager.open(MAC, new CommParam((short) 2)));
		manager.startDownload(file.getPath(), download);
		List<String> seen = new ArrayList<String>();
		// Collects events until complete arrives or ten seconds pass with none. seen.add always
		// returns true, so it only records each event inside the loop condition.
		for (String e = next(); e != null && seen.add(e) && !e.equals("complete"); e = next()) {
		}
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("1/3", "2/3", "3/3", "complete")));
		// The reader keeps the received file under "U", and its bytes must match the written
		// content exactly.
		assertArrayEquals(content, reader.getFile("U"));

		// the new protocol takes a whole UNS pack
		File pack = new File(app.getFilesDir(), "app.uns");
		byte[] packed = writeFile(pack, "LANDI-UNS", 5000);
		// downloadFile takes the whole pack. The reader keeps the result under "file".
		manager.downloadFile(pack.getPath(), download);
		for (String e = next(); e != null && !e.equals("complete"); e = next()) {
		}
		assertArrayEquals(packed, reader.getFile("file"));
	}

	@Test
	public void readerRefusesAFileLargerThanItsMemory() throws Exception {
		File file = new File(app.getFilesDir(), "user.bin");
		writeFile(file, "LANDI-USER", 9000);
		// 4096 is below the 9000-byte file size, so the download must fail: onError reports -3 and
		// nothing is stored under "U".
		reader.setCapacity(4096);
		assertEquals(0, manager.open(MAC, new CommParam((short) 2)));
		manager.startDownload(file.getPath(), download);
		assertEquals("error -3", next());
		assertNull(reader.getFile("U"));
	}

	@Test
	public void calibrationFindsParametersThatOpen() throws Exception {
		final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
		// calibrateCommParameter returns true when the search starts. The result arrives later on
		// the listener, which queues the code and then the chosen CommParam.
		assertTrue(manager.calibrateCommParameter(MAC, new AudioListener() {
			public void onProgress(double progress) {
			}

			public void onResult(int code, AudioSetting setting) {
				result.add(code);
				result.add(setting.getBluetoothParam());
			}
		}));
		assertEquals(0, result.poll(10, TimeUnit.SECONDS));
		// With this reader, the search must settle on rfcomm method 3.
		assertEquals(3, ((CommParam) result.poll(1, TimeUnit.SECONDS)).getRfCommMethod());
	}

	@Test
	public void aSecondCalibrationLeavesTheResultToTheRunningOne() throws Exception {
		final BlockingQueue<Object> first = new LinkedBlockingQueue<Object>();
		final BlockingQueue<Object> second = new LinkedBlockingQueue<Object>();
		final AudioListener late = new AudioListener() {
			public void onProgress(double progress) {
			}

			public void onResult(int code, AudioSetting setting) {
				second.add(code);
			}
		};
		assertTrue(manager.calibrateCommParameter(MAC, new AudioListener() {
			public void onProgress(double progress) {
				// asked again while the first number is being tried
				if (progress == 0) {
					manager.calibrateCommParameter(MAC, late);
				}
			}

			public void onResult(int code, AudioSetting setting) {
				first.add(code);
			}
		}));
		// A second calibration requested while the first is running is turned away at once with -2
		// on the late listener. The first search still ends with 0.
		assertEquals(-2, second.poll(10, TimeUnit.SECONDS));
		assertEquals(0, first.poll(10, TimeUnit.SECONDS));
		// The one-second wait shows the late listener receives nothing more once the first search
		// finishes.
		assertNull(second.poll(1, TimeUnit.SECONDS));
	}
}
