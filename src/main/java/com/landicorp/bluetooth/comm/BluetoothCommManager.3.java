/*
 * Runs Bluetooth work on Android through one shared manager: it lists bonded devices, starts timed
 * device discovery and keeps static test and connection settings behind static getters. Both
 * getPackets and connect turn the adapter on first if it is off. They listen with stateReceiver on
 * a short-lived HandlerThread, wait on enableCondition for up to 10 seconds, then read
 * bluetoothEnabled to decide whether to go on. connect registers discoveryReceiver and arms a
 * Timer whose ScanTimeoutTask calls stopDiscovery2, which ends the search and posts message 1 to
 * handler. The instance and appContext are static, so a new context passed to getInstance2
 * replaces it for every caller.
 */
package com.landicorp.bluetooth.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ReportItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * getPackets, connect and stopDiscovery2 are synchronized on the instance, so a bonded-device
 * query, a search start and a timeout stop never run at the same time.
 */
public class BluetoothCommManager extends BaseExchangeManager{
	
	// **********************************************************************************
	//                               全局常量，包括错误码
	// **********************************************************************************
	public static final int DEFAULT_TIMEOUT_SECONDS = 50;
		

	/**
	 * 蓝牙被意外断开
	 */
	public static final int ERROR_BLUETOOTH_DISABLED2 = -14;
	
	/**
	 * 取消操作
	 */
	public static final int ERROR_CANCELING = -15;	
	
	/**
	 * 文件未找到
	 */
	public static final int ERROR_FILE_NOT_FOUND  =-4;

	/**
	 * Declared only as a return code; no method here returns it.
	 */
	public static final int ERROR_CODE_MINUS_12 = -12;
	
	// **********************************************************************************
	//                               全局变量
	// **********************************************************************************

	/**
	 * 版本号
	 */
	private static String VERSION = "1.5.18.0313";

    /**
     * Set to false at the start of each connect call.
     */
    private  boolean opening=false;
    /**
     * Becomes false only when unregistering succeeds in getInstance2, so a failed unregister
     * leaves it true.
     */
    private static boolean connectReceiverRegistered=false;
    
	/**
	 * 测试模式
	 */
	private static boolean testMode = false;
    
    /**
     * Test value written only by setTestBluetoothParameter; it keeps its last value after test
     * mode is switched off.
     */
    private static short connectedRfMethod=-1;
    private static short defaultParamThird=-1;
    private static short defaultParamSecond=-1;
    
    /**
     * Only para 13 of setTestBluetoothParameter sets this, and that method only ever sets it to
     * true.
     */
    private static boolean noDelay=false;

    private static int openFailedCount=0;

    private static boolean closeNoWaitAclDisconnectBroadcast=false;

	/**
	 * Any value other than NOTSTART means an earlier search may still have discoveryReceiver
	 * registered, so connect and stopDiscovery2 unregister it before resetting.
	 */
	private  ConnectState searchState;      //搜索状态
	
	/**
	 * The receiver is always unregistered through this same context, so it must stay the context
	 * the receiver was registered with.
	 */
	private  Context searchContext=null;   //搜索设备时使用的上下文

	private Set<BluetoothDevice> bondedDevices;

	private DiscoveryCallback discoveryCallback;

	/**
	 * connect replaces it with an empty map each time, so results never carry over from one search
	 * to the next.
	 */
	private Map<String, String> discoveredDevices;

	private boolean bluetoothEnabled;

	private ConditionVariable enableCondition;

	private BluetoothAdapter bluetoothAdapter2;

	private final BroadcastReceiver discoveryReceiver;

	private final BroadcastReceiver stateReceiver;
	
	/**
	 * Returns the version string that getInstance2 and getDefaultInstance also log.
	 */
	public static String cancel4() {
		return VERSION;
	}

	public static short getConnectedRfMethod() {
		return connectedRfMethod;
	}

	public static short getDefaultParamThird() {
		return defaultParamThird;
	}

	public static short getDefaultParamSecond() {
		return defaultParamSecond;
	}

	public static void setOpenFailedCount(int openFailedCount) {
		BluetoothCommManager.openFailedCount = openFailedCount;
	}

	public static int getOpenFailedCount() {
		return openFailedCount;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	/**
	 * 设置测试用的蓝牙参数，para选择一组needPair/RfCommMethodNum/SleepTime组合
	 */
	public static void setTestBluetoothParameter(boolean testMode, short para) {
		// Each para value from 1 to 12 picks one fixed combination. In each group of four, the
		// method is 3 (1–4), 1 (5–8) or 2 (9–12). The first two of a group set the third parameter
		// to 0 and the next two set it to 1. Odd para gives a second parameter of 3000 and even
		// gives 1000. For example, para 7 gives third 1, method 1, second 3000.
		BluetoothLog.d("BluetoothCommManager","setTestBluetoothParameter:testMode="+testMode+",para="+(int) para);
		BluetoothCommManager.testMode = testMode;
		// Passing testMode false only stores the flag; the three parameters keep their earlier
		// values.
		if (BluetoothCommManager.testMode) {
			switch (para) {
			case 0:
				BluetoothCommManager.testMode = false;
				break;
			case 1:
				defaultParamThird = 0;
				connectedRfMethod = 3;
				defaultParamSecond = 3000;
				break;
			case 2:
				defaultParamThird = 0;
				connectedRfMethod = 3;
				defaultParamSecond = 1000;
				break;
			case 3:
				defaultParamThird = 1;
				connectedRfMethod = 3;
				defaultParamSecond = 3000;
				break;
			case 4:
				defaultParamThird = 1;
				connectedRfMethod = 3;
				defaultParamSecond = 1000;
				break;
			case 5:
				defaultParamThird = 0;
				connectedRfMethod = 1;
				defaultParamSecond = 3000;
				break;
			case 6:
				defaultParamThird = 0;
				connectedRfMethod = 1;
				defaultParamSecond = 1000;
				break;
			case 7:
				defaultParamThird = 1;
				connectedRfMethod = 1;
				defaultParamSecond = 3000;
				break;
			case 8:
				defaultParamThird = 1;
				connectedRfMethod = 1;
				defaultParamSecond = 1000;
				break;
			case 9:
				defaultParamThird = 0;
				connectedRfMethod = 2;
				defaultParamSecond = 3000;
				break;
			case 10:
				defaultParamThird = 0;
				connectedRfMethod = 2;
				defaultParamSecond = 1000;
				break;
			case 11:
				defaultParamThird = 1;
				connectedRfMethod = 2;
				defaultParamSecond = 3000;
				break;
			case 12:
				defaultParamThird = 1;
				connectedRfMethod = 2;
				defaultParamSecond = 1000;
				break;
			// Turns test mode back off but turns on noDelay, so this choice changes timing without
			// using the parameter table.
			case 13: {
				BluetoothCommManager.testMode = false;
				noDelay = true;
				BluetoothLog.d("BluetoothCommManager","setTestBluetoothParameter--user set no delay");
				break;
			}
			default:
				BluetoothCommManager.testMode = false;
				break;
			}
			// Runs for every para, including 0, 13 and unknown values, so in those cases it logs
			// whatever values were set before.
			BluetoothLog.d("BluetoothCommManager","user set btParameter:needPair="+(int) defaultParamThird+",RfCommMethodNum="+(int) connectedRfMethod+",SleepTime="+(int) defaultParamSecond);
		}
	}

	public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
		BluetoothLog.d("BluetoothCommManager","setCloseNoWaitAclDisconnectBroadcast--enable="+enable);
		BluetoothCommManager.closeNoWaitAclDisconnectBroadcast = enable;
	}
	
	private int reconnectCount;
	
	/**
	 * Reads and writes reconnectCount directly, with no locking or checks.
	 */
	private int getState() {
		return reconnectCount;
	}
	
	private void notifyState(int s) {
		reconnectCount=s;
	}
	
	//**************************************************************
	//                    获得已配对设备列表
	//**************************************************************

	@Override
	synchronized public ArrayList<ReportItem> getPackets()  {
		BluetoothLog.d("BluetoothCommManager","getBondedDevices() begin!");

		// Returns null at once when no context has been stored, before touching the adapter.
		if (appContext==null)
		{
			BluetoothLog.d("BluetoothCommManager","ctx==null");
			return null;
		}

		if(!bluetoothAdapter2.isEnabled()){
			BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
			
			// The receiver is given this thread's looper, so state broadcasts are handled off the
			// calling thread while that thread blocks in enableCondition.block.
			HandlerThread bluetoothOPTh=new HandlerThread("getBondedDevices-BluetoothOPThread");
			bluetoothOPTh.start();
			Handler bluetoothOPTHandler = new  Handler( bluetoothOPTh.getLooper());
			
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try
			{
				appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, bluetoothOPTHandler);
			}
			catch(IllegalStateException e){			
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","getBondedDevices-IllegalStateException--4-1-");
				bluetoothOPTh.quit();
				return null;
			}
			catch(Exception e){			
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--1--");
				bluetoothOPTh.quit();
				return null;
			}

			// enable() returning false means the switch-on could not even start. The receiver is
			// removed and the thread stopped here, because the normal cleanup further down is
			// skipped on this path.
			if(!bluetoothAdapter2.enable()){
				BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");
				try{
					appContext.unregisterReceiver(stateReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
				}catch(Exception e){			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--3--");
				}
				bluetoothOPTh.quit();
				return null;
			}
			//等待蓝牙打开，最多10秒
			enableCondition.block(10 *  1000);
			// Closing resets the ConditionVariable, so the next caller's block waits again instead
			// of returning at once.
			enableCondition.close();
			
			bluetoothOPTh.quit();
						
			try{
				appContext.unregisterReceiver(stateReceiver);
			}catch(IllegalArgumentException e){
				BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
			}catch(Exception e){			
				BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--4--");
			}
			
			// Whether the wait ended by signal or by the 10 second limit, only this flag decides
			// if the adapter counts as on.
			if(!bluetoothEnabled)
				return null;
		}
		ArrayList<ReportItem> bondedDeviceNamesAdds=new ArrayList<ReportItem>(); 
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter2.getBondedDevices();
		// A device with no bonded devices gives an empty list; only a null set from the adapter
		// gives null.
		if(bondedDevices!=null)
		{
			for (BluetoothDevice bd :bondedDevices  ) {	
				BluetoothLog.d("BluetoothCommManager","bondedDevice:name="+bd.getName()+",address="+bd.getAddress());
				ReportItem bondedDevice=new ReportItem();
				bondedDevice.setName(bd.getName());
				bondedDevice.setAddress(bd.getAddress());
				bondedDevice.setBonded(true);
				bondedDevice.setType(CommType.BLUETOOTH);
				bondedDeviceNamesAdds.add(bondedDevice);

			}
		}
		else
		{
			BluetoothLog.d("BluetoothCommManager","system method getBondedDevices() return is null");
			return null;
		}
		return bondedDeviceNamesAdds;
	}
	
	//------------------------------------------------------------------------------//	
	//                                单态实现
	//------------------------------------------------------------------------------//
	
	private Timer scanTimeoutTimer;
	
	/**
	 * 置入的上下文环境
	 */
	private static Context appContext;
	private void setContext(Context ctx) {
		appContext = ctx;
	}
	
	private Context getContext() {
		return appContext;	
	}

	
	private static BluetoothCommManager instance=null;
	/**
	 * 获得BluetoothCommManager实例；上下文变化时会更新保存的上下文
	 * 
	 * @param ctx
	 *            上下文环境。
	 * @return 实例对象.
	 */
	synchronized static public BluetoothCommManager getInstance2(Context ctx) {
		BluetoothLog.d("BluetoothCommManager","getInstance(Context ctx) begin!Context="+ctx);

		Log.w("BluetoothCommManager","BluetoothManager version="+VERSION);
		if(instance==null)
		{
			BluetoothLog.d("BluetoothCommManager","mBtCommManager == null, creat a new mBtCommManager!");
			instance=new BluetoothCommManager(ctx);
			
		}		
		else if (ctx!=instance.getContext())
		{
			BluetoothLog.d("BluetoothCommManager","context is not equal last, refresh it!");
			
			BluetoothLog.d("BluetoothCommManager","getInstance()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
			if(connectReceiverRegistered && bluetoothConnectStateRequest!= null)
			{
				BluetoothLog.d("BluetoothCommManager","unregister bluetoothConnectStateRequest Receiver");
				try{
					appContext.unregisterReceiver(bluetoothConnectStateRequest);
					connectReceiverRegistered = false;
				}catch(IllegalArgumentException e){
					BluetoothLog.d("BluetoothCommManager","Receiver not registered--1--");
				}catch(Exception e){			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--1--");
				}
			}
			
			instance.setContext(ctx);
		}
		
		return instance;
	}

	/**
	 * 当确定上下文没有发生变化时,使用此方法获得实例。
	 * 
	 * @return 实例对象，未创建时为null
	 */
	static public BluetoothCommManager getDefaultInstance() {
		// Does not synchronize or create the instance, so it returns null until getInstance2 has
		// run once.
		BluetoothLog.d("BluetoothCommManager","getInstance() begin!");

		Log.w("BluetoothCommManager","BluetoothManager version="+VERSION);
		if (instance==null)
		{
			return null;
		}
		return instance;
	}
	
	synchronized public int connect(DiscoveryCallback dscb, long timeout,Context cnt) {
		Log.d("BluetoothCommManager","startDiscovery() begin");
	
		// Return codes: -4 for a null context or callback, -1 for no adapter, -2 when Bluetooth
		// cannot be turned on, -3 when registering or starting discovery fails, 0 on success.
		if ((cnt == null) || (dscb == null)) {
			Log.e("BluetoothCommManager","startDiscovery--ctx==null||dsl==null");
			return -4;
		} else {
			if (searchState != ConnectState.NOTSTART) {
				searchState = ConnectState.NOTSTART;
	
				if (searchContext == null) {
					BluetoothLog.e("BluetoothCommManager","startDiscovery()-1-sSearchDeviceContext==null");
				} else {
					try {
						searchContext.unregisterReceiver(discoveryReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.d("BluetoothCommManager","Receiver not registered--2--");
					} catch (Exception e) {			
						BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--2--");
					}
				}
			}
	
			searchContext = cnt;
			discoveryCallback = dscb;
			discoveredDevices = new HashMap<String, String>();
			opening=false;
			//open bluetooth
			if(bluetoothAdapter2 != null){
				if(!bluetoothAdapter2.isEnabled()){
					
					 BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
					HandlerThread bluetoothOPTh=new HandlerThread("BluetoothOPThread");
					bluetoothOPTh.start();
					Handler bluetoothOPTHandler = new  Handler( bluetoothOPTh.getLooper());
					
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					try
					{
						searchContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, bluetoothOPTHandler);
					}
					catch(IllegalStateException e){			
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager","startDiscovery-IllegalStateException--4-1-");
						bluetoothOPTh.quit();
						return -3;
					}
					catch(Exception e){			
						BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--1--");
						bluetoothOPTh.quit();
						return -3;
					}

					if(!bluetoothAdapter2.enable()){
						BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");
						try{
							searchContext.unregisterReceiver(stateReceiver);
						}catch(IllegalArgumentException e){
							BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
						}catch(Exception e){			
							BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--3--");
						}
						bluetoothOPTh.quit();
						return -2;
					}
					//等待蓝牙打开，最多10秒
					enableCondition.block(10 *  1000);
					enableCondition.close();
					bluetoothOPTh.quit();
					
					try{
						searchContext.unregisterReceiver(stateReceiver);
					}catch(IllegalArgumentException e){
						BluetoothLog.d("BluetoothCommManager","IllegalArgumentException");
					}catch(Exception e){			
						BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--4--");
					}
					if(!bluetoothEnabled)
						return -2;
				}
				
				// Only logged here; the set is kept in bondedDevices.
				bondedDevices = bluetoothAdapter2.getBondedDevices();
				for (BluetoothDevice bd :bondedDevices  ) {	
					BluetoothLog.d("BluetoothCommManager","bondedDevice:name="+bd.getName()+",address="+bd.getAddress());
				}
				
				// An earlier discovery still running would hold the adapter, so it is cancelled
				// before this search starts.
				if(bluetoothAdapter2.isDiscovering()){
					BluetoothLog.e("BluetoothCommManager","startDiscovery()--is discovering, cancelDisCovery");
					bluetoothAdapter2.cancelDiscovery();				
				}
	
				// Removes any registration left from an earlier search. Registering the same
				// receiver three times with one action each makes it receive all three actions.
				try {
					searchContext.unregisterReceiver(discoveryReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.d("BluetoothCommManager","Receiver not registered--3--");
				} catch (Exception e) {			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--5--");
				}
	
				try{
					searchContext.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
					searchContext.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
					searchContext.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}catch(IllegalStateException e){
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","startDiscovery-IllegalStateException--4-2-");
					return -3;
	
				}catch(Exception e){
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--2--");
					return -3;
				}
	
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BluetoothLog.d("BluetoothCommManager","Scanning timeout="+timeout);
				//超时后自动停止搜索
				if( scanTimeoutTimer != null)
				{
					BluetoothLog.d("BluetoothCommManager","cancel mScanTimeoutTimer--1");
					scanTimeoutTimer.cancel();
					scanTimeoutTimer = null;
				}
				scanTimeoutTimer = new Timer();
				scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
				// On failure the receiver is unregistered so no later broadcast reaches the
				// callback.
				if(!bluetoothAdapter2.startDiscovery()){
					BluetoothLog.e("BluetoothCommManager","mBluetoothAdapter.startDiscovery() failed");
					if (searchContext == null) {
						BluetoothLog.e("BluetoothCommManager","startDiscovery()-2-sSearchDeviceContext==null");
					} else {					
						try{
							searchContext.unregisterReceiver(discoveryReceiver);
						}catch(IllegalArgumentException e){
							BluetoothLog.d("BluetoothCommManager","Receiver not registered--4--");
						}catch(Exception e){			
							BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--6--");
						}
					}
					return -3;
				}
				return 0;
	
			} else {
				return -1;
			}
		}
	}
	
    private DiscoveryHandler handler;
	
    /**
     * Runs on the Timer's own thread, so it blocks until any synchronized call in progress on the
     * manager has finished.
     */
    private class ScanTimeoutTask extends TimerTask{	
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager","ScanTimeoutTask--run()");			
			stopDiscovery2();
		}
    }
	synchronized public void stopDiscovery2(){
		BluetoothLog.d("BluetoothCommManager","stopDiscovery()--begin--");
				
		BluetoothLog.d("BluetoothCommManager","sSearchState="+searchState);
		// Only a search not already at NOTSTART is cancelled and unregistered, so a second stop
		// does not repeat the cleanup.
		if (searchState != ConnectState.NOTSTART) {
			if ((bluetoothAdapter2 != null)&&(bluetoothAdapter2.isDiscovering()))
			{
				BluetoothLog.e("BluetoothCommManager","stopDiscovery()--is discovering, cancelDisCovery");
				bluetoothAdapter2.cancelDiscovery();
			}
	
			searchState = ConnectState.NOTSTART;
	
			if (searchContext == null) {
				BluetoothLog.e("BluetoothCommManager","stopDiscovery()--sSearchDeviceContext==null");
			} else {				
				try{
					searchContext.unregisterReceiver(discoveryReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.d("BluetoothCommManager","Receiver not registered--5--");
				}catch(Exception e){			
					BluetoothLog.d("BluetoothCommManager","--unknown Exception catched--7--");
				}
			}
		}
		//通知搜索结束
		handler.obtainMessage(1).sendToTarget();	
	}
	
	/**
	 * FrameState define
	 */	
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * ConnectState define
	 */	
	private enum ConnectState {
		/**
		 * NOTSTART is the idle state that connect and stopDiscovery2 test against.
		 */
		NOTSTART, START, FINISHED
	}
	
	/**
	 * 等待ACK超时的回调，向回调Handler发送超时事件
	 */
	private  class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
				// Holding stateLock while reading callbackHandler keeps the null check and the
				// send together. The event is sent with arg1 set to 5 and no payload.
				stateLock.lock();
				if (callbackHandler != null) {
					BluetoothLog.d("BluetoothCommManager","WaitAckTimeoutTask-send ack timeout error handle event");
					Message msg = callbackHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
				stateLock.unlock();
		}
	}
	
}
