/*
 * Parses a byte stream from a Bluetooth device into framed packets and calibrates the comm
 * parameter by trying parameter numbers until the device opens. unpackFrame appends incoming bytes
 * to receiveBuffer and runs a state machine over STX, type, number, length, data, LRC and ETX. It
 * keeps frameState, frameLrc and frameBuffer between calls, so a frame may arrive over several
 * reads. Each complete frame becomes a BtSession posted with arg1 0 to the static callbackHandler.
 * calibrateCommParameter blocks its caller while it unbonds and opens the device once per number,
 * and reports messages, progress and results to the listener on new threads.
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.adapter.AudioSetting;
import com.landicorp.robert.comm.api.AudioListener;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import com.landicorp.robert.comm.api.ExchangeCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bluetooth communication manager: unpacks received frames, calibrates the
 * comm parameters and opens the device.
 */
public class BluetoothCommManager extends BaseExchangeManager {
	/**
	 * Set to true by breakOpenProcess.
	 */
	private boolean userBreak ;
	/**
	 * One state per field of a frame in wire order; unpackFrame moves through them and returns to
	 * STX after ETX or after most errors.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};
	

	// frame reply attributes
	private PacketParser frameAssembler = new PacketParser();
	/**
	 * Data bytes of the frame being parsed; cleared after a finished frame, an LRC mismatch or a
	 * bad ETX.
	 */
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	/**
	 * Bytes not yet consumed by the state machine; it keeps leftovers across unpackFrame calls.
	 */
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>(); // received

	/**
	 * Kept between calls so a frame split across reads continues where the previous call stopped.
	 */
	private FrameState frameState = FrameState.STX; 

	/**
	 * Running XOR over the type, number, length and data bytes; STX and the LRC byte itself are
	 * left out. Example: type 'P' (0x50), number 00 01, length 00 01, data 0x10 gives
	 * 0x50^0x00^0x01^0x00^0x01^0x10 = 0x40.
	 */
	private byte frameLrc;
	private BluetoothAdapter bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Holds the 16-bit frame number while its two bytes are read.
	 */
	private int downloadOffset ;

	/**
	 * Holds the frame length field while its two bytes are read.
	 */
	private short downloadFrameNo ;
	/**
	 * Set to true by suspendDownload2.
	 */
	private boolean downloadCancelled ;
	/**
	 * True only while newDownload runs its download call.
	 */
	private boolean clearDeviceBuffer ;
	/**
	 * 状态锁
	 */
	private Lock stateLock = new ReentrantLock();
	
	/**
	 * unpack/callback锁(用于unpack/有状态callback)
	 */
	private Object parseLock = new Object();

	/**
	 * Static, so one target receives the messages of every instance; arg1 0 carries a parsed
	 * BtSession and arg1 14 a scan timeout.
	 */
	private static Handler callbackHandler = null;

	/**
	 * Used to build the reported parameter when calibration succeeds with number 0.
	 */
	private static short defaultParamFirst = -1;
	private static short defaultParamThird = -1;
	private static short defaultParamSecond = -1;
	
	
	
	/***********************************************************************
	 * private class
	 ***********************************************************************/

	
	
	/**
	 * @description:扫描超时
	 */
	private class ScanTimeoutTask2 extends TimerTask {

		/**
		 * Posts arg1 14 with a null obj while holding receiveLock and stateLock; nothing is sent
		 * when no handler is set.
		 */
		@Override
		public void run() {
			synchronized (receiveLock) {
				stateLock.lock();

				if (callbackHandler != null) {
					Message msg = callbackHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				stateLock.unlock();
				return;
			}
		}
	}
	

	
	/**
	 * @Title: DiscoveryHandler
	 * @Description: handle timeout in bluetooth discovery
	 */
	private class DiscoveryHandler extends Handler {
		/**
		 * Handles messages on the given looper rather than on the creating thread.
		 */
		@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		/**
		 * A what of 1 ends discovery; the opening flag lets onFinished fire once, and later what 1
		 * messages are ignored until opening is cleared.
		 */
		@Override
		public void handleMessage(Message msg) {
			synchronized (searchLock) {
				if (msg.what == 1 && discoveryCallback != null) {
					BluetoothLog.d("BluetoothCommManager", "complete search because stopDiscovery or timeout");

					if (!opening) {
						discoveryCallback.onFinished();
						opening = true;
					}

				}
			}
		}
	}
	
	
	/***********************************************************************
	 * advanced methods
	 ***********************************************************************/

	/**
	 * Loads the saved comm parameter from btCommParam/btCommParams.xml in the
	 * files directory; returns null if it is missing or cannot be loaded.
	 */
	private CommParam createParam(Context context) {

		CommParam btCommParam = null;
		CommParamFile btCommParamFile = new CommParamFile();
		File file_dir = context.getFilesDir();
		File file_dir1 = new File(file_dir.getPath() + File.separator
				+ "btCommParam");

		File btCommParamFiles = new File(file_dir.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");

		// A missing file gives a null result, not an exception.
		if (!btCommParamFiles.exists()) {

			BluetoothLog.d("BluetoothCommManager", "load-- " + btCommParamFiles.toString()
					+ ",not exist ");

		} else {
			BluetoothLog.d("BluetoothCommManager", "Load path = " + btCommParamFiles.getAbsolutePath());
			// A failed load also leaves the result null.
			if (btCommParamFile.load(btCommParamFiles.getAbsolutePath())) {
				BluetoothLog.d("BluetoothCommManager", "load path success!");
				BluetoothLog.d("BluetoothCommManager", "load--commparams = " + btCommParamFile.getParam().toString());

				btCommParam = btCommParamFile.getParam();
			} else {
				BluetoothLog.d("BluetoothCommManager", "load--load path failure!");
			}
		}

		return btCommParam;

	}

	/**
	 * Errors carry codes -1 for STX, -3 for type, -2 for length, -4 for LRC and -5 for ETX. An
	 * exception ends the call, and bytes after the failing one stay queued for the next call.
	 */
	public void unpackFrame(byte[] buffer, int len) throws FrameException {
		synchronized(parseLock){
		// Only the first len bytes are taken; len larger than buffer.length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i++) {
			receiveBuffer.add(buffer[i]);
		}
		BluetoothLog.d("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size="
				+ receiveBuffer.size() + ",curUnpackState=" + frameState);

		// The loop runs until the buffer is empty; on a bad STX, frame type, LRC or ETX byte that
		// byte is dropped and parsing restarts at STX. On a bad length a FrameException leaves
		// frameState, frameLrc, frameBuffer and the unread bytes as they were, so parsing resumes
		// from the failing state on the next call.
		while (receiveBuffer.size() != 0) {
			switch (frameState) {
			case STX: {
				BluetoothLog.d("BluetoothCommManager", "STX");
				// STX is 0x02. A bad byte is dropped and the state stays STX, so the next call
				// tries the following byte.
				if (receiveBuffer.get(0) != 2) {
					BluetoothLog.d("BluetoothCommManager", "STX is wrong!");
					receiveBuffer.remove(0);
					
					FrameException ex =new FrameException("STX is wrong!");
					int errorCode = -1;
					ex.setErrorCode(errorCode);
					throw ex;
				}
				
				frameAssembler.setStx(receiveBuffer.get(0));
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMETYPE;
				break;
			}
			case FRAMETYPE: {
				BluetoothLog.d("BluetoothCommManager", "FRAMETYPE");
				BluetoothLog.d("BluetoothCommManager", "FRAMETYPE=" + receiveBuffer.get(0));
				// Accepted frame types are P, S, A, N, M, D and C; any other byte is dropped and
				// parsing restarts at STX.
				if (receiveBuffer.get(0) != (byte) 'P'
						&& receiveBuffer.get(0) != (byte) 'S'
						&& receiveBuffer.get(0) != (byte) 'A'
						&& receiveBuffer.get(0) != (byte) 'N'
						&& receiveBuffer.get(0) != (byte) 'M'
						&& receiveBuffer.get(0) != (byte) 'D'
						&& receiveBuffer.get(0) != (byte) 'C') {
					BluetoothLog.d("BluetoothCommManager", "FrameType is wrong!");
					receiveBuffer.remove(0);
					frameState = FrameState.STX;
					FrameException ex = new FrameException("FrameType is wrong!");
					int errorCode  = -3;
					ex.setErrorCode(errorCode );
					throw ex;
				}
				frameLrc ^= receiveBuffer
						.get(0);
				frameAssembler.setFrameType(receiveBuffer.get(0));
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMENUMBER_HI;
				break;
			}
			case FRAMENUMBER_HI: {
				BluetoothLog.d("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI="
						+ ((receiveBuffer.get(0)) & 0xFF));
				frameLrc ^= receiveBuffer
						.get(0);
				downloadOffset = 0;
				// The byte sign-extends when shifted, so 0xff00 keeps only the high byte: 0x81
				// gives 0xFFFF8100 and then 0x8100.
				downloadOffset = (receiveBuffer
						.get(0) << 8) & 0xff00;
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMENUMBER_LO;
				break;
			}
			case FRAMENUMBER_LO: {
				BluetoothLog.d("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO="
						+ ((receiveBuffer.get(0)) & 0xFF));

				// Masking the low byte with 0xff stops sign extension from setting the high bits;
				// with high 0x81 and low 0x02 the result is 0x8102.
				downloadOffset |= ((receiveBuffer.get(0)) & 0x000000ff);
				BluetoothLog.d("BluetoothCommManager", "RcvFrameNumber=" + downloadOffset);
				
				frameLrc ^= receiveBuffer
						.get(0);
				receiveBuffer.remove(0);
				frameAssembler.setFrameNumber(downloadOffset);
				frameState = FrameState.FRAMELENGTH_HI;
				break;
			}
			case FRAMELENGTH_HI: {
				BluetoothLog.d("BluetoothCommManager", "FRAMELENGTH_HI");
				frameLrc ^= receiveBuffer
						.get(0);
				downloadFrameNo = 0;
				// The length is a short, so a high byte of 0x80 or more makes it negative, and the
				// range check below rejects it.
				downloadFrameNo = (short) (receiveBuffer
						.get(0) << 8);
				receiveBuffer.remove(0);
				frameState = FrameState.FRAMELENGTH_LO;
				break;
			}
			case FRAMELENGTH_LO: {
				BluetoothLog.d("BluetoothCommManager", "FRAMELENGTH_LO");
				// The low byte is masked so that a value such as 0xF0 adds 0x00F0 rather than
				// 0xFFF0.
				downloadFrameNo |= (short) (receiveBuffer
						.get(0) & 0xff);
				BluetoothLog.d("BluetoothCommManager", "frameLength=" + downloadFrameNo);
				if (downloadFrameNo < 0
						|| downloadFrameNo > 65534) {
					BluetoothLog.d("BluetoothCommManager", "FrameLength is wrong!");
					FrameException ex = new FrameException("FrameLength is wrong!");
					int errorCode  = -2;
					ex.setErrorCode(errorCode );
					throw ex;
					
				}
				frameLrc ^= receiveBuffer
						.get(0);
				receiveBuffer.remove(0);
				frameAssembler.setFrameLength(downloadFrameNo);
				frameState = FrameState.FRAMEDATA;
				break;
			}
			case FRAMEDATA:
				// Takes one data byte per loop pass. For a zero-length frame the next check passes
				// at once and the state moves to FRAMELRC without consuming a byte.
				if (frameBuffer.size() < frameAssembler.getDataLength()) {
					byte byteChecked = receiveBuffer
							.get(0);
					
					frameLrc ^= byteChecked;
					
					frameBuffer.add(receiveBuffer.get(0));
					receiveBuffer.remove(0);
				}
				if (frameBuffer.size() == frameAssembler.getDataLength()) {
					BluetoothLog.d("BluetoothCommManager", "FRAMEDATA--read all data="
							+ frameBuffer.size());

					frameAssembler.setData(frameBuffer);
					frameState = FrameState.FRAMELRC;
				}

				break;
			case FRAMELRC: {
				BluetoothLog.d("BluetoothCommManager", "FRAMELRC");
				// The received LRC byte is compared but not XORed into frameLrc.
				byte rcvLrc = receiveBuffer
						.get(0);
				receiveBuffer.remove(0);
				BluetoothLog.d("BluetoothCommManager", " calcLRC:" + (frameLrc & 0xff)
						+ " compareLRC:" + (rcvLrc & 0xff));
				// On a mismatch, frameLrc and the data are reset and parsing restarts at STX.
				if (frameLrc != rcvLrc) {
					FrameException ex = new FrameException("FrameLRC is wrong! "
							+ "calcLRC:" + (frameLrc & 0xff) + " compareLRC:"
							+ (rcvLrc & 0xff));
					// dataReady is written under stateLock, the same lock that guards handler
					// posting.
					stateLock.lock();
					dataReady = true;
					stateLock.unlock();
					frameLrc = 0;
					frameBuffer.clear();
					frameState = FrameState.STX;

					int errorCode = -4;
					ex.setErrorCode(errorCode );
					throw ex;
				}

				frameAssembler.setLrc(rcvLrc);
				// The reset happens after a good LRC too. The next frame's XOR must start from
				// zero.
				frameLrc = 0;
				frameState = FrameState.FRAMEETX;
				break;
			}
			case FRAMEETX:
				BluetoothLog.d("BluetoothCommManager", "FRAMEETX");
				// ETX is 0x03. frameLrc was already reset at the LRC step, so only the data and
				// state need clearing here.
				if (receiveBuffer.get(0) != 3) {
					BluetoothLog.d("BluetoothCommManager", "ETX is wrong!");
					receiveBuffer.remove(0);
					frameBuffer.clear();
					frameState = FrameState.STX;
					FrameException ex = new FrameException("ETX is wrong!");
					int errorCode  = -5;
					ex.setErrorCode(errorCode );
					throw ex;
				}
				frameAssembler.setEtx(receiveBuffer.get(0));
				
				receiveBuffer.remove(0);

				
				BluetoothLog.d("BluetoothCommManager", "rawDataList size=" + receiveBuffer.size());
				
				
				// Copies the data into a new list so the session keeps its bytes after frameBuffer
				// is cleared below.
				ArrayList<Byte> data_stream = new ArrayList<Byte>();
				for(int i=0;i<frameBuffer.size();i++){
					data_stream.add(frameBuffer.get(i));
				}
				BtSession session = new BtSession(frameAssembler.getFrameType(),data_stream);
				session.setLrc(frameAssembler.getLrc());
				frameBuffer.clear();
				frameState = FrameState.STX;

				// A new parser, so fields from this frame cannot leak into the next one.
				frameAssembler = new PacketParser();
				
				stateLock.lock();
				if (callbackHandler!=null) {					
					// In state 2 the manager notifies state 4 and sets aborting before the frame
					// is posted.
					if(this.getState()==2){
						this.notifyState(4);
						this.aborting = true;
					}
					BluetoothLog.d("BluetoothCommManager","UnPackBluetoothFrame-send data handle event");
					Message msg = callbackHandler.obtainMessage();
					msg.arg1 = 0;
					msg.obj = session;
					msg.sendToTarget();	
				} 
				stateLock.unlock();
				
				break;
			}
		}
		}
	}

	
	
	
	/** whether current parameter is calibrating */
	private boolean calibrating = false;

	/** whether we stop calibration process */
	private boolean calibrateStopped = false;

	/** callback for the calibration messages, progress and result */
	private AudioListener commCallback = null;
	/**
	 * The message is copied into a final local before each thread starts, so a thread sends the
	 * text of its own step.
	 */
	private String calibrateMessage ;

	/**
	 * Progress and total are read later by the reporting thread to compute a percentage.
	 */
	private double calibrateProgress;
	private double calibrateTotal;

	/** 当前NUMBER */
	private CommParam currentParam;

	/**
	 * The calibration loop checks this flag only at the start of each attempt, so an attempt
	 * already under way, with its sleep and open, still finishes.
	 */
	@Override
	public void stopCalibrate2() {
		BluetoothLog.d("BluetoothCommManager", "stopCalibrate()");
		calibrateStopped = true;
	}

	/**
	 * Result codes sent to the listener are 0 for success, -1 for null identifiers, -2 when a
	 * calibration is already running, -3 when every number fails and -4 when stopped. The method
	 * returns true only on success, after blocking for each attempt.
	 */
	@Override
	public boolean calibrateCommParameter(String identifiers,
			AudioListener cpcb) {
		BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter begin!!");
		final AudioListener listener = cpcb;

		if (identifiers == null) {
			if (listener != null) {
				BluetoothLog
						.d("BluetoothCommManager", "calibrateCommParameter--identifiers==null");
				calibrateMessage = "identifiers==null";
				final String msg = calibrateMessage;
				new Thread() {
					@Override
					public void run() {
						listener.onMessage(msg);
						listener.onResult(-1,
									null);
					}
				}.start();
			}
			// The flag is cleared on every return path after calibrating is set, so a later call
			// can start again.
			calibrating = false;
			return false;
		}

		if (calibrating) {
			if (listener != null) {
				BluetoothLog
						.d("BluetoothCommManager",
								"calibrateCommParameter--is Calibrating now, can't calibrate again!");
				calibrateMessage = "is Calibrating now, can't calibrate again!";
				final String msg = calibrateMessage;
				new Thread() {
					@Override
					public void run() {
						listener.onMessage(msg);
						listener
								.onResult(-2,
										null);
					}
				}.start();
			}
			return false;
		}

		// begin calibrating...
		commCallback = cpcb;
		calibrating = true;
		calibrateStopped = false;

		// the progress is weighted by the parameter numbers: total is their sum
		double progressTotal = 0;
		// Total weight is 0+1+...+12 = 78.
		for (int number = 0; number <= 12; number++) {
			progressTotal += number;
		}

		// try each parameters one by one
		double progressWeight = 0;
		// After number n the progress is (0+...+n)*100/78. For example, number 3 reports 6*100/78,
		// about 7.69, and number 0 reports 0.
		for (short NUMBER = 0; NUMBER <= 12; NUMBER++) {
			if (calibrateStopped) {
				BluetoothLog
						.d("BluetoothCommManager",
								"calibrateCommParameter--exit beacuse stopCalibrate()");
				if (commCallback != null) {
					calibrateMessage = "stopCalibrate successful";
					final String msg = calibrateMessage;
					new Thread() {
						@Override
						public void run() {
							commCallback.onMessage(msg);
							commCallback
									.onResult(
											-4,
											null);
						}
					}.start();
				}

				calibrating = false;
				return false;
			}
			currentParam = new CommParam(NUMBER);
			// notify the progress
			BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--try use " + "PARAMETER_NUMBER_"
					+ currentParam.getNumber());
			progressWeight += NUMBER;
			if (commCallback != null) {
				if (NUMBER == 0) {
					calibrateMessage = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					calibrateMessage = "try use " + "PARAMETER_NUMBER_"
							+ currentParam.getNumber() + " to open";
				}

				calibrateProgress = progressWeight;
				calibrateTotal = progressTotal;
				final String msg = calibrateMessage;
				new Thread() {
					@Override
					public void run() {
						commCallback.onMessage(msg);
						commCallback.onProgress(calibrateProgress * 100
								/ calibrateTotal);
					}
				}.start();
			}

			// 清除连接状态
			resetState();

			
			
			// getRemoteDevice throws IllegalArgumentException when identifiers is not a valid
			// Bluetooth address, and this call is not inside the try.
			final BluetoothDevice device = bluetoothAdapter2.getRemoteDevice(identifiers);
			
			// A bonded device is unbonded before each attempt; the outcome of removeBond and any
			// exception are only logged.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!BondUtils.removeBond(device.getClass(), device)) {
						BluetoothLog.d("BluetoothCommManager", "cancel pair failed");

					} else {
						BluetoothLog.d("BluetoothCommManager", "cancel pair Success");
					}

				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.d("BluetoothCommManager", "cancel pair Exception");
				}
			} else {
				BluetoothLog.d("BluetoothCommManager", "not paired");

			}
			
			
			
			
			try {
				// Each attempt waits 3 seconds before opening, so trying all 13 numbers blocks for
				// at least 39 seconds.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Any nonzero result from open counts as failure, and the loop moves on to the next
			// number.
			if (open(identifiers,currentParam)!= 0) {
				BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--PARAMETER_NUMBER_"
						+ currentParam.getNumber() + " is failed");
				if (commCallback != null) {

					if (NUMBER == 0) {
						calibrateMessage = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						calibrateMessage = "PARAMETER_NUMBER_" + currentParam.getNumber()
								+ " is failed";
					}
					final String msg = calibrateMessage;
					new Thread() {
						@Override
						public void run() {
							commCallback.onMessage(msg);
						}
					}.start();
				}

				continue;
			}
			// success: return result and exit
			else {
				BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--PARAMETER_NUMBER_"
						+ currentParam.getNumber() + " is ok");

				// 清除连接状态(连接成功后清除)
				resetState();

				if (commCallback != null) {

					if (NUMBER == 0) {
						// For number 0 the reported parameter is built from the three static
						// defaults, not from new CommParam(0). This happens only when a callback
						// is set.
						currentParam = new CommParam(defaultParamFirst,defaultParamSecond,defaultParamThird);
						calibrateMessage = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						calibrateMessage = "PARAMETER_NUMBER_" + currentParam.getNumber()
								+ " is ok";
					}
					final String msg = calibrateMessage;
					new Thread() {
						@Override
						public void run() {
							commCallback.onMessage(msg);
							commCallback.onProgress(100);
							AudioSetting param = new AudioSetting(currentParam, AudioSetting.ParamType.TYPE_BLUETOOTH);

							commCallback.onResult(0, param);
						}
					}.start();
				} else {
					BluetoothLog
							.d("BluetoothCommManager",
									"calibrateCommParameter--cpcb=null,return directly");
				}

				calibrating = false;
				return true;
			}
		}

		// all parameters are tried, failed
		BluetoothLog.d("BluetoothCommManager", "calibrateCommParameter--sorry...all para is failed,");
		if (commCallback != null) {
			calibrateMessage = "all PARAMETER_NUMBER failed";
			final String msg = calibrateMessage;
			new Thread() {
				@Override
				public void run() {
					commCallback.onMessage(msg);
					commCallback.onResult(-3,
							null);
				}
			}.start();
		}

		calibrating = false;
		return false;
	}

	@Override
	public boolean isOpened() {
		// Returns the opened field.
		return opened;
	}


	
	@Override
	public void breakOpenProcess() {
		BluetoothLog.d("BluetoothCommManager", "breakOpenProcess");
		userBreak = true;
	}



	@Override
	public int openDevice4(String identifiers, AudioSetting param) {
		BluetoothLog.d("BluetoothCommManager", "openDevice(identifier, param) begin!");
		// Delegates to open with the Bluetooth part of the setting; a null param throws
		// NullPointerException here.
		return open(identifiers, param.getBluetoothParam());
	}

	
	@Override
	public int openDevice2(String identifiers, AudioSetting param,
			ExchangeCallback comcb, BaseExchangeManager.OpenMode mode) {
		BluetoothLog.d("BluetoothCommManager", "openDevice(identifier,param, cb, mode) begin!");
		// Same delegation as openDevice4, with the exchange callback and open mode passed through.
		return open(identifiers, param.getBluetoothParam(), comcb, mode);
	}
	
	@Override
	public void suspendDownload2() {
		BluetoothLog.d("BluetoothCommManager","downloadSuspend,set bDownloadSuspend = true");
		// Only sets downloadCancelled; the running download is not stopped here.
		downloadCancelled = true;
	}

	@Override
	public void newDownload(String filePath, DownloadCallback dc) {
		BluetoothLog.d("BluetoothCommManager","newDownload,set bDownloadClear = true");
		// The flag is raised only around the blocking download call and lowered once it returns.
		clearDeviceBuffer = true;
		download(filePath, dc);
		clearDeviceBuffer = false;
	}
	
	
	public static final int MODE_NONE2 = 0;
	public static final int MODE_SERIAL = 1;
	public static final int MODE_DOUBLE = 2;
	public static final int COMM_MODE_MASTERSLAVE =1;
	
	public static final int OPTION_TWELVE = 12;
	public static final int OPTION_ELEVEN = 11;
	
	/**
	 * connect state
	 */
	private enum ConnectState{
		NOTSTART,START,FINISHED;
	}
	
	/**
	 * Read by isOpened.
	 */
	private boolean opened = false;
	/**
	 * Set to true under stateLock when an LRC mismatch is found.
	 */
	private boolean dataReady = false;
	/**
	 * Set to true when a frame completes while the state is 2.
	 */
	private boolean aborting = false;
	public static final int ERROR_ABORTED = -13;
	public static final int ERROR_CANCELING = -15;
	
}
