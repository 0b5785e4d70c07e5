/*
 * Runs request and response exchanges with a device over the headset jack as a single shared
 * instance. Commands go out through a CommController, which is opened with this object as its
 * listener. Its replies come back through the onSend, onData, onMessage, onCancel, onParameter,
 * onShutDown and onError methods, which update the shared state (opened, state, mode, the pending
 * lists and one timeout Timer) under lock. Results reach the caller's ExchangeCallback through a
 * CallbackHandler on its own HandlerThread. open must succeed before sendData or cancel act; open
 * and close block until a reply or a timeout, and reset tears everything down.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.bluetooth.comm.DownloadCallback;
import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.AudioSetting;
import com.landicorp.robert.comm.adapter.listener.SettingListener;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.CommController;
import com.landicorp.robert.comm.control.ControlLogger;
import com.landicorp.robert.comm.control.LogWriter;
import com.landicorp.robert.comm.util.PacketUtils;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioJackManager extends BaseExchangeManager implements
		SettingListener<AudioCommParam>, CommController.Listener {
	/**
	 * Runs every ExchangeCallback call on the callback thread's looper, so callers' callbacks
	 * never run on the thread that holds lock.
	 */
	protected class CallbackHandler extends Handler {
		public static final int MSG_SEND_OK = 0x01;
		public static final int MSG_RECEIVE = 0x02;
		public static final int MSG_PROGRESS = 0x03;
		public static final int MSG_CANCEL = 0x04;
		public static final int MSG_ERROR = 0x05;

		public void postSendOk(ExchangeCallback cb) {
			CallbackMessage msg = new CallbackMessage(cb);
			obtainMessage(MSG_SEND_OK, msg).sendToTarget();
		}

		/**
		 * postMessage is delivered through onReceived, while postData below is delivered through
		 * onProgress; the message codes follow that pairing.
		 */
		public void postMessage(byte[] data, ExchangeCallback cb) {
			CallbackMessage msg = new CallbackMessage(cb);
			msg.data = data;
			obtainMessage(MSG_RECEIVE, msg).sendToTarget();
		}

		public void postData(byte[] data, ExchangeCallback cb) {
			CallbackMessage msg = new CallbackMessage(cb);
			msg.data = data;
			obtainMessage(MSG_PROGRESS, msg).sendToTarget();
		}

		public void postError(int code, String text, ExchangeCallback cb) {
			CallbackMessage msg = new CallbackMessage(cb);
			msg.code = code;
			msg.text = text;
			obtainMessage(MSG_ERROR, msg).sendToTarget();
		}

		public void postCancelled(ExchangeCallback cb) {
			CallbackMessage msg = new CallbackMessage(cb);
			obtainMessage(MSG_CANCEL, msg).sendToTarget();
		}

		public class CallbackMessage {
			public ExchangeCallback callback = null;
			public byte[] data = null;
			public int code = 0;
			public String text = null;

			public CallbackMessage(ExchangeCallback cb) {
				callback = cb;
			}
		}

		public CallbackHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A message without a CallbackMessage or without a callback is dropped, so posting
			// with a null callback does nothing.
			CallbackMessage m = (CallbackMessage) msg.obj;
			if ((m == null) || (m.callback == null))
				return;

			switch (msg.what) {
			case MSG_SEND_OK:
				m.callback.onSendOk();
				break;

			case MSG_RECEIVE:
				m.callback.onReceived(m.data);
				break;

			case MSG_PROGRESS:
				m.callback.onProgress(m.data);
				break;

			case MSG_ERROR:
				m.callback.onError(m.code, m.text);
				break;

			case MSG_CANCEL:
				m.callback.onCancelled();
				break;

			default:
				break;
			}
		}
	}

	private static final int JOIN_TIMEOUT_MS = 10000;
	private static final long CANCEL_TIMEOUT_MS = 8000;
	private static final String LOG_FILE_NAME = "I-AudioJackManger.txt";
	/**
	 * The RESULT_, SEND_ and CANCEL_ values are negative return codes, and some of them share a
	 * value, such as SEND_BUSY and RESULT_BUSY at -1. The ERROR_ values are positive codes passed
	 * to onError.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_BUSY = -1;
	public static final int RESULT_INVALID = -2;
	public static final int RESULT_IO_ERROR = -3;
	public static final int SEND_BUSY = -1;
	public static final int SEND_NOT_READY = -2;
	public static final int RESULT_NO_HEADSET = -4;
	public static final int CANCEL_BUSY = -1;
	public static final int CANCEL_IN_PROGRESS = -3;
	public static final int ERROR_NOT_OPENED = 3;
	public static final int ERROR_BUSY = 4;
	public static final int ERROR_PARAM = 5;
	public static final int ERROR_SEND = 6;
	public static final int ERROR_RECEIVE = 7;
	public static final int ERROR_LINK = 8;
	public static final int ERROR_DEVICE_LOST = 9;
	public static final int ERROR_TRANSFER = 10;
	public static final int ERROR_ABORT = 11;
	public static final int ERROR_CANCELLED = 12;
	public static final int ERROR_CANCEL_FAILED = 13;
	public static final int ERROR_DEVICE_CLOSED = 14;
	public static final int ERROR_TIMEOUT = 15;
	public static final String CANCEL_SUCCESS_MSG = "Cancel exchange success.";
	public static final String CANCEL_FAILURE_MSG = "Cancel exchange failure.";
	/**
	 * Also bounds the wait for the shutdown reply in close.
	 */
	private static final int OPEN_TIMEOUT_MS = 12000;
	private static final String VERSION = "2.2.16.0204";
	
	private static AudioJackManager sInstance = null;
	private Context context = null;
	private CommController controller = null;
	private ExchangeCallback callback = null;

	/**
	 * Set by waitForResponse and cleared by wakeWaiter. onParameter and onShutDown act only while
	 * it is set, so a reply that arrives with no thread waiting is ignored.
	 */
	private boolean waiting = false;
	/**
	 * Guards state, opened, callback, the pending lists and the timer, and is the monitor that
	 * waitForResponse waits on.
	 */
	private Object lock = new Object();
	private boolean opened = false;
	private Timer timeoutTimer = null;
	private AudioCommAdapter audioSession = null;

	private AudioListener listener = null;
	private String settingFile = null;
	/**
	 * These lists buffer what arrives while the state is STATE_SENDING, until onSend sees the
	 * acknowledgement. Every message is kept, but onData leaves at most one data block.
	 */
	private List<byte[]> pendingMessages = new ArrayList<byte[]>();
	private List<byte[]> pendingData = new ArrayList<byte[]>();

	private Mode mode = Mode.MODE_DUPLEX;

	private enum State {
		STATE_CLOSED, STATE_OPENING, STATE_IDLE, STATE_SENDING, STATE_RECVING, STATE_CANCELING, STATE_CLOSING
	}
	
	public static String getVersion(){
		return VERSION;
	}

	private State state = State.STATE_CLOSED;

	private AudioJackManager(Context ctx) {
		context = ctx;
		controller = new CCommControllerEx();
		audioSession = new AudioCommAdapter(controller, context);
		audioSession.setListener(this);
	}

	/**
	 * The first call with a non-null context creates the instance, and later contexts are ignored.
	 * While no instance exists, a null ctx returns null.
	 */
	public static synchronized AudioJackManager getInstance(Context ctx) {
		if (sInstance != null) {
			return sInstance;
		}

		if (ctx != null) {
			sInstance = new AudioJackManager(ctx);
			return sInstance;
		}
		return null;
	}

	public static synchronized AudioJackManager getExistingInstance() {
		if (sInstance != null) {
			return sInstance;
		}

		return null;
	}

	@Override
	public void onSend(byte code) {
		synchronized (lock) {
			if (!opened)
				return;

			// Only code 68 is acted on. Because && binds tighter than ||, it is accepted either
			// while sending, or in duplex mode in any state except closing or closed.
			if ((code == 68)
					&& ((State.STATE_SENDING == state)
							|| (Mode.MODE_DUPLEX == mode)
							&& (State.STATE_CLOSING != state)
							&& (State.STATE_CLOSED != state))) {
				// Moving to STATE_RECVING first means later data and messages go straight to the
				// callback instead of the pending lists.
				state = State.STATE_RECVING;

				if (callback != null) {
					ControlLogger.getInstance().write(LOG_FILE_NAME,
							"onSend : onSendOK");
					if (handler != null) {
						handler.postSendOk(callback);
					}

					if (pendingMessages.size() > 0) {
						ControlLogger.getInstance().write(LOG_FILE_NAME,
								"onSend : onProgress = "
										+ pendingMessages.size());

						if (handler != null) {
							for (int i = 0; i < pendingMessages.size(); i++) {
								handler.postMessage(pendingMessages.get(i), callback);
							}
						}

						pendingMessages.clear();
					}

					// A reply that overtook the acknowledgement ends the exchange at once. The
					// timeout is dropped, the state returns to idle and only the last buffered
					// block is delivered.
					if (pendingData.size() > 0) {
						cancelTimeout();
						state = State.STATE_IDLE;

						ControlLogger.getInstance().write(LOG_FILE_NAME,
								"onSend : onReceive = " + pendingData.size());

						if (handler != null) {
							handler.postData(pendingData.get(pendingData.size() - 1),
									callback);
						}

						pendingData.clear();
					}
				}
			}
		}
	}

	@Override
	public void onParameter(byte[] data) {
		synchronized (lock) {
			// Only a reply to open's sendParameter counts: a thread must be waiting and the state
			// must be STATE_OPENING. The parameter bytes are not inspected.
			if (waiting && State.STATE_OPENING == state) {
				cancelTimeout();
				opened = true;

				ControlLogger.getInstance().write(LOG_FILE_NAME,
						"onParameter : open success");

				wakeWaiter();
			}
		}
	}

	@Override
	public void onData(byte[] data) {
		synchronized (lock) {
			if (!opened) {
				return;
			}

			// Data ends the current exchange, so the timeout is dropped before it is delivered.
			if ((State.STATE_RECVING == state)
					|| (Mode.MODE_DUPLEX == mode)
					&& (State.STATE_CLOSING != state)
					&& (State.STATE_CLOSED != state)) {
				// 取消超时任务
				cancelTimeout();
				// 设置为空闲状态
				state = State.STATE_IDLE;
				if (callback != null) {
					ControlLogger.getInstance().write(LOG_FILE_NAME,
							"onData : onReceive = " + data.length);

					if (handler != null) {
						handler.postData(data, callback);
					}
				}
			} else if (State.STATE_SENDING == state) {
				pendingData.clear();
				pendingData.add(data);

				ControlLogger.getInstance().write(LOG_FILE_NAME,
						"onData : sending but recv data,then add to dataList");
			}
		}
	}

	@Override
	public void onCancel(byte[] data) {
		synchronized (lock) {
			// In master-slave mode only an outstanding cancel is completed. In duplex mode, any
			// cancel reply while open and not closing or closed ends the exchange with
			// ERROR_CANCELLED and the success text.
			if (opened
					&& ((State.STATE_CANCELING == state)
							|| (Mode.MODE_DUPLEX == mode)
							&& (State.STATE_CLOSING != state) && (State.STATE_CLOSED != state))) {
				cancelTimeout();
				state = State.STATE_IDLE;

				if (callback != null) {
					ControlLogger.getInstance().write(LOG_FILE_NAME,
							"onCancel : onError cancel success.");
					if (handler != null) {
						handler.postError(ERROR_CANCELLED,
								CANCEL_SUCCESS_MSG, callback);
					}
				}
			}
		}
	}

	@Override
	public void onShutDown(byte[] data) {
		synchronized (lock) {
			// Only a reply to close's sendShutdown counts, and waking the waiter lets close go on
			// to reset.
			if (waiting && State.STATE_CLOSING == state) {
				cancelTimeout();
				state = State.STATE_CLOSED;

				ControlLogger.getInstance().write(LOG_FILE_NAME,
						"onShutdown : close success");

				wakeWaiter();
			}
		}
	}

	@Override
	public void onMessage(byte[] data) {
		synchronized (lock) {
			if (!opened) {
				return;
			}

			// Messages are passed on without cancelling the timeout or changing the state, so they
			// do not end an exchange.
			if ((State.STATE_RECVING == state)
					|| (Mode.MODE_DUPLEX == mode)
					&& (State.STATE_CLOSING != state)
					&& (State.STATE_CLOSED != state)) {
				if ((callback != null) && (handler != null)) {
					handler.postMessage(data, callback);
				}

			} else if (State.STATE_SENDING == state) {
				pendingMessages.add(data);

				ControlLogger.getInstance().write(
						LOG_FILE_NAME,
						"onData : sending but recv message,then add to messageList = "
								+ pendingMessages.size());
			}
		}
	}

	@Override
	public void onError(int code, String text) {
		synchronized (lock) {
			// Maps controller codes onto this class's codes. Unlisted codes become ERROR_LINK,
			// ERR_PLAY_WRITE and ERR_UNKNOWN keep ERROR_DEVICE_LOST, and some map to negative
			// RESULT_ values. ERR_UNPACK is dropped entirely, without waking a waiter.
			int error = ERROR_DEVICE_LOST;
			switch (code) {
			case CommController.ERR_UNPACK:
				return;

			case CommController.ERR_NO_DEVICE:
				error = ERROR_DEVICE_CLOSED;
				break;

			case CommController.ERR_ACK:
				error = ERROR_TIMEOUT;
				break;

			case CommController.ERR_DEVICE_OPEN:
				error = RESULT_BUSY;
				break;

			case CommController.ERR_RECORD_FAIL:
				error = RESULT_INVALID;
				break;

			case CommController.ERR_PLAY_INIT:
				error = ERROR_TRANSFER;
				break;

			case CommController.ERR_PLAY_WRITE:
			case CommController.ERR_UNKNOWN:
				break;

			case CommController.ERR_RECORD_INIT:
				error = ERROR_PARAM;
				break;

			default:
				error = ERROR_LINK;
				break;
			}

			// Errors reach the callback only while the session is opened. ERROR_DEVICE_CLOSED also
			// clears opened, so later sendData calls return SEND_NOT_READY and cancel calls return
			// RESULT_INVALID.
			if (opened) {
				if (ERROR_DEVICE_CLOSED == error) {
					opened = false;
				}

				if ((State.STATE_RECVING == state)
						|| (State.STATE_SENDING == state)
						|| ((State.STATE_CANCELING == state) && (Mode.MODE_MASTERSLAVE == mode))
						|| (Mode.MODE_DUPLEX == mode
								&& (State.STATE_CLOSING != state) && (State.STATE_CLOSED != state))) {
					cancelTimeout();
					state = State.STATE_IDLE;
					if (callback != null) {
						ControlLogger.getInstance().write(LOG_FILE_NAME,
								"onError : onError [" + error + "] " + text);
						if (handler != null) {
							handler.postError(error, text, callback);
						}
					}
				}
			}

			// Any handled error releases a thread blocked in open, which then finds opened false
			// and fails with RESULT_IO_ERROR without waiting out the full timeout.
			wakeWaiter();
		}
	}

	/**
	 * lock.wait releases only lock. The instance monitor held by a synchronized open or close
	 * stays taken, so methods that lock the instance, such as onProgress, wait until that call
	 * returns. For example, with a timeout of 12000, a wakeWaiter call at 3000 ms clears waiting,
	 * and since 3000 < 12000 the method returns true. A spurious or interrupted wake-up with
	 * waiting still set waits again, and the elapsed time is measured from the first start.
	 */
	protected boolean waitForResponse(long timeout) {
		synchronized (lock) {
			boolean woken = false;
			long start = System.currentTimeMillis();

			waiting = true;
			do {
				try {
					lock.wait(timeout);

					if ((System.currentTimeMillis() - start) >= timeout) {
						woken = false;
						break;
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				woken = true;
			} while (waiting);
			waiting = false;

			return woken;
		}
	}

	/**
	 * Clearing waiting is what ends the wait loop. notify alone would only make it wait again.
	 */
	protected void wakeWaiter() {
		synchronized (lock) {
			waiting = false;
			lock.notify();
		}
	}

	/**
	 * Every exchange gets a new daemon Timer, and the old one is cancelled first. A null task or a
	 * non-positive timeout schedules nothing, so sendData with a timeout of 0 has no time limit.
	 */
	protected void scheduleTimeout(final TimerTask task, final long timeout) {
		synchronized (lock) {
			if ((task == null) || (timeout <= 0))
				return;

			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}

			timeoutTimer = new Timer("Robert.AudioJackManager.Exchange.Timer",
					true);
			timeoutTimer.schedule(task, timeout);
		}
	}

	protected void cancelTimeout() {
		synchronized (lock) {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
		}
	}

	/**
	 * Starts with a full reset, so calling open again drops any earlier session. Only the
	 * audio-jack half of parameter is used, and a null parameter passes null to the controller. A
	 * controller open error of -6 returns RESULT_BUSY, and any other error returns RESULT_INVALID.
	 */
	@Override
	public synchronized int open(String comType, AudioSetting parameter,
			ExchangeCallback callback, Mode mode) {
		int result = RESULT_INVALID;

		reset();

		if (!isHeadsetPlugged()) {
			result = RESULT_NO_HEADSET;
			return result;
		}

		AudioCommParam cp = null;

		if (parameter != null) {
			cp = parameter.getAudioParam();
		}

		int error = controller.open(cp, context, this);
		if (error != 0) {
			switch (error) {
			case -6:
				result = RESULT_BUSY;
				break;

			default:
				break;
			}

			reset();

		} else {
			synchronized (lock) {
				this.callback = callback;
				this.mode = mode;

				cancelTimeout();

				opened = false;
				// A new callback thread and handler are made for each session; reset quits and
				// joins them.
				callbackThread = new HandlerThread(
						"Robert.AudioJackManager.CallBackThread");
				callbackThread.start();
				handler = new CallbackHandler(callbackThread.getLooper());

				error = controller.sendParameter();
				if (error != 0) {
					result = RESULT_IO_ERROR;
					reset();
				} else {
					// The state must be STATE_OPENING before waiting, because onParameter runs
					// while lock is released inside waitForResponse and accepts the reply only in
					// that state.
					state = State.STATE_OPENING;

					if (!waitForResponse(OPEN_TIMEOUT_MS)) {
						ControlLogger.getInstance().write(LOG_FILE_NAME,
								"openDevice waitfor timeout...");
					}

					// A timeout alone does not fail the open. The outcome depends only on whether
					// onParameter set opened.
					if (opened) {
						state = State.STATE_IDLE;
						result = RESULT_OK;
					} else {
						result = RESULT_IO_ERROR;
						reset();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Master-slave mode allows one exchange at a time and returns SEND_BUSY otherwise, while
	 * duplex mode sends in any open state. The new callback replaces the earlier one, and both
	 * pending lists are cleared so nothing left over reaches it.
	 */
	@Override
	public synchronized int sendData(final List<Byte> data, long timeout,
			ExchangeCallback callback) {
		int result = SEND_NOT_READY;

		synchronized (lock) {
			if (!controller.isOpen() || !opened) {
				return result;
			}

			if (!isHeadsetPlugged()) {
				result = RESULT_NO_HEADSET;
				return result;
			}

			if ((State.STATE_IDLE != state) && (Mode.MODE_DUPLEX != mode)) {
				result = SEND_BUSY;
				return result;
			}

			this.callback = callback;

			cancelTimeout();

			pendingData.clear();
			pendingMessages.clear();

			int error = controller.sendData(PacketUtils.toByteArray(data));

			if (error == 0) {
				state = State.STATE_SENDING;

				// Only in master-slave mode does this task end an unanswered exchange: it stops
				// sending and reports onCancelled. In duplex mode it does nothing.
				this.scheduleTimeout(new TimerTask() {
					@Override
					public void run() {
						synchronized (lock) {
							if (((State.STATE_RECVING == state) || (State.STATE_SENDING == state))
									&& (Mode.MODE_MASTERSLAVE == mode)) {
								controller.stopSending();
								state = State.STATE_IDLE;

								if ((AudioJackManager.this.callback != null) && (handler != null)) {
									handler.postCancelled(AudioJackManager.this.callback);
								}
							}
						}
					}
				}, timeout);

				result = RESULT_OK;
			} else {
				ControlLogger.getInstance().write(LOG_FILE_NAME,
						"SendData Fail...");
			}
		}

		return result;
	}

	@Override
	public synchronized int cancel() {
		int result = RESULT_INVALID;

		synchronized (lock) {
			if (!controller.isOpen() || !opened) {
				return result;
			}

			if (!isHeadsetPlugged()) {
				result = RESULT_NO_HEADSET;
				return result;
			}

			if ((Mode.MODE_DUPLEX != mode) && (State.STATE_CANCELING == state)) {
				result = CANCEL_IN_PROGRESS;
				return result;
			}

			cancelTimeout();

			int error = controller.sendCancel();
			if(error == 0){
				state = State.STATE_CANCELING;

				// In master-slave mode, if no cancel reply arrives within CANCEL_TIMEOUT_MS (8 s),
				// sending is stopped and the callback gets ERROR_CANCEL_FAILED.
				scheduleTimeout(new TimerTask() {

					@Override
					public void run() {
						synchronized (lock) {
							if ((Mode.MODE_DUPLEX != mode)
									&& (State.STATE_CANCELING == state)) {
								controller.stopSending();
								state = State.STATE_IDLE;

								if ((callback != null) && (handler != null)) {
									handler.postError(ERROR_CANCEL_FAILED,
											CANCEL_FAILURE_MSG, callback);
								}
							}
						}
					}
				}, CANCEL_TIMEOUT_MS);

				result = RESULT_OK;
			} else {
				ControlLogger.getInstance().write(LOG_FILE_NAME,
						"SendCancel Fail...");
			}

		}
		return result;
	}

	@Override
	public synchronized void close() {
		synchronized (lock) {
			if (!controller.isOpen() || !opened) {
				reset();
				return;
			}

			cancelTimeout();

			if (isHeadsetPlugged()) {
				state = State.STATE_CLOSING;
				int error = controller.sendShutdown();
				if(error == 0){
					if (!waitForResponse(OPEN_TIMEOUT_MS)) {
						ControlLogger.getInstance().write(LOG_FILE_NAME,
								"closeDevice waitfor timeout...");
					}
				}
			}
			reset();
		}
	}
	
	private HandlerThread callbackThread = null;

	private CallbackHandler handler = null;

	@Override
	public synchronized void reset() {
		controller.close();
		this.cancelTimeout();

		synchronized (lock) {
			opened = false;
			state = State.STATE_CLOSED;

			if (callbackThread != null) {
				callbackThread.quit();
				// The callback thread cannot join itself, so a reset made on that thread skips the
				// join. Other callers wait at most JOIN_TIMEOUT_MS (10 s).
				if (callbackThread.getId() != Thread.currentThread().getId()) {
					try {
						callbackThread.join(JOIN_TIMEOUT_MS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				callbackThread = null;
				handler = null;
			}
		}
	}

	public synchronized void release() {
		reset();
	}

	@Override
	public synchronized int open(String comType,
			ExchangeCallback callback, Mode mode) {
		return open(comType, null, callback, mode);
	}

	@Override
	public synchronized int sendData(List<Byte> data, long timeout) {
		// Reuses the callback stored by the last open or sendData.
		int ret=sendData(data, timeout, callback);
		return ret;
	}


	/**
	 * 获取日志文件对象(写日志)
	 */
	public synchronized LogWriter getControl() {
		return ControlLogger.getInstance();
	}

	/**
	 * 注册音频监听
	 */
	@Override
	public synchronized boolean registerListener(String filename,
			AudioListener listener) {
		// A null listener returns false without starting the session. Otherwise the file name is
		// kept for onComplete, which saves the setting found under it.
		if (listener == null) {
			return false;
		} else {
			this.listener = listener;
			settingFile = filename;
		}

		return audioSession.start();
	}

	/**
	 * 停止音频监听
	 */
	@Override
	public synchronized void stopListening() {
		audioSession.stop();
	}

	/**
	 * 判断NONE音频通信是否处于连接准备好状态
	 */
	@Override
	public synchronized boolean isReady() {
		synchronized (lock) {
			boolean ready = false;
			if (controller.isOpen() && opened) {
				ready = isHeadsetPlugged();
			}
			return ready;
		}
	}


	@Override
	public synchronized int open(String comType) {
		return open(comType, (AudioSetting) null);
	}

	@Override
	public void onProgress(double per) {
		// Locks the instance rather than lock, so progress is held back while open or close waits
		// for a reply.
		synchronized (this) {
			if (listener != null) {
				listener.onProgress(per);
			}
		}
	}

	/**
	 * The end of the search: a setting found is saved to the file given to registerListener, then
	 * reported by onSaved; otherwise (or when it can't be saved) onError.
	 */
	@Override
	public void onComplete(int status, AudioCommParam param) {
		// The status forced to -1 here is the code that onError passes on to the listener.
		if (status == 0 && !new AudioSetting(param, AudioSetting.ParamType.TYPE_AUDIOJACK).save(settingFile)) {
			status = -1;
		}
		if (status == 0) {
			onSaved(settingFile, param);
		} else {
			onError(status, param);
		}
	}

	@Override
	public void onSaved(String filePath, AudioCommParam filterParam) {
		synchronized (this) {
			if (listener != null) {
				listener.onSaved(filePath);
			}
		}
	}

	@Override
	public void onError(int error, AudioCommParam filterParam) {
		synchronized (this) {
			if (listener != null) {
				// The listener gets a new AudioSetting that holds a clone of filterParam, not
				// filterParam itself.
				listener.onError(error, new AudioSetting(filterParam,AudioSetting.ParamType.TYPE_AUDIOJACK));
			}
		}
	}



	@Override
	public void onPlugged() {
	}

	@Override
	public void onUnplugged() {
	}

	/**
	 * A null context counts as unplugged, which makes open, sendData, cancel and isReady fail and
	 * makes close skip the shutdown request.
	 */
	protected boolean isHeadsetPlugged() {
		if (context != null) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			return audioManager.isWiredHeadsetOn();
		}

		return false;
	}

	@Override
	public int exchangeFile(String comType, String filePath,
			ExchangeCallback callback, Mode mode) {
		return 0;
	}

	@Override
	public void download(String comType, DownloadCallback callback) {

	}

	@Override
	public void cancelDownload(String comType, DownloadCallback callback) {

	}

	/**
	 * Without a callback, the session opens in master-slave mode. The callback-only overload below
	 * opens in duplex mode.
	 */
	@Override
	public int open(String comType, AudioSetting parameter) {
		return open(comType, parameter, null, Mode.MODE_MASTERSLAVE);
	}

	@Override
	public int open(String comType, ExchangeCallback callback) {
		return open(comType, null, callback, Mode.MODE_DUPLEX);
	}

	@Override
	public int exchangeFile(String comType, String filePath, ExchangeCallback callback) {
		return 0;
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public ArrayList<ReportItem> getReportItems() {
		return null;
	}
}
