/*
 * Keeps the shared state of a Bluetooth link manager and the helpers that run on other threads.
 * Received byte arrays reach a Looper thread through dataHandler and go to unpackFrame, and a
 * FrameException becomes a callback message with arg1 7. Timer tasks post arg1 5 and 14 to the
 * static callbackHandler while holding stateLock. AdapterHandler fetches the default adapter and
 * wakes a thread waiting on adapterLock. DiscoveryHandler reports the end of discovery once, under
 * searchLock.
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends BaseExchangeManager {

	public static final int ERROR_NOT_CONNECTED = -12;
	public static final int ERROR_ABORTED = -13;
	public static final int ERROR_CANCEL_FAILED = -14;

	// 链路层通信模式
	/**
	 * 串行模式
	 */
	public static final int MODE_SERIAL = 1;
	/**
	 * 双工模式
	 */
	public static final int MODE_DOUBLE = 2;

	/**
	 * Static, so it is shared by every instance; cancel4 reads it to decide whether the socket can
	 * be closed at once.
	 */
	private static boolean ready = false;
	private static Handler callbackHandler = null;

	private Lock stateLock = new ReentrantLock();
	private Lock dataLock = new ReentrantLock();
	/**
	 * DiscoveryHandler sets this after calling onDiscoveryFinished, so later finish messages do
	 * nothing while it stays true.
	 */
	private boolean opening = false;

	/**
	 * 解包线程句柄
	 */
	private Handler dataHandler = null;

	/**
	 * 连接的状态值
	 */
	private enum ConnectState {
		/**
		 * 没有开始连接
		 */
		NOTSTART,
		/**
		 * 连接已开始
		 */
		START,
		/**
		 * 连接已完成
		 */
		FINISHED
	}

	/**
	 * States follow the order in which frame bytes arrive; the frame number and the length each
	 * take two bytes, high byte first.
	 */
	private enum FrameState {
		STX,                 // 开始报文
		FRAMETYPE,           // 帧类型
		FRAMENUMBER_HI,      // 帧序号高位
		FRAMENUMBER_LO,      // 帧序号低位
		FRAMELENGTH_HI,      // 帧长度高位
		FRAMELENGTH_LO,      // 帧长度低位
		FRAMEDATA,           // 数据
		FRAMELRC,            // LRC校验
		FRAMEETX,            // 结束报文
	}

	private class ConnectThread2 extends Thread {

		private int retryCount;
		private BluetoothSocket socket;

		/**
		 * When ready is true, the socket is closed at once, which interrupts a blocking read.
		 * Otherwise it waits up to one second for dataLock so a read in progress can finish. It
		 * then closes the socket whether or not the lock was obtained, and unlocks only if it was.
		 */
		public void cancel4() {
			try {
				BluetoothLog.d("BluetoothCommManager", "SetupConnectionThread--cancel()");
				if (ready) {
					BluetoothLog.d("BluetoothCommManager", "SetupConnectionThread--cancel()--readBlockFlag=" + ready);

					// read data process
					// close the socket,It will interrupt the read() waiting
					if (socket != null) {
						socket.close();
						socket = null;
					}
				} else {
					// while not reading,read data process may be this moment, if get read lock, read() is complete
					boolean hasGetSocketObjectLock = false;
					try {
						// Stays false on timeout or interruption, which keeps the unlock below
						// from releasing a lock this thread does not hold.
						hasGetSocketObjectLock = dataLock.tryLock(1L, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					BluetoothLog.d("BluetoothCommManager", "SetupConnectionThread--cancel()--get socketObjectLock");
					if (socket != null) {
						socket.close();
						socket = null;
					}
					if (hasGetSocketObjectLock) dataLock.unlock();
				}
			} catch (IOException e) {
				// If close throws, socket keeps its old reference.
				BluetoothLog.error("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
			}
		}
	}

	private class UnpackDataThread extends Thread {

		@Override
		public void run() {
			// Must run before the Handler is built, because the no-argument Handler binds to the
			// current thread's Looper; dataHandler stays null until this point.
			Looper.prepare();
			dataHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.d("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch (msg.what) {
						case 2:
							byte[] data = (byte[]) msg.obj;
							BluetoothLog.d("BluetoothCommManager", "data len=" + data.length);

							try {
								unpackFrame(data, data.length);
							} catch (FrameException e) {
								BluetoothLog.e("BluetoothCommManager", e.toString());
								if (callbackHandler != null) {
									Message m = callbackHandler.obtainMessage();
									m.arg1 = 7;
									m.obj = null;
									m.sendToTarget();
								}
							}

							break;

						default:
							break;
					}
				}
			};

			// Blocks here, dispatching messages to dataHandler until the Looper quits.
			Looper.loop();
		}
	}

	/**
	 * 超时管理线程句柄
	 */
	private class AckTimeoutTask extends TimerTask {

		@Override
		public void run() {
			stateLock.lock();

			if (callbackHandler != null) {
				BluetoothLog.d("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");

				Message msg = callbackHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}

			stateLock.unlock();
		}
	}

	private class ScanTimeoutTask2 extends TimerTask {

		@Override
		public void run() {
			// Takes receiveLock first and stateLock second, nesting the two locks in that order.
			synchronized (receiveLock) {
				stateLock.lock();

				if (callbackHandler != null) {
					Message msg = callbackHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}

				stateLock.unlock();
			}
		}
	}

	private Object receiveLock;

	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only a message with what 1 sets bluetoothAdapter2, and notify then wakes a single
			// thread waiting on adapterLock.
			synchronized (adapterLock) {
				if (msg.what == 1) {
					bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}

		}

	}

	private BaseExchangeManager.DiscoveryListener discoveryCallback;

	private class DiscoveryHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Nothing happens unless what is 1 and a discovery callback is set.
			synchronized (searchLock) {
				if (msg.what == 1) {
					if (discoveryCallback != null) {
						BluetoothLog.d("BluetoothCommManager", "complete search because stopDiscovery or timeout");
						// report the end of the search only once
						if (!opening) {
							discoveryCallback.onDiscoveryFinished();
							opening = true;
						}
					}
				}
			}
		}

	}

	private BluetoothAdapter bluetoothAdapter2;
	// 适配器资源获取锁
	private Object adapterLock = new Object();
	// 扫描锁
	private Object searchLock = new Object();

}
