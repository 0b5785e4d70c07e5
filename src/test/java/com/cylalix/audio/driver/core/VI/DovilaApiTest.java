/*
 * Tests the audio-jack driver DovilaApi against an AudioJackReader that answers through the lambda
 * built in setup. Each test resets the driver's statics by reflection and plugs in a fresh reader.
 * The tests check when transCommand succeeds and which negative code it returns before init, after
 * the audio stops and when nothing answers.
 */
package com.cylalix.audio.driver.core.VI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cylalix.standin.AudioJackReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DovilaApiTest {
	private static final byte[] CMD = { (byte) 0xFE, 0x01, 0x01, 0x06, 0x00 };
	/** The reader answers a command with the command reversed and 90 00. */
	private static final byte[] ANSWER = { 0x00, 0x06, 0x01, 0x01, (byte) 0xFE, (byte) 0x90, 0x00 };
	/**
	 * Larger than any answer here; the length that transCommand returns marks the valid part.
	 */
	private final byte[] res = new byte[300];
	private AudioJackReader reader;

	@Before
	public void freshDriverAndReader() throws Exception {
		// the driver keeps its state in statics, which outlive a test
		Object[][] fresh = { { "status", -9 }, { "initialized", false }, { "sdkStarted", false },
				{ "sampleRate", 44100 }, { "baudRate", 0 }, { "device", null } };
		// The names must match DovilaApi's private static fields, or getDeclaredField throws and
		// every test fails in setup. Passing null as the target works because the fields are
		// static.
		for (Object[] f : fresh) {
			Field field = DovilaApi.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(null, f[1]);
		}
		// The answer array is two bytes longer than the command and its last byte stays zero, so
		// CMD becomes 00 06 01 01 FE 90 00, which is exactly ANSWER.
		reader = new AudioJackReader(cmd -> {
			byte[] answer = new byte[cmd.length + 2];
			for (int i = 0; i < cmd.length; i++) {
				answer[i] = cmd[cmd.length - 1 - i];
			}
			answer[cmd.length] = (byte) 0x90;
			return answer;
		}).plugIn(RuntimeEnvironment.getApplication());
	}

	private void assertRoundTrip() {
		int len = DovilaApi.transCommand(CMD, CMD.length, res);
		assertArrayEquals(ANSWER, Arrays.copyOf(res, len));
	}

	@Test
	public void transCommandRoundTripOnlyWhileAudioRuns() {
		assertEquals(-9, DovilaApi.transCommand(CMD, CMD.length, res));
		DovilaApi.initSDK(0, 44100);
		DovilaApi.initAudio();
		assertRoundTrip();
		DovilaApi.uninitAudio();
		assertEquals(-4, DovilaApi.transCommand(CMD, CMD.length, res));
	}

	@Test
	public void silentReaderTimesOut() {
		new AudioJackReader(cmd -> null).plugIn(RuntimeEnvironment.getApplication());
		DovilaApi.initSDK(0, 44100);
		DovilaApi.initAudio();
		assertEquals(-3, DovilaApi.transCommand(CMD, CMD.length, res));
	}

	@Test
	public void baudAndSampleRateChange() {
		DovilaApi.initSDK(0, 44100);
		DovilaApi.initAudio();
		assertRoundTrip();
		// This is the number of samples heard for one exchange at baud 0; after changeBaudrate(3)
		// the same exchange must take fewer.
		int slowWave = reader.heardSamples;
		assertTrue(DovilaApi.changeBaudrate(3));
		assertRoundTrip();
		assertTrue(reader.heardSamples < slowWave);
		// baud 3 needs 44100: the change stops the audio
		assertFalse(DovilaApi.changeSampleRate(22050));
		// The refused rate change leaves the audio stopped, so transCommand gives -4 here, as it
		// does after uninitAudio.
		assertEquals(-4, DovilaApi.transCommand(CMD, CMD.length, res));
		assertTrue(DovilaApi.changeBaudrate(0));
		// At baud 0 the lower rate is accepted, and the reader then hears it.
		assertTrue(DovilaApi.changeSampleRate(22050));
		assertRoundTrip();
		assertEquals(22050, reader.heardRate);
		assertEquals(-5, DovilaApi.transCommand(CMD, CMD.length, res, 3));
	}

	@Test
	public void threeArgumentInitRetriesAfterAFailureAndKeepsItsBaud() {
		// baud 3 needs 44100: the first init fails
		DovilaApi.initSDK(22050, 0, 3);
		// The three-argument form takes the sample rate first, unlike initSDK(0, 44100), and this
		// second call succeeds after the first one failed.
		DovilaApi.initSDK(44100, 0, 3);
		DovilaApi.initAudio();
		assertRoundTrip();
		int fastWave = reader.heardSamples;
		assertTrue(DovilaApi.changeBaudrate(0));
		assertRoundTrip();
		// Baud 3 was kept from init, so switching to 0 makes the same exchange take more samples.
		assertTrue(fastWave < reader.heardSamples);
	}

	@Test
	public void keptAnswerDecodesFromFile() {
		DovilaApi.setFileSaveMode(com.cylalix.audio.driver.core.VI.support.Config.SAVE_MODE_SUCCESS);
		DovilaApi.initSDK(0, 44100);
		DovilaApi.initAudio();
		assertRoundTrip();
		// Reset here because setup's fresh values do not include the save mode, which would
		// otherwise keep writing files in later tests.
		DovilaApi.setFileSaveMode(0);
		File[] kept = new File(Environment.getExternalStorageDirectory(), "dovila").listFiles();
		// Cleared so that the bytes compared can only come from decoding the file.
		Arrays.fill(res, (byte) 0);
		int len = DovilaApi.decodeFromFile(kept[0].getPath(), res);
		assertArrayEquals(ANSWER, Arrays.copyOf(res, len));
	}
}
