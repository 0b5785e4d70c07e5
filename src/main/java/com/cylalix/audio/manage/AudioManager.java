/*
 * Implements the shared ICommunication interface over the DovilaApi audio driver. connect sets the
 * media volume to its maximum and starts the driver. It then looks for a working sample rate, baud
 * and amplitude by sending a probe and checking that the answer ends in 90 00. Working settings
 * are stored per PN in SharedPreferences, either from a successful probe or from downloaded XML,
 * and are tried first the next time. init must come first, because every preference access uses
 * the saved Context.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import com.cylalix.audio.driver.core.VI.DovilaApi;
import com.cylalix.comm.inter.ICommunication;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Class	: AudioManager
 * Function	: 音频统一接口实现类，驱动为audio.driver.core.VI.DovilaApi。
 * 每个PN的音频参数（采样率,波特率,振幅）保存在本地，来自网络下载或自动适配；
 * 网络参数为若干个mobile项（与蓝牙配置同样无根节点），每项的子节点为deviceType（PN）、sampleRate、
 * baudRate，可选maxAmplitude，如 <mobile model="X"><deviceType>D20063240</deviceType>
 * <sampleRate>22050</sampleRate><baudRate>0</baudRate></mobile>
 */
public class AudioManager<T, V, D> implements ICommunication<Boolean, Context, Object> {

	private static final String TAG = "AudioManager";
	/**
	 * Preferences file in which each key is an upper-case PN and each value is
	 * "rate,baud,amplitude", for example "22050,0,0".
	 */
	private final String RECORDER = "AUDIO_SDK_CONFIGS";
	/** 自动适配依次尝试的采样率与波特率 */
	private static final int[][] FIT_PARAMS = { { 44100, 0 }, { 44100, 3 }, { 22050, 0 }, { 11025, 0 } };
	/** 适配时发送的读PN指令，应答以90 00结尾即为听通 */
	private static final byte[] PROBE_CMD = { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 };
	private Context mContext = null;

	private SharedPreferences getRecorder() {
		return mContext.getSharedPreferences(RECORDER, Context.MODE_PRIVATE);
	}

	@Override
	public Boolean init(Context ctx, Object... args) {
		mContext = ctx;
		return true;
	}

	/** arg: the PN whose saved parameters are tried first (may be null). */
	@Override
	public boolean connect(Object arg) {
		// Starts the driver at its defaults; the fit loop then re-inits it for each setting it
		// tries.
		initAudioResource();
		return audioAutoFit(arg == null ? null : arg.toString());
	}

	@Override
	public boolean disConnect() {
		DovilaApi.uninitAudio();
		return true;
	}

	/** An audio exchange can't be cut short. */
	@Override
	public boolean cancel() {
		return false;
	}

	@Override
	public int transCommand(byte[] send, int sendLen, byte[] recv, long timeout) {
		return DovilaApi.transCommand(send, sendLen, recv);
	}

	/** args: DovilaApi method name, Object[] arguments, Class[] parameter types; null on failure. */
	@Override
	public Object callMethod(Object[] args) {
		try {
			// Looks up a public static DovilaApi method by name and parameter types and invokes it
			// with no receiver. A lookup or invocation error is printed and yields null, and a
			// void method also yields null.
			return DovilaApi.class.getMethod((String) args[0], (Class[]) args[2]).invoke(null,
					(Object[]) args[1]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Whether parameters for this PN are saved (PN matched case-insensitively). */
	public boolean checkAudioParamsExistingState(String pn) {
		// Keys are stored upper-case, so "d20063240" finds "D20063240".
		return mContext != null && pn != null && getRecorder().contains(pn.toUpperCase());
	}

	/** Saves the parameters of every mobile entry of the downloaded text; true if any was saved. */
	public boolean downloadNetParams(String configs) {
		boolean result = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// The download is a list of mobile elements with no single root, so it is wrapped in
			// one to parse as XML.
			parser.setInput(new StringReader("<allConfigs>" + configs + "</allConfigs>"));
			Map<String, String> entry = new HashMap<String, String>();
			String tag = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.TEXT && tag != null) {
					// Text is stored under the innermost open tag. Text after an end tag is
					// dropped because tag is cleared there, and whitespace right after <mobile>
					// lands under "mobile", a key never read.
					entry.put(tag, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					tag = null;
					// An entry is saved when its mobile element closes, and the model attribute is
					// never read. A missing sampleRate or baudRate makes parseInt throw, which
					// ends the whole parse; entries already saved stay saved.
					if ("mobile".equals(parser.getName()) && entry.get("deviceType") != null) {
						saveParams(entry.get("deviceType"),
								Integer.parseInt(entry.get("sampleRate")),
								Integer.parseInt(entry.get("baudRate")),
								entry.containsKey("maxAmplitude") ? Integer.parseInt(entry.get("maxAmplitude")) : 0);
						entry.clear();
						result = true;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "音频参数解析失败");
			e.printStackTrace();
		}
		return result;
	}

	private void saveParams(String pn, int rate, int baud, int amplitude) {
		// commit writes synchronously, in the comma format that audioAutoFit splits.
		getRecorder().edit().putString(pn.toUpperCase(), rate + "," + baud + "," + amplitude).commit();
	}

	/** Media volume to its top, the driver started at 44100 Hz, baud 0. */
	public void initAudioResource() {
		android.media.AudioManager am = (android.media.AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 show no volume UI.
		am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
				am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);
		DovilaApi.initSDK(0, 44100);
		DovilaApi.initAudio();
	}

	/**
	 * Tries the PN's saved parameters, then each of FIT_PARAMS, until the reader answers the probe
	 * with 90 00; the working ones are saved for the PN. false (audio stopped) when none works.
	 */
	public boolean audioAutoFit(String pn) {
		// The saved setting is tried first, then the fixed list; a saved setting equal to a list
		// entry is tried twice.
		String saved = pn == null ? null : getRecorder().getString(pn.toUpperCase(), null);
		int[][] tries = FIT_PARAMS;
		if (saved != null) {
			String[] p = saved.split(",");
			tries = new int[FIT_PARAMS.length + 1][];
			// For example, a saved "22050,0,20000" becomes {22050, 0, 20000} ahead of the four
			// fixed pairs, which carry no amplitude.
			tries[0] = new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
			System.arraycopy(FIT_PARAMS, 0, tries, 1, FIT_PARAMS.length);
		}
		byte[] resp = new byte[300];
		for (int[] param : tries) {
			// initSDK takes baud first and rate second, while param is {rate, baud[, amplitude]}.
			DovilaApi.initSDK(param[1], param[0]);
			// An amplitude of 0 or a missing one leaves whatever amplitude the driver already has,
			// including one set by an earlier try.
			if (param.length > 2 && param[2] > 0) {
				DovilaApi.setMaxAmplitude(param[2]);
			}
			DovilaApi.initAudio();
			int len = DovilaApi.transCommand(PROBE_CMD, PROBE_CMD.length, resp);
			Log.d(TAG, "音频适配 " + param[0] + "/" + param[1] + ": " + len);
			// For example, a 4-byte answer xx xx 90 00 gives len 4 and passes; a negative len or
			// one under 2 fails.
			if (len >= 2 && resp[len - 2] == (byte) 0x90 && resp[len - 1] == 0x00) {
				if (pn != null) {
					// A saved setting that worked is stored again; list entries are stored with
					// amplitude 0.
					saveParams(pn, param[0], param[1], param.length > 2 ? param[2] : 0);
				}
				return true;
			}
		}
		// After a success audio stays initialized; it is released only when every try has failed.
		DovilaApi.uninitAudio();
		return false;
	}
}
