/*
 * Stand-in for a landicorp card reader (the device), on Robolectric's Bluetooth shadows. It
 * serves the SPP socket that BluetoothDevice.createRfcommSocketToServiceRecord hands out, speaks
 * the SDK's Bluetooth frames (02, type, number, length, data, LRC, 03) and:
 * takes the link parameters ('P') the host sends on connecting without a reply; acknowledges
 * each host data frame with its number + 1 (NAK on a bad LRC, resends on a NAK);
 * answers a command ('D') with what its command handler returns (default: the same bytes), or
 * not at all while the handler returns null (say, waiting for a card); answers a cancel ('C')
 * with 'C' and a shutdown ('S') with 'S'; sends data on its own when told (push); takes files in
 * both download protocols and keeps them by type, refusing a file larger than its capacity; and
 * sends ACL_DISCONNECTED when the host closes the link. It can also be found by a scan (announce).
 */
package com.landicorp.bluetooth.comm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInReader {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Answers a command: the reply data, or null for no reply. */
	public interface CommandHandler {
		byte[] answer(byte[] command);
	}

	private final Context context;
	private final BluetoothDevice device;
	private volatile CommandHandler handler = command -> command;
	private volatile boolean running;
	private Thread thread;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private OutputStream toHost;
	private int frameNumber = 0x0100;
	private byte[] lastSent;
	private int capacity = 1 << 20;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final StringBuilder frameLog = new StringBuilder();
	// download session: null when none, else "old" or "new"
	private String protocol;
	private String fileType;
	private byte[] incoming;
	private int incomingFrame = -1;
	private int frameFill;
	private int incomingCrc;
	private int announcedSize;
	private final Map<String, byte[]> pending = new HashMap<String, byte[]>();

	public StandInReader(Context context, String name, String address) {
		this.context = context;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setCommandHandler(CommandHandler handler) {
		this.handler = handler;
	}

	public void setCapacity(int bytes) {
		capacity = bytes;
	}

	/** A file the reader holds, by its type letter ('U' user, 'C' control...; "file" for the new protocol). */
	public synchronized byte[] getFile(String type) {
		return files.get(type);
	}

	/** The types of the frames the host sent, in order, as letters (e.g. "PDCS"). */
	public synchronized String getFrameLog() {
		return frameLog.toString();
	}

	/** Marks the reader as bonded with the phone. */
	public void bond() {
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<BluetoothDevice>(Arrays.asList(device)));
	}

	/** What a scan of the phone reports while the reader is in range. */
	public void announce() {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// The found notice carries only EXTRA_DEVICE; on Android ACTION_FOUND always carries
		// EXTRA_CLASS as well, so a receiver that reads the device class gets nothing here.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** Sends data the reader offers on its own (say, a card was swiped). */
	public void push(byte[] data) {
		reply('D', data);
	}

	public void start() {
		running = true;
		thread = new Thread(this::serve, "StandInReader");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws InterruptedException {
		running = false;
		thread.join(2000);
	}

	private void serve() {
		try {
			while (running) {
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				while (running && !socket.isConnected()) {
					Thread.sleep(5);
				}
				InputStream fromHost = shadowOf(socket).getOutputStreamSink();
				toHost = shadowOf(socket).getInputStreamFeeder();
				while (running && socket.isConnected()) {
					int n = fromHost.available();
					if (n > 0) {
						byte[] buf = new byte[n];
						received.write(buf, 0, fromHost.read(buf));
						// a host write longer than the pipe's buffer waits for this wake-up
						synchronized (fromHost) {
							fromHost.notifyAll();
						}
						parse();
					} else {
						Thread.sleep(2);
					}
				}
				if (running) {
					// the host closed the link: a fresh socket for the next open, and the system's notice
					ShadowBluetoothDevice.reset();
					received.reset();
					protocol = null;
					context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
				}
			}
		} catch (IOException | InterruptedException e) {
			running = false;
		}
	}

	private void parse() throws IOException {
		byte[] b = received.toByteArray();
		int at = 0;
		while (at < b.length) {
			if (b[at] != 0x02) {
				at++;
				continue;
			}
			if (b.length - at < 8) {
				break;
			}
			int len = ((b[at + 4] & 0xFF) << 8) | (b[at + 5] & 0xFF);
			if (b.length - at < len + 8) {
				break;
			}
			byte type = b[at + 1];
			int number = ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
			byte[] data = Arrays.copyOfRange(b, at + 6, at + 6 + len);
			byte lrc = 0;
			for (int i = at + 1; i < at + 6 + len; i++) {
				lrc ^= b[i];
			}
			at += len + 8;
			if (lrc != b[at - 2]) {
				send('N', number + 1, null);
			} else {
				receive((char) type, number, data);
			}
		}
		received.reset();
		received.write(b, at, b.length - at);
	}

	private void receive(char type, int number, byte[] data) throws IOException {
		synchronized (this) {
			frameLog.append(type);
		}
		switch (type) {
			case 'N':
				if (lastSent != null) {
					write(lastSent);
				}
				break;
			case 'C':
			case 'S':
				protocol = null;
				reply(type, null);
				break;
			case 'D':
				send('A', number + 1, null);
				byte[] answer = protocol != null || isDownloadStart(data) ? download(data) : handler.answer(data);
				if (answer != null) {
					reply('D', answer);
				}
				break;
			default:
				break;
		}
	}

	private static boolean isDownloadStart(byte[] d) {
		return d.length > 0 && (d[0] == 0x70 || (d[0] & 0xFF) == 0x80 || (d.length == 2 && d[0] == 0x30 && d[1] == 0x43));
	}

	/** One download command; returns the reply, or null where the protocol wants only the ACK. */
	private synchronized byte[] download(byte[] d) {
		int cmd = d[0] & 0xFF;
		if (cmd == 0x80) {
			return new byte[] {(byte) 0x80, 0x01};
		}
		if (cmd == 0x30) {
			files.remove("file");
			return new byte[] {0x30, 0x05};
		}
		if (cmd == 0x70) {
			// the old protocol announces the whole file's CRC, the new one also its size
			incomingCrc = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
			pending.clear();
			if (d.length == 3) {
				protocol = "old";
				return null;
			}
			protocol = "new";
			fileType = "file";
			announcedSize = size(d, 3);
			return announcedSize > capacity ? new byte[] {0x15} : held(0x70, "file");
		}
		if (cmd == 0x50 && d.length == 2) {
			fileType = String.valueOf((char) d[1]);
			return held(0x50, fileType);
		}
		if (cmd == 0x06 && d.length == 2) {
			return incoming(announcedSize) == null ? new byte[] {0x15} : new byte[] {0x06, 0x42};
		}
		if (cmd == 0x06) {
			return incoming(size(d, 3)) == null ? new byte[] {0x15} : new byte[] {0x06};
		}
		if (cmd == 0xFF && d.length == 5 && d[4] == 'S') {
			protocol = null;
			return new byte[] {0x06, 'S'};
		}
		if (cmd == 0x60 && d.length == 5 && d[1] == 0x55) {
			boolean isNew = "new".equals(protocol);
			protocol = null;
			boolean ok = true;
			for (Map.Entry<String, byte[]> file : pending.entrySet()) {
				ok &= !isNew || crc(file.getValue()) == incomingCrc;
				if (ok) {
					files.put(file.getKey(), file.getValue());
				}
			}
			return isNew ? new byte[] {0x60, (byte) (ok ? 0x05 : 0x00)} : null;
		}
		// a block: frame number, flag, mode, data; the blocks of a 4 KB frame come in order
		int frame = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
		if (frame != incomingFrame) {
			incomingFrame = frame;
			frameFill = 0;
		}
		if (incoming != null) {
			int n = Math.min(d.length - 4, incoming.length - frame * 4096 - frameFill);
			System.arraycopy(d, 4, incoming, frame * 4096 + frameFill, Math.max(n, 0));
			frameFill += d.length - 4;
		}
		return null;
	}

	private byte[] incoming(int size) {
		if (size > capacity) {
			incoming = null;
			return null;
		}
		byte[] held = files.get(fileType);
		incoming = held != null && held.length == size ? held.clone() : new byte[size];
		incomingFrame = -1;
		pending.put(fileType, incoming);
		return incoming;
	}

	/** The reply to "what do you hold of this file": code, CRC, frames held (FFFF FFFF for none). */
	private byte[] held(int code, String type) {
		byte[] file = files.get(type);
		int crc = file == null ? 0xFFFF : crc(file);
		int frames = file == null ? 0xFFFF : (file.length + 4095) / 4096;
		return new byte[] {(byte) code, (byte) (crc >> 8), (byte) crc, (byte) (frames >> 8), (byte) frames};
	}

	private static int size(byte[] d, int at) {
		return ((d[at] & 0xFF) << 24) | ((d[at + 1] & 0xFF) << 16) | ((d[at + 2] & 0xFF) << 8) | (d[at + 3] & 0xFF);
	}

	private static int crc(byte[] data) {
		return new Crc16Calculator().calculate(data) & 0xFFFF;
	}

	private synchronized void reply(char type, byte[] data) {
		send(type, frameNumber, data);
		frameNumber = (frameNumber + 8) & 0xFFFF;
	}

	private synchronized void send(char type, int number, byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] f = new byte[len + 8];
		f[0] = 0x02;
		f[1] = (byte) type;
		f[2] = (byte) (number >> 8);
		f[3] = (byte) number;
		f[4] = (byte) (len >> 8);
		f[5] = (byte) len;
		if (data != null) {
			System.arraycopy(data, 0, f, 6, len);
		}
		for (int i = 1; i < len + 6; i++) {
			f[len + 6] ^= f[i];
		}
		f[len + 7] = 0x03;
		if (type != 'A' && type != 'N') {
			lastSent = f;
		}
		write(f);
	}

	private void write(byte[] frame) {
		try {
			toHost.write(frame);
			toHost.flush();
		} catch (IOException e) {
			// the host no longer reads: the frame is lost, as over the air
		}
	}
}
