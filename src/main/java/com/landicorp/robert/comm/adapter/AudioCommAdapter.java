/*
 * Searches for audio link settings that let the phone exchange data reliably with a connected
 * device, and reports the winning parameters to a SettingListener. start launches a worker thread
 * that walks every combination of send volume, input source, receive baud and voltage. For each
 * combination it opens the controller at a usable sample rate, sends a parameter frame and waits
 * for onParameter, then exchanges random test frames and scores the replies. The worker blocks on
 * waitLock until onParameter, onData or onError wakes it. Progress, info and the final result go
 * to a Handler on a separate HandlerThread, and its FINISH message tears both threads down.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.adapter.listener.SettingListener;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.CommController;
import com.landicorp.robert.comm.control.ControlLogger;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CommController.Listener {

	private static final String LOG_FILE = "W-AudioCommAdapter.txt";
	// 固定设备操作超时参数
	private static final int DEVICE_WAIT_MS = 3000;
	/**
	 * Added to the open-device timeout only while useExtraWait is set, that is, until the first
	 * device open in a run succeeds.
	 */
	private static final int EXTRA_WAIT_MS = 6000;
	
	// 标准帧大小
	protected static final short FRAME_LENGTH = 0x200;
	// 标准波特率
	protected static final short DEFAULT_BAUD = 3675;
	// 主控件
	protected CommController controller = null;
	// 上下文
	protected Context context = null;
	// 外部监听器
	protected SettingListener<AudioCommParam> listener = null;
	// 线程
	protected AdaptThread workThread = null;
	/**
	 * Created per run in startThreads on listenThread's looper; the worker posts every listener
	 * event through it, so listener callbacks run on that thread and not on the worker.
	 */
	protected ListenHandler listenHandler = null;
	protected HandlerThread listenThread = null;
	/**
	 * Held by the worker for the whole search, so the task bodies of two runs never overlap, even
	 * if an old worker outlives the join timeout in stopThreads.
	 */
	protected Object runLock = new Object();
	
	// 最后的错误代号
	protected int errorCode = 0;
	
	// 当前测试使用的通讯参数
	protected AudioCommParam sendParam = new AudioCommParam();
	
	// 测试结果保存库（按成功率排序）
	protected TreeMap<Double, TestResult> results = new TreeMap<Double, AudioCommAdapter.TestResult>();
	
	// 数据转帧的测试用buffer
	// 测试帧集合，对集合内各帧参数进行遍历
	protected List<byte[]> testBuffers = new ArrayList<byte[]>();
	/**
	 * Three random frames of 512, 256 and 128 bytes, filled once at construction and reused for
	 * every run and combination.
	 */
	protected byte[] frameBuffer = new byte[FRAME_LENGTH];
	protected byte[] midBuffer = new byte[FRAME_LENGTH / 2];
	protected byte[] smallBuffer = new byte[FRAME_LENGTH / 4];
	
	// 采样率集合
	protected List<Integer> sampleRates = new ArrayList<Integer>();
	
	// 波特率集合
	protected List<Integer> baudRates = new ArrayList<Integer>();
	
	// 电压集合
	protected List<Integer> voltages = new ArrayList<Integer>();
	
	// 保留值集合（未使用）
	protected List<Integer> reservedInts = new ArrayList<Integer>();
	
	// 输入源集合
	protected List<Integer> audioSources = new ArrayList<Integer>();
	
	// 输出音量集合
	protected List<Float> sendVolumes = new ArrayList<Float>();
	
	// 进度参数
	protected int progress = 0;
	/**
	 * With 3 bauds, 5 voltages, 2 sources, 2 volumes and a stepSize of 66, this is 60 * 66 + 1 =
	 * 3961, so progress after all 60 combinations (3960) stays below 1.0 until the worker sends
	 * totalSteps itself.
	 */
	protected int totalSteps = 0;
	/**
	 * 3 frames * 22 = 66 units per combination; progress advances by this after each combination
	 * that does not end the search.
	 */
	protected int stepSize = 0;
	
	/**
	 * Set by stopThreads and polled by the worker between steps; each blocking step returns -2
	 * when it sees it.
	 */
	protected boolean interrupted = false;

	/**
	 * Requires a non-null context; a null controller is replaced by a CCommControllerEx. The test
	 * plans are built only here, so parameter lists narrowed by openController stay narrowed
	 * across runs.
	 */
	public AudioCommAdapter(CommController controller, Context context) {
		super();
		this.controller = controller;
		this.context = context;
		
		if (this.context == null) {
			throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid ; context = " + context);
		}
		
		if (this.controller == null) {
			// 默认采用C版对象
			this.controller = new CCommControllerEx();
		}
		
		initTestPlans();
	}
	
	//  等待通讯回调的数据
	private boolean waiting = false;
	/**
	 * Guards waiting and the received flags. tryOpenDevice and tryExchangeData hold it across send
	 * and wait, so a callback that fires right after the send blocks until wait() releases the
	 * monitor, and its notify cannot be lost.
	 */
	private Object waitLock = new Object();
	// 收到参数回调的标志
	private boolean paramReceived = false;
	// 收到数据回调的标志
	private boolean dataReceived = false;
	// 尝试打开设备时是否采用额外等待时长
	private boolean useExtraWait = true;
	
	/**
	 * 线程等待数据回调
	 * 
	 * @param timeout 等待超时（毫秒）
	 * @return false-超时未收到数据回调
	 */
	protected boolean waitForResponse(long timeout) {
		
		// Loops until notifyWaiter clears waiting, or until at least timeout ms have passed since
		// start; a spurious wakeup or an InterruptedException just waits again. A wake that lands
		// at or after the deadline is still reported as a timeout.
		boolean timeouted = false;
		
		synchronized (waitLock) {
			waiting = true;
			long start = System.currentTimeMillis();
	
			do {
				try {
					waitLock.wait(timeout);
					// 回调未唤醒线程
					if (System.currentTimeMillis() - start >= timeout) {
						waiting = false;
						timeouted = true;
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
			} while (waiting);
		}
		
		return !timeouted;
	}
	
	/**
	 * 唤醒等待
	 */
	protected void notifyWaiter() {
		
		// Clearing waiting first makes the waiter's loop exit even if the notify arrives before it
		// re-enters wait(); a single notify is enough because only the worker waits here.
		synchronized (waitLock) {
			waiting = false;
			waitLock.notify();
		}
	}
	
	/**
	 * 随机填充帧
	 * 
	 * @param buffer 待填充的帧
	 */
	protected void fillRandomFrame(byte[] buffer) {
		if (buffer != null) {
			// Seeded with the current time, so calls within the same millisecond produce the same
			// random byte sequence.
			Random random = new Random(System.currentTimeMillis());
			random.nextBytes(buffer);
			if (buffer.length >= 6) {
				// 前同步
				buffer[0] = (byte)0xFF;
				buffer[1] = (byte)0xFF;
				buffer[2] = (byte)0xFF;
				buffer[3] = (byte)0xFF;
				// 帧内容长度，高字节在前
				int contentLength = buffer.length - 6;
				buffer[4] = (byte)((contentLength >> 8) & 0xFF);
				buffer[5] = (byte)(contentLength & 0xFF);
			}
		}
	}
	
	/**
	 * 初始化测试频率、波特率、输入源、输出音量、输出电压等参数
	 */
	protected void initTestPlans() {
		
		// 初始化测试帧集合
		fillRandomFrame(frameBuffer);
		fillRandomFrame(midBuffer);
		fillRandomFrame(smallBuffer);
		// Order matters: tryExchangeDataOverallTest tries the largest frame first and stops at the
		// first one that passes.
		testBuffers.clear();
		testBuffers.add(frameBuffer);
		testBuffers.add(midBuffer);
		testBuffers.add(smallBuffer);
		
		// openController tries these in order, keeps the first that opens and cuts the list down
		// to it.
		sampleRates.add(44100);
		sampleRates.add(48000);
		sampleRates.add(22050);
		sampleRates.add(96000);
		sampleRates.add(50000);
		sampleRates.add(32000);
		sampleRates.add(47250);
		sampleRates.add(50400);
		
		// Integer division gives 3675, 1837 and 918; these are set as the receive baud, while
		// openController divides by the send baud already held in the parameter.
		baudRates.add((int)DEFAULT_BAUD);
		baudRates.add((int)DEFAULT_BAUD / 2);
		baudRates.add((int)DEFAULT_BAUD / 4);

		voltages.add(1000);
		voltages.add(3300);
		voltages.add(250);
		voltages.add(60);
		voltages.add(15);
		
		audioSources.add(1);
		audioSources.add(6);

		sendVolumes.add(1.0f);
		sendVolumes.add(0.2f);

		// 初始化进度参数
		progress = 0;
		stepSize = testBuffers.size() * 22;
		// 实际进度最大值（当实际进度达到该值时，隐式表明已完成流程）
		totalSteps = baudRates.size() * voltages.size() * audioSources.size() * sendVolumes.size() * stepSize + 1;
	}
	
	@Override
	public synchronized boolean setListener(SettingListener<AudioCommParam> listener) {
		// The listener can be swapped only while no worker is alive; otherwise this returns false
		// and the old listener stays.
		if (workThread  == null || !workThread.isAlive()) {
			this.listener = listener;
			return true;
		}
		
		return false;
	}

	@Override
	public synchronized boolean start() {
		// Returns false without a listener or while a previous worker is alive. These methods
		// share the adapter monitor with handleMessage, so a start cannot interleave with a
		// listener callback.
		boolean ok = false;
		// 参数检查
		if (listener != null 
			&& (workThread  == null || !workThread.isAlive())
			&& controller != null
			&& context != null
			) {
			startThreads();
			ok = true;
		}
		
		return ok;
	}

	@Override
	public synchronized void stop() {
		stopThreads();
	}
	
	
	/**
	 * 启动业务线程
	 */
	protected synchronized void startThreads() {
		interrupted = false;

		// Clearing per run matters: on success the worker reports results.lastKey(), and a stale
		// entry from an earlier run could outrank the new one.
		results.clear();
		
		progress = 0;
		
		// 启动监听器消息回调线程（负责监听器的回调）
		listenThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
		listenThread.setDaemon(true);
		listenThread.start();
		
		// 启动监听器消息回调句柄
		listenHandler = new ListenHandler(listenThread.getLooper());
	
		// 启动工作线程
		workThread = new AdaptThread();
		workThread.setDaemon(true);
		workThread.start();
	}
	
	/**
	 * 关闭业务线程
	 */
	protected synchronized void stopThreads() {
		
		// Setting interrupted and calling notifyWaiter cuts a pending wait short, so the worker
		// reaches an interrupted check and unwinds.
		interrupted = true;
		notifyWaiter();
		
		// 停止监听器消息回调线程
		if (listenThread != null) {
			// Quitting the looper drops messages still queued; when called from the FINISH
			// handler, nothing is queued after FINISH.
			listenThread.getLooper().quit();
			listenThread = null;
		}
		
		// 停止工作线程
		if (workThread != null) {
			final long MAX_WAIT = 20000;
			// The join is skipped on the worker itself, which cannot wait for its own exit. The
			// join runs under the adapter monitor, so listener callbacks and start/stop calls
			// block for up to 20 s meanwhile.
			if (Thread.currentThread().getId() != workThread.getId()) {
				if (workThread.isAlive()) {
					try {
						workThread.join(MAX_WAIT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
			}
			workThread = null;
		}
		
		if (results != null) {
			results.clear();
		}
	}
	
	
	/**
	 * 尝试打开音频通道
	 * 调整采样率参数，使得音频通道能正常打开
	 * 
	 * @param param 完成配置之后的通讯配置（参数中会对采样率进行调整）
	 * @return 0-成功，-1-失败，-2-被中断
	 */
	protected int openController(AudioCommParam param) {
		// Example with a send baud of 3675: 44100 / 3675 = 12 and 22050 / 3675 = 6 both pass the
		// check, while any rate below 14700 is skipped.
		for (Integer srate : sampleRates) {
			if (interrupted) {
				return -2;
			}
			
			int times = srate / param.XCP_getSendBaud();
			// 采样率不足发送波特率的4倍时，直接放弃
			if (times < 4) {
				continue;
			}

			param.XCP_setPlaySampleFrequency(srate);
			param.XCP_setRecordSampleFrequency(srate);

			// Clones go to the listener because the worker keeps mutating param after the message
			// is queued.
			listenHandler.sendInfo("Try open controller.", param.clone());
			if (controller.open(param, context, this) == 0) {
				listenHandler.sendInfo("Open controller success.", param.clone());
				ControlLogger.getInstance().log(LOG_FILE, "try open success." + srate);
				
				// 记录成功采样率方案
				sampleRates.clear();
				sampleRates.add(srate);

				return 0;
			}
		}

		listenHandler.sendInfo("Open controller failure.", param.clone());
		
		return -1;
	}
	
	/**
	 * Called before each send, so a flag or error code from an earlier exchange cannot be taken as
	 * the reply to this one.
	 */
	private void resetFlags() {
		
		paramReceived = false;
		dataReceived = false;
		errorCode = 0;
	}
	
	
	/**
	 * One scoring record. clone deep-copies sendParam, so entries stored in results keep their own
	 * parameters while the live record is reused.
	 */
	private class TestResult implements Cloneable {
		
		// 测试判定规则：
		// 1.前MIN_FAIL_TRIES次均失败时，判为失败
		// 2.测试次数达到MIN_TRIES_EARLY次后，若成功次数已满足期望成功率则提前判为成功，若已不可能满足则判为失败
		// 3.测试次数达到MAX_TRIES次后，按实际成功率判定
		
		// 总测试次数
		public static final int MAX_TRIES = 20;
		// 提前判定测试结果的最少测试次数
		public static final int MIN_TRIES_EARLY = MAX_TRIES / 2;
		// 期望成功率
		public static final double SUCCESS_RATE = 0.9f;
		// 判定失败的最少测试次数
		public static final int MIN_FAIL_TRIES = 3;

		/**
		 * SUCCESS_RATE is a float literal widened to double, slightly below 0.9, so exactly 18 of
		 * 20 already meets it.
		 */
		public int successCount = 0;
		public int totalCount = 0;
		public double successRate = 0;
		public AudioCommParam sendParam = new AudioCommParam();
		
		@Override
		public Object clone() {
			TestResult param = null;
			try {
				param = (TestResult) super.clone();
				if (sendParam != null) {
					param.sendParam = sendParam.clone();
				}
				else {
					param.sendParam = null;
				}
				
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				ControlLogger.getInstance().log(LOG_FILE, "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
			}
			
			return param;
		}
		
		@Override
		public String toString() {
			String info = super.toString();
			
			info += " { ";
			info += "successCount = " + successCount + " ";
			info += "totalCount = " + totalCount + " ";
			info += "successRate = " + successRate;
			if (sendParam != null) {
				info += sendParam.toString();
			}
			info += " } ";
			
			return info;
		}
		
		public TestResult copy() {
            return (TestResult)clone();
		}
		
		/**
		 * Keeps sendParam; only the counters restart, because the same record is reused for each
		 * frame.
		 */
		public void reset() {
			this.successCount = 0;
			this.totalCount = 0;
			this.successRate = 0;
		}
	}
	
	
	/**
	 * 计算实际发送一帧所需最长等待时间
	 * 
	 * @param bitRate 传输波特率
	 * @param frameLength 帧长度
	 * @return 实际发送一帧所需最长等待时间【毫秒】
	 */
	protected int calcTransmitTimeMs(int bitRate, int frameLength) {

		// 每字节按11位计，外加10字节附加长度及46位额外开销
		return ((frameLength + 10) * 11 + 46) * 1000 / bitRate;
	}
	
	/**
	 * 计算设备打开等待超时毫秒数
	 * 
	 * @param param 通讯参数
	 * @param dataLength 测试数据长度
	 * @return 设备打开等待超时毫秒数
	 */
	protected int calcOpenTimeout(AudioCommParam param, int dataLength) {
		
		// Example with both bauds at 3675 and 64 bytes: 234 + 66 ms out, 234 + 66 ms back, plus
		// 3000 gives 3600 ms; tryOpenDevice adds 6000 more until the first device open succeeds.
		int waitTime = 0;
		
		short recvBaud = param.XCP_getRecvBaud();
		short sendBaud = param.XCP_getSendBaud();

		waitTime += calcTransmitTimeMs(sendBaud, dataLength);
		waitTime += calcTransmitTimeMs(sendBaud, 8);

		waitTime += calcTransmitTimeMs(recvBaud, dataLength);
		waitTime += calcTransmitTimeMs(recvBaud, 8);
		
		waitTime += DEVICE_WAIT_MS;
		
		return waitTime;
	}
	
	/**
	 * 尝试打开通信设备，通讯通道已经完全建立，有设备待配合，但未验证过该设备必定能相互通讯
	 * 
	 * @param param 配置参数
	 * @return 0-成功，-1-失败，-2-被中断或未检测到设备
	 */
	protected int tryOpenDevice(AudioCommParam param) {

		ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice");
		
		int timeOut = calcOpenTimeout(param, 64);

		// 首次成功打开设备之前追加额外等待时间
		if (useExtraWait) {
			timeOut += EXTRA_WAIT_MS;
		}

		ControlLogger.getInstance().log(LOG_FILE, "Calc OpenDevice Wait Timeout = " + timeOut);

		int status = 0;
		
		synchronized (waitLock) {
			
			listenHandler.sendInfo("Try open device.", param);
			
			if (controller.isOpen()) {
				if (interrupted) {
					status = -2;
					ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice but Interrupted.");
				}
				else {
					resetFlags();
					ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice SendParameter.");
					status = controller.sendParameter();
					if (status == 0) {
						ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice wait result.");
						if (!waitForResponse(timeOut)) {
							ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice waitfor timeout...");
						}
						ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice wait result = " + paramReceived);
						// The outcome depends on paramReceived, not on the return value of
						// waitForResponse, so a reply that arrives exactly at the deadline still
						// counts.
						if (paramReceived) {
							status = 0;
							listenHandler.sendInfo("Open device success.", param.clone());
						}
						else {
							status = -1;
							listenHandler.sendInfo("Open device failure.", param.clone());
						}
					}
					else {
						// -10 is treated as no device detected and aborts the whole search with
						// -2; any other nonzero code fails only this combination.
						if (status == -10) {
							// 未检测到设备，中止测试
							ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
							status = -2;
						}
						else {
							ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice SendParameter fail...");
							status = -1;
						}
					}
				}
			}
			else {
				ControlLogger.getInstance().log(LOG_FILE, "tryOpenDevice is not opened...");
				status = -1;
			}
		}

		return status;
	}
	
	
	/**
	 * 测试交换数据，通讯双方已建立通道、已验证通道必定能通信
	 * 
	 * @param buffer 用于测试的buffer
	 * @param timeoutMs 单次测试超时
	 * @return 0-成功，其他为错误代号
	 */
	protected int tryExchangeData(byte[] buffer, int timeoutMs) {
		
		// Stays -3000 when interrupted, when timed out, or when woken with neither data nor an
		// error code. It becomes -7 when the controller is closed; otherwise it is the sendData
		// failure code or the onError code.
		int status = -3000;
		
		synchronized (waitLock) {

			if (controller.isOpen()) {
				if (!interrupted) {
					resetFlags();
					int sendResult = controller.sendData(buffer);
					if (sendResult != 0) {
						status = sendResult;
					}
					else if (!waitForResponse(timeoutMs)) {
						ControlLogger.getInstance().log(LOG_FILE, "tryExchangeData waitfor timeout..." + timeoutMs);
					}
					else if (dataReceived) {
						status = 0;
					}
					else if (errorCode != 0) {
						status = errorCode;
					}
				}
			}
			else {
				status = -7;
			}
		}
		
		return status;
	}
	
	/**
	 * 测试交换数据，通讯双方已建立通道、已验证通道必定能通信
	 * 
	 * @param buffer 待测试的数据
	 * @param testResult 测试结果记录
	 * @return 0-成功，-1-失败，-2-被中断
	 */
	protected int tryExchangeDataTest(byte[] buffer, TestResult testResult) {

		int status;

		// 测试参数初始化
		testResult.reset();
		
		// Per-try timeout. Example with both bauds at 3675 and the 512-byte frame: 1574 + 66 +
		// 1574 + 66 + 3000 = 6280 ms.
		int oneTimeout = calcOpenTimeout(testResult.sendParam, buffer.length);
		ControlLogger.getInstance().log(LOG_FILE, "Calc ExchangeData Wait Timeout = " + oneTimeout);
		
		int stepLoops = 0;
		TestResult current = testResult;
		do {
			status = tryExchangeData(buffer, oneTimeout);
			++ stepLoops;
			// Reports progress plus the tries so far, but progress itself moves only in
			// overallTestTask, so each frame's tries restart from the same base.
			listenHandler.sendProgress(progress + stepLoops, totalSteps);
			
			if (interrupted) {
				return -2;
			}
			
			switch (status) {
			case 0: {
				current.successCount ++;
			}
			break;
			// -10 and -9 end the whole search with -2, without updating the counters or results.
			case -10:
			case -9: {
				// 设备无法连接时，无法评估测试结果，中止测试
				return -2;
			}
			default:
				break;
			}
			
			++ current.totalCount;
			current.successRate = current.successCount * 1.0 / current.totalCount;
			
			// earlySuccess is the final rate if every remaining try failed, and earlyFailure is
			// the best final rate if every remaining try succeeded; both divide by MAX_TRIES.
			double earlySuccess = current.successCount * 1.0 / TestResult.MAX_TRIES;
			double earlyFailure = (TestResult.MAX_TRIES - current.totalCount + current.successCount) * 1.0 / TestResult.MAX_TRIES;

			// Three straight failures with no success fail fast and store nothing. From 10 tries
			// on, 18 successes pass early, and a third failure fails, since (20 - 3) / 20 = 0.85
			// is below 0.9. Example: 7 of 10 returns -1 and stores a rate of 0.7.
			if (0 == current.successCount && current.totalCount >= TestResult.MIN_FAIL_TRIES) {
				ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataTest : test continue failure");
				return -1;
			}
			else if (current.totalCount >= TestResult.MIN_TRIES_EARLY) {
				if (earlySuccess >= TestResult.SUCCESS_RATE) {
					ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataTest : test success early and new param = " + current.toString());
					results.put(current.successRate, current.copy());
					return 0;
				}
				else if (earlyFailure < TestResult.SUCCESS_RATE) {
					// 成功率已不可能达到要求，停止测试
					TestResult lastResult = results.get(current.successRate);
					if (lastResult != null) {
						if (lastResult.totalCount < current.totalCount) {
							results.put(current.successRate, current.copy());
							ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataTest : fail but higher rate param = " + current.toString());
						}
					}
					else {
						results.put(current.successRate, current.copy());
						ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataTest : fail but first rate param  = " + current.toString());
					}
					ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataTest : test fail and new param = " + current.toString());
					return -1;
				}
			}
		} while (current.totalCount < TestResult.MAX_TRIES);

		results.put(current.successRate, current.copy());
		if (current.successRate >= TestResult.SUCCESS_RATE) {
			status = 0;
			ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataTest : test max count for success and new param = " + current.toString());
		}
		else {
			status = -1;
			ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataTest : test mac count for failure and new param = " + current.toString());
		}
		
		return status;
	}
	
	
	/**
	 * 综合各不同帧测试
	 * 
	 * @param param 测试参数
	 * 
	 * @return 0-成功，-1-失败，-2-被中断
	 */
	protected int tryExchangeDataOverallTest(AudioCommParam param) {

		int status = 0;

		// One record is reused for all frames: tryExchangeDataTest resets its counters, and the
		// copies it stores are deep clones.
		TestResult result = new TestResult();

		for (byte[] buffer : testBuffers) {
			// The frame length follows the buffer, so the parameter reported on success names the
			// frame size that passed.
			param.XCP_setFrameLength((short)buffer.length);
			result.sendParam = param.clone();
			listenHandler.sendInfo("Try test exchange data.", param.clone());
			status = tryExchangeDataTest(buffer, result);
			// Moves the reported progress to base + 20 after each frame, however many tries ran.
			listenHandler.sendProgress(progress + TestResult.MAX_TRIES, totalSteps);
			if (status == 0) {
				listenHandler.sendInfo("Test exchange data success," + result.toString(), result.sendParam.clone());
				break;
			}
			else if (status == -2) {
				listenHandler.sendInfo("Test exchange data interrupted," + result.toString(), result.sendParam.clone());
				break;
			}
			else if (status == -1) {
				listenHandler.sendInfo("Test exchange data fail," + result.toString(), result.sendParam.clone());
			}
			else {
				ControlLogger.getInstance().log(LOG_FILE, "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + status);
			}
		}

		// Returns the last frame's status, which is -1 when every frame failed.
		return status;
	}
	

	/**
	 * 遍历各参数组合进行测试，直到找到合适的方案
	 * 
	 * @return 0-成功，-1-失败，-2-被中断
	 */
	protected int overallTestTask() {

		int status = -1;
		
		// Reset per run, so the first device open of each run gets the extra 6000 ms again.
		useExtraWait = true;

		// Voltage varies fastest and send volume slowest; sendParam is mutated in place for every
		// combination.
		for (Float sendVolume : sendVolumes) {
			for (Integer audioSource : audioSources) {
				for (Integer baudRate : baudRates) {
					for (Integer voltage : voltages) {
						sendParam.XCP_setSendVolume(sendVolume);
						sendParam.XCP_setAudioSource(audioSource);
						sendParam.XCP_setRecvBaud(baudRate.shortValue());
						sendParam.XCP_setVoltage(voltage.shortValue());
						sendParam.XCP_setFrameLength(FRAME_LENGTH);

						status = openController(sendParam);
						listenHandler.sendProgress(progress + 1, totalSteps);

						if (status == 0) {
							
							status = tryOpenDevice(sendParam);
							listenHandler.sendProgress(progress + 1 + 1, totalSteps);

							if (status == 0) {
								// Cleared once any device answers, so later combinations use the
								// plain timeout even if this one's data tests fail.
								useExtraWait = false;
								status = tryExchangeDataOverallTest(sendParam);
								if (status == 0) {
									return 0;
								}
							}
						}
						
						// Reached on every outcome except success, including -2, so progress still
						// advances before an interrupt returns.
						progress += stepSize;
						listenHandler.sendProgress(progress, totalSteps);

						// 测试被中断，取消后续尝试
						if (status == -2) {
							return status;
						}
					}
				}
			}
		}
		
		// When all 60 combinations fail, this is the status of the last one.
		return status;
	}
	
	/**
	 * 内部业务线程，执行整体测试流程
	 */
	protected class AdaptThread extends Thread {
		
		@Override
		public void run() {
			super.run();

			// The whole task runs under runLock; the messages it posts are handled on
			// listenThread.
			synchronized (runLock) {

				Date begin = new Date();
				int status = overallTestTask();
		
				Date end = new Date();
				long spanMs = end.getTime() - begin.getTime();
				// Formatted as h:m:s.ms without zero padding; for example, 75250 ms prints
				// 0:1:15.250.
				long spanHour = spanMs / 1000 / 60 / 60 % 60;
				long spanMin = spanMs / 1000 / 60 % 60;
				long spanSec = spanMs / 1000 % 60;
				long spanMSec = spanMs % 1000;
				
				final StringBuilder info = new StringBuilder();
				info.append("Elapse time : ").append(spanHour).append(":")
				.append(spanMin).append(":").append(spanSec).append(".").append(spanMSec);
				
				switch (status) {
				case 0: {
					// lastKey is the highest stored rate. A passing record has at least 18/20 =
					// 0.9, and a stored failure has at most 17/20, so this is the combination that
					// just passed.
					TestResult result = results.get(results.lastKey());

					listenHandler.sendInfo(info.toString(), result.sendParam);
					listenHandler.sendProgress(totalSteps, totalSteps);
					listenHandler.sendComplete(status, result.sendParam);
				}
				break;
				case -2: {
					// An interrupted run sends no final progress, and the listener receives an
					// empty parameter.
					listenHandler.sendInfo(info.toString(), new AudioCommParam());
					listenHandler.sendComplete(status, new AudioCommParam());
				}
				break;
				case -1: {
					listenHandler.sendInfo(info.toString(), new AudioCommParam());
					listenHandler.sendProgress(totalSteps, totalSteps);
					listenHandler.sendComplete(status, new AudioCommParam());
				}
				break;
				default:
					ControlLogger.getInstance().log(LOG_FILE, "CommAdaptThread : overallTestTask return unknow code : " + status);
					break;
				}
				
				// FINISH is posted last; its handler calls stopThreads on listenThread, which
				// joins this worker as it leaves run.
				listenHandler.sendFinish();
			}
		}
	}
	

	// 消息回调句柄
	protected class ListenHandler extends Handler {
	
		public static final int WHAT_PROGRESS = 0;
		public static final int WHAT_INFO = 1;
		public static final int WHAT_COMPLETE = 2;
		public static final int WHAT_FINISH = 3;
		
		public ListenHandler(Looper looper) {
			super(looper);
		}
		
		public void sendProgress(int progress, int maxProgress) {
			obtainMessage(WHAT_PROGRESS, progress, maxProgress).sendToTarget();
		}
		
		public void sendInfo(String info, AudioCommParam param) {
			// 以下涉及跨线程操作，必须用消息队列保证数据有效性
			final List<Object> paramList = new ArrayList<Object>(2);
			paramList.add(info);
			paramList.add(param);
			obtainMessage(WHAT_INFO, paramList).sendToTarget();
		}
		
		public void sendComplete(int status, AudioCommParam param) {
			obtainMessage(WHAT_COMPLETE, status, 0, param).sendToTarget();
		}
		
		public void sendFinish() {
			obtainMessage(WHAT_FINISH).sendToTarget();
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on listenThread under the adapter monitor, so listener calls never overlap
			// setListener, start or stop. Messages are dropped when no listener is set.
			super.handleMessage(msg);
			
			synchronized (AudioCommAdapter.this) {
				if (AudioCommAdapter.this.listener != null) {
					double rate = 1;
					List<Object> paramList = null;
					String info = null;
					AudioCommParam param = null;
					ControlLogger logger = ControlLogger.getInstance();
					switch (msg.what) {
					case WHAT_PROGRESS: {
						// arg1 / arg2, capped at 1, with the overshoot logged.
						rate = msg.arg1 * 1.0 / msg.arg2;
						if (rate > 1) {
							logger.log(LOG_FILE, "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + rate);
							rate = 1;
						}
						AudioCommAdapter.this.listener.onProgress(rate);
					}
					break;
					case WHAT_INFO: {
						
						try {
							paramList = (List<Object>)msg.obj;
							if (paramList != null) {
								info = (String)paramList.get(0);
								param = (AudioCommParam)paramList.get(1);
								AudioCommAdapter.this.listener.onInfo(info, param);
							}
						}
						catch (Exception e) {
							logger.log(LOG_FILE, "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
						}
					}
					break;
					case WHAT_COMPLETE: {
						
						try {
							param = (AudioCommParam)msg.obj;
							AudioCommAdapter.this.listener.onComplete(msg.arg1, param);
						}
						catch (Exception e) {
							logger.log(LOG_FILE, "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
						}
					}
					break;
					case WHAT_FINISH: {
						// FINISH is the last message the worker posts, so the threads are torn
						// down from the listener thread after onComplete has been delivered.
						// A FINISH from an earlier run only quits its own looper.
						if (AudioCommAdapter.this.listenHandler == this) {
							AudioCommAdapter.this.stopThreads();
						}
						else {
							getLooper().quit();
						}
					}
					break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onParameter(byte[] bys) {
		// Called by the controller; a reply that arrives while the worker is not waiting is
		// ignored.
		ControlLogger.getInstance().log(LOG_FILE, "onParameter");
		synchronized (waitLock) {
			if (waiting) {
				paramReceived = true;
				notifyWaiter();
				ControlLogger.getInstance().log(LOG_FILE, "onParameter len = " + bys.length);
			}
		}
	}

	@Override
	public void onData(byte[] bys) {
		ControlLogger.getInstance().log(LOG_FILE, "onData");
		synchronized (waitLock) {
			if (waiting) {
				dataReceived = true;
				notifyWaiter();
				ControlLogger.getInstance().log(LOG_FILE, "onData len = " + bys.length);
			}
		}
	}

	/**
	 * Cancel, shutdown, message, plug and send events are only logged and do not affect the
	 * search.
	 */
	@Override
	public void onCancel(byte[] bys) {
		ControlLogger.getInstance().log(LOG_FILE, "onCancel");
	}

	@Override
	public void onShutDown(byte[] bys) {
		ControlLogger.getInstance().log(LOG_FILE, "onShutdown");
	}

	@Override
	public void onMessage(byte[] bys) {

		ControlLogger.getInstance().log(LOG_FILE, "onMessage");
	}

	@Override
	public void onError(int code, String message) {
		
		// Unlike onParameter and onData, this records the code and wakes the waiter even when no
		// one is waiting; resetFlags clears the code before the next send.
		ControlLogger.getInstance().log(LOG_FILE, "onError");
		synchronized (waitLock) {
			errorCode = code;
			notifyWaiter();
			ControlLogger.getInstance().log(LOG_FILE, "onError - code = " + code + " " + message);
		}
	}

	@Override
	public void onPlugged() {

		ControlLogger.getInstance().log(LOG_FILE, "onDevicePlugged");
	}

	@Override
	public void onUnplugged() {

		ControlLogger.getInstance().log(LOG_FILE, "onDeviceUnplugged");
	}

	@Override
	public void onSend(byte type) {

		ControlLogger.getInstance().log(LOG_FILE, "onSend type = " + type);

	}

}
