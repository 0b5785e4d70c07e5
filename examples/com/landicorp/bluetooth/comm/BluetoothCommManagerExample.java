package com.landicorp.bluetooth.comm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;
import com.landicorp.robert.comm.api.ReportItem;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A caller of the landicorp SDK over Bluetooth: scan for readers, open the one found, send it a
 * command and print its answer, download a file to it, close with the shutdown handshake. The
 * reader is the stand-in on Robolectric's Bluetooth shadows (it answers a command with the same
 * bytes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothCommManagerExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StandInReader reader = new StandInReader(context, "M35-4711", "00:11:22:33:44:55");
		reader.start();

		BluetoothCommManager manager = BluetoothCommManager.getInstance2(context);
		System.out.println("SDK " + BluetoothCommManager.cancel4());

		final List<ReportItem> found = new ArrayList<ReportItem>();
		manager.connect(new BaseExchangeManager.DiscoveryCallback() {
			@Override
			public void onSearchComplete() {
				System.out.println("scan complete");
			}

			@Override
			public void onDeviceFound(ReportItem item) {
				System.out.println("found " + item);
				found.add(item);
			}
		}, 2000, context);
		reader.announce();
		shadowOf(Looper.getMainLooper()).idle(); // Android's main loop delivers the scan results
		manager.stopDiscovery2();
		shadowOf(Looper.getMainLooper()).idle();

		final CountDownLatch answered = new CountDownLatch(1);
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
			}

			@Override
			public void onWaitTimeout() {
				System.out.println("no answer in time");
			}
		};
		BluetoothCommManager.setTestBluetoothParameter(true, (short) 13); // no wait before connecting
		String address = found.get(0).getAddress();
		System.out.println("open " + address + ": "
				+ manager.openDevice(address, callback, BaseExchangeManager.Mode.MODE_MASTERSLAVE));

		List<Byte> command = new ArrayList<Byte>();
		for (byte b : "READ CARD".getBytes()) {
			command.add(b);
		}
		System.out.println("exchange: " + manager.exchangeData3(command, 10000, callback));
		answered.await(10, TimeUnit.SECONDS);

		byte[] content = new byte[5000];
		System.arraycopy("LANDI-USER".getBytes(), 0, content, 0, 10);
		File file = new File(context.getFilesDir(), "user.bin");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		final CountDownLatch downloaded = new CountDownLatch(1);
		manager.startDownload(file.getPath(), new DownloadCallback() {
			@Override
			public void onProgress(int current, int total) {
				System.out.println("download " + current + "/" + total);
			}

			@Override
			public void onComplete() {
				System.out.println("download complete");
				downloaded.countDown();
			}

			@Override
			public void onError(int code) {
				System.out.println("download error " + code);
				downloaded.countDown();
			}
		});
		downloaded.await(10, TimeUnit.SECONDS);

		manager.closeDevice3(true);
		System.out.println("opened after close: " + manager.isOpened());
		reader.stop();
	}
}
