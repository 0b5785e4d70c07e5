/*
 * Connects an RFCOMM socket straight to a StandInReader and hands it to LandiDownloader to send a
 * 6000-byte file, with no BluetoothCommManager involved. The socket must be connected before the
 * downloader receives it. The downloader and reader are closed only after the events and the
 * received file have been checked.
 */
package com.landicorp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import com.landicorp.bluetooth.comm.DownloadCallback;
import com.landicorp.bluetooth.comm.StandInReader;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiDownloaderTest {
	@Test
	public void downloadsAFileOverAConnectedSocket() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StandInReader reader = new StandInReader(app, "M35-4711", "00:11:22:33:44:55");
		reader.start();
		// SPP_UUID is the service record the StandInReader exposes, so this socket reaches it.
		BluetoothSocket socket = reader.getDevice().createRfcommSocketToServiceRecord(StandInReader.SPP_UUID);
		socket.connect();
		byte[] content = new byte[6000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		// The tag overwrites the first ten bytes. Its ten ASCII characters are ten UTF-8 bytes,
		// matching the count given to arraycopy.
		System.arraycopy("LANDI-CTRL".getBytes("UTF-8"), 0, content, 0, 10);
		File file = new File(app.getFilesDir(), "ctrl.bin");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		LandiDownloader downloader = new LandiDownloader(socket, "1");
		// downloadFile returns 0, and progress and completion are reported through the callback
		// into the queue.
		assertEquals(0, downloader.downloadFile(file.getPath(), new DownloadCallback() {
			public void onProgress(int current, int total) {
				events.add(current + "/" + total);
			}

			public void onComplete() {
				events.add("complete");
			}

			public void onError(int code) {
				events.add("error " + code);
			}
		}));
		StringBuilder seen = new StringBuilder();
		// Waits five seconds for the first event, then keeps collecting until a full second passes
		// with none, so the loop ends once the downloader goes quiet.
		for (String e = events.poll(5, TimeUnit.SECONDS); e != null; e = events.poll(1, TimeUnit.SECONDS)) {
			seen.append(e).append(' ');
		}
		// The 6000 bytes must reach progress 2/2 and complete. If either is missing, the failure
		// message shows every event seen. The reader keeps the file under "C".
		assertTrue(seen.toString(), seen.toString().contains("2/2") && seen.toString().contains("complete"));
		assertArrayEquals(content, reader.getFile("C"));
		downloader.endDownload();
		reader.stop();
	}
}
