/*
 * Connects a Bluetooth or audio-jack device through one AndroidDeviceApi channel and exchanges
 * byte commands with it. initDevice must run first, because it records deviceType, and
 * connectDevice, isDeviceConnected and unInitDevice all branch on that value. Every query and
 * update method follows the same path: it checks isDeviceConnected, takes a hex template by key
 * from cmdProvider, patches header bytes and appends a payload, then calls transCommand with a
 * 300-byte reply buffer and a 3000 timeout. A reply ending in 90 00 counts as success. Any other
 * outcome goes out through sendBroadCast as the device's two trailing bytes, "interaction timeout"
 * or "execute error".
 */
package com.cylalix.device.facade;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.adiplugins.ADIPlugin;
import com.cylalix.audio.manage.AudioManager;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.ability.IDeviceTotalAbility;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.TlvDecoder;
import com.cylalix.device.utils.TlvInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract, so a concrete device class supplies its IAbilityCommand through the constructor. Every
 * IDeviceTotalAbility operation here runs against the single deviceApi channel and the deviceType
 * chosen in initDevice.
 */
public abstract class AbsDeviceTotalAbility implements IDeviceTotalAbility {
	/**
	 * 指令提供器实例，最核心的业务功能函数模块会用到
	 */
	protected IAbilityCommand cmdProvider = null;
	
	/**
	 * 要连接的设备的类型
	 */
	private TYDeviceType deviceType = null;
	
	
	/**
	 * SDK对设备的连接通道和数据收发
	 */
	private AndroidDeviceApi<Boolean, Context, Object> deviceApi;
	
	/**
	 * Kept as a field so that unInitDevice can unregister the same instance that initDevice
	 * registered on the application context.
	 */
	private DeviceFoundReceiver btReceiver;
	/**
	 * scanDevice starts and cancels discovery on this adapter, captured at construction.
	 * connectBTDevice resolves addresses through BlueToothConfig.mBluetoothAdapter instead.
	 */
	private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * 搜索到的蓝牙设备汇总
	 */
	ArrayList<BluetoothDevice> scanedDevices;
	
	/**
	 * Used for system services, broadcasts, receiver registration and the files directory that
	 * holds the fail.xml marker.
	 */
	private Context mContext = null;
	
	/**
	 * Only the audio branch of connectDevice sets this, and a successful disconnectDevice clears
	 * it. isDeviceConnected also needs a wired headset with a microphone before it trusts the
	 * flag.
	 */
	private boolean audioConnected = false;	//音频设备连接成功的标志
	
	String tag = AbsDeviceTotalAbility.class.getSimpleName();
	
	/**
	 * Only stores the provider and context and creates the channel. No transport is chosen until
	 * initDevice passes the device kind to deviceApi.init.
	 */
	public AbsDeviceTotalAbility(IAbilityCommand cmdProvider,Context mContext){
		this.mContext = mContext;
		this.cmdProvider = cmdProvider;
		deviceApi = new AndroidDeviceApi<Boolean, Context, Object>();
	}

	/**
	 * Returns true when either Wi-Fi or mobile data reports CONNECTED. The mobile lookup is
	 * null-guarded because getNetworkInfo returns null for a network type the phone lacks. Both
	 * connect paths use this result to decide whether to try a parameter download.
	 */
	private boolean checkNetState() {
		boolean result = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = wifiNetInfo.getState() == NetworkInfo.State.CONNECTED;
		Log.d(tag, "wifi是否连接：" + isWifiConnected);

		NetworkInfo gprsNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isGprsConnected = gprsNetInfo != null
				&& gprsNetInfo.getState() == NetworkInfo.State.CONNECTED;
		Log.d(tag, "gprs是否连接：" + isGprsConnected);

		if (isWifiConnected || isGprsConnected) {
			result = true;
		}

		return result;
	}

	/**
	 * Resolves the MAC to a device, tries to make per-model parameters available, then connects.
	 * The connect attempt runs whether or not parameters were found, so a failed download or a
	 * missing network only changes which parameters the channel has. It returns the channel's
	 * connect result, or false for an empty address or an unknown device.
	 */
	private boolean connectBTDevice(String deviceAddress) {
		boolean result = false;

		// A null or empty address returns false without touching the adapter.
		if (null == deviceAddress || 0 == deviceAddress.length()) {
			return result;
		}

		BluetoothDevice btDev = BlueToothConfig.mBluetoothAdapter
				.getRemoteDevice(deviceAddress);
		if (null == btDev) {
			Log.d(tag, "无法找到MAC对应的设备");

		} else {
			BlueToothManage blueToothManage = (BlueToothManage) deviceApi
					.getDelegate();

			// When pn is null or blank, the whole parameter step is skipped and the code goes
			// straight to connecting.
			String pn = ADIPlugin.getBtPnFromMac(deviceAddress, mContext);
			Log.d(tag, "get pn from Mac:" + pn);

			if (null != pn && pn.trim().length() > 0) {
				// Product names containing CSR skip parameter handling. Other names use the local
				// copy when checkBTParamsExistingState finds one, and otherwise try the network.
				if (pn.contains("CSR") == true) {
					Log.d(tag, "pn contains CSR or pn is null. Connect btdevice immediately!");

				} else {
					if (blueToothManage.checkBTParamsExistingState(pn) == true) {
						Log.d(tag, "There are btparams on SD card. Connect btdevice immediately!");
						// pn is bound to the channel only once parameters are known to exist
						// locally.
						ADIPlugin.setAdiBtPN(deviceApi, pn);

					} else {
						Log.d(tag, "There are not btparams on SD card. Get them from net!");

						if (true== checkNetState()) {
							String netBtParamPath = ADIPlugin.paramsDownlaod(
									"2",
									"http://203.0.113.10:5001/DeviceConfigsServer/queryParam");
							Log.d(tag, "bt param from net: " + netBtParamPath);

							// When paramsDownlaod yields a path, the file is imported first and pn
							// is bound afterwards, in the same order as the local-copy branch.
							if (!("".equals(netBtParamPath))) {
								Log.d(tag, "There is bt param on net.");
								blueToothManage.downloadNetParams(netBtParamPath);
								ADIPlugin.setAdiBtPN(deviceApi, pn);
							}

						} else {
							Log.d(tag, "no internet avaliable currently!");
						}
					}
				}
			}

			// Reached on every path with a resolved device, including when no parameters could be
			// obtained.
			result = deviceApi.connect(btDev);

			if (result == true) {
				Log.d(tag, "蓝牙连接成功");

			} else {
				Log.d(tag, "蓝牙连接失败");
			}
		}

		return result;
	}
	   
    /**
     * Registering a null receiver for the sticky ACTION_HEADSET_PLUG broadcast returns the last
     * plug event without keeping a registration. Both the "state" and "microphone" extras must
     * equal 1, so headphones without a microphone count as absent. With no sticky intent yet, both
     * values stay 0 and the result is false.
     */
    private boolean isAudioWireHeadsetOn() {
    	boolean result = false;

    	if (mContext != null) {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(Intent.ACTION_HEADSET_PLUG);
    		Intent intent = mContext.registerReceiver(null, filter);
    		
    		int headSetstate = 0;
    		int hasMicrophone = 0;
    		if (intent != null) {
    			headSetstate = intent.getExtras().getInt("state");
    			hasMicrophone = intent.getExtras().getInt("microphone");
    		}
    		
    		if ((hasMicrophone == 1) && (headSetstate == 1)) {
    			result = true;
    		}
   	    }
    	
    	return result;
    }
    
    /**
     * All failures use the one action INTENT_ERROR. The extra's name identifies the failed
     * operation, so a listener must read the key to learn which call failed. The value is two
     * status bytes in hex, "interaction timeout" or "execute error".
     */
    private void sendBroadCast(String name,String value)
	{
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(name, value);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Builds the payload as an optional random number followed by the source bytes and sends it
	 * under the CALCULATEMAC template, with mode in header byte 3. It splits the hex reply into
	 * resultMac (first 16 characters) and generalRandom (the rest). It returns null on validation
	 * failure, device error, timeout or exception, and only the device and exception cases are
	 * broadcast.
	 */
	@Override
	public HashMap<String, String> calculateMac(Object input, byte mode,
			Object... input2) {
		HashMap<String, String> result = null;
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection detected，unable to get mac");
				return result;
			}

			HashMap<String, String> resultMap = new HashMap<String, String>();
			byte[] data = null;
			if (input == null) {
				Log.e(tag, "Operation fail:input cann't be null");
				return result;

			} else if (input instanceof String) {
				// A hex string needs a non-zero, even trimmed length, two characters per byte. For
				// example, "A1B2" becomes two bytes.
				if (((String) input).trim().length() == 0
						|| ((String) input).trim().length() % 2 != 0) {
					Log.e(tag, "Operation fail:length error");
				} else {
					data = GPMethods.str2bytes((String) input);
				}

			} else if (input instanceof byte[]) {
				data = (byte[]) input;
			} else {
				Log.e(tag,
						"Operation Fail:only string or byte[] is supposed to be used to calculate mac");
				return result;
			}

			StringBuffer randAndSrcData = new StringBuffer();
			// When DeviceSettings.getRandomNumberLength() is N > 0, input2[0] must be a hex string
			// of exactly 2N characters or a byte[] of exactly N bytes. Omitting input2 is then an
			// error. When N is 0, input2 is ignored. With N = 4, "0A0B0C0D" passes and "0A0B0C"
			// fails.
			if (input2 != null && input2.length > 0) {
				String randomStr = null;
				if (DeviceSettings.getRandomNumberLength() > 0) {
					if (input2[0] instanceof String) {
						randomStr = (String) input2[0];
						if (randomStr.trim().length() % 2 != 0) {
							Log.d(tag,
									"input invalid:input random number length error.");
							return result;
						}
						if (randomStr.trim().length() != DeviceSettings.getRandomNumberLength() * 2) {
							Log.d(tag,
									"input invalid:input random number length not consistent with cmd format");
							return result;
						}

						randAndSrcData.append(randomStr);
					} else if (input2[0] instanceof byte[]) {
						byte[] randomByte = (byte[]) input2[0];
						if (randomByte.length != DeviceSettings.getRandomNumberLength()) {
							Log.d(tag,
									"input invalid:input random number length not consistent with cmd format");
							return result;
						}
						randAndSrcData.append(GPMethods
								.bytesToHexString(randomByte));
					} else {
						Log.d(tag,
								"input random number formate error,only String and byte[] is permitted.");
						return result;
					}

					Log.d(tag, "detect valid random number input.");
				}
			} else {
				if (DeviceSettings.getRandomNumberLength() > 0) {
					Log.d(tag, "no random number input detected.");
					return result;
				}
			}

			// Random and data are joined as hex and parsed again, so the random number prefixes
			// the payload. Random 0A0B with data 1122 gives the bytes 0A 0B 11 22.
			if (randAndSrcData.length() > 0) {
				randAndSrcData.append(GPMethods.bytesToHexString(data));
				data = GPMethods.str2bytes(randAndSrcData.toString());
			}
			if (null != data) {
				Log.i(tag, "prepare to calculate mac");
				System.out.println("srcData:" + GPMethods.bytesToHexString(data));
			}

			byte[] cmd = null;
			// Data under 256 bytes gets a one-byte length in header byte 4, for n + 5 bytes in
			// all. From 256 bytes on, a two-byte big-endian length goes at positions 5 and 6, for
			// n + 7 bytes. For 300 bytes, cmd[5] = 1 and cmd[6] = 44, and the command is 307 bytes
			// long. In the long form, header byte 4 keeps the template's value.
			int packDataLen = data.length < 256 ? data.length + 5
					: data.length + 7;
			cmd = new byte[packDataLen];

			byte[] headCmd = GPMethods.str2bytes(cmdProvider
					.getCommand("CALCULATEMAC"));
			// Only mode 0x00 and 0x80 are accepted, since (byte) -128 is 0x80. The check runs
			// before anything is sent, so a rejected mode never reaches the device.
			if (mode != 0
					&& mode != (byte) -128) {
				Log.w(tag,
						"Operation fail:command P2 input error,the mode to calculate mac is not supported currently");
				return result;
			}
			headCmd[3] = mode;
			if (data.length < 256) {
				headCmd[4] = (byte) data.length;
			}

			System.arraycopy(headCmd, 0, cmd, 0, 5);

			if (data.length < 256) {
				System.arraycopy(data, 0, cmd, 5, data.length);
			} else {
				cmd[5] = (byte) (data.length / 256);
				cmd[6] = (byte) (data.length % 256);
				System.arraycopy(data, 0, cmd, 7, data.length);
			}

			byte[] resp = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] answer = new byte[len];
				System.arraycopy(resp, 0, answer, 0, len);
				// Success needs the last two reply bytes to be 90 00. Everything before them is
				// the payload.
				if (answer[len - 2] == (byte) 0x90
						&& answer[len - 1] == (byte) 0x00) {
					// Asking for len - 2 bytes leaves the status bytes out of the hex.
					String answerHex = Utils.bytesToHexString(answer, len - 2);
					String macAndGeneralRandom[] = new String[2];
					// A 12-byte payload gives 24 hex characters: resultMac takes the first 16 and
					// generalRandom the remaining 8. A payload under 8 bytes gives empty strings
					// for both keys, not null.
					if (answerHex.length() >= 16) {
						macAndGeneralRandom[0] = answerHex.substring(0, 16);// 8 bytes

						if (answerHex.length() > 16) {
							macAndGeneralRandom[1] = answerHex.substring(16);
						} else {
							macAndGeneralRandom[1] = "";
						}
					} else {
						macAndGeneralRandom[0] = "";
						macAndGeneralRandom[1] = "";
					}
					
					resultMap.put("resultMac", macAndGeneralRandom[0]);
					resultMap.put("generalRandom", macAndGeneralRandom[1]);
					result = resultMap;
				} else {
					byte[] errCode = new byte[2];
					errCode[0] = answer[answer.length - 2];
					errCode[1] = answer[answer.length - 1];

					sendBroadCast("ERROR_CALCULATEMAC",
							GPMethods.bytesToHexString(errCode));
				}
			} else {
				sendBroadCast("ERROR_CALCULATEMAC",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to calculate mac");
			e.printStackTrace();

			sendBroadCast("ERROR_CALCULATEMAC", "execute error");
		}
		return result;
	}
	

	/**
	 * Passes straight to the channel. No connection check or state change happens here.
	 */
	public boolean cancel() {
		return deviceApi.cancel();
	}
	
	/**
	 * Dispatches on the deviceType stored by initDevice. A USB_DEVICE type falls to the "device
	 * type error" branch. On the audio path, a fail.xml marker in the app's files directory
	 * records an earlier failure. While it exists, calls with connected_audio_toast false return
	 * false at once, and calls with true ask the user through a "Dialog" broadcast first.
	 */
	public boolean connectDevice(String devAddress, boolean connected_audio_toast) {
		boolean result = false;

		if (deviceType == null) {
			System.out.println("未成功初始化设备");
			return result;
		}

		if (deviceType == TYDeviceType.BT_DEVICE) {

			try {
				if (deviceApi == null) {
					Log.e(tag, "SDK未初始化");
					return result;

				} else if (devAddress == null || devAddress.length() == 0) {
					Log.e(tag, "传入的参数设备MAC不正确");
					return result;

				} else {
					result = connectBTDevice(devAddress);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(tag, "蓝牙连接出现异常");
			}

		} else if (deviceType == TYDeviceType.AUDIO_DEVICE) {
			try {
				AudioManager audioManager = (AudioManager) deviceApi.getDelegate();

				String devMode = Build.MODEL;
				Log.e(tag, devMode);
				
				// The marker survives restarts because it lives in the app's private files
				// directory. Only a confirmed dialog deletes it.
				File failFile = new File(mContext.getApplicationContext()
						.getFilesDir().getAbsolutePath() + "/fail.xml");
				if (failFile.exists()) {
					if (connected_audio_toast == false) {
						Log.d(tag, "检测到上次连接失败，不再进行连接尝试");
						return result;

					} else {
						Log.d(tag, "检测到上次连接失败，弹出提示框");
						ADIPlugin.broadCast(mContext);
						Intent intent = new Intent("Dialog");
						mContext.sendBroadcast(intent);

						// 基于广播的异步，用循环对应一下
						while (!ADIPlugin.isChanged) {
							// Polls every 10 ms until the dialog handler sets ADIPlugin.isChanged.
							// The calling thread stays blocked for the whole wait, with no
							// timeout.
							Thread.sleep(10);
						}

						// isChanged is reset so that the next dialog wait starts fresh.
						// ADIPlugin.flag carries the user's choice.
						ADIPlugin.isChanged = false;
						if (ADIPlugin.flag == false) {
							Log.d(tag, "choose cancel");
							return result;

						} else {
							if (ADIPlugin.flag == true) {
								Log.d(tag, "choose confirm");

								// Confirm deletes the marker, clears flag and recurses with
								// connected_audio_toast true. The marker is now gone, so the inner
								// call runs the parameter and autofit path. This outer call then
								// reads the audioConnected value set by the inner call to form its
								// own result.
								failFile.delete();
								ADIPlugin.flag = false;
								connectDevice(devAddress, true);
							}
						}
						
					}

				} else {
					// Lookup, download filter and autofit all use the same fixed key. A downloaded
					// path is imported only when it contains that key, and a failed import is just
					// logged before the connection is tried anyway.
					if (audioManager.checkAudioParamsExistingState("D20063240") == true) {
						Log.d(tag, "本地有参数");
					} else {
						Log.d(tag, "本地无参数");

						if (true == checkNetState()) {
							Log.d(tag, "准备从网络获取参数");

							String netParamsPath = ADIPlugin
									.paramsDownlaod("1",
											"http://203.0.113.10:5001/DeviceConfigsServer/queryParam");
							if ((netParamsPath != null)
									&& (netParamsPath.contains("D20063240") == true)) {
								Log.d(tag, "网络下载参数成功,准备更新到本地");

								boolean updateStatus = audioManager
										.downloadNetParams(netParamsPath);

								Log.d(tag, "音频参数设置给ADI是否成功："
										+ updateStatus);
							} else {
								Log.d(tag, "网络上未找到参数");
							}
						}
					}
			
					Log.d(tag, "准备进行音频连接");
					
					// Audio resources are initialised before audioAutoFit, and the autofit result
					// becomes the shared audioConnected flag.
					audioManager.initAudioResource();					
					audioConnected = audioManager.audioAutoFit("D20063240");
				}
				
				// A failure writes the marker, so later calls stop retrying silently, and starts a
				// PhoneInfoUploadThread with this instance. The cancel and silent-skip paths
				// return earlier and never reach this point.
				if (audioConnected == false) {
					failFile.createNewFile();
					
					Log.d(tag, "连接失败");
					PhoneInfoUploadThread uploadThread = new PhoneInfoUploadThread(this);
					uploadThread.start();
				}
				
				if (audioConnected == true) {
					Log.d(tag, "音频连接成功");
					result = true;
				} else {			
					Log.d(tag, "音频连接失败");
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(tag, "音频连接出现异常");
			}
		} else {
			Log.d(tag, "device type error.");
		}

		return result;

	}
	
	/**
	 * Returns true when nothing is connected. For Bluetooth, DISCONN_DEVICE is sent first, while
	 * the link is still up, and its reply is ignored. Then the channel is closed. audioConnected
	 * is cleared only when disConnect succeeds.
	 */
	public boolean disconnectDevice() {
		boolean res = false;

		if (!isDeviceConnected()) {
			System.out.println("当前无设备连接，无需断开");
			res = true;
		} else {
			if (deviceType == TYDeviceType.BT_DEVICE) {
				// 发送断开连接指令
				byte[] resp = new byte[300];
				byte[] cmd = GPMethods
						.str2bytes(cmdProvider.getCommand("DISCONN_DEVICE"));
				deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			}
			res = deviceApi.disConnect();
			
			if (res == true) {
				audioConnected = false;
			}
		}

		return res;
	}
	
	/**
	 * A fixed string. It does not query the device.
	 */
	public String getAPIVersion() {
		return "V1.00.00.R3643";
	}
	
	/**
	 * Returns the reply payload as hex, without the status bytes. On timeout, device error or
	 * exception it broadcasts under ERROR_QUERYBATCHFLOWNUM and returns null.
	 */
	@Override
	public String getBatchFlowNum() {
		String result = null;

		if (!isDeviceConnected()) {
			Log.d(tag, "no connection detected，unable to get batch and flow number");
			return result;
		}
		try {

			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_BATCHNUM_FLOWNUM"));
			Log.i(tag, "prepare to get batch and flow number");
			byte[] resp = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
					result = Utils.bytesToHexString(data, len - 2);
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_QUERYBATCHFLOWNUM",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_QUERYBATCHFLOWNUM",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to get batch and flow number");
			e.printStackTrace();
			sendBroadCast("ERROR_QUERYBATCHFLOWNUM", "execute error");
		}
		return result;
	}
	
	/**
	 * Returns the payload hex of the QUERY_DEVICECSN reply. On every failure path it returns null
	 * after broadcasting ERROR_GETCSN.
	 */
	@Override
	public String getDeviceCSN() {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection detected，unable to get device CSN");
				return null;
			}
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_DEVICECSN"));
			Log.i(tag, "prepare to get device CSN");
			byte[] resp = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
					String csn = Utils.bytesToHexString(data, len - 2);
		
					return csn;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_GETCSN",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_GETCSN",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to get device CSN");
			e.printStackTrace();
			sendBroadCast("ERROR_GETCSN", "execute error");
		}
		return null;
	}
	
	/**
	 * The payload is read as TLV with tag "06", and only the first decoded element's value is
	 * returned as hex.
	 */
	@Override
	public String getDeviceSN() {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection detected，unable to get device SN");
				return null;
			}
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_DEVICESN"));
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to get device SN");
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
					String originalSnTlv = Utils.bytesToHexString(data, len - 2);
					
					// The payload passes bytes to hex and back before decoding. If decode yields
					// no element, tlvInfos[0] throws and the catch path broadcasts "execute error"
					// and returns null.
					TlvDecoder tlvDecoder = new TlvDecoder(new String[] { "06" });
					TlvInfo[] tlvInfos = tlvDecoder.decode(GPMethods.str2bytes(originalSnTlv));
					String sn = GPMethods.bytesToHexString(tlvInfos[0].getValue());		
					
					return sn;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_GETSN",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_GETSN",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to get device SN");
			e.printStackTrace();
			sendBroadCast("ERROR_GETSN", "execute error");
		}
		return null;
	}
	
	/**
	 * Distinguishes an empty success from failure: a blank payload returns "", and any failure
	 * returns null.
	 */
	@Override
	public String getDeviceSubApplicationParams() {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to get device sub application params");
				return null;
			}
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_DEVICESUBAPPPARAMS"));
			Log.i(tag, "prepare to get device sub application params");
			byte[] resp = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
					String params = Utils.bytesToHexString(data, len - 2);
					if (params != null && params.trim().length() != 0) {
						return params;
					} else {
						return "";
					}
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_QUERYSUBAPPPARAMS",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_QUERYSUBAPPPARAMS",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag,
					"error occurs trying to get device sub application params");
			e.printStackTrace();
			sendBroadCast("ERROR_QUERYSUBAPPPARAMS",
					"execute error");
		}
		return null;
	}
	
	/**
	 * Stays null before initDevice succeeds and after unInitDevice.
	 */
	public TYDeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * The payload hex is turned back into text by hexStr2Str. The first 15 characters become
	 * merchantNum and the rest terminalNum. A 23-character reply, the length updateMerTerNum
	 * sends, splits into 15 and 8. A reply under 15 characters makes substring throw, which ends
	 * in "execute error" and null.
	 */
	@Override
	public HashMap<String, String> getMerTerNum() {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected, unable to fetch merchant number and terminal number");
				return null;
			}
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_MERNUM_TERNUM"));
			Log.i(tag, "prepare to get merchant number and terminal number");
			byte[] resp = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
					String retData = GPMethods.hexStr2Str(Utils.bytesToHexString(
							data, len - 2));
					HashMap<String, String> mMerTermNum = new HashMap<String, String>();
					String merNum = retData.substring(0, 15);
					String termNum = retData.substring(15);					
					mMerTermNum.put("merchantNum", merNum);
					mMerTermNum.put("terminalNum", termNum);

					return mMerTermNum;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_GETMERTERNUM",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_GETMERTERNUM",
						"interaction timeout");
			}

		} catch (Exception e) {
			Log.e(tag,
					"error occurs trying to get merchant number and terminal number");
			e.printStackTrace();
			sendBroadCast("ERROR_GETMERTERNUM", "execute error");
		}
		return null;
	}

		
	/**
	 * flag overwrites header byte 2 of the QUERY_USERDEFINEDINFO template, the same position
	 * updateUserDefinedInfo patches. The method returns the payload hex or null.
	 */
	@Override
	public String getUserDefinedInfo(byte flag) {
		String result = null;

		if (!isDeviceConnected()) {
			Log.d(tag, "no connection detected，unable to query user defined information");
			return result;
		}
		try {
			byte[] cmd = null;
			cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_USERDEFINEDINFO"));
			cmd[2] = flag;

			Log.i(tag, "prepare to query user defined information");
			byte[] resp = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
					result = Utils.bytesToHexString(data, len - 2);
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_QUERYUSERDEFINEDINFO",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_QUERYUSERDEFINEDINFO",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to update user defined info");
			e.printStackTrace();
			sendBroadCast("ERROR_QUERYUSERDEFINEDINFO",
					"execute error");
		}
		return result;

	}
	
	/**
	 * Passes a device name plus extra arguments to deviceApi.init. deviceType is stored only when
	 * init returns true, so a failed init leaves connectDevice and every command method refused.
	 * For Bluetooth, discovery is cancelled and the ACTION_FOUND receiver is registered whether or
	 * not init succeeded.
	 */
	public boolean initDevice(TYDeviceType devType) {
		boolean blnRes = false;

		if (devType == TYDeviceType.AUDIO_DEVICE) {
			System.out.println("准备初始化音频设备");
			blnRes = deviceApi.init(mContext,
					new Object[] { "AudioDevice" });

		} else if (devType == TYDeviceType.BT_DEVICE) {
			System.out.println("准备初始化蓝牙设备");
			blnRes = deviceApi.init(mContext,
					new Object[] { "BlueToothDevice", null, null, 0, 0,"cancelDiscovery" });
			BlueToothConfig.cancelDiscovery();
			// 注册设备搜索接收器
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			btReceiver = new DeviceFoundReceiver(this);
			mContext.getApplicationContext().registerReceiver(btReceiver,
					filter);

		} else if (devType == TYDeviceType.USB_DEVICE) {
			System.out.println("准备初始化USB设备");
			blnRes = deviceApi.init(mContext,
					new Object[] { "USBDevice" });

		}
		if (!blnRes) {
			System.out.println("设备初始化失败");
		} else {
			System.out.println("设备初始化成功");
			// 内部记录设置的设备类型
			deviceType = devType;
		}
		return blnRes;
	}
	
	/**
	 * Bluetooth needs both static link flags to be true. Audio needs audioConnected plus a plugged
	 * headset with a microphone, so unplugging the headset makes every command method refuse. Any
	 * other type, or a null type, gives false, so USB_DEVICE never passes the gate.
	 */
	public boolean isDeviceConnected() {
		boolean isConnected = false;

		if (deviceType != null) {
			if (deviceType == TYDeviceType.BT_DEVICE) {
				if ((true == BlueToothConfig.BT_CONN_STATE)
						&& (true == BlueToothUtil.ACL_BT_CONN_STATE)) {
					isConnected = true;
				}
			} else if (deviceType == TYDeviceType.AUDIO_DEVICE) {
				if ((true == audioConnected) && (true == isAudioWireHeadsetOn())) {
					isConnected = true;
				}
			}
		}
		return isConnected;
	}

	/**
	 * Success needs a payload of at least one byte, which means a reply of at least three bytes. A
	 * first byte of 00 means updated. A reply of 00 90 00 gives true, and 01 90 00 or a bare 90 00
	 * gives false.
	 */
	@Override
	public boolean queryMainKeyUpdated() {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to query key updated state");
				return false;
			}
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_MAINKEY_UPDATED"));
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to query main key updated state");
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte data[] = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[data.length - 2] == (byte) 0x90
						&& data[data.length - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");

					if (data.length >= 3) {
						if (data[0] == (byte) 0x00) {
							Log.i(tag, "Main Key is updated.");
							return true;
						} else {
							Log.i(tag, "Main key hasn't been updated yet");
						}
					}

				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_QUERYMKEYSTATUS",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_QUERYMKEYSTATUS",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to query main key updated status");
			e.printStackTrace();
			sendBroadCast("ERROR_QUERYMKEYSTATUS", "execute error");
		}
		return false;
	}
	
	/**
	 * Returns the first payload byte as a Java signed byte, so values above 127 come out negative.
	 * Failures also return 0, which cannot be told apart from a reported 0.
	 */
	@Override
	public int queryPower() {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection detected，unable to query device power left");
				return 0;
			}
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_POWER"));
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to query device power");
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte data[] = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[data.length - 2] == (byte) 0x90
						&& data[data.length - 1] == (byte) 0x00) {
					int power = data[0];

					return power;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_QUERYPOWER",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_QUERYPOWER",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to get device power");
			e.printStackTrace();
			sendBroadCast("ERROR_QUERYPOWER", "execute error");
		}
		return 0;
	}

	/**
	 * The first three payload bytes are the TDK, PIK and MAK flags, each updated when 00. The
	 * length thresholds 3, 4 and 5 guard each byte, counting the status bytes. A reply of 00 01 00
	 * 90 00 gives {true, false, true}, and a short reply leaves the missing flags false.
	 */
	@Override
	public boolean[] queryWorkKeysUpdated() {
		boolean tdkState = false;
		boolean pikState = false;
		boolean makState = false;
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to query key updated state");
				return new boolean[] { false, false, false };
			}
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("QUERY_WORKKEYS_UPDATED"));
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to query work keys updated state");
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte data[] = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[data.length - 2] == (byte) 0x90
						&& data[data.length - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");

					if (data.length >= 3) {
						if (data[0] == (byte) 0x00) {
							Log.i(tag, "TDK is updated.");
							tdkState = true;
						} else {
							Log.i(tag, "TDK hasn't been updated yet");
						}
					}

					if (data.length >= 4) {
						if (data[1] == (byte) 0x00) {
							Log.i(tag, "PIK is updated.");
							pikState = true;
						} else {
							Log.i(tag, "PIK hasn't been updated yet");
						}
					}

					if (data.length >= 5) {
						if (data[2] == (byte) 0x00) {
							Log.i(tag, "MAK is updated.");
							makState = true;
						} else {
							Log.i(tag, "MAK hasn't been updated yet");
						}
					}

				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_QUERYWORKKEYSTATUS",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_QUERYWORKKEYSTATUS",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to query work keys updated status");
			e.printStackTrace();
			sendBroadCast("ERROR_QUERYWORKKEYSTATUS",
					"execute error");
		}
		return new boolean[] { tdkState, pikState, makState };
	}
	
	/**
	 * timeout is in milliseconds of elapsedRealtime. The calling thread busy-waits the whole
	 * window before cancelling discovery and returning the list. A negative timeout returns null.
	 * A timeout of 0 still starts and stops discovery once.
	 */
	public ArrayList<BluetoothDevice> scanDevice(int timeout) {
		ArrayList<BluetoothDevice> result = null;
		if (timeout < 0) {
			System.out.println("蓝牙扫描的时间设置不对");
			return result;
		}
		// 启用蓝牙设备搜索
		scanedDevices = new ArrayList<BluetoothDevice>();
		scanedDevices.clear();
		btAdapter.startDiscovery();
		long start = SystemClock.elapsedRealtime();
		while (SystemClock.elapsedRealtime() - start <= timeout) {
		}
		btAdapter.cancelDiscovery();
		System.out.println("扫描时间结束，停止扫描");
		return scanedDevices;
	}

	/**
	 * Colons are removed and exactly 12 hex characters must remain. "AA:BB:CC:DD:EE:FF" becomes
	 * "AABBCCDDEEFF" and then six bytes.
	 */
	@Override
	public boolean setDeviceMAC(String mac) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to change device mac");
				return false;
			}
			if (mac == null) {
				Log.e(tag, "Failed:device mac cann't be set to null");
				return false;
			}
			mac = mac.replace(":", "");
			if (mac.trim().length() != 12) {
				Log.e(tag, "Failed:device mac length error.");
				return false;
			}
			byte[] initCmd = GPMethods.str2bytes(cmdProvider
					.getCommand("SET_DEVICEMAC"));
			byte[] macValue = GPMethods.str2bytes(mac);

			// The command is a fixed 11 bytes: the first five template bytes unchanged, including
			// byte 4, followed by the six MAC bytes.
			byte[] cmd = new byte[11];
			System.arraycopy(initCmd, 0, cmd, 0, 5);
			System.arraycopy(macValue, 0, cmd, 5, 6);
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to set device mac");
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);

			if (len > 0) {
				byte data[] = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);

				if (data[data.length - 2] == (byte) 0x90
						&& data[data.length - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_SETDEVICEMAC",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_SETDEVICEMAC",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to set device mac");
			e.printStackTrace();
			sendBroadCast("ERROR_SETDEVICEMAC", "execute error");
		}
		return false;
	}
	
	/**
	 * The name is encoded with the platform default charset, and its byte count goes into header
	 * byte 4. That byte holds the count modulo 256, so a 300-byte name writes 44. The whole
	 * template is kept and the name bytes are appended after it.
	 */
	@Override
	public boolean setDeviceName(String deviceName) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to change device name");
				return false;
			}
			if (deviceName == null || deviceName.trim().length() == 0) {
				Log.d(tag, "Failed:device name cann't be set to null");
				return false;
			}

			byte[] initCmd = GPMethods.str2bytes(cmdProvider
					.getCommand("SET_DEVICENAME"));
			byte[] nameValue = deviceName.getBytes();
			initCmd[4] = (byte) nameValue.length;
			byte[] cmd = new byte[initCmd.length + nameValue.length];
			System.arraycopy(initCmd, 0, cmd, 0, initCmd.length);
			System.arraycopy(nameValue, 0, cmd, initCmd.length,
					nameValue.length);
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to set device name");
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte data[] = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[data.length - 2] == (byte) 0x90
						&& data[data.length - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_SETDEVICENAME",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_SETDEVICENAME",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to set device name");
			e.printStackTrace();
			sendBroadCast("ERROR_SETDEVICENAME", "execute error");
		}
		return false;
	}

	/**
	 * Needs exactly 28 characters, or 14 bytes, with "91" at characters 4 and 5. For example,
	 * "ABCD91" followed by 22 more hex characters makes the third byte 0x91. The command is a
	 * fixed 19 bytes: the five template header bytes and then the 14 data bytes.
	 */
	@Override
	public boolean tradeResponse(String tradeRandon) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to get trade response result");
				return false;
			}
			if (tradeRandon == null) {
				Log.e(tag, "Operation fail:input data is not supposed to be null");
				return false;
			}
			if (tradeRandon.trim().length() != 28) {
				Log.e(tag, "Operation fail:input data length error.");
				return false;
			}
			if (!tradeRandon.substring(4).startsWith("91")) {
				Log.e(tag,
						"Operation fail:authentication data is not started with 91.");
				return false;
			}

			byte[] cmd = new byte[5 + 14];
			byte[] initBytes = GPMethods.str2bytes(cmdProvider
					.getCommand("TRADE_RESPONSE"));
			System.arraycopy(initBytes, 0, cmd, 0, 5);
			System.arraycopy(GPMethods.str2bytes(tradeRandon), 0, cmd, 5, 14);

			Log.i(tag, "prepare to get trade response result");
			byte[] resp = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90 && data[len - 1] == (byte) 0x00) {
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_TRADERESPONSE",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				sendBroadCast("ERROR_TRADERESPONSE",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to involke tradeResponse");
			e.printStackTrace();
			sendBroadCast("ERROR_TRADERESPONSE", "execute error");
		}
		return false;
	}
	
	/**
	 * Raw passthrough to the channel with caller-chosen buffers and timeout. Unlike the named
	 * operations, it does not check isDeviceConnected.
	 */
	public int transcommand(byte[] cmd,int len,byte[] rsp,int timeout){
		return deviceApi.transCommand(cmd, len, rsp, timeout);
	}
	
	/**
	 * Always returns true. For Bluetooth it unregisters the discovery receiver. It neither
	 * disconnects nor clears audioConnected, so disconnectDevice should be called first to close
	 * an open link.
	 */
	public boolean unInitDevice() {
		boolean result = false;

		if (deviceType == null) {
			System.out.println("SDK未初始化，无需释放资源");
			result = true;
			return result;

		} else if (deviceType == TYDeviceType.BT_DEVICE) {
			if (null != btReceiver) {
				mContext.getApplicationContext().unregisterReceiver(btReceiver);
				btReceiver = null;
			}

		}
		deviceType = null;
		result = true;
		return result;
	}
	
	/**
	 * Accepts a hex string of non-zero even length or a byte[] of any length, and writes its
	 * length into header byte 4. A null AID leaves aid null, so aid.length throws and the catch
	 * broadcasts "execute error".
	 */
	@Override
	public boolean updateAID(Object AID) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection detected，unable to update AID");
				return false;
			}
			byte[] aid = null;
			if (AID == null) {
				Log.e(tag, "Operation AID cann't be null");
			} else if (AID instanceof String) {
				String newAID = (String) AID;
				if (newAID.trim().length() == 0) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				if (newAID.trim().length() % 2 != 0) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				aid = GPMethods.str2bytes(newAID);
			} else if (AID instanceof byte[]) {
				aid = (byte[]) AID;
			} else {
				Log.e(tag, "Operation AID is limmited to string or byte[]");
				return false;
			}

			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_AID"));
			cmd[4] = (byte) aid.length;
			byte[] data = new byte[cmd.length + aid.length];
			System.arraycopy(cmd, 0, data, 0, cmd.length);
			System.arraycopy(aid, 0, data, cmd.length, aid.length);
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to update AID");
			int len = deviceApi.transCommand(data, data.length, resp, 3000);
			if (len > 0) {
				byte result[] = new byte[len];
				System.arraycopy(resp, 0, result, 0, len);
				if (result[len - 2] == (byte) 0x90
						&& result[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = result[result.length - 2];
					op_status[1] = result[result.length - 1];
					sendBroadCast("ERROR_UPDATEAID",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATEAID",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to update AID");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATEAID", "execute error");
		}
		return false;
	}

	
	/**
	 * value must be exactly 12 characters after trimming, which is six bytes of hex. The byte
	 * count goes into header byte 4 before the bytes are appended to the template.
	 */
	@Override
	public boolean updateBatchFlowNum(String value) {
		boolean result = false;

		if (!isDeviceConnected()) {
			Log.d(tag, "no connection detected，unable to update batch and flow number");
			return result;
		}
		if (value == null || value.trim().length() != 12) {
			Log.d(tag, "input param length error");
			return result;
		}
		try {
			byte[] headBytes = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_BATCHFLOWNUM"));
			byte[] valueBytes = GPMethods.str2bytes(value);
			headBytes[4] = (byte) valueBytes.length;

			byte[] data = new byte[headBytes.length + valueBytes.length];
			System.arraycopy(headBytes, 0, data, 0, headBytes.length);
			System.arraycopy(valueBytes, 0, data, headBytes.length,
					valueBytes.length);

			byte[] resp = new byte[300];
			Log.i(tag, "prepare to set batch and flow number");
			int len = deviceApi.transCommand(data, data.length, resp, 3000);
			if (len > 0) {
				byte[] retValue = new byte[len];
				System.arraycopy(resp, 0, retValue, 0, len);
				if (retValue[len - 2] == (byte) 0x90
						&& retValue[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = retValue[retValue.length - 2];
					op_status[1] = retValue[retValue.length - 1];
					sendBroadCast("ERROR_UPDATEBATCHFLOWNUM",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATEBATCHFLOWNUM",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to update batch and flow number");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATEBATCHFLOWNUM",
					"execute error");
		}
		return result;
	}

	
	/**
	 * Exactly 97 bytes are required, as a byte[] or as 194 hex characters. Null falls through, and
	 * param.length then throws into the "execute error" path.
	 */
	@Override
	public boolean updateDeviceSubApplicationParams(Object params) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to update device subapplication parameters");
				return false;
			}
			byte[] param = null;
			if (params == null) {
				Log.e(tag, "Operation fail:input cann't be null");
			} else if (params instanceof String) {
				String data = (String) params;
				if (data.trim().length() != 194) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				param = GPMethods.str2bytes(data);

			} else if (params instanceof byte[]) {
				byte[] data = (byte[]) params;
				if (data.length != 97) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				param = (byte[]) params;
			} else {
				Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
				return false;
			}

			Log.i(tag, "prepare to update subapplication parameters");
			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_DEVICESUBAPPPARAMS"));
			cmd[4] = (byte) param.length;
			byte[] data = new byte[cmd.length + param.length];
			System.arraycopy(cmd, 0, data, 0, cmd.length);
			System.arraycopy(param, 0, data, cmd.length, param.length);
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to update subapplication parameters");
			int len = deviceApi.transCommand(data, data.length, resp, 3000);
			if (len > 0) {
				byte result[] = new byte[len];
				System.arraycopy(resp, 0, result, 0, len);
				if (result[len - 2] == (byte) 0x90
						&& result[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = result[result.length - 2];
					op_status[1] = result[result.length - 1];
					sendBroadCast("ERROR_UPDATESUBAPPPARAMS",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATESUBAPPPARAMS",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag,
					"error occurs trying to update subapplication parameters");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATESUBAPPPARAMS",
					"execute error");
		}
		return false;
	}

	/**
	 * Exactly 20 bytes are required, as a byte[] or as 40 hex characters. Header byte 4 receives
	 * 20 before the key is appended.
	 */
	@Override
	public boolean updateMainKey(Object MK6) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to update device main key");
				return false;
			}
			byte[] MK6BCD = null;
			if (MK6 == null) {
				Log.e(tag, "Operation fail:input cann't be null");
			} else if (MK6 instanceof String) {
				String data = (String) MK6;
				if (data.trim().length() != 40) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				MK6BCD = GPMethods.str2bytes(data);

			} else if (MK6 instanceof byte[]) {
				byte[] data = (byte[]) MK6;
				if (data.length != 20) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				MK6BCD = (byte[]) MK6;
			} else {
				Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
				return false;
			}

			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_MAINKEY"));
			cmd[4] = (byte) MK6BCD.length;
			byte[] data = new byte[cmd.length + MK6BCD.length];
			System.arraycopy(cmd, 0, data, 0, cmd.length);
			System.arraycopy(MK6BCD, 0, data, cmd.length, MK6BCD.length);
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to update main key");
			int len = deviceApi.transCommand(data, data.length, resp, 3000);
			if (len > 0) {
				byte result[] = new byte[len];
				System.arraycopy(resp, 0, result, 0, len);
				if (result[len - 2] == (byte) 0x90
						&& result[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = result[result.length - 2];
					op_status[1] = result[result.length - 1];
					sendBroadCast("ERROR_UPDATEMAINKEY",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATEMAINKEY",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to update main key");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATEMAINKEY", "execute error");
		}
		return false;
	}

	
	/**
	 * The 23 characters are sent as text through getBytes, not parsed as hex. getMerTerNum splits
	 * them back as 15 merchant and 8 terminal characters. The length check uses the untrimmed
	 * string.
	 */
	@Override
	public boolean updateMerTerNum(String merchantNum) {
		boolean result = false;

		if (!isDeviceConnected()) {
			Log.d(tag,
					"no connection detected，unable to update merchant and terminal number");
			return result;
		}
		if (merchantNum == null || merchantNum.length() != 23) {
			Log.d(tag, "input param length error");
			return result;
		}
		try {
			byte[] headBytes = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_TERMERNUM"));
			byte[] valueBytes = merchantNum.getBytes();
			headBytes[4] = (byte) valueBytes.length;

			byte[] data = new byte[headBytes.length + valueBytes.length];
			System.arraycopy(headBytes, 0, data, 0, headBytes.length);
			System.arraycopy(valueBytes, 0, data, headBytes.length,
					valueBytes.length);

			byte[] resp = new byte[300];
			Log.i(tag, "prepare to set merchant and terminal number");
			int len = deviceApi.transCommand(data, data.length, resp, 3000);
			if (len > 0) {
				byte[] retValue = new byte[len];
				System.arraycopy(resp, 0, retValue, 0, len);
				if (retValue[len - 2] == (byte) 0x90
						&& retValue[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = retValue[retValue.length - 2];
					op_status[1] = retValue[retValue.length - 1];
					sendBroadCast("ERROR_UPDATEMERTERNUM",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATEMERTERNUM",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag,
					"error occurs trying to update merchant and terminal number");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATEMERTERNUM", "execute error");
		}
		return result;
	}

	
	/**
	 * Same input rules and layout as updateAID, under the UPDATE_RID template and the
	 * ERROR_UPDATERID key.
	 */
	@Override
	public boolean updateRID(Object RID) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection detected，unable to update RID");
				return false;
			}
			byte[] rid = null;
			if (RID == null) {
				Log.e(tag, "Operation RID cann't be null");
			} else if (RID instanceof String) {
				String aid = (String) RID;
				if (aid.trim().length() == 0) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				if (aid.trim().length() % 2 != 0) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				rid = GPMethods.str2bytes(aid);
			} else if (RID instanceof byte[]) {
				rid = (byte[]) RID;
			} else {
				Log.e(tag, "Operation RID is limmited to string or byte[]");
				return false;
			}

			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_RID"));
			cmd[4] = (byte) rid.length;
			byte[] data = new byte[cmd.length + rid.length];
			System.arraycopy(cmd, 0, data, 0, cmd.length);
			System.arraycopy(rid, 0, data, cmd.length, rid.length);
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to update RID");
			int len = deviceApi.transCommand(data, data.length, resp, 3000);
			if (len > 0) {
				byte result[] = new byte[len];
				System.arraycopy(resp, 0, result, 0, len);
				if (result[len - 2] == (byte) 0x90
						&& result[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = result[result.length - 2];
					op_status[1] = result[result.length - 1];
					sendBroadCast("ERROR_UPDATERID",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATERID",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to update RID");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATERID", "execute error");
		}
		return false;
	}
	
	
	/**
	 * Exactly 16 bytes are required, as a byte[] or as 32 hex characters. Header byte 4 receives
	 * 16 before the key is appended.
	 */
	@Override
	public boolean updateTransKey(Object transKey) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag,
						"no connection detected，unable to update transport key");
				return false;
			}
			byte[] key = null;
			if (transKey == null) {
				Log.e(tag, "Operation fail:input cann't be null");
			} else if (transKey instanceof String) {
				String data = (String) transKey;
				if (data.trim().length() != 32) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				key = GPMethods.str2bytes(data);

			} else if (transKey instanceof byte[]) {
				byte[] data = (byte[]) transKey;
				if (data.length != 16) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				key = (byte[]) transKey;
			} else {
				Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
				return false;
			}

			byte[] cmd = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_TRANSKEY"));
			cmd[4] = (byte) key.length;
			byte[] data = new byte[cmd.length + key.length];
			System.arraycopy(cmd, 0, data, 0, cmd.length);
			System.arraycopy(key, 0, data, cmd.length, key.length);
			byte[] resp = new byte[300];
			Log.i(tag, "prepare to update transKey");
			int len = deviceApi.transCommand(data, data.length, resp, 3000);
			if (len > 0) {
				byte result[] = new byte[len];
				System.arraycopy(resp, 0, result, 0, len);
				if (result[len - 2] == (byte) 0x90
						&& result[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = result[result.length - 2];
					op_status[1] = result[result.length - 1];
					sendBroadCast("ERROR_UPDATETRANSKEY",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATETRANSKEY",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to update transKey");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATETRANSKEY", "execute error");
		}
		return false;
	}

	
	/**
	 * flag goes into header byte 2, matching getUserDefinedInfo, and the payload length into byte
	 * 4. A string must be non-empty even-length hex. Null falls through and makes
	 * valueBytes.length throw into "execute error".
	 */
	@Override
	public boolean updateUserDefinedInfo(Object info, byte flag) {
		boolean result = false;

		if (!isDeviceConnected()) {
			Log.d(tag,
					"no connection detected，unable to update user defined information");
			return result;
		}
		try {
			byte[] valueBytes = null;
			if (info == null) {
				Log.e(tag, "Operation fail:input cann't be null");
			} else if (info instanceof String) {
				String newAID = (String) info;
				if (newAID.trim().length() == 0) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				if (newAID.trim().length() % 2 != 0) {
					Log.e(tag, "Operation fail:length error");
					return false;
				}
				valueBytes = GPMethods.str2bytes(newAID);
			} else if (info instanceof byte[]) {
				valueBytes = (byte[]) info;
			} else {
				Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
				return false;
			}

			Log.i(tag, "prepare to update user defined information");
			byte[] headCmd = GPMethods.str2bytes(cmdProvider
					.getCommand("UPDATE_USERDEFINEDINFO"));
			headCmd[2] = flag;
			headCmd[4] = (byte) valueBytes.length;

			byte[] cmd = new byte[headCmd.length + valueBytes.length];
			System.arraycopy(headCmd, 0, cmd, 0, headCmd.length);
			System.arraycopy(valueBytes, 0, cmd, headCmd.length,
					valueBytes.length);

			byte[] resp = new byte[300];
			Log.i(tag, "prepare to update user defined");
			int len = deviceApi.transCommand(cmd, cmd.length, resp, 3000);
			if (len > 0) {
				byte[] data = new byte[len];
				System.arraycopy(resp, 0, data, 0, len);
				if (data[len - 2] == (byte) 0x90
						&& data[len - 1] == (byte) 0x00) {
					Log.d(tag, "operation success");
					return true;
				} else {
					byte[] op_status = new byte[2];
					op_status[0] = data[data.length - 2];
					op_status[1] = data[data.length - 1];
					sendBroadCast("ERROR_UPDATEUSERDEFINEDINFO",
							GPMethods.bytesToHexString(op_status));
				}
			} else {
				Log.d(tag, "command interaction timeout!");
				sendBroadCast("ERROR_UPDATEUSERDEFINEDINFO",
						"interaction timeout");
			}
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to update user defined info");
			e.printStackTrace();
			sendBroadCast("ERROR_UPDATEUSERDEFINEDINFO",
					"execute error");
		}
		return result;
	}

	/**
	 * Each key is sent separately and is optional: null or blank skips it and leaves its flag
	 * false. One key's device error does not stop the next, but an exception aborts the keys after
	 * it because a single try covers all three. All three share ERROR_UPDATEWORKKEY, so a listener
	 * cannot tell which key failed.
	 */
	@Override
	public boolean[] updateWorkKeys(String tdk, String pik, String mak) {
		boolean tdkState = false;
		boolean pikState = false;
		boolean makState = false;
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection detected, unable to update work keys");
				return new boolean[] { false, false, false };
			}
			if (tdk != null && tdk.trim().length() != 0) {
				// 24 hex characters give 12 bytes, with header byte 3 set to 01 and length 0C. 40
				// characters give 20 bytes, with byte 3 set to 00 and length 14, which is 20. Any
				// other length is rejected without sending.
				if ((tdk.trim().length() == 24)||(tdk.trim().length() == 40)) {
					Log.i(tag, "prepare to update TDK");
					byte[] buffer = null;
					if (tdk.trim().length() == 24) {
						buffer = new byte[5 + 12];
						// 构造命令
						byte[] initCmd = GPMethods.str2bytes(cmdProvider
								.getCommand("UPDATE_TDK"));
						initCmd[3] = 0x01;
						initCmd[4] = 0x0C;
						System.arraycopy(initCmd, 0, buffer, 0, 5);

						// 构造数据
						byte[] tdkBytes = GPMethods.str2bytes(tdk);
						System.arraycopy(tdkBytes, 0, buffer, 5, 12);						
					} else {
						buffer = new byte[5 + 20];
						byte[] initCmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_TDK"));
						initCmd[3] = 0x00;
						initCmd[4] = 0x14;
						System.arraycopy(initCmd, 0, buffer, 0, 5);
						
						byte[] tdkBytes = GPMethods.str2bytes(tdk);
						System.arraycopy(tdkBytes, 0, buffer, 5, 20);
					}

					// 传输命令
					byte[] resp = new byte[300];
					int len = deviceApi.transCommand(buffer, buffer.length, resp,
							3000);
					if (len > 0) {
						byte[] data = new byte[len];
						System.arraycopy(resp, 0, data, 0, len);

						if (data[len - 2] == (byte) 0x90
								&& data[len - 1] == (byte) 0x00) {
							Log.d(tag, "succeed updating TDK");
							tdkState = true;

						} else {
							Log.d(tag, "更新TDK失败");
							byte[] op_status = new byte[2];
							op_status[0] = data[data.length - 2];
							op_status[1] = data[data.length - 1];
							sendBroadCast("ERROR_UPDATEWORKKEY",
									GPMethods.bytesToHexString(op_status));
						}
					} else {
						Log.d(tag, "指令交互超时");
						sendBroadCast("ERROR_UPDATEWORKKEY",
								"interaction timeout");
					}

				} else {
					Log.i(tag, "Failed updating tdk:length error.");
					tdkState = false;
				}
			} else {
				Log.i(tag, "tdk will not be updated.");
				tdkState = false;
			}

			// Same length rules and header bytes as TDK, using the UPDATE_PIK template.
			if (pik != null && pik.trim().length() != 0) {
				if ((pik.trim().length() == 24)||(pik.trim().length() == 40)) {
					Log.i(tag, "prepare to update PIK");
					byte[] buffer = null;
					if (pik.trim().length() == 24) {
						buffer = new byte[5 + 12];

						// 构造命令
						byte[] initCmd = GPMethods.str2bytes(cmdProvider
								.getCommand("UPDATE_PIK"));
						initCmd[3] = 0x01;
						initCmd[4] = 0x0C;
						System.arraycopy(initCmd, 0, buffer, 0, 5);

						// 构造数据
						byte[] pikBytes = GPMethods.str2bytes(pik);
						System.arraycopy(pikBytes, 0, buffer, 5, 12);

					} else {

						buffer = new byte[5 + 20];

						// 构造命令
						byte[] initCmd = GPMethods.str2bytes(cmdProvider
								.getCommand("UPDATE_PIK"));
						initCmd[3] = 0x00;
						initCmd[4] = 0x14;
						System.arraycopy(initCmd, 0, buffer, 0, 5);

						// 构造数据
						byte[] pikBytes = GPMethods.str2bytes(pik);
						System.arraycopy(pikBytes, 0, buffer, 5, 20);
					}

					// 传输命令
					byte[] resp = new byte[300];
					int len = deviceApi.transCommand(buffer, buffer.length, resp,3000);
					if (len > 0) {
						byte[] data = new byte[len];
						System.arraycopy(resp, 0, data, 0, len);

						if (data[len - 2] == (byte) 0x90
								&& data[len - 1] == (byte) 0x00) {
							Log.d(tag, "succeed updating PIK");
							pikState = true;

						} else {
							Log.d(tag, "更新PIK失败");
							byte[] op_status = new byte[2];
							op_status[0] = data[data.length - 2];
							op_status[1] = data[data.length - 1];
							sendBroadCast("ERROR_UPDATEWORKKEY",
									GPMethods.bytesToHexString(op_status));
						}
					} else {
						Log.d(tag, "指令交互超时");
						sendBroadCast("ERROR_UPDATEWORKKEY",
								"interaction timeout");
					}

				} else {
					Log.i(tag, "Failed updating pik:length error.");
					pikState = false;
				}
			} else {
				Log.i(tag, "pik will not be updated.");
				pikState = false;
			}

			// Same length rules and header bytes as TDK, using the UPDATE_MAK template. For
			// example, tdk of 24 characters, pik null and mak of 40 characters sends two commands
			// and returns {tdkResult, false, makResult}.
			if (mak != null && mak.trim().length() != 0) {
				if ((mak.trim().length() == 24)||(mak.trim().length() == 40)) {
					Log.i(tag, "prepare to update MAK");
					byte[] buffer = null;
					if (mak.trim().length() == 24) {
						buffer = new byte[5 + 12];

						// 构造命令
						byte[] initCmd = GPMethods.str2bytes(cmdProvider
								.getCommand("UPDATE_MAK"));
						initCmd[3] = 0x01;
						initCmd[4] = 0x0C;
						System.arraycopy(initCmd, 0, buffer, 0, 5);

						// 构造数据
						byte[] makBytes = GPMethods.str2bytes(mak);
						System.arraycopy(makBytes, 0, buffer, 5, 12);
					} else {
						buffer = new byte[5 + 20];

						// 构造命令
						byte[] initCmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_MAK"));
						initCmd[3] = 0x00;
						initCmd[4] = 0x14;
						System.arraycopy(initCmd, 0, buffer, 0, 5);

						// 构造数据
						byte[] makBytes = GPMethods.str2bytes(mak);
						System.arraycopy(makBytes, 0, buffer, 5, 20);
					}

					// 传输命令
					byte[] resp = new byte[300];
					int len = deviceApi.transCommand(buffer, buffer.length, resp, 3000);
					if (len > 0) {
						byte[] data = new byte[len];
						System.arraycopy(resp, 0, data, 0, len);

						if (data[len - 2] == (byte) 0x90&& data[len - 1] == (byte) 0x00) {
							Log.d(tag, "succeed updating MAK");
							makState = true;

						} else {
							Log.d(tag, "更新MAK失败");
							byte[] op_status = new byte[2];
							op_status[0] = data[data.length - 2];
							op_status[1] = data[data.length - 1];
							sendBroadCast("ERROR_UPDATEWORKKEY",GPMethods.bytesToHexString(op_status));
						}
					} else {
						Log.d(tag, "指令交互超时");
						sendBroadCast("ERROR_UPDATEWORKKEY",
								"interaction timeout");
					}

				} else {
					Log.i(tag, "Failed updating mak:length error.");
					makState = false;
				}
			} else {
				Log.i(tag, "mak will not be updated.");
				makState = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "error occurs trying to update work keys");
			sendBroadCast("ERROR_UPDATEWORKKEY", "execute error");
		}
		return new boolean[] { tdkState, pikState, makState };
	}
	
}
