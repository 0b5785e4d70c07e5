/*
 * Sets up a Bluetooth RFCOMM connection to one remote device on a background thread by trying
 * several ways of creating the socket, with waits before each connect. ConnectThread2.run first
 * connects with the socket it already holds, then falls back to method 1, method 3 and method 2 in
 * that order for as long as nothing has connected. Each success records the method in
 * connectedRfMethod and saves rfCommMethod, sleepTime and pairPolicy through saveCommParam so a
 * later connection can reuse them. The result is reported by setting setupSuccess and then opening
 * connectCondition, so a waiting caller should read setupSuccess only after the condition opens.
 * The userBreak, calibrating, openWithPara, pairing and setupFailed flags are checked between
 * stages, which lets other code stop the sequence early.
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothCommManager extends BaseExchangeManager {

	private static final String TAG = "BluetoothCommManager";

	public static final int ERROR_FILE_NOT_FOUND = -4;
	public static final int LEVEL_FOUR = 4;

	// whether the device was already bonded at the last connection
	private boolean bondedLastTime = false;
	// the rfcomm method to set up the socket
	private short rfCommMethod = -1;
	// the sleep time before the socket connects to the remote device
	private short sleepTime = -1;
	// the pair policy when the socket is set up
	private short pairPolicy = -1;
	/**
	 * Only the value 0 has an effect: on a successful connect, 0 is copied into pairPolicy before
	 * the parameters are saved.
	 */
	private short pairResult = -1;
	/**
	 * 控制蓝牙连接、配对等流程是否被用户手动位置
	 * 
	 */
	private boolean userBreak;
	
	/*
	 * 记录连接到手机的同步蓝牙的方法：1、2、3号方法
	 */
	private static short connectedRfMethod = -1;
	
	/*
	 * 是否跳过连接前的等待，默认是false
	 */
	private static boolean noDelay = false;

	/** the uuid unique identify server bluetooth device */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Receives the connected socket once setup succeeds; any earlier instance is cancelled and
	 * replaced first.
	 */
	private ConnectThread connectThread;
	/**
	 * The setup thread now running; run sets it to null on every exit path that also opens
	 * connectCondition.
	 */
	private ConnectThread2 setupThread;
	/**
	 * Written by run just before connectCondition is opened, so it is only meaningful after the
	 * condition opens.
	 */
	private boolean setupSuccess = false;
	/**
	 * Counts setup runs that ended because setupFailed was set; those exits leave setupSuccess and
	 * connectCondition untouched.
	 */
	private static int openFailedCount = 0;
	/**
	 * Context passed to saveCommParam whenever a connect succeeds; it is static and therefore
	 * shared by all instances.
	 */
	private static Context  appContext;
	
	/**
	 * Must be non-null before a ConnectThread2 runs, because every finishing path except the
	 * setupFailed exits calls open() on it.
	 */
	private ConditionVariable connectCondition = null;
	/**
	 * When true, the setup thread returns at its next checkpoint without reporting a result
	 * through connectCondition.
	 */
	private boolean setupFailed = false;

	/**
	 * Previously loaded parameters; the fallback stages read only getSleepTime(), keeping 3000
	 * when it equals 3000 and saving 1000 otherwise.
	 */
	private CommParam connectParams = null;
	
	/**
	 * When already true, the fallback stages are skipped and the parameter frame is not sent after
	 * a successful setup.
	 */
	private  boolean connected =  false;
	/**
	 * This flag, calibrating and pairing below are each checked before a retry or fallback; any
	 * one of them being true ends setup as a failure.
	 */
	private boolean openWithPara;
	private boolean pairing;
	private boolean calibrating;

	private enum TaskState {
		NOTSTART,
		START,
		FINISHED
	}

	// receive state of a frame read byte by byte
	private enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX
	}

	/**
	 * Timer task that stops scanning by calling stopScan when the timer fires.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e(TAG, "ScanTimeoutTask--run()");
			stopScan();
		}
	}

	/**
	 * Worker thread that performs one full connection attempt against device. It tries the held
	 * socket first, then creates fresh sockets for the fallback methods, and reports the outcome
	 * through setupSuccess and connectCondition. retryCount, rf2Tried and rf3Tried each become 1
	 * once a socket has been created for method 1, 2 or 3. This stops a later stage from trying
	 * the same method again and decides which number ends up in connectedRfMethod.
	 */
	private class ConnectThread2 extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private int retryCount;
		private int rf2Tried;
		private int rf3Tried;

		/**
		 * Only the device is stored; socket stays null unless something assigns it before run, and
		 * a null socket makes run skip straight to the fallback stages.
		 */
		ConnectThread2(BluetoothDevice device) {
			this.device = device;
		}

		/**
		 * Closes the current socket if there is one. A close failure is logged and otherwise
		 * ignored.
		 */
		private void cancel4() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				BluetoothLog.e(TAG, "close socket failed--message=" + e.getMessage());
			}
		}

		/**
		 * The stages run in sequence on this thread and each one may block for several seconds in
		 * sleeps and socket.connect(). After every stage the thread either returns early or
		 * carries on with connectionSuccessful still false.
		 */
		@SuppressLint("NewApi")
		@Override
		public void run() {
			BluetoothLog.d(TAG, "BEGIN ConnectThread ");
			// A break requested before the thread starts ends setup at once as a failure, with no
			// socket work at all.
			if (userBreak) {
				BluetoothLog.e(TAG, "user BreakOpenProcess--1");
				if (setupThread != null) {
					setupThread = null;
				}
				setupSuccess = false;
				connectCondition.open();
				return;
			}
			// Becomes true at the first successful connect; each later stage is guarded by this
			// flag and by the connected field.
			boolean connectionSuccessful = false;
			if (socket != null) {
				// A saved sleepTime of exactly 1000 takes this short-wait branch, and any other
				// value, including the initial -1, takes the 3 s branch below. For example, with
				// pairPolicy 1 and bondedLastTime false the wait here is 3000 ms; with pairPolicy
				// 1 and bondedLastTime true, or any other pairPolicy, it is 1000 ms. noDelay skips
				// the wait entirely.
				if(sleepTime == 1000){
					try{
						BluetoothLog.d(TAG, "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if(noDelay){
							BluetoothLog.d(TAG, "user set no delay,so no delay--1");
						}else{
							if(pairPolicy == 1){
								if(bondedLastTime){
									BluetoothLog.d(TAG, "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								}else{
									BluetoothLog.d(TAG, "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							}else{
								BluetoothLog.d(TAG, "par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}
						BluetoothLog.d(TAG, "BEGIN mmSocket.connect()");
						socket.connect();
						// retryCount is tested first, so if more than one marker is 1, method 1 is
						// the number recorded.
						if(retryCount == 1)
							connectedRfMethod = 1;
						else if(rf2Tried == 1)
						{
							connectedRfMethod = 2;
						}
						else if(rf3Tried == 1)
						{
							connectedRfMethod = 3;
						}
						sleepTime = 1000;

						if (pairResult == 0) {
							pairPolicy = pairResult;
						}
						// A failed save is only logged; the connection still counts as successful.
						CommParam bp = new CommParam(rfCommMethod, sleepTime,	pairPolicy);
						boolean success = saveCommParam(appContext,bp);
						if (!success) {
							BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
						connectionSuccessful = true;
					} catch (IOException e) {
						BluetoothLog.e(TAG, "connect failed--1--IOException--message="+e.getMessage());
						if(setupThread != null)
							setupThread.cancel4();
						// A "Host is down" failure ends the whole sequence as a failure instead of
						// falling through to the other methods.
						if(e.getMessage().contains("Host is down")){
							if (setupThread != null) {
								setupThread = null;
							}
							setupSuccess = false;
							connectCondition.open();
							return ;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
						if(setupThread != null)
							setupThread.cancel4();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--NullPointerException");
						if(setupThread != null)
							setupThread.cancel4();
					}
					// Checked straight after the first connect attempt so that an open cancelled
					// elsewhere stops before any retry.
					if (setupFailed) {
						BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--1");
						openFailedCount++;
						return;
					}

					// After a failed 1 s attempt, one retry uses the same method with a fresh
					// socket and a fixed 3 s wait. This retry is skipped entirely when noDelay is
					// set.
					if (!connectionSuccessful) {
						if (noDelay) {
							BluetoothLog.d(TAG, "user set no delay,so no try delay 3s--1");
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							// The 1 s pause before this check gives a break or another operation
							// that started meanwhile a chance to cancel the retry.
							if (userBreak || calibrating || openWithPara || pairing) {
								BluetoothLog.e(TAG, "user BreakOpenProcess--2");
								BluetoothLog.e(TAG, "isBreakOpenProcess="+ userBreak + ",isCalibrating="+ calibrating + ",isOpenWithPara="+ openWithPara + ",pairing=" +pairing );
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return;
							}
							// retry with the same rfcomm method and a longer sleep
							try {
								// rfCommMethod picks how the new socket is made; the default case,
								// which includes -1, creates it the same way as method 1 and marks
								// retryCount.
								if (rfCommMethod == 1) {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=1");
									retryCount = 1;
									socket = BondUtils.createRfcommSocket(device.getClass(), device, SPP_UUID);
								} else if (rfCommMethod == 2) {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=2");
									rf2Tried = 1;
									socket = BondUtils.createRfcommSocket(device.getClass(),device, 6);
								} else if (rfCommMethod == 3) {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=3");
									rf3Tried = 1;
									socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
								} else {
									BluetoothLog.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod is default");
									retryCount = 1;
									socket = BondUtils.createRfcommSocket(device.getClass(),device, SPP_UUID);
								}
								// A null socket is only logged; connectionSuccessful stays false,
								// so the fallback stages still run.
								if (socket == null) {
									BluetoothLog.e(TAG, "mmSocket == null--1--");
								} else {
									Thread.sleep(3000);
									BluetoothLog.d(TAG, "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									socket.connect();
									if(retryCount == 1)
										connectedRfMethod = 1;
									else if(rf2Tried == 1)
									{
										connectedRfMethod = 2;
									}
									else if(rf3Tried == 1)
									{
										connectedRfMethod = 3;
									}
									// A connect that needed the longer wait stores 3000 so the
									// next run takes the 3 s branch at once.
									sleepTime = 3000;

									if (pairResult == 0) {
										pairPolicy = pairResult;
									}
									CommParam bp = new CommParam(rfCommMethod, sleepTime,	pairPolicy);
									boolean success = saveCommParam(appContext,bp);
									if (!success) {
										BluetoothLog.e(TAG,"saveBluetoothCommParameterToFileSystem() failed");
									}
									connectionSuccessful = true;
								}
							}
							catch (IOException e) {
								BluetoothLog.e(	TAG,
										"connect failed--1--IOException--message="	+ e.getMessage());
								if (setupThread != null)
									setupThread.cancel4();
								if(e.getMessage().contains("Host is down")){
									if (setupThread != null) {
										setupThread = null;
									}
									setupSuccess = false;
									connectCondition.open();
									return ;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG,	"connect failed--1--InterruptedException");
								if (setupThread != null)
									setupThread
											.cancel4();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
							catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG,	"connect failed--2--NullPointerException");
								if (setupThread != null)
									setupThread
											.cancel4();
							}
						}
					}
				}else{
					// Branch for any saved sleepTime other than 1000: a single attempt after a 3 s
					// wait unless noDelay is set, with no same-method retry.
					try {
						if(noDelay){
							BluetoothLog.d(TAG, "user set no delay,so no delay--2");
						}else{
							Thread.sleep(3000);
						}
						BluetoothLog.d(TAG, "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
						socket.connect();
						if(retryCount == 1)
							connectedRfMethod = 1;
						else if(rf2Tried == 1)
						{
							connectedRfMethod = 2;
						}
						else if(rf3Tried == 1)
						{
							connectedRfMethod = 3;
						}
						// Stores 3000 so the saved parameters keep selecting this branch on the
						// next run.
						sleepTime = 3000;

						if (pairResult == 0) {
							pairPolicy = pairResult;
						}
						CommParam bp = new CommParam(rfCommMethod, sleepTime,	pairPolicy);
						boolean success = saveCommParam(appContext,bp);
						if (!success) {
							BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
						connectionSuccessful = true;
					} catch (IOException e) {
						BluetoothLog.e(TAG, "connect failed--1--IOException--message="+e.getMessage());
						if(setupThread != null)
							setupThread.cancel4();
						if(e.getMessage().contains("Host is down")){
							if (setupThread != null) {
								setupThread = null;
							}
							setupSuccess = false;
							connectCondition.open();
							return ;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
						if(setupThread != null)
							setupThread.cancel4();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--3--NullPointerException");
						if(setupThread != null)
							setupThread
							.cancel4();
					}
				}
			} else {
				BluetoothLog.d(TAG, "mmSocket=null--0--");
			}

			// Exits here count in openFailedCount and return without signalling connectCondition.
			if (setupFailed) {
				BluetoothLog.e(TAG,"openFailedReturned,setup thread now return--2");
				openFailedCount++;
				return;
			}
			BluetoothLog.d(TAG, "phone model=" + Build.MODEL);

			// fall back to rfcomm method 1
			if (!connectionSuccessful && (!connected)
					&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Besides the user and mode flags, one specific Build.MODEL value combined with
				// noDelay also stops the fallbacks.
				if (userBreak || calibrating || openWithPara || pairing
						|| (Build.MODEL.equals("MX4") && noDelay)) {
					BluetoothLog.e(TAG, "user BreakOpenProcess--4");
					BluetoothLog.e(TAG, "isBreakOpenProcess="+ userBreak + ",isCalibrating="+ calibrating+ ",isOpenWithPara="+ openWithPara + ",pairing=" +pairing );
					if (setupThread != null) {
						setupThread = null;
					}
					setupSuccess = false;
					connectCondition.open();
					return;
				}
				// Skipped when method 1 was already tried in an earlier stage, which set
				// retryCount to 1.
				if (retryCount == 0) {
					BluetoothLog.d(TAG,"try connect--RfCommMethod=1--sleep 3s ");
					try {
						// The reflective creation can throw NoSuchMethodException,
						// IllegalAccessException and similar; the outer catches print them and the
						// sequence moves on to method 3.
						socket = BondUtils.createRfcommSocket(device.getClass(), device, SPP_UUID);
						retryCount = 1;
						try {
							if (socket == null) {
								BluetoothLog.e(TAG,"mmSocket == null--2--");
							} else {
								if (noDelay) {
									BluetoothLog.d(TAG, "user set no delay,so no delay--3");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLog.d(TAG,"BEGIN mmSocket.connect()---1 ");
								socket.connect();
								if(retryCount == 1) 
									connectedRfMethod = 1;
								// Rewritten to 1 so that both the saved parameters and the
								// parameter frame name the method that actually connected.
								rfCommMethod = 1;
								// The wait before this connect was 3 s, but 3000 is saved only if
								// the loaded parameters already held 3000. With connectParams null
								// or holding 1000, the value saved is 1000.
								if (connectParams != null && connectParams.getSleepTime() == 3000) {
									BluetoothLog.d(TAG,"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								if (pairResult == 0) {
									pairPolicy = pairResult;
								}
								CommParam bp = new CommParam(rfCommMethod, sleepTime,pairPolicy);
								boolean success = saveCommParam(appContext, bp);
								if (!success) {
									BluetoothLog.e(TAG,"saveBluetoothCommParameterToFileSystem() failed");
								}
								connectionSuccessful = true;
							}
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--2--IOException--message="+ e.getMessage());
							if (setupThread != null)
								setupThread.cancel4();
							if(e.getMessage().contains("Host is down")){
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return ;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--2--InterruptedException");
							if (setupThread != null)
								setupThread.cancel4();
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--4--NullPointerException");
							if (setupThread != null)
								setupThread.cancel4();
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						BluetoothLog.logException(TAG,"IllegalArgumentException-",e);
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						BluetoothLog.logException(TAG,"NoSuchMethodException-",e);
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						BluetoothLog.logException(TAG,"IllegalAccessException-",e);
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						BluetoothLog.logException(TAG,"InvocationTargetException-",e);
						e.printStackTrace();
					}
				}
			}
			// Same cancellation check as before, repeated because the method-1 stage may have
			// blocked for seconds.
			if (setupFailed) {
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--3");
				openFailedCount++;
				return;
			}

			// fall back to rfcomm method 3
			if (!connectionSuccessful && (!connected)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (userBreak || calibrating || openWithPara || pairing
						|| (Build.MODEL.equals("MX4") && noDelay)) {
					BluetoothLog.e(TAG,	"isBreakOpenProcess="+ userBreak+ ",isCalibrating="+ calibrating+ ",isOpenWithPara="+ openWithPara	+ ",pairing=" +pairing );
					BluetoothLog.e(TAG, "user BreakOpenProcess--5");
					if (setupThread != null) {
						setupThread = null;
					}
					setupSuccess = false;
					connectCondition.open();
					return;
				}
				// Skipped if method 3 was already used by the retry in the first stage.
				if (rf3Tried == 0) {
					BluetoothLog.d(TAG,"try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLog.d(TAG, "RfCommMethod=3 ");
						socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
						rf3Tried = 1;
						try {
							if(socket == null){
								BluetoothLog.e(TAG, "mmSocket == null--3--");
							}
							else{
								if(noDelay){
									BluetoothLog.d(TAG, "user set no delay,so no delay--4");
								}else{
									Thread.sleep(3000);
								}
								BluetoothLog.d(TAG, "BEGIN mmSocket.connect()---3 ");
								socket.connect();
								if(rf3Tried == 1)
									connectedRfMethod = 3;
								// Saved as 3, with the same sleepTime rule as the method-1
								// fallback.
								rfCommMethod = 3;
								if (connectParams != null && connectParams.getSleepTime() == 3000) {
									BluetoothLog.d(TAG,"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (pairResult == 0) {
									pairPolicy = pairResult;
								}
								CommParam bp = new CommParam(rfCommMethod, sleepTime,
										pairPolicy);
								boolean success = saveCommParam(appContext,bp);
								if (!success) {
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								connectionSuccessful = true;
							}
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--4--IOException--message="+ e.getMessage());
							if (setupThread != null)
								setupThread.cancel4();
							if(e.getMessage().contains("Host is down")){
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return ;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (setupThread != null)
								setupThread.cancel4();
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--6--NullPointerException");
							if (setupThread != null)
								setupThread.cancel4();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						BluetoothLog.logException(TAG,"IllegalArgumentException-",e);
						e.printStackTrace();
					}
				}
			}
			if (setupFailed) {
				BluetoothLog.e(TAG,"openFailedReturned,setup thread now return--4");
				openFailedCount++;
				return;
			}

			// fall back to rfcomm method 2
			if (!connectionSuccessful && (!connected)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (userBreak || calibrating || openWithPara || pairing
						|| (Build.MODEL.equals("MX4") && noDelay)) {
					BluetoothLog.e(TAG, "user BreakOpenProcess--6");
					BluetoothLog.e(TAG,"isBreakOpenProcess="	+ userBreak + ",isCalibrating="+ calibrating+ ",isOpenWithPara="+
							openWithPara + ",pairing=" +pairing );
					if (setupThread != null) {
						setupThread = null;
					}
					setupSuccess = false;
					connectCondition.open();
					return;
				}
				// Skipped if method 2 was already used by the retry in the first stage.
				if (rf2Tried == 0) {
					BluetoothLog.d(TAG,"try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLog.d(TAG, "RfCommMethod=2 ");
						socket = BondUtils.createRfcommSocket(device.getClass(),device, 6);
						rf2Tried = 1;
						try {
							if (socket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--4--");
							}
							else{
								if(noDelay){
									BluetoothLog.d(TAG, "user set no delay,so no delay--5");
								}else{
									Thread.sleep(3000);
								}
								BluetoothLog.d(TAG, "BEGIN mmSocket.connect()---2 ");
								socket.connect();
								if(rf2Tried == 1)
									connectedRfMethod = 2;

								// On a method-2 success, parameters are saved only when pairResult
								// is 0, and they are saved with rfCommMethod set to 1. Otherwise
								// rfCommMethod keeps its earlier value, and that value is what the
								// parameter frame sends.
								if (pairResult == 0) {
									pairPolicy = pairResult;
									rfCommMethod = 1;
									if (connectParams != null && connectParams.getSleepTime() == 3000) {
										BluetoothLog.d(TAG,"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}
									CommParam bp1 = new CommParam(rfCommMethod, sleepTime,
											pairPolicy);
									boolean success = saveCommParam(appContext,bp1);
									if (!success) {
										BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
									}
								}
								connectionSuccessful = true;
							}
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--3--IOException--message="+ e.getMessage());
							if (setupThread != null)
								setupThread.cancel4();
							if(e.getMessage().contains("Host is down")){
								if (setupThread != null) {
									setupThread = null;
								}
								setupSuccess = false;
								connectCondition.open();
								return ;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--3--InterruptedException");
							if (setupThread != null)
								setupThread.cancel4();
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--7--NullPointerException");
							if (setupThread != null)
								setupThread.cancel4();
						}
					}   catch (IOException e) {
						e.printStackTrace();
					}catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The only paths that report a result. Failure sets setupSuccess to false, while
			// success starts the reader thread and may send the parameter frame; both then open
			// connectCondition.
			if (!connectionSuccessful) {
				BluetoothLog.e(TAG, "connect failed");
				setupThread = null;
				setupSuccess = false;
				connectCondition.open();
			} else {
				BluetoothLog.d(TAG, "connect ok");
				setupThread = null;
				// Any earlier ConnectThread is cancelled before the new socket is handed over, so
				// only one owns a socket at a time.
				if (connectThread != null) {
					connectThread.cancel4();
					connectThread = null;
				}
				
				connectThread = new ConnectThread(socket);
				connectThread.start();
				try {
					// Short pause between starting ConnectThread and sending the parameter frame.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!connected) {
					// tell the device which rfcomm method and sleep time worked, followed by the phone model
					BluetoothLog.d(TAG, "send PARAMATER");
					// Payload layout: byte 0 is the low 8 bits of rfCommMethod, bytes 1 and 2 are
					// sleepTime high byte then low byte, and the model name bytes follow. For
					// example, method 3 with sleepTime 3000 (0x0BB8) gives 0x03, 0x0B, 0xB8.
					List<Byte> paraLsit = new ArrayList<Byte>();
					byte rfCommMethod_byte = (byte) (rfCommMethod&0xff);
					byte sleepTemeHi =  (byte) ((sleepTime>>8)&0xff);
					byte sleepTemeLow = (byte) (sleepTime&0xff);
					String phoneModel = Build.MODEL;
					BluetoothLog.d(TAG, "phoneModel ="+ phoneModel
							+ ",rfCommMethod = "+rfCommMethod_byte
							+ ",sleepTemeHi="+(sleepTemeHi&0xff)
							+ ",sleepTemeLow="+(sleepTemeLow&0xff));
					paraLsit.add(rfCommMethod_byte);
					paraLsit.add(sleepTemeHi);
					paraLsit.add(sleepTemeLow);
					// add phone model to byte array
					byte[] secondParaByte = phoneModel.getBytes();
					for(int i = 0; i < secondParaByte.length; i++)
						paraLsit.add(secondParaByte[i]);
					BtSession frame = new BtSession(
							(byte) 80,paraLsit);
					sendFrame(frame);
				}
				// Set only after the frame has been sent, so a caller woken by connectCondition
				// sees a finished setup.
				setupSuccess = true;
				connectCondition.open();
			}
		}
	}

}
