// Stand-in for a cylalix card reader on the phone's audio jack (the device is not to be had here).
// Through Robolectric's AudioTrack and AudioRecord shadows it hears what the driver plays, reads the
// command frame with the driver's own modem, hands the command to the reader's logic (BtReader.answer
// for the TY_71142 reader) and speaks the answer into the microphone in the same line code, at baud 0
// and the sample rate it heard.
package com.cylalix.standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.cylalix.audio.driver.core.VI.modem.Modem;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class AudioJackReader implements ShadowAudioTrack.OnAudioDataWrittenListener {

	/** What the reader does with a command: its answer (data + SW1 SW2), or null to stay silent. */
	public interface Logic {
		byte[] answer(byte[] command) throws Exception;
	}

	/** The reader every AudioRecord hears; silence while none is plugged in. */
	private static AudioJackReader plugged = null;
	private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInShortArray(short[] buf, int offset, int size, boolean isBlocking) {
			ShortBuffer answer = plugged == null ? null : plugged.answer;
			int n = answer == null ? 0 : Math.min(size, answer.remaining());
			if (n > 0) {
				answer.get(buf, offset, n);
			}
			Arrays.fill(buf, offset + n, offset + size, (short) 0);
			return size;
		}
	};

	private final Logic logic;
	private final Modem ear = new Modem(44100);
	private final byte[] command = new byte[1024];
	private ShortBuffer answer = null;
	/** Sample rate and length of the last wave heard. */
	public int heardRate;
	public int heardSamples;

	public AudioJackReader(Logic logic) {
		this.logic = logic;
	}

	/** Into the jack: a headset with microphone is announced, the track is heard, the records hear this reader. */
	public AudioJackReader plugIn(Context context) {
		plugged = this;
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(record -> MICROPHONE);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
				.putExtra("microphone", 1));
		return this;
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		short[] wave = new short[data.length / 2];
		ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().get(wave);
		heardRate = format.getSampleRate();
		heardSamples = wave.length;
		int len = ear.decode(wave, wave.length, command);
		try {
			byte[] reply = len > 0 ? logic.answer(Arrays.copyOf(command, len)) : null;
			if (reply != null) {
				answer = ShortBuffer.wrap(Modem.encode(reply, reply.length, 0, heardRate));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
