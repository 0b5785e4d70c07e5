// Stand-in for the cylalix TY_71142 card reader reached over Bluetooth: it serves the SDK's socket on
// Robolectric's Bluetooth shadows, unpacks the CCID frames and answers each APDU from the state it keeps
// (SN, keys, terminal settings, the card held to it), and keeps Android's clock running with real time.
package com.cylalix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetoothsdk.BlueToothApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowSystemClock;

public class BtReader {

	public static final String ADDRESS = "20:15:05:11:00:2A";

	/** What the reader holds when it is asked to read a card. */
	public enum Card { STRIPE, CHIP }

	public volatile Card card = Card.STRIPE;
	public volatile String pn = "TY71142";
	public volatile String sn = "7114200001";
	public volatile String csn = "C5A1000042";
	public volatile String enteredPin = "123456";
	public volatile int power = 85;
	/** Last message shown by a confirm, and the last trade response taken. */
	public volatile String shownMessage;
	public volatile String tradeResponse;

	private byte[] mainKey, tdk, pik, mak;
	private byte[] subAppParams = new byte[0];
	private byte[] aid = new byte[0], rid = new byte[0], deviceMac = new byte[0];
	private String merTerNum = "898310048990001" + "10000001";
	private String deviceName = "TY71142";
	private byte[] batchFlow = hex("000001000001");
	private final Map<Byte, byte[]> userInfo = new HashMap<Byte, byte[]>();
	/** Raw answers (hex, data + SW; "" = no answer) to give, by INS, instead of the real ones. */
	private final Map<Byte, LinkedList<String>> overrides = new HashMap<Byte, LinkedList<String>>();

	private volatile boolean running = true;
	private final Thread server = new Thread(this::serve, "BtReader");
	private final Thread clock = new Thread(this::tick, "BtReaderClock");

	/** Turns Bluetooth on and starts answering whatever socket the SDK connects. */
	public static BtReader start() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BtReader reader = new BtReader();
		reader.server.start();
		reader.clock.start();
		return reader;
	}

	public void stop() throws InterruptedException {
		running = false;
		server.join();
		clock.join();
	}

	/** The next command with this INS is answered with this hex (data + SW), or not at all for "". */
	public synchronized void answerNext(int ins, String hex) {
		if (!overrides.containsKey((byte) ins)) {
			overrides.put((byte) ins, new LinkedList<String>());
		}
		overrides.get((byte) ins).add(hex);
	}

	private void tick() {
		long last = System.nanoTime();
		while (running) {
			sleep(5);
			long now = System.nanoTime();
			ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
			last = now;
		}
	}

	private void serve() {
		BluetoothSocket served = null;
		while (running) {
			BluetoothSocket socket = sdkSocket();
			if (socket == null || socket == served || !socket.isConnected()) {
				sleep(5);
				continue;
			}
			served = socket;
			try {
				InputStream in = shadowOf(socket).getOutputStreamSink();
				OutputStream out = shadowOf(socket).getInputStreamFeeder();
				while (running && socket.isConnected()) {
					if (in.available() < 10) {
						sleep(2);
						continue;
					}
					byte[] header = read(in, 10);
					int len = (header[1] & 0xFF) | (header[2] & 0xFF) << 8;
					byte[] reply = frame(header, read(in, len));
					if (reply != null) {
						out.write(reply);
						out.flush();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static BluetoothSocket sdkSocket() {
		try {
			Field field = BlueToothApi.class.getDeclaredField("socket");
			field.setAccessible(true);
			return (BluetoothSocket) field.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers one CCID frame: 0x6F carries an APDU; 0x62/0x63/0x61/0x72 drive the card slot. */
	private byte[] frame(byte[] header, byte[] data) throws Exception {
		switch (header[0]) {
		case 0x6F:
			byte[] answer = answer(data);
			return answer == null ? null : ccid((byte) 0x80, header[6], answer);
		case 0x62:
			return ccid((byte) 0x80, header[6], hex("3B6900002494010301000100"));
		case 0x61:
			return ccid((byte) 0x82, header[6], new byte[0]);
		default:
			return ccid((byte) 0x81, header[6], new byte[0]);
		}
	}

	private static byte[] ccid(byte type, byte seq, byte[] data) {
		byte[] frame = new byte[10 + data.length];
		frame[0] = type;
		frame[1] = (byte) data.length;
		frame[2] = (byte) (data.length >> 8);
		frame[6] = seq;
		System.arraycopy(data, 0, frame, 10, data.length);
		return frame;
	}

	/** Answers one APDU (data + SW); null for no answer. The audio-jack stand-in hands its commands here too. */
	public synchronized byte[] answer(byte[] apdu) throws Exception {
		byte ins = apdu[1], p1 = apdu[2], p2 = apdu[3];
		String override = overrides.containsKey(ins) ? overrides.get(ins).poll() : null;
		if (override != null) {
			return override.isEmpty() ? null : hex(override);
		}
		int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
		byte[] body = new byte[apdu.length - Math.min(apdu.length, 5)];
		System.arraycopy(apdu, apdu.length - body.length, body, 0, body.length);
		if (apdu[0] == (byte) 0xFE) {
			switch (p2) {
			case 0x03:
				return ok(tlv(0x03, pn.getBytes("US-ASCII")));
			case 0x04:
				return ok(concat(hex("0001"), "V1.0.3".getBytes("US-ASCII")));
			default:
				return ok(tlv(0x06, hex(sn)));
			}
		}
		switch (ins) {
		case (byte) 0xF0: case (byte) 0xE7:
			return swipe(body);
		case (byte) 0xF1: case (byte) 0xE8:
			if (pik == null) {
				return hex("6985");
			}
			byte[] block = p2 == (byte) 0xFF ? Arrays.copyOf(body, 8) : pinBlock();
			return ok(encrypt(pik, block));
		case (byte) 0xA6:
			if (mak == null) {
				return hex("6985");
			}
			int from = lc == 0 && body.length > 2 ? 2 : 0;
			byte[] mac = encrypt(mak, Arrays.copyOfRange(body, from, body.length));
			return ok(Arrays.copyOfRange(mac, mac.length - 8, mac.length));
		case (byte) 0xEB:
			mainKey = body;
			return ok();
		case (byte) 0xED:
			return ok();
		case (byte) 0xA5:
			byte[] key = Arrays.copyOf(body, body.length - 4);
			if (p1 == 0x02) {
				tdk = key;
			} else if (p1 == 0x03) {
				pik = key;
			} else {
				mak = key;
			}
			return ok();
		case (byte) 0xFF:
			return p2 == 0x01 ? ok(new byte[] { loaded(mainKey) })
					: ok(new byte[] { loaded(tdk), loaded(pik), loaded(mak) });
		case (byte) 0xA0:
			return ok(new byte[] { (byte) power });
		case (byte) 0xB0:
			return p1 == 0x01 ? ok(merTerNum.getBytes("US-ASCII")) : ok(hex(csn));
		case (byte) 0x8A:
			if (p1 == 0x00) {
				subAppParams = body;
			}
			return p1 == 0x00 ? ok() : ok(subAppParams);
		case (byte) 0xA3:
			if (p1 == 0x00) {
				aid = body;
			} else {
				rid = body;
			}
			return ok();
		case (byte) 0xF8:
			merTerNum = new String(body, "US-ASCII");
			return ok();
		case (byte) 0xA4:
			if (p1 == 0x01) {
				if (body.length != 6) {
					return hex("6700");
				}
				batchFlow = body;
				return ok();
			}
			return ok(batchFlow);
		case (byte) 0xEC:
			if (p2 == 0x01) {
				if (lc != body.length) {
					return hex("6700");
				}
				userInfo.put(p1, body);
				return ok();
			}
			return userInfo.containsKey(p1) ? ok(userInfo.get(p1)) : hex("6A88");
		case (byte) 0xCE:
			if (p1 == 0x01) {
				deviceMac = body;
			} else {
				deviceName = new String(body, "UTF-8");
			}
			return ok();
		case (byte) 0xD4:
			shownMessage = p2 == 0x01 ? new String(body, "GBK") : "";
			return ok();
		case (byte) 0xD3:
			tradeResponse = toHex(body);
			return ok();
		default:
			return ok();
		}
	}

	/** Reads the card held to the reader: [type][TLV...], tags as the SDK decodes them. */
	private byte[] swipe(byte[] body) throws Exception {
		byte[] track2 = tdk == null ? hex("6225880012345678D2512201") : encrypt(tdk, hex("6225880012345678D2512201"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (card == Card.STRIPE) {
			out.write(0x00);
			out.write(tlv(0x01, hex("6225880012345678")));
			out.write(tlv(0x02, track2));
			out.write(tlv(0x04, hex("2512")));
			out.write(tlv(0x05, hex("0201")));
		} else {
			out.write(0x01);
			out.write(tlv(0x01, hex("01")));
			out.write(tlv(0x02, hex("6214830000001234567")));
			out.write(tlv(0x03, hex("9F2608A1B2C3D4E5F607089F2701809F0206" + toHex(body).substring(0, 12))));
			out.write(tlv(0x04, track2));
			out.write(tlv(0x05, hex("2612")));
		}
		out.write(tlv(0x07, batchFlow));
		return ok(out.toByteArray());
	}

	private byte[] pinBlock() {
		StringBuilder block = new StringBuilder(String.format("%02d", enteredPin.length())).append(enteredPin);
		while (block.length() < 16) {
			block.append('F');
		}
		return hex(block.toString());
	}

	private static byte loaded(byte[] key) {
		return key == null ? (byte) 0x01 : 0x00;
	}

	/** DES (8-byte key) or 3DES (16-byte key) in CBC with a zero IV over the data padded with zeros. */
	private static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		boolean single = key.length == 8;
		byte[] k = single ? key : concat(key, Arrays.copyOf(key, 8));
		Cipher cipher = Cipher.getInstance(single ? "DES/CBC/NoPadding" : "DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, single ? "DES" : "DESede"),
				new IvParameterSpec(new byte[8]));
		return cipher.doFinal(padded);
	}

	private static byte[] tlv(int tag, byte[] value) {
		return concat(new byte[] { (byte) tag, (byte) value.length }, value);
	}

	private static byte[] ok(byte[]... data) {
		byte[] result = new byte[0];
		for (byte[] part : data) {
			result = concat(result, part);
		}
		return concat(result, new byte[] { (byte) 0x90, 0x00 });
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private static byte[] read(InputStream in, int len) throws Exception {
		byte[] data = new byte[len];
		for (int got = 0; got < len;) {
			got += in.read(data, got, len - got);
		}
		return data;
	}

	private static byte[] hex(String hex) {
		if (hex.length() % 2 != 0) {
			hex += "f";
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
