/*
 * Tests ADIPlugin's parameter download, its MAC-to-module lookup and its unsupported-phone upload.
 * It also tests DeviceApi's use of the downloaded connection type. A ConfigServer is started
 * before each test and stopped after it.
 */
package com.cylalix.adiplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.standin.BtReader;
import com.cylalix.standin.ConfigServer;
import com.cylalix.tymposapi.DeviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ADIPluginTest {

	private static final String QUERY_PARAM = "http://203.0.113.10:5001/DeviceConfigsServer/queryParam";

	private ConfigServer server;

	@Before
	public void startServer() throws Exception {
		server = ConfigServer.start();
		// Keyed by Build.MODEL so that the phone running the test finds module HC06 and connection
		// type 22.
		server.keepBtParams(Build.MODEL, "HC06", "22");
		// Each range gives a first and a last MAC as twelve hex digits without colons, followed by
		// the module name.
		server.keepBtRange("201505110000", "2015051100FF", "HC06");
		server.keepBtRange("201505120000", "2015051200FF", "HC05");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void downloadsParamsFindsModulePnAndReportsPhone() {
		Context context = RuntimeEnvironment.getApplication();
		// A wrong path gives an empty string, not null.
		assertEquals("", ADIPlugin.paramsDownlaod("2", QUERY_PARAM.replace("queryParam", "nothing")));
		assertTrue(ADIPlugin.paramsDownlaod("2", QUERY_PARAM).contains("<connType>22</connType>"));
		// Only keepBtParams was called, so "1" finds nothing and also gives an empty string.
		assertEquals("", ADIPlugin.paramsDownlaod("1", QUERY_PARAM));
		// the reader's range from the list in the assets, a newer one's from the server's list
		assertEquals("HC06", ADIPlugin.getBtPnFromMac(BtReader.ADDRESS, context));
		assertEquals("HC05", ADIPlugin.getBtPnFromMac("20:15:05:12:00:01", context));
		// The lookup still succeeds after the server stops, so the server's list must have been
		// kept from the earlier call.
		server.stop();
		assertEquals("HC05", ADIPlugin.getBtPnFromMac("20:15:05:12:00:01", context));
		// A MAC that is in neither list gives null.
		assertEquals(null, ADIPlugin.getBtPnFromMac("20:15:05:13:00:01", context));
	}

	@Test
	public void connectionUsesDownloadedConnectionType() throws Exception {
		BtReader reader = BtReader.start();
		DeviceApi api = new DeviceApi(RuntimeEnvironment.getApplication());
		api.initDevice("BlueToothDevice");
		assertTrue(api.connectDevice(BtReader.ADDRESS));
		// The downloaded "22" is read as hex, which gives 0x22.
		assertEquals(0x22, BlueToothConfig.getBtConnType());
		api.disconnectDevice();
		reader.stop();
	}

	@Test
	public void uploadsUnsupportedPhone() {
		assertEquals("received", ADIPlugin.uploadUnsupportPhone("1", "D20063240",
				"http://203.0.113.10:5001/DeviceConfigsServer/uploadUnsupportPhone"));
		// The server records the fields of each upload, and the deviceType passed in must appear
		// among them.
		assertTrue(server.unsupportedPhones.get(0).contains("deviceType=D20063240"));
	}
}
