/*
 * Wraps a Bluetooth card reader behind one controller: the caller scans, connects and starts a
 * swipe, and gets the results through a DCSwiperControllerListener. BlueManager reports scan and
 * connection events to the listener field, which turns them into messages for mHandler. The
 * handler calls the UI callbacks and runs the blocking reader calls on worker threads, passing
 * their results back through the shared resMap field. A swipe goes from startSwiper to message
 * STATE_OPEN_DEVICE_ICORUP_RESULT, then by card kind to the magnetic track read or the PBOC
 * transaction, whose TLV maps are rewritten under the DCSWIPER_RETURN_MAP_KEY keys. The
 * isTransfering flag rejects overlapping device commands, while key import, MAC and PIN encryption
 * run synchronously on the caller's thread.
 */
package com.zaldalia.p27.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;
import com.zaldalia.p27.lib.util.DcConstant;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An instance is meant to be used from construction until resetSwiperController, which destroys
 * and drops the BlueManager, the adapter and the context.
 */
public class CDCSwiperController {
	/** 打印日志TAG */
	private static final String TAG = "CDCSwiperController";

	/** 成功 */
	public static final int DCSWIPER_ERROR_OK = 0x0000;
	/** 读取卡号错误 */
	public static final int DCSWIPER_ERROR_READ_CARDNUMBER = 0x1002;
	/** 读取一磁道信息错误 */
	public static final int DCSWIPER_ERROR_READ_TRACK1 = 0x1003;
	/** 读取二磁道信息错误 */
	public static final int DCSWIPER_ERROR_READ_TRACK2 = 0x1004;
	/** 读取三磁道信息错误 */
	public static final int DCSWIPER_ERROR_READ_TRACK3 = 0x1005;
	/** IC卡错误 */
	public static final int DCSWIPER_ERROR_SWIPER_IC = 0x1006;
	/** 已经在读卡 */
	public static final int DCSWIPER_ERROR_TRANSMITING = 0x1007;
	/** 卡片操作错误 */
	public static final int DCSWIPER_ERROR_OPERATE_CARD = 0x1008;
	/** 交易拒绝 */
	public static final int DCSWIPER_ERROR_TRANS_REFUSE = 0x2000;
	/** 服务不允许 */
	public static final int DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW = 0x2001;
	/** 交易异常 */
	public static final int DCSWIPER_ERROR_TRANS_EXCEPTION = 0x2002;
	/** 蓝牙服务不可用 */
	public static final int DCSWIPER_ERROR_BLT_SERVICE_DONT_USE = 0x2003;
	/** 失败 */
	public static final int DCSWIPER_ERROR_FAILED = 0x10001;
	/** 卡号 */
	public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";
	/** 过期时间 */
	public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";
	/** 二磁道信息 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";
	/** 三磁道信息 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";
	/** IC卡序列号 */
	public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
	/** 一磁道信息 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1 = "TRACK1";
	/** 一磁道信息长度 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH = "TRACK1LENGTH";
	/** 二磁道信息长度 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";
	/** 三磁道信息长度 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";
	/** 是否输入密码标志 */
	// "01" --- 需要输入密码 ; "00" : 不需要输入密码
	public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";
	/** 终端编号 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";
	/** KSN */
	public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";
	/** IC卡数据 */
	public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";
	/**IC卡标志*/
	public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";

	/**
	 * Used to create the BlueManager and to show the toast in startScan when there is no adapter.
	 */
	private Context m_ctx = null;
	private CDCSwiperController m_swiperController = null;
	/** 刷卡的回调接口-- UI */
	private DCSwiperControllerListener m_swiperControllerListener = null;
	/** 当前连接的蓝牙设备 */
	private DcBleDevice m_btDevice = null;
	/** blue工具 */
	private BlueManager m_blueManager = null;
	/**
	 * Taken from BluetoothAdapter.getDefaultAdapter in the constructor, so it is null on a device
	 * without Bluetooth.
	 */
	private BluetoothAdapter m_bluetoothAdapter = null;
	/** 搜索到的蓝牙设备列表 */
	private List<DcBleDevice> list = new ArrayList<DcBleDevice>();
	/** 返回数据MAP */
	private Map<String, String> resMap = null;
	/** 过卡信息map */
	private Map<String, String> cardInfos = null;

	/** 是否在读卡 */
	private boolean isTransfering = false;

	/** 交易类型 */
	private int m_transType = 0;
	/** 交易金额 */
	private String m_amount = "";
	/** 卡类型: 0x01 磁条卡, 0x02 IC卡, 0x03 未知 */
	private char m_cardType = 0x03;
	/** 当前卡号 */
	private String m_cardNumber = "";
	/** 是否输入密码标志 */
	// true --- 需要输入密码 ;false : 不需要输入密码
	private boolean m_bNeedInputPin = true;

	/** SDK信息回调函数 */
	private BlueStateListener listener = new BlueStateListener() {

		/** 扫描设备状态 */
		public void scanDeviceState(int state, DcBleDevice devices) {
			// State 1 copies the manager's device list into list before notifying, so
			// onDeviceListRefresh sees the new entries. State 0 stops discovery and reports the
			// scan as over. Other state values are ignored.
			DCCharUtils.showLogD("CDCSwiperController", "state::" + state);
			if (state == 1) {
				// 更新list
				changeList();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DcConstant.STATE_SCAN_SUCCESS);
				}
			} else if (state == 0) {
				// 停止scan
				m_blueManager.stopDiscovery();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DcConstant.STATE_SCAN_OVER);
				}
			}
		}

		/** 连接设备状态 */
		public void conDeviceState(int state, DcBleDevice device) {
			DCCharUtils.showLogD("CDCSwiperController", "state::" + state);
			// The device is stored whatever the state, so m_btDevice also holds it after a failed
			// connection or a disconnect. State 0 maps to failure, 1 to success and any other
			// value to disconnected.
			m_btDevice = device;
			if (state == 0) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DcConstant.STATE_CONNECT_FAIL);
				}

			} else if (state == 1) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DcConstant.STATE_CONNECT_SUCCESS);
				}
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(DcConstant.STATE_DISCONNECTED);
				}
			}
		}

		/**
		 * 设备在超时时间内没有连接上
		 */
		public void deviceNoConnect() {
			// Sent when no connection was made within the timeout; the handler then clears
			// isTransfering and asks the UI to wait for a device.
			if (mHandler != null) {
				mHandler.sendEmptyMessage(DcConstant.STATE_NO_CONNECTED);
			}
		}

	};

	// 信息提示
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A Handler built with the no-argument constructor is bound to the Looper of the
			// thread that created the controller, so every listener callback below runs on that
			// thread. Messages come from the BlueStateListener, the worker threads started here
			// and in startSwiper, and dealOpenDevice.
			switch (msg.what) {
			// 连接成功
			case DcConstant.STATE_CONNECT_SUCCESS:
				m_swiperControllerListener.onDeviceConnected();
				break;
			// 连接失败
			case DcConstant.STATE_CONNECT_FAIL:
				// Failure, timeout and disconnect all clear isTransfering, so that a later command
				// is not rejected with DCSWIPER_ERROR_TRANSMITING.
				isTransfering = false;
				m_swiperControllerListener.onDeviceConnectedFailed();
				break;
			// 超时未连接
			case DcConstant.STATE_NO_CONNECTED:
				isTransfering = false;
				m_swiperControllerListener.onWaitingForDevice();
				break;
			// 连接断开
			case DcConstant.STATE_DISCONNECTED:
				isTransfering = false;
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_DISCONNECTED");
				m_swiperControllerListener.onDeviceDisconnected();
				break;
			// 刷卡结束
			case DcConstant.STATE_OPEN_DEVICE_ICORUP_RESULT:
				// The flag is cleared before dealOpenDevice runs, because that method sends the
				// follow-up card-read message only while isTransfering is false.
				isTransfering = false;
				dealOpenDevice(resMap);
				break;
			// 磁条卡: 读取卡号
			case DcConstant.STATE_GET_UPCARD_NUMBER:
				isTransfering = true;
				// getCardNumber blocks on the device, so it runs off the Handler thread; the
				// result is handed back only through resMap and message STATE_GET_UPCARD_NUMBER_RESULT.
				new Thread(new Runnable() {

					public void run() {
						resMap = m_blueManager.getCardNumber();
						mHandler.sendEmptyMessage(DcConstant.STATE_GET_UPCARD_NUMBER_RESULT);
					}

				}).start();

				break;
			// 磁条卡: 处理卡信息
			case DcConstant.STATE_GET_UPCARD_NUMBER_RESULT:
				// getTrackInfoTLV reports its own errors through the listener and returns null.
				// Only a successful read therefore marks the card as magnetic (0x01), which
				// encryptPin checks later.
				isTransfering = false;
				/**过卡获取卡信息TLV数据*/
				cardInfos = getTrackInfoTLV(resMap);

				if (cardInfos != null) {
					// 磁条卡
					m_cardType = 0x01;
					// 回调返回卡信息
					m_swiperControllerListener.onReturnCardInfo(cardInfos);
				}
				break;
			// IC卡: 执行标准交易流程
			case DcConstant.STATE_DEAL_PBOC_TRANSMIT:
				isTransfering = true;
				// Same pattern as STATE_GET_UPCARD_NUMBER: the blocking PBOC transaction runs on a worker thread and
				// resMap carries its result to message STATE_DEAL_PBOC_TRANSMIT_RESULT.
				new Thread(new Runnable() {

					public void run() {
						DCCharUtils.showLogD(TAG,
								"dealPBOCStandTrans before..."
										+ String.valueOf(m_transType));

						// m_transType comes from setSwiperParameters and m_amount from
						// startSwiper; both are read here on the worker thread.
						resMap = m_blueManager.dealPBOCStandTrans(m_transType,
								m_amount);

						mHandler.sendEmptyMessage(DcConstant.STATE_DEAL_PBOC_TRANSMIT_RESULT);
					}

				}).start();

				break;
			// IC卡: 处理交易结果
			case DcConstant.STATE_DEAL_PBOC_TRANSMIT_RESULT:
				isTransfering = false;
				// A null result means dealPBOCTransTLV has already reported the error. Otherwise
				// the card type becomes IC (0x02), so encryptPin will use type 0, and ICCARDFLAG
				// "01" is added before the map is returned.
				cardInfos = dealPBOCTransTLV(resMap);
				if (cardInfos != null) {
					m_cardType = 0x02;
					cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "01");
					m_swiperControllerListener.onReturnCardInfo(cardInfos);
				}
				break;
			// 扫描到设备
			case DcConstant.STATE_SCAN_SUCCESS:
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_SUCCESS");
				// Hands over the controller's own list object, which changeList clears and refills
				// on each scan hit.
				m_swiperControllerListener
						.onDeviceListRefresh(CDCSwiperController.this.list);
				break;
			// 扫描结束
			case DcConstant.STATE_SCAN_OVER:
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_OVER");
				m_swiperControllerListener.onDeviceScanStopped();
				break;
			default:
				break;
			}
		}

	};

	/**类型构造函数*/
	public CDCSwiperController(Context ctx,
			DCSwiperControllerListener cswiperControllerListener) {
		m_ctx = ctx;
		/**注册蓝牙刷卡器回调函数*/
		m_swiperControllerListener = cswiperControllerListener;
		/** 创建蓝牙Manager */
		m_blueManager = BlueManager.creatBlueManager(m_ctx, listener);
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** 还原刷卡控制器 */
	public void resetSwiperController() {
		// Every state field goes back to its initial value. The manager is destroyed and set to
		// null; stopScan, disconnectDevice and isConnected test it for null before use.
		isTransfering = false;
		list.clear();
		resMap = null;
		cardInfos = null;
		m_transType = 0;
		m_amount = "";
		m_cardType = 0x03;
		m_cardNumber = "";
		m_bNeedInputPin = true;
		m_blueManager.onDestroy();
		m_blueManager = null;
		m_bluetoothAdapter = null;
		m_swiperController = null;
		m_ctx = null;
	}

	/** 开始附近蓝牙设备扫描命令 */
	public void startScan(String[] filterName, long timeout) {
		DCCharUtils.showLogD(TAG, "enter startScan ......");
		List<String> btNameFilter = null;
		// Blocks the calling thread, polling every 100 ms, until the adapter reports enabled;
		// the wait is bounded by the given timeout.
		if (m_bluetoothAdapter != null) {
			// timeout is in seconds. For example, timeout 10 gives a deadline 10 000 ms ahead,
			// which allows about 100 polls of 100 ms before DCSWIPER_ERROR_BLT_SERVICE_DONT_USE is
			// reported. The same value later bounds discovery, so the call can take up to about
			// twice that long overall.
			long deadline = SystemClock.elapsedRealtime() + 1000 * timeout;
			while (!m_bluetoothAdapter.isEnabled()) {
				if (SystemClock.elapsedRealtime() >= deadline) {
					m_swiperControllerListener
							.onError(CDCSwiperController.DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
					return;
				}
				DCCharUtils.showLogE(TAG,
						"startScan..." + m_bluetoothAdapter.isEnabled());
				// enable and cancelDiscovery are repeated on every pass until the adapter reports
				// enabled.
				m_bluetoothAdapter.enable();
				m_bluetoothAdapter.cancelDiscovery();
				SystemClock.sleep(100);
			}
		} else {
			Toast.makeText(m_ctx, "没有找到蓝牙设备", Toast.LENGTH_LONG).show();
			return;
		}

		// A null or empty array leaves btNameFilter null, and setNameFilter receives it as it is.
		if (filterName != null && filterName.length != 0) {
			btNameFilter = new ArrayList<String>();
			for (int i = 0; i < filterName.length; i++) {
				btNameFilter.add(filterName[i]);
			}
		}
		// 更新UI
		m_swiperControllerListener.onDeviceScanning();
		m_blueManager.setNameFilter(btNameFilter);
		// 启动蓝牙扫描，超时时间由秒换算为毫秒
		m_blueManager.startDiscovery(1000 * timeout);
	}

	/**
	 * 停止扫描
	 */
	public void stopScan() {
		DCCharUtils.showLogD(TAG, "enter stopScan ......");
		if (m_blueManager != null)
			m_blueManager.stopDiscovery();
	}

	/**
	 * 连接硬件设备命令
	 */
	public void connectDevice(String devAddress, long timeout) {
		DCCharUtils.showLogD(TAG, "enter connectDevice ......");
		// 判断蓝牙是否打开
		long deadline = SystemClock.elapsedRealtime() + 1000 * timeout;
		while (!m_bluetoothAdapter.isEnabled()) {
			if (SystemClock.elapsedRealtime() >= deadline) {
				m_swiperControllerListener
						.onError(CDCSwiperController.DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
				return;
			}
			DCCharUtils.showLogE(TAG,
					"startScan..." + m_bluetoothAdapter.isEnabled());
			m_bluetoothAdapter.enable();
			m_bluetoothAdapter.cancelDiscovery();
			SystemClock.sleep(100);
		}
		m_blueManager.startConnect(devAddress, 1000 * timeout);
	}

	/**断开与蓝牙设备的连接 */
	public void disconnectDevice() {
		DCCharUtils.showLogD(TAG, "enter disconnectDevice ......");
		if (m_blueManager != null) {
			// Any running transaction is cancelled before the link is dropped.
			m_blueManager.cancleTrans();
			m_blueManager.disconnectDevice();
		}
	}

	/**判断蓝牙设备是否连接 */
	public boolean isConnected() {
		// Reports false once resetSwiperController has released the manager.
		boolean bResult = false;
		if (m_blueManager != null) {
			bResult = m_blueManager.isConnected();
		}
		return bResult;
	}

	/**获取设备信息 */
	public void getDeviceInfo() {
		DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
		
		// Not connected asks the UI to wait, and a running command gives
		// DCSWIPER_ERROR_TRANSMITING. The device query is synchronous on the caller's thread, and
		// isTransfering is true only around it.
		if(!m_blueManager.isConnected()){
			m_swiperControllerListener.onWaitingForDevice();
		}else if (isTransfering) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_TRANSMITING);
		} else {
			isTransfering = true;
			Map<String, String> devinfos = m_blueManager.getDeviceInfo();
			isTransfering = false;
			if (devinfos != null) {
				// Only a success state produces a callback: reply tag "01" becomes TERMINALSN and
				// tag "06" becomes KSN. Any other state returns without telling the listener.
				if (devinfos.get(DcConstant.TRADE_STATE_TAG).equals(DcConstant.TRADE_VALUE_SUCCESS)) {
					Map<String, String> returnDevinfos = new HashMap<String, String>();
					returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_TERMINALSN,
							devinfos.get("01"));
					returnDevinfos
							.put(DCSWIPER_RETURN_MAP_KEY_KSN,
									devinfos.get("06"));
					m_swiperControllerListener
							.onReturnDeviceInfo(returnDevinfos);
				}
			}
		}
	}

	/** 参数设置命令 */
	public void setSwiperParameters(int type, Object data) {
		DCCharUtils.showLogD(TAG, "enter setSwiperParameters ......");
		switch (type) {
		// 交易类型
		case 1:
			// Type 1 sets the transaction type used by the next IC transaction. data is parsed
			// from its string form, so Integer 1 and "1" both work, while a non-numeric value
			// throws NumberFormatException. Other types are ignored.
			m_transType = Integer.parseInt(String.valueOf(data));
			break;
		default:
			break;
		}
	}

	/**
	 * 开始刷卡，刷卡结果通过回调接口返回
	 */
	public void startSwiper(String amount, final long timeout) {
		DCCharUtils.showLogD(TAG, "enter startSwiper ......");
		
		
		// The checks run on the caller's thread. The swipe runs on a worker thread, and its result
		// reaches dealOpenDevice through resMap and message STATE_OPEN_DEVICE_ICORUP_RESULT.
		if(!m_blueManager.isConnected()){
			m_swiperControllerListener.onWaitingForDevice();
		}else if (isTransfering) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_TRANSMITING);
		} else {
			// A null or empty amount becomes "0.01". The value stays in m_amount until the IC
			// transaction reads it.
			if (amount == null || "".equals(amount)) {
				m_amount = "0.01".toString();
			} else {
				m_amount = amount;
			}
			isTransfering = true;
			// 更新UI
			m_swiperControllerListener.onWaitingForCardSwipe();
			new Thread(new Runnable() {
				public void run() {
					// The card type is reset to unknown (0x03) before the swipe, so encryptPin
					// answers DCSWIPER_ERROR_OPERATE_CARD until this swipe's card has been
					// processed. timeout is only narrowed to int here, without the
					// seconds-to-milliseconds conversion that startScan and connectDevice apply.
					m_cardType = 0x03;
					if (m_blueManager != null) {
						resMap = m_blueManager.startCSwiper(m_cardType,
								(int) timeout);
						DCCharUtils.showLogD(TAG, "startCSwiper end......");
						mHandler.sendEmptyMessage(DcConstant.STATE_OPEN_DEVICE_ICORUP_RESULT);

					} else {
						DCCharUtils.showLogE(TAG,
								"startCSwiper... m_blueManager is null");
					}
				}

			}).start();

		}
	}


	/** 下载工作密钥 */
	public boolean importWorkingKey(String pinKey, String desKey) {
		DCCharUtils.showLogD(TAG, "enter importWorkingKey ......");
		boolean bRet = false;
		byte[] data = new byte[40];
		// Returns true only when loadWorkKey reports success. Every earlier rejection (not
		// connected, busy, or a key that is not 40 characters) tells the listener and returns
		// false.
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
		} else if (isTransfering) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_TRANSMITING);
			/** 每个密钥为20个字节长度（40位十六进制字符） */
		} else if (desKey.length() == 40 && pinKey.length() == 40) {

			byte[] deskey = DCCharUtils.hexString2ByteArray(desKey);
			byte[] pinkey = DCCharUtils.hexString2ByteArray(pinKey);
			// Layout of data: the pin key's 20 bytes fill offsets 0 to 19 and the des key's 20
			// bytes fill 20 to 39.
			System.arraycopy(pinkey, 0, data, 0, pinkey.length);
			System.arraycopy(deskey, 0, data, pinkey.length, deskey.length);
			isTransfering = true;
			bRet = m_blueManager.loadWorkKey(1, data, null);
			isTransfering = false;
		} else {

			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);
		}

		return bRet;
	}

	/** 计算MAC */
	public String calcMac(String macData) {
		DCCharUtils.showLogD(TAG, "enter calcMac ......");
		Map<String, String> macResMap = null;
		String mac = null;
		
		// Returns null whenever an error was reported. macData must be a non-empty hex string of
		// even length, because two characters make one byte; for example "0A1" fails with
		// DCSWIPER_ERROR_FAILED.
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			
		} else if (isTransfering) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_TRANSMITING);
			
		} else if (macData == null || macData.length() == 0
				|| macData.length() % 2 != 0) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);
			
		} else {
			// The device call is synchronous. dealMacTLV then turns tag "01" of the reply into the
			// returned string.
			isTransfering = true;
			macResMap = m_blueManager.calcMac(1,
					DCCharUtils.hexString2ByteArray(macData), true);
			isTransfering = false;
			mac = dealMacTLV(macResMap);
		}
		return mac;
	}

	/**
	 * 密码加密
	 * 
	 * @param strPin
	 *            待加密的密码
	 * @return 返回密码加密后的密文数据
	 */
	public String encryptPin(String strPin) {
		DCCharUtils.showLogD(TAG, "enter encryptPin ......");

		int type = 1;
		String pinBlockStr;
		// This local resMap hides the field, so the PIN reply does not overwrite the swipe result
		// held there.
		Map<String, String> resMap;
		String encryptedPin = null;
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
		} else if (isTransfering) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_TRANSMITING);

		} else {
			// The card type left by the last successful read picks the getPinBlock type: magnetic
			// (0x01) uses 1 and IC (0x02) uses 0. Unknown (0x03) is rejected before any device
			// call.
			if (m_cardType == 0x01) {
				type = 1;
			} else if (m_cardType == 0x02) {
				type = 0;
			} else {
				m_swiperControllerListener
						.onError(CDCSwiperController.DCSWIPER_ERROR_OPERATE_CARD);
				return encryptedPin;
			}
			// DCPackageOrder returns the block as a hex string, which is decoded to bytes for the
			// device.
			pinBlockStr = DCPackageOrder.getPinBlockNoPan(strPin);
			isTransfering = true;
			resMap = m_blueManager.getPinBlock(
					DCCharUtils.hexString2ByteArray(pinBlockStr), type);
			isTransfering = false;
			encryptedPin = dealPinBlock(resMap);
		}
		return encryptedPin;
	}

	/** 更新List */
	private void changeList() {
		// Clearing first keeps list an exact copy of the manager's current list rather than a
		// growing history of scan hits.
		list.clear();
		DcBleDevice t_device;
		List<DcBleDevice> t_list = m_blueManager.getDeviceList();
		Iterator<DcBleDevice> t_it = t_list.iterator();
		while (t_it.hasNext()) {
			t_device = t_it.next();
			DCCharUtils.showLogE(TAG, "address::" + t_device.getAddress());
			list.add(t_device);
		}
	}

	/** 开始交易处理中心。 */
	private void dealOpenDevice(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG, "dealOpenDevice...");
		// Checks the field resMap although tMap is used below; they are the same object when
		// called from message STATE_OPEN_DEVICE_ICORUP_RESULT.
		if (resMap == null) {// 未获取到刷卡数据
			DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);
			return;
		}
		// Error and timeout states end the swipe here. Otherwise the first char of tag "01" picks
		// the next step: 0x02 queues the IC transaction, 0x01 queues the magnetic card read, and
		// any other value sends nothing.
		String state = tMap.get(DcConstant.TRADE_STATE_TAG);
		if (DcConstant.TRADE_VALUE_EXCEPTION_ERROR.equals(state)) {
			// 启动刷卡失败
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);
			return;
		} else if (DcConstant.TRADE_VALUE_EXCEPTION_OUTTIME.equals(state)) {
			// 超时
			m_swiperControllerListener.onTimeout();
			return;
		}

		String cardKind = tMap.get("01");
		String macKey = tMap.get("02");
		if (cardKind != null) {
			// 0x02: IC卡, 0x01: 磁条卡
			if (cardKind.charAt(0) == 0x02) {
				// The handler cleared isTransfering just before this call, so the message is sent,
				// and its handler case sets the flag again.
				if (!isTransfering) {
					mHandler.sendEmptyMessage(DcConstant.STATE_DEAL_PBOC_TRANSMIT);
				}
			} else if (cardKind.charAt(0) == 0x01) {
				if (!isTransfering) {
					mHandler.sendEmptyMessage(DcConstant.STATE_GET_UPCARD_NUMBER);
				}
			}
		}
		// Tag "02" goes into the shared static DcConstant.MACKey whichever card branch was taken.
		if (macKey != null) {
			// 缓存mac key
			DcConstant.MACKey = macKey;
		}

	}

	/**
	 * 磁条卡:根据回调的卡数据进行处理，错误及异常通过回调返回
	 * 
	 * @param tMap
	 *            卡数据MAP
	 */
	private Map<String, String> getTrackInfoTLV(Map<String, String> tMap) {
		Map<String, String> upcardinfo = new HashMap<String, String>();
		DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");
		// Each exception state is reported through its own callback and ends with null. The
		// IC-card state asks the user to insert the card instead of reporting an error.
		String state = tMap.get(DcConstant.TRADE_STATE_TAG);
		if (DcConstant.TRADE_VALUE_EXCEPTION_ERROR.equals(state)) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);
			return null;
		} else if (DcConstant.TRADE_VALUE_EXCEPTION_OUTTIME.equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else if (DcConstant.TRADE_VALUE_EXCEPTION_CARD.equals(state)) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_OPERATE_CARD);
			return null;
		}
		else if (DcConstant.TRADE_VALUE_EXCEPTION_SWIPER_IC.equals(state)) {
			m_swiperControllerListener.onInsertICCard();
			return null;

		}

		int t2Len = 0, t3Len = 0;
		// Tag "01" must be absent or "00" to go on; any other value is reported as
		// DCSWIPER_ERROR_READ_CARDNUMBER.
		String status = tMap.get("01");
		if (status == null || "00".equals(status))
		{
			String cardNumber = tMap.get("05"); // 卡号，不一定有
			if (cardNumber != null) {
				// Every 'F' is removed, so "1234FF" becomes "1234". A value made only of F's
				// becomes empty and is reported as a card-number error.
				m_cardNumber = cardNumber.replaceAll("F", "");
				if ("".equals(m_cardNumber)) {
					m_swiperControllerListener
							.onError(CDCSwiperController.DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				}
				upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
						m_cardNumber);
			}
			String expiry = tMap.get("06");// 有效期

			// The expiry tag "06" is required; without it the read fails even if a card number was
			// found.
			if (expiry != null) {
				upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, expiry);
				String track2LenHex = tMap.get("08"); // 二磁道长度
				String track3LenHex = tMap.get("09"); // 三磁道长度
				if (track2LenHex != null) {
					// A track-2 length of "00" or "FF" is a track-2 error. Otherwise the hex
					// length is decoded to bytes, those bytes become chars, and t2Len is the code
					// of the first char.
					if (track2LenHex == null || "00".equals(track2LenHex)
							|| "FF".equals(track2LenHex)) {
						m_swiperControllerListener
								.onError(CDCSwiperController.DCSWIPER_ERROR_READ_TRACK2);
						return null;
					} else {
						t2Len = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(track2LenHex)))
								.charAt(0);
					}

				}
				// Track 3 is optional: an absent, "00" or "FF" length leaves t3Len at 0 without an
				// error.
				if (track3LenHex != null && !"00".equals(track3LenHex) && !"FF".equals(track3LenHex)) {
					t3Len = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(track3LenHex)))
							.charAt(0);
				}

				String track2 = tMap.get("0A"); // 二磁道数据
				String track3 = tMap.get("0B"); // 三磁道数据
				if (track2 != null) {
					// Track data is returned only with a positive length, but the length key is
					// added whenever the data tag is present. TRACK2LENGTH can therefore be "0"
					// with no TRACK2, for example when tag "08" is missing.
					if (t2Len > 0) {
						upcardinfo.put(
								CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK2,
								track2);

					}
					upcardinfo.put(
							CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
							String.valueOf(t2Len));
				}

				if (track3 != null) {
					if (t3Len > 0) {
						upcardinfo.put(
								CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK3,
								track3);

					}
					upcardinfo.put(
							CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH,
							String.valueOf(t3Len));
				}
				// 默认都需要输入密码
				upcardinfo
						.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");

			} else {
				m_swiperControllerListener
						.onError(CDCSwiperController.DCSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}

		} else {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_READ_CARDNUMBER);
			return null;
		}
		return upcardinfo;
	}

	/** 处理mac */
	private String dealMacTLV(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG, "dealMacTLV...");
		// Error and timeout tell the listener and return null. Any other state, including one not
		// named here, reads tag "01".
		String state = tMap.get(DcConstant.TRADE_STATE_TAG);
		String mac = null;
		if (DcConstant.TRADE_VALUE_EXCEPTION_ERROR.equals(state)) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);

		} else if (DcConstant.TRADE_VALUE_EXCEPTION_OUTTIME.equals(state)) {
			m_swiperControllerListener.onTimeout();
		} else {
			String strMac = tMap.get("01");
			// The tag value holds raw bytes, one per char. ISO-8859-1 maps each char from 0 to 255
			// back to the same byte, so showResult16Str receives the original bytes.
			mac = DCCharUtils.showResult16Str(strMac.getBytes(StandardCharsets.ISO_8859_1));
		}
		return mac;
	}

	/** 处理pin */
	private String dealPinBlock(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG, "dealPinBlock...");
		String pinBlock = null;
		String state = tMap.get(DcConstant.TRADE_STATE_TAG);
		if (DcConstant.TRADE_VALUE_EXCEPTION_ERROR.equals(state)) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);

		} else if (DcConstant.TRADE_VALUE_EXCEPTION_OUTTIME.equals(state)) {
			m_swiperControllerListener.onTimeout();

		} else {
			// Tag "01" is returned as the device gave it, with none of the conversion dealMacTLV
			// applies.
			pinBlock = tMap.get("01");
		}
		return pinBlock;
	}

	/** 处理IC卡交易数据 */
	public Map<String, String> dealPBOCTransTLV(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
		String reg_55_5A; // 卡号（带F）
		String reg_55_DF75; // 交易结果
		String region_5F34_byte; // 卡序列号
		String region_5F24_yymm; // 有效期
		String region_55_Str; // 55域 内容
		String region_57; // 二磁道等效数据

		String region_55_Str1;

		int len;
		Map<String, String> iccardinfo = new HashMap<String, String>();
		String state = tMap.get(DcConstant.TRADE_STATE_TAG);
		if (DcConstant.TRADE_VALUE_EXCEPTION_ERROR.equals(state)) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_FAILED);
			return null;
		} else if (DcConstant.TRADE_VALUE_EXCEPTION_OUTTIME.equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else if (DcConstant.TRADE_VALUE_EXCEPTION_CARD.equals(state)) {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_OPERATE_CARD);
			return null;
		}
		// Tag "57" is required here. TRACK2LENGTH is the string's character count, so a
		// 37-character value gives "37", unlike the magnetic path, which decodes a length byte.
		region_57 = tMap.get("57");
		if (region_57 != null) {
			len = region_57.length();
			iccardinfo.put(
					CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String
							.valueOf(len));
			iccardinfo.put(
					CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_TRACK2, region_57);
		} else {
			m_swiperControllerListener
					.onError(CDCSwiperController.DCSWIPER_ERROR_READ_TRACK2);
			return null;
		}

		// The card-number tag is optional, but when it is present its F-stripped value must not be
		// empty.
		reg_55_5A = tMap.get("5A");
		if (reg_55_5A != null)
		{
			m_cardNumber = reg_55_5A.replaceAll("F", "");
			if (m_cardNumber == null || "".equals(m_cardNumber))
			{
				m_swiperControllerListener
						.onError(CDCSwiperController.DCSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}
			iccardinfo
					.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
							m_cardNumber);
		}
		region_5F34_byte = tMap.get("5F34"); // 卡序列号，没有时为"00"
		if (region_5F34_byte != null && !"".equals(region_5F34_byte)) {
			iccardinfo.put(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_CRDSQN,
					region_5F34_byte);
		} else {
			iccardinfo.put(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_CRDSQN,
					"00");
		}
		region_5F24_yymm = tMap.get("5F24"); // 有效期，没有时为"00"
		if (region_5F24_yymm != null && !"".equals(region_5F24_yymm)) {
			iccardinfo.put(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_EXPIRED,
					region_5F24_yymm);
		} else {
			iccardinfo.put(CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_EXPIRED,
					"00");
		}

		// Tag DF75 decides the result. "09" returns field 55 as given and needs a PIN. "03"
		// decodes field 55 from hex through ByteToCharArray and needs no PIN. "02" means refusal,
		// "05" a service that is not allowed, and any other value a transaction exception. When
		// DF75 is absent, the map is returned without ICDATA or NEEDPIN.
		reg_55_DF75 = tMap.get("DF75");
		if (reg_55_DF75 != null) {

			if ("09".equals(reg_55_DF75)) {
				region_55_Str = tMap.get("55");
				DCCharUtils.showLogD(TAG, "region_55_Str::" + region_55_Str);
				iccardinfo.put(
						CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_ICDATA,
						region_55_Str);
				// 需要密码
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
			} else if ("03".equals(reg_55_DF75)) {
				region_55_Str1 = tMap.get("55");
				DCCharUtils.showLogD(TAG, "region_55_Str::" + region_55_Str1);
				region_55_Str = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(region_55_Str1)));
				iccardinfo.put(
						CDCSwiperController.DCSWIPER_RETURN_MAP_KEY_ICDATA,
						region_55_Str);
				// 不需要密码
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");
			} else if ("02".equals(reg_55_DF75)) {
				m_swiperControllerListener
						.onError(CDCSwiperController.DCSWIPER_ERROR_TRANS_REFUSE);
				return null;
			} else if ("05".equals(reg_55_DF75)) {
				m_swiperControllerListener
						.onError(CDCSwiperController.DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW);
				return null;
			} else {
				m_swiperControllerListener
						.onError(CDCSwiperController.DCSWIPER_ERROR_TRANS_EXCEPTION);
				return null;
			}
		}

		return iccardinfo;
	}

	/** 获得Bluetooth适配器 */
	public BluetoothAdapter getBluetoothAdapter() {
		// Null after resetSwiperController, or on a device that has no Bluetooth adapter.
		return m_bluetoothAdapter;
	}

}
