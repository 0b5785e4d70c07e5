/*
 * Opens an RFCOMM socket to one device for use as a Callable, trying four connection methods until
 * one connects. Ways 1 and 2 create an insecure or a secure socket for the SPP uuid. Ways 3 and 4
 * call createInsecureRfcommSocket or createRfcommSocket by reflection with a channel number. The
 * static conn_type decides which way is tried first, and call stores the way that worked, so later
 * instances start with it. Every way cancels discovery first and returns null on a failed connect,
 * so call can fall through to the next way.
 */
package com.cylalix.bluetoothsdk.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * 蓝牙连接的多种方式
 */
public class ConnectCallable implements Callable<BluetoothSocket> {
	
	private final static String TAG = "ConnectCallable";
	
	private final static UUID uuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB"); // SPP

	/**
	 * Shared across instances: 0 means there is no preferred way, and 1 to 4 pick the way tried
	 * first.
	 */
	private static int conn_type = 0;  //连接方式
	
	/**
	 * Also static: this is the channel used by ways 3 and 4, kept from the last valid value given
	 * to the two-argument constructor.
	 */
	private static int channel = 5; // 默认信道 需要测试
	
	private BluetoothDevice device = null;

	private BluetoothSocket socket = null;
	
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Uses whatever conn_type and channel earlier instances left behind.
	 */
	public ConnectCallable(BluetoothDevice device) {
		
		this.device = device;
	}

	public ConnectCallable(BluetoothDevice device, int type) {
		this.device = device;
		// The low four bits pick the way and the remaining bits the channel, so type 0x53 gives
		// way 3 on channel 5. A way number above 4 matches no branch in call, which then returns
		// null without trying anything.
		conn_type = type & 0x0F; // 连接方式

		int _channel = type >> 4; // 信道

		// 信道设置在【1--12】之间  不正常按默认信道处理
		if (_channel <= 12 && _channel > 0) {

			// Only channels 1 to 12 are accepted; zero, negative or larger values keep the
			// previous static channel.
			channel = _channel;

		} else {
			
			Log.d(TAG, "信道超出正常范围:" + _channel + "采用默认信道:" + channel);
			
		}
		
		Log.d(TAG, "初始化连接方式:" + conn_type + " 信道:" + channel);
		
		
	}


	@Override
	public BluetoothSocket call() throws Exception {
		// Order of ways tried: 0 or 1 gives 1,2,3,4; 2 gives 2,1,3,4; 3 gives 3,1,2,4; 4 gives
		// 4,1,2,3. A way that returns null passes on to the next, but an exception thrown by a way
		// leaves call at once.
		BluetoothSocket bluetoothsocket = null;
	
		if (conn_type == 0) { // 当前没有默认模式
			
			if((bluetoothsocket = conn_Way1()) != null){								// 1. done
				
				Log.d(TAG,"way 1");
				
				// Records the way that worked so that later calls start with it.
				conn_type = 1;
				
			}else if((bluetoothsocket = conn_Way2()) != null){					// 2.
				
				Log.d(TAG,"way 2");
				
				conn_type = 2;
				
			}else if((bluetoothsocket = conn_Way3()) != null){					// 3.
				
				Log.d(TAG,"way 3");
				
				conn_type = 3;
				
			}else if((bluetoothsocket = conn_Way4()) != null){					// 4.
				
				Log.d(TAG,"way 4");
				
				conn_type = 4;
				
			}
			
		}else if(conn_type == 1){ //1
			Log.d(TAG,"way 1 type 1");
			if((bluetoothsocket = conn_Way1()) != null){								// 1.
				
				Log.d(TAG,"way 1");
				
				conn_type = 1;
				
			}else if((bluetoothsocket = conn_Way2()) != null){					// 2. 
				
				Log.d(TAG,"way 2");
				
				conn_type = 2;
				
			}else if((bluetoothsocket = conn_Way3()) != null){					// 3.
				
				Log.d(TAG,"way 3");
				
				conn_type = 3;
				
			}else if((bluetoothsocket = conn_Way4()) != null){					// 4.
				
				Log.d(TAG,"way 4");
				
				conn_type = 4;
				
			}
		}else if(conn_type == 2){ //2
			Log.d(TAG,"way 2 type 2");
			
			if((bluetoothsocket = conn_Way2()) != null){								// 2. done
				
				Log.d(TAG,"way 2");
				
				conn_type = 2;
				
			}else if((bluetoothsocket = conn_Way1()) != null){					// 1.
				
				Log.d(TAG,"way 1");
				
				conn_type = 1;
				
			}else if((bluetoothsocket = conn_Way3()) != null){					// 3.
				
				Log.d(TAG,"way 3");
				
				conn_type = 3;
				
			}else if((bluetoothsocket = conn_Way4()) != null){					// 4.
				
				Log.d(TAG,"way 4");
				
				conn_type = 4;
				
			}
		}else if(conn_type == 3){ //3
			Log.d(TAG,"way 3 type 3");
			if((bluetoothsocket = conn_Way3()) != null){								// 3. done
				
				Log.d(TAG,"way 3");
				
				conn_type = 3;
				
			}else if((bluetoothsocket = conn_Way1()) != null){					// 1.
				
				Log.d(TAG,"way 1");
				
				conn_type = 1;
				
			}else if((bluetoothsocket = conn_Way2()) != null){					// 2.
				
				Log.d(TAG,"way 2");
				
				conn_type = 2;
				
			}else if((bluetoothsocket = conn_Way4()) != null){					// 4.
				
				Log.d(TAG,"way 4");
				
				conn_type = 4;
				
			}
		}else if(conn_type == 4){ //4
			Log.d(TAG,"way 4 type 4");
			
			if((bluetoothsocket = conn_Way4()) != null){								// 4. done
				
				Log.d(TAG,"way 4");
				
				conn_type = 4;
				
			}else if((bluetoothsocket = conn_Way1()) != null){					// 1.
				
				Log.d(TAG,"way 1");
				
				conn_type = 1;
				
			}else if((bluetoothsocket = conn_Way2()) != null){					// 2.
				
				Log.d(TAG,"way 2");
				
				conn_type = 2;
				
			}else if((bluetoothsocket = conn_Way3()) != null){					// 3.
				
				Log.d(TAG,"way 3");
				
				conn_type = 3;
				
			}
		}
		
		// Null when every way tried has failed, in which case conn_type stays unchanged.
		return bluetoothsocket;
	}

	/**
	 * Way 1 opens an insecure socket for the SPP uuid. On an SDK below 10 it returns null without
	 * trying.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BluetoothSocket conn_Way1() throws Exception {
		BluetoothSocket socket = null;

		if (Build.VERSION.SDK_INT >= 10) {
			mBluetoothAdapter.cancelDiscovery();
			socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
			Log.e(TAG, "new method for creating socket");

			if (socket == null) {
				Log.e(TAG, "Bluetooth Socket is null!");

				socket = null;
			} else {
				try {

					// Cancel discovery because it will slow down connection
					mBluetoothAdapter.cancelDiscovery();
					// Block until server connection accepted.
					socket.connect();
				} catch (IOException e) {
					Log.d(TAG, "connect to " + device + "failed"
							+ "using insecure bonding UUID");
					e.printStackTrace();
					try {
						// The failed socket is closed and null is returned, so call moves on to
						// the next way.
						socket.close();
					} catch (IOException e2) {
						Log.d(TAG, "unable close socket during connect failed, "
								+ e2);
					}

					socket = null;
				}
			}
		}
		return socket;
	}
	

	/**
	 * Way 2 does the same as way 1 with a secure socket and no SDK check.
	 */
	public BluetoothSocket conn_Way2() throws Exception {
		BluetoothSocket socket = null;
		mBluetoothAdapter.cancelDiscovery();
		socket = device.createRfcommSocketToServiceRecord(uuid);
		Log.e(TAG, "new method for creating socket");

		if (socket == null) {
			Log.e(TAG, "Bluetooth Socket is null!");
			socket = null;
		} else {
			try {
				// Cancel discovery because it will slow down connection
				mBluetoothAdapter.cancelDiscovery();
				// Block until server connection accepted.
				socket.connect();
			} catch (IOException e) {
				Log.d(TAG, "connect to " + device
						+ "failed" + "using secure bonding UUID");
				e.printStackTrace();
				try {
					socket.close();
				} catch (IOException e2) {
					Log.d(TAG, "unable close socket during connect failed, " + e2);
				}
				socket = null;
			}
		}
		return socket;
	}
	
	public BluetoothSocket conn_Way3() throws Exception {
		BluetoothSocket socket = null;
		mBluetoothAdapter.cancelDiscovery();
		// If the method cannot be found, NoSuchMethodException leaves call without trying the
		// later ways.
		Method m = device.getClass().getMethod("createInsecureRfcommSocket",
				new Class[] { int.class });
		
		// Connects by channel number instead of by uuid.
		socket = (BluetoothSocket) m.invoke(device, channel);

		Log.e(TAG, "new method for creating socket");

		if (socket == null) {
			Log.e(TAG, "Bluetooth Socket is null!");
			socket = null;
		} else {
			try {
				// Cancel discovery because it will slow down connection
				mBluetoothAdapter.cancelDiscovery();
				// Block until server connection accepted.
				socket.connect();

			} catch (Exception e) {
				Log.e(TAG, "connect to " + device
						+ " failed using Insure bonding port.");
				e.printStackTrace();
				try {
					socket.close();
					// After a failure this way waits 5 s before returning null, which delays the
					// next way. It catches any Exception from connect, not only IOException.
					Thread.sleep(5000);

				} catch (Exception e2) {
					Log.d(TAG, "unable close socket during connect failed, " + e2);
				}
				socket = null;
			}
		}
		return socket;
	}

	/**
	 * Way 4 uses the secure createRfcommSocket, found by reflection, on the same channel.
	 */
	public BluetoothSocket conn_Way4() throws Exception {
		BluetoothSocket socket = null;
		mBluetoothAdapter.cancelDiscovery();
		Method m = device.getClass().getMethod("createRfcommSocket",
				new Class[] { int.class });
		socket = (BluetoothSocket) m.invoke(device, channel);
		Log.e(TAG, "new method for creating socket");

		if (socket == null) {
			Log.e(TAG, "Bluetooth Socket is null!");
			socket = null;
		} else {

			try {

				// Cancel discovery because it will slow down connection
				mBluetoothAdapter.cancelDiscovery();
				// Block until server connection accepted.
				socket.connect();
			} catch (IOException e) {
				Log.d(TAG, "connect to " + device
						+ " failed using secure bonding port");
				e.printStackTrace();
				try {
					socket.close();
					// This also pauses 5 s. Only IOException is caught here, so an interruption
					// during the sleep propagates out of call.
					Thread.sleep(5000);
				} catch (IOException e2) {
					Log.d(TAG, "unable close socket during connect failed, "
							+ e2);
				}
				socket = null;
			}

		}
		return socket;
	}
}
