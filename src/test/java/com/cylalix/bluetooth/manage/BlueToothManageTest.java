/*
 * Tests BlueToothManage against a BtReader that is started before each test and stopped after it.
 * One test connects, exchanges an APDU and powers the card on and off. The other checks that
 * disConnect lets the CCIDThread end.
 */
package com.cylalix.bluetooth.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.standin.BtReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlueToothManageTest {

	private BtReader reader;

	@Before
	public void startReader() {
		reader = BtReader.start();
	}

	@After
	public void stopReader() throws InterruptedException {
		reader.stop();
	}

	@Test
	public void exchangesApduWithReader() {
		Context context = RuntimeEnvironment.getApplication();
		BlueToothManage<Boolean, Context, Object> manage = new BlueToothManage<Boolean, Context, Object>();
		assertTrue(manage.init(context, "BlueToothDevice", null, null, 0, 0));
		assertTrue(manage.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BtReader.ADDRESS)));
		byte[] resp = new byte[300];
		// The 5 is the command's full length, and the returned length limits the hex compared to
		// the answer bytes in resp.
		int len = manage.transCommand(new byte[] { (byte) 0xFE, 0x01, 0x01, 0x06, 0x00 }, 5, resp, 3000);
		assertEquals("06057114200001" + "9000", Utils.bytesToHexString(resp, len));
		// powerOn returns an answer array, which is twelve bytes long from this reader.
		assertEquals(12, manage.powerOn().length);
		assertTrue(manage.powerOff());
		assertTrue(manage.disConnect());
	}

	@Test
	public void disconnectEndsTheThreadWaitingForAFrame() throws InterruptedException {
		BlueToothManage<Boolean, Context, Object> manage = new BlueToothManage<Boolean, Context, Object>();
		assertTrue(manage.init(RuntimeEnvironment.getApplication(), "BlueToothDevice", null, null, 0, 0));
		assertTrue(manage.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BtReader.ADDRESS)));
		assertTrue(manage.disConnect());
		// once released, the frame reader still waits out its 3 s frame timeout
		long end = System.currentTimeMillis() + 8000;
		while (ccidThreadRuns() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertFalse(ccidThreadRuns());
	}

	/**
	 * Threads are matched by name across every live thread, so any thread named CCIDThread counts,
	 * including one left over from the other test.
	 */
	private static boolean ccidThreadRuns() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("CCIDThread".equals(thread.getName())) {
				return true;
			}
		}
		return false;
	}
}
