/*
 * Checks that AndroidDeviceApi chooses its delegate from the init arguments. With only
 * "AudioDevice" it holds an AudioManager. With "ICBC_DRIVER" added, the same instance
 * re-initialises to an AudioManager_ICBC, which must then connect.
 */
package com.cylalix.device.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.standin.AudioJackReader;
import com.cylalix.standin.BtReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidDeviceApiTest {

	@Test
	public void audioDeviceTakesTheIcbcDriverOnlyWhenAsked() {
		Application app = RuntimeEnvironment.getApplication();
		// Plugs into the application a jack reader that answers with BtReader's replies; the
		// connect call at the end relies on it being there.
		new AudioJackReader(new BtReader()::answer).plugIn(app);
		AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<Boolean, Context, Object>();
		assertTrue(api.init(app, "AudioDevice"));
		assertEquals(AudioManager.class, api.getDelegate().getClass());
		// A second init on the same api replaces the first delegate instead of keeping it, as the
		// class check below shows.
		assertTrue(api.init(app, "AudioDevice", "ICBC_DRIVER"));
		assertEquals(AudioManager_ICBC.class, api.getDelegate().getClass());
		assertTrue(api.connect("D20063240"));
	}
}
