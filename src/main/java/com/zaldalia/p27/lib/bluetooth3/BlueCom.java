/*
 * Manages one RFCOMM connection and a shared receive buffer. createConn opens the socket under a
 * watchdog timer and, once connected, starts a thread that appends each incoming chunk to buffer.
 * For each exchange SendData clears the buffer, sets the answer deadline and writes a framed
 * command. ReceiveData_StopFlg then waits on buffer for a whole frame, the deadline or a
 * disconnect. The buffer array also serves as the lock for count, deadline and state changes, and
 * its notifyAll wakes a waiting receive on new data, a new send or a lost link.
 */
package com.zaldalia.p27.lib.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zaldalia.p27.lib.util.DcConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The classic-Bluetooth link to one reader: an RFCOMM socket on the serial port profile. A thread
 * reads all that comes in into a buffer, from which ReceiveData_StopFlg takes one whole frame.
 * A frame is START LENhi LENlo body CHECK 0x03; LEN counts the body, CHECK is the LRC of LEN and
 * body. States are BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED.
 */
public class BlueCom {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothDevice device;
	private posReceived receiver;
	private BluetoothSocket socket;
	private OutputStream out;
	private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Received bytes beyond its 5000 are dropped by read.
	 */
	private final byte[] buffer = new byte[5000];
	/**
	 * Number of bytes held in buffer; guarded by buffer.
	 */
	private int count;
	/**
	 * Wall-clock end of the current answer wait, set by SendData.
	 */
	private long deadline;

	/** No link. */
	public BlueCom() {
	}

	/** A link to the reader at MAC whose loss shows only in isConnect(). */
	public BlueCom(String MAC, Context context) {
		this(MAC, (posReceived) null);
	}

	/** A link to the reader at MAC that tells receiver when it is lost. */
	public BlueCom(String MAC, posReceived receiver) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		this.receiver = receiver;
	}

	/** Connects, blocking up to outTime ms; a connect still pending then is given up. */
	public boolean createConn(long outTime) {
		// Marked as connecting first so that, after connect returns, it can tell whether the
		// watchdog's closeConn ran meanwhile.
		state = BluetoothProfile.STATE_CONNECTING;
		Timer watchdog = new Timer();
		try {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// If connect is still blocked after outTime ms, the timer's closeConn closes the
			// socket, which makes connect throw, and state becomes disconnected.
			watchdog.schedule(new TimerTask() {
				public void run() {
					closeConn();
				}
			}, outTime);
			socket.connect();
			out = socket.getOutputStream();
			final InputStream in = socket.getInputStream();
			// Checked under the lock: if the watchdog fired just as connect succeeded, state is
			// already disconnected and the link is given up rather than reported.
			synchronized (buffer) {
				if (state != BluetoothProfile.STATE_CONNECTING) {
					return false;
				}
				state = BluetoothProfile.STATE_CONNECTED;
			}
			// The reading thread starts only once the state is connected, so when it exits it can
			// tell a lost link from a closed one.
			new Thread(new Runnable() {
				public void run() {
					read(in);
				}
			}).start();
			return true;
		} catch (IOException e) {
			closeConn();
			return false;
		} finally {
			// Runs on every path, so a timer that has not fired cannot close a later link.
			watchdog.cancel();
		}
	}

	private void read(InputStream in) {
		byte[] b = new byte[DcConstant.PARTPAKAGELEN];
		try {
			int n;
			while ((n = in.read(b)) != -1) {
				synchronized (buffer) {
					// Clips to the free space, dropping the part of a chunk that does not fit.
					n = Math.min(n, buffer.length - count);
					System.arraycopy(b, 0, buffer, count, n);
					count += n;
					// Wakes a receive that is waiting for more bytes.
					buffer.notifyAll();
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
		boolean lost;
		synchronized (buffer) {
			// Only a link that was still connected counts as lost; after closeConn the state is
			// already disconnected and no callback fires.
			lost = state == BluetoothProfile.STATE_CONNECTED;
			state = BluetoothProfile.STATE_DISCONNECTED;
			buffer.notifyAll();
		}
		if (lost) {
			// Closes the socket of a link the remote side ended, then tells the owner.
			closeConn();
			if (receiver != null) {
				receiver.onDisconnected();
			}
		}
	}

	public boolean isConnect() {
		return state == BluetoothProfile.STATE_CONNECTED;
	}

	public int getState() {
		return state;
	}

	public void closeConn() {
		// The state changes under the lock with notifyAll, so a waiting receive returns null at
		// once instead of waiting out its deadline.
		synchronized (buffer) {
			state = BluetoothProfile.STATE_DISCONNECTED;
			buffer.notifyAll();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Sends a package (START LEN body) as a frame and starts a new exchange: what came in before is
	 * dropped, and the answer is awaited up to outTime seconds (a wait for an older answer ends).
	 * Returns the number of bytes written, or -1.
	 */
	public int SendData(byte[] order, int outTime) {
		// Appends two bytes: the LRC over LEN and body (the order without its first byte), then
		// the end tag, so a 5-byte order is sent as 7 bytes.
		byte[] frame = Arrays.copyOf(order, order.length + 2);
		frame[order.length] = ConnectDevice.LRC(Arrays.copyOfRange(order, 1, order.length));
		frame[order.length + 1] = DcConstant.OrderEndTAG;
		synchronized (buffer) {
			// count = 0 drops what came in before, so the next frame read belongs to this command.
			count = 0;
			// outTime is in seconds, so 5 sets a deadline 5000 ms ahead; with 0 a receive returns
			// null unless the whole frame is already in.
			deadline = System.currentTimeMillis() + 1000L * outTime;
			buffer.notifyAll();
		}
		try {
			out.write(frame);
			out.flush();
			return frame.length;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Waits for one whole frame (its end found by its length, so a 0x03 in the data does not end
	 * it) and returns it without CHECK and end tag; null when the time passes, the link goes, or
	 * the frame is damaged.
	 */
	public byte[] ReceiveData_StopFlg() {
		synchronized (buffer) {
			try {
				while (state == BluetoothProfile.STATE_CONNECTED) {
					// Once three bytes are in, the frame length is START + 2 LEN bytes + body +
					// CHECK + end tag, so LEN 4 gives 9 bytes; before that no length is known.
					int len = count < 3 ? Integer.MAX_VALUE : 5 + ((buffer[1] & 0xFF) << 8 | buffer[2] & 0xFF);
					if (count >= len) {
						// The returned bytes are START, LEN and body; the LRC is recomputed over
						// LEN and body, which are bytes 1 to len - 3.
						byte[] body = Arrays.copyOf(buffer, len - 2);
						boolean whole = buffer[len - 1] == DcConstant.OrderEndTAG
								&& buffer[len - 2] == ConnectDevice.LRC(Arrays.copyOfRange(body, 1, body.length));
						// count is not reset here, so calling again before the next SendData gives
						// the same result; a damaged frame returns null without waiting out the
						// deadline.
						return whole ? body : null;
					}
					long left = deadline - System.currentTimeMillis();
					if (left <= 0) {
						return null;
					}
					// wait releases the lock so the reading thread can append; it wakes on new
					// data, a new send, a disconnect or the deadline.
					buffer.wait(left);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt status and falls through to return null.
				Thread.currentThread().interrupt();
			}
			return null;
		}
	}

	public String getBlueName() {
		return device.getName();
	}

	public String getBlueAddress() {
		return device.getAddress();
	}

	/** A connected RFCOMM link gives no signal strength: 0. */
	public int getBlueRssi() {
		return 0;
	}
}
