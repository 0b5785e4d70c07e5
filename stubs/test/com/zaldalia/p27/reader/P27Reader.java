/*
 * Stand-in for the zaldalia P27 card reader: the device at the far end of the Bluetooth link, for
 * Robolectric runs. It shows up in a running discovery (ACTION_FOUND), takes the one RFCOMM socket
 * Robolectric's ShadowBluetoothDevice hands out, and answers the SDK's frames (see DCPackageOrder)
 * on a thread of its own. It does the reader's work in plain form: work keys are decrypted under
 * its master key and checked against their check values; PIN blocks (ISO 9564 format 0) and MACs
 * (ANSI X9.9 / X9.19) are computed with them; a swiped card's tracks are read (sent in clear, where
 * a real reader encrypts them), a chip card swiped is sent to the chip, and an inserted chip card
 * goes through a short PBOC flow whose field 55 holds a cryptogram over the amount.
 */
package com.zaldalia.p27.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zaldalia.p27.lib.util.DCCharUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The constructor starts a daemon thread that reads host bytes from the shadow socket's output
 * sink. It keeps only frames that start with 0x4C or 0x4B, end with 0x03 and pass the XOR check,
 * and answers each by its two command bytes (UNKNOWN for any other pair). Replies go into the
 * socket's input feeder in the same framing, with the command bytes echoed. Test calls such as
 * swipe and insert queue cards for waitForCard, and loadKeys fills the workKeys that pinBlock and
 * macOf need; pinBlock also needs the pan set by readStripe or runChip. Service ends, clearing
 * linked and closing the feeder, on dropLink, when the host closes the link, or when any command
 * throws.
 */
public class P27Reader {
	/** The master key put into the reader at the factory; work keys come encrypted under it. */
	public static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
	/** The issuer key of the chip cards, for their cryptograms. */
	private static final byte[] CARD_KEY = hex("404142434445464748494A4B4C4D4E4F");
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] NO_CARD = { 0x6A, 0x00 };
	private static final byte[] CARD_ERROR = { 0x6E, 0x00 };
	private static final byte[] USE_CHIP = { 0x62, 0x00 };
	private static final byte[] REFUSED = { 0x69, (byte) 0x85 };
	private static final byte[] UNKNOWN = { 0x6D, 0x00 };

	private final BluetoothDevice device;
	private final BluetoothSocket socket;
	private final String sn;
	private final String ksn;
	private final BlockingQueue<String[]> cards = new LinkedBlockingQueue<String[]>();
	private final byte[][] workKeys = new byte[3][];
	/** The card in the reader ({"mag", track2, track3} or {"chip", track2, sequence}), and the PAN read last. */
	private String[] card;
	private String pan;
	private int atc;
	private volatile boolean linked;
	private volatile boolean dropped;

	public P27Reader(String name, String address, String sn, String ksn) throws IOException {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		this.sn = sn;
		this.ksn = ksn;
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "P27Reader");
		t.setDaemon(true);
		t.start();
	}

	/** Answers a running discovery as a reader in reach does. */
	public void advertise(Context context, short rssi) {
		if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
		}
	}

	/** A magnetic-stripe swipe: track 2 as "PAN=YYMM" + service code + ..., track 3 or null. */
	public void swipe(String track2, String track3) {
		cards.add(new String[] { "mag", track2, track3 });
	}

	/** A chip card put in: its track-2 equivalent data and its sequence number ("01"). */
	public void insert(String track2, String sequence) {
		cards.add(new String[] { "chip", track2, sequence });
	}

	/** The reader goes out of reach. */
	public void dropLink() {
		dropped = true;
	}

	/** True while the host holds the link open. */
	public boolean isLinked() {
		return linked;
	}

	private void serve() {
		try {
			while (true) {
				byte[] frame = readFrame();
				byte[] answer = answer(frame[3] & 0xFF, frame[4] & 0xFF, Arrays.copyOfRange(frame, 5, frame.length - 2));
				if (answer != null) {
					write(frame, answer);
				}
			}
		} catch (Exception linkClosed) {
			linked = false;
			try {
				shadowOf(socket).getInputStreamFeeder().close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	/** Whether bytes from the host are waiting; the link's end or a drop ends the reader's service. */
	private boolean incoming() throws IOException {
		linked |= socket.isConnected();
		if (dropped || linked && !socket.isConnected()) {
			throw new IOException("link closed");
		}
		return shadowOf(socket).getOutputStreamSink().available() > 0;
	}

	private int next() throws IOException, InterruptedException {
		while (!incoming()) {
			Thread.sleep(2);
		}
		return shadowOf(socket).getOutputStreamSink().read();
	}

	/** A whole frame with a good check and end tag; others are dropped. */
	private byte[] readFrame() throws IOException, InterruptedException {
		while (true) {
			int start = next();
			if (start != 0x4C && start != 0x4B) {
				continue;
			}
			int len = next() << 8 | next();
			byte[] frame = new byte[len + 5];
			frame[0] = (byte) start;
			frame[1] = (byte) (len >> 8);
			frame[2] = (byte) len;
			for (int i = 3; i < frame.length; i++) {
				frame[i] = (byte) next();
			}
			if (frame[len + 4] == 0x03 && frame[len + 3] == lrc(frame, len + 3)) {
				return frame;
			}
		}
	}

	private static byte lrc(byte[] b, int end) {
		byte x = 0;
		for (int i = 1; i < end; i++) {
			x ^= b[i];
		}
		return x;
	}

	private void write(byte[] command, byte[] answer) throws IOException {
		int len = answer.length + 2;
		byte[] frame = new byte[len + 5];
		frame[0] = 0x4C;
		frame[1] = (byte) (len >> 8);
		frame[2] = (byte) len;
		frame[3] = command[3];
		frame[4] = command[4];
		System.arraycopy(answer, 0, frame, 5, answer.length);
		frame[len + 3] = lrc(frame, len + 3);
		frame[len + 4] = 0x03;
		shadowOf(socket).getInputStreamFeeder().write(frame);
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** The status word and TLVs answering command id1/id2; null for no answer. */
	private byte[] answer(int id1, int id2, byte[] data) throws Exception {
		switch (id1 << 8 | id2) {
		case 0x1A04:
			return join(OK, tlv("01", sn.getBytes(StandardCharsets.US_ASCII)), tlv("06", ksn.getBytes(StandardCharsets.US_ASCII)));
		case 0x1A05:
			return waitForCard(data[1] & 0xFF);
		case 0x1A08:
			card = null;
			return OK;
		case 0x1A10:
			return readStripe();
		case 0xF11A:
			return runChip(data[0], Arrays.copyOfRange(data, 1, 7));
		case 0x1A21:
			return loadKeys(data);
		case 0x1D40:
			return pinBlock(Arrays.copyOfRange(data, 1, 9));
		case 0x1C80:
			return macOf(data[0], data[1] == 1, Arrays.copyOfRange(data, 2, data.length));
		default:
			return UNKNOWN;
		}
	}

	/**
	 * Waits up to timeout seconds for a card, by the device's clock (Robolectric's, which a test moves on); a new
	 * command from the host (exit swipe) ends the wait unanswered.
	 */
	private byte[] waitForCard(int timeout) throws Exception {
		long end = SystemClock.uptimeMillis() + 1000L * timeout;
		card = null;
		while (card == null) {
			if (incoming()) {
				return null;
			}
			if (SystemClock.uptimeMillis() > end) {
				return NO_CARD;
			}
			card = cards.poll(10, TimeUnit.MILLISECONDS);
		}
		return join(OK, tlv("01", new byte[] { (byte) ("chip".equals(card[0]) ? 2 : 1) }));
	}

	private byte[] readStripe() {
		if (card == null || !"mag".equals(card[0]) || card[1].indexOf('=') < 0) {
			return CARD_ERROR;
		}
		String track2 = card[1];
		int sep = track2.indexOf('=');
		char service = track2.charAt(sep + 5);
		if (service == '2' || service == '6') {
			return USE_CHIP;
		}
		pan = track2.substring(0, sep);
		String track3 = card[2] == null ? "" : card[2];
		return join(OK, tlv("01", new byte[1]), tlv("05", bcd(pan)), tlv("06", bcd(track2.substring(sep + 1, sep + 5))),
				tlv("08", new byte[] { (byte) track2.length() }), tlv("09", new byte[] { (byte) track3.length() }),
				tlv("0A", bcd(track2)), tlv("0B", bcd(track3)));
	}

	/** The PBOC flow up to the first cryptogram (ARQC): the card goes online and needs the PIN (DF75 09). */
	private byte[] runChip(byte transType, byte[] amount) throws GeneralSecurityException {
		if (card == null || !"chip".equals(card[0])) {
			return CARD_ERROR;
		}
		String track2 = card[1];
		int sep = track2.indexOf('=');
		pan = track2.substring(0, sep);
		String yymm = track2.substring(sep + 1, sep + 5);
		String expiry = yymm + YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)),
				Integer.parseInt(yymm.substring(2))).atEndOfMonth().getDayOfMonth();
		byte[] random = new byte[4];
		new SecureRandom().nextBytes(random);
		byte[] counter = { (byte) (++atc >> 8), (byte) atc };
		byte[] date = bcd(new SimpleDateFormat("yyMMdd").format(new Date()));
		byte[] data = join(amount, new byte[6], hex("0156"), new byte[5], hex("0156"), date, new byte[] { transType },
				random, hex("7C00"), counter);
		byte[] field55 = join(tlv("9F26", mac(CARD_KEY, data, true)), tlv("9F27", hex("80")),
				tlv("9F10", hex("07010103A00000")), tlv("9F37", random), tlv("9F36", counter), tlv("95", new byte[5]),
				tlv("9A", date), tlv("9C", new byte[] { transType }), tlv("9F02", amount), tlv("5F2A", hex("0156")),
				tlv("82", hex("7C00")), tlv("9F1A", hex("0156")), tlv("9F03", new byte[6]), tlv("9F33", hex("E0E1C8")));
		return join(OK, tlv("57", bcd(track2)), tlv("5A", bcd(pan)), tlv("5F34", hex(card[2])), tlv("5F24", bcd(expiry)),
				tlv("55", field55), tlv("DF75", hex("09")));
	}

	/** Key type 1: 20-byte slots (PIN key, data key, MAC key), each 16 bytes under the master key and a 4-byte check value. */
	private byte[] loadKeys(byte[] data) throws GeneralSecurityException {
		int slots = (data.length - 1) / 20;
		if (data[0] != 1 || slots == 0) {
			return REFUSED;
		}
		byte[][] keys = new byte[slots][];
		for (int i = 0; i < slots; i++) {
			keys[i] = tdes(Cipher.DECRYPT_MODE, hex(MASTER_KEY), Arrays.copyOfRange(data, 1 + 20 * i, 17 + 20 * i));
			if (!Arrays.equals(checkValue(keys[i]), Arrays.copyOfRange(data, 17 + 20 * i, 21 + 20 * i))) {
				return REFUSED;
			}
		}
		System.arraycopy(keys, 0, workKeys, 0, slots);
		return OK;
	}

	private byte[] pinBlock(byte[] pinField) throws GeneralSecurityException {
		if (workKeys[0] == null || pan == null) {
			return REFUSED;
		}
		byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			pinField[i] ^= panField[i];
		}
		return join(OK, tlv("01", tdes(Cipher.ENCRYPT_MODE, workKeys[0], pinField)));
	}

	private byte[] macOf(int keyIndex, boolean x919, byte[] data) throws GeneralSecurityException {
		if (keyIndex >= workKeys.length || workKeys[keyIndex] == null) {
			return REFUSED;
		}
		return join(OK, tlv("01", mac(workKeys[keyIndex], data, x919)));
	}

	/** CBC-DES with the key's left half over the data padded with zeros; X9.19 ends with the right half. */
	private static byte[] mac(byte[] k, byte[] data, boolean x919) throws GeneralSecurityException {
		byte[] left = Arrays.copyOf(k, 8);
		byte[] h = new byte[8];
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				h[j] ^= padded[i + j];
			}
			h = des(Cipher.ENCRYPT_MODE, left, h);
		}
		return x919 ? des(Cipher.ENCRYPT_MODE, left, des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(k, 8, 16), h)) : h;
	}

	/** A work key as a key-issuing host sends it: 16 bytes under the master key, then its check value (40 hex). */
	public static String workKey(String clearKey) throws GeneralSecurityException {
		byte[] key = hex(clearKey);
		return DCCharUtils.showResult16Str(join(tdes(Cipher.ENCRYPT_MODE, hex(MASTER_KEY), key), checkValue(key)));
	}

	private static byte[] checkValue(byte[] key) throws GeneralSecurityException {
		return Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
	}

	/** Two-key triple DES (ECB) with a 16-byte key. */
	public static byte[] tdes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(join(key, Arrays.copyOf(key, 8)), "DESede"));
		return c.doFinal(data);
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(key, "DES"));
		return c.doFinal(data);
	}

	private static byte[] tlv(String tag, byte[] value) {
		byte[] len = value.length < 0x80 ? new byte[] { (byte) value.length } : new byte[] { (byte) 0x81, (byte) value.length };
		return join(hex(tag), len, value);
	}

	/** Digits packed two a byte, '=' as D, an odd count padded with F. */
	private static byte[] bcd(String digits) {
		String s = digits.replace('=', 'D');
		return hex(s.length() % 2 == 0 ? s : s + "F");
	}

	private static byte[] hex(String s) {
		return DCCharUtils.hexString2ByteArray(s);
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}
}
