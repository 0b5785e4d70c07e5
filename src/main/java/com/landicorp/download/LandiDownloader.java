/*
 * Downloads a file, or each file packed inside a container file, to a device over a Bluetooth
 * socket using a framed request-and-ACK protocol. The constructor starts three threads.
 * ExchangeThread polls the socket and hands raw bytes to UnpackDataThread, whose handler parses
 * them into frames with unpackReceivedBytes and posts each frame to CtrlThread's handler, which
 * acts on it according to deviceState. downloadFile and downloadSingleFile run on the caller's
 * thread and send each step through exchangeData. After each step they block on sendCondition
 * until the control thread accepts an ACK, then on downloadCondition until it records the outcome
 * in downloadState. Timer tasks post ACK and reply timeouts to the same handler, exchangeLock
 * guards the state both sides touch, and errors come back as negative return codes and, on a new
 * thread, through the callback.
 */
package com.landicorp.download;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.bluetooth.comm.DownloadCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LandiDownloader {
	
	private static final String TAG="landiDownload";


	/**
	 * Written to the log once by the constructor; nothing else reads it.
	 */
	private static final String VERSION = "1.1.2.0310";
	/**
	 * 最大重传次数
	 */
	private static final int MAX_RETRY_COUNT = 3;
	

	/**
	 * 文件类型
	 */
	public static final int TYPE_CTRL = 0;
	/**
	 * downloadFile picks these type codes from the tag found in a file's first 16 bytes, and
	 * downloadSingleFile turns each one into a one-byte type letter before the transfer handshake.
	 */
	public final static int TYPE_USER = 1;
	public final static int TYPE_PARA = 2;
	/**
	 * TYPE_UNS marks the container format: downloadFile unpacks it and sends each inner file under
	 * its own type. downloadSingleFile has no type letter for this value, so passing it there
	 * fails with ERROR_INVALID_FILE.
	 */
	public final static int TYPE_UNS  = 3;
	public final static int TYPE_FONT = 4;
	public final static int TYPE_USCFG = 5;
	public final static int TYPE_DBCFG = 6;
	//提示语文件
	public final static int TYPE_PMPT = 7;
	
	// NewLand文件
	public final static int TYPE_NLP  = 50;

	/**
	 * Static, so every instance shares it. CtrlThread assigns it once its looper is prepared, and
	 * timer tasks, the unpack path and socket failures post to it only while it is not null.
	 */
	private static Handler ctrlHandler = null;
	private static boolean initialized = false;
	
	/**
	 * 错误码
	 */
	public final static int ERROR_INVALID_FILE  = -1;
	/**
	 * These codes are what downloadFile returns. The callback often gets a different code for the
	 * same failure: a missing file returns -3 while onDownloadError receives ERROR_READ_FAILED.
	 */
	public final static int ERROR_PROTOCOL      = -2;
	public final static int ERROR_FILE_NOT_FOUND= -3;
	public final static int ERROR_UNPACK_FAILED = -4;
	public final static int ERROR_IO            = -5;
	public final static int ERROR_LINK_LOST     = -11;
	public final static int ERROR_RESPONSE_TIMEOUT    = -12;
	public final static int ERROR_CHECKSUM      = -13;
	public final static int ERROR_ABORTED       = -14;

	/**
	 * The second group below is used mainly for callback codes and reuses the same numbers. For
	 * example, -11 is both ERROR_LINK_LOST and ERROR_FRAME_TIMEOUT, so a caller must know which
	 * group a value came from.
	 */
	public final static int ERROR_SPARE_1       = -1;
	public final static int ERROR_SPARE_2       = -2;
	public final static int ERROR_SPARE_3       = -3;

	public static final int ERROR_READ_FAILED       = -4;
	public static final int ERROR_STREAM_FAILED     = -5;
	/**
	 * Device is not opened
	 */
	public static final int ERROR_NOT_OPEN          = -6;
	/**
	 * device is busy
	 */
	public static final int ERROR_BUSY              = -7;
	public static final int ERROR_TRANSFER_FAILED   = -8;
	public static final int ERROR_DEVICE_NAK        = -9;
	public static final int ERROR_STATE_MISMATCH    = -10;
	public static final int ERROR_FRAME_TIMEOUT     = -11;
	public static final int ERROR_HANDSHAKE_TIMEOUT = -12;
	public static final int ERROR_CRC               = -13;
	public static final int ERROR_SEND_TIMEOUT      = -14;


	public static final int COMM_MODE_HALF = 2;
	
	public static final int STATUS_CODE_11 = (byte)0x0B ;
	public static final int STATUS_CODE_12 = (byte)0x0C ;

	/**
	 * 常量定义
	 */
	private static final byte FRAME_STX=0x02;      //标识命令传递或数据传输的开始
	/**
	 * Every parsed frame must open with FRAME_STX and close with FRAME_ETX; unpackReceivedBytes
	 * throws a FrameException on any other byte in those positions.
	 */
	private static final byte FRAME_ETX=0x03;
	private static final byte FRAME_ETB=0x17;
	
	// 设备状态（内部使用）
	private static final int STATE_DISCONNECTED    = 0;  //断开连接状态
	/**
	 * deviceState holds one of these values, and CtrlThread switches on it for each message. ACKs
	 * and NAKs are acted on only in STATE_SENDING, and replies from the device are delivered only
	 * in STATE_RECVING. STATE_CONNECTED drops incoming frames unless the parser has just moved it
	 * to STATE_RECVING.
	 */
	private static final int STATE_CONNECTING      = 1;  //正在连接状态
	private static final int STATE_CONNECTED       = 2;  //连接状态
	private static final int STATE_SENDING         = 3;  //发送状态
	private static final int STATE_RECVING         = 4;  //接收状态
	private static final int STATE_RESERVED_5      = 5;  //保留状态
	private static final int STATE_RESERVED_6      = 6;  //保留状态
	

	// 通信模式
	private final int RESERVED_MODE_A = 0;
	public final static int MODE_DUPLEX  = 1;	
	private final int RESERVED_MODE_B = 1;
	
	// 对象锁
	private Object receiveLock = new Object();
	/**
	 * Guards the parser fields (rawDataList, frameDataList, frameBuffer, unpackState,
	 * lrcAccumulator). The unpack thread fills them, and the control thread resets them after a
	 * frame format error.
	 */
	private Object rawDataLock = new Object();
	private Object stateLock = new Object();
	//socket锁
	private Lock socketLock = null;
	
	// 连接中结果
	private boolean connected = false;
	// 打开设备后是否可以通信
	private boolean deviceOpen = false;
	// 设备状态
	private int  deviceState;


	/**
	 * Guards exchanging, deviceState, the timers and the handler hand-off. The control thread
	 * takes it at the start of every message and each branch unlocks it on its own, so a new
	 * branch must unlock exactly once on every path.
	 */
	private Lock exchangeLock = null; 
	// 等待连接结果
	private ConditionVariable connectCondition = null;
	private ConnectThread connectThread = null;

	///////////////////////线程相关///////////////////////////////
	private ExchangeThread exchangeThread = null;
	// 控制线程对象
	private CtrlThread ctrlThread = null;
	
	//解包线程对象
	private UnpackDataThread unpackThread        = null;
	//解包步骤
	private UnpackState unpackState              = UnpackState.STX;
	//!< 源数据列表
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	//!< 帧数据列表
	private ArrayList<Byte> frameDataList= new ArrayList<Byte>();
	/**
	 * The frame the parser is assembling. It is replaced with a new Frame after each complete
	 * frame and after a format error, so fields of a bad frame never reach the next one.
	 */
	private Frame frameBuffer                    = null;
	//!< LRC校验累计比较器
	private byte lrcAccumulator                  = 0x00;              
	private int commMode = RESERVED_MODE_A;
	
	
	/**
	 * Fires AckTimeoutTask unless a matching ACK cancels it first. It is recreated on every send
	 * and resend, so only the latest request is timed.
	 */
	private Timer ackTimer = null;
	/**
	 * resetToConnected sets it back to 1000, but exchangeData overwrites it from the payload size
	 * before each send.
	 */
	private long ackTimeoutMs = 1000;              ///< 默认ACK超时时间为1000毫秒（1秒）

	/**
	 * Blocks the sending thread in exchangeData until the request is settled. It is opened on an
	 * accepted ACK, when retries run out, on a disconnect while sending, by endDownload and after
	 * a failed write.
	 */
	private ConditionVariable sendCondition = null;
	/**
	 * Counts resends caused by ACKs with the wrong frame number. It is checked against
	 * MAX_RETRY_COUNT before it is incremented, so a limit of 3 allows three resends and the
	 * fourth wrong ACK ends the exchange.
	 */
	private int resendCount = 0;
	/** NAK应答次数 */
	private int nakCount = 0;
	/**
	 * While true, the control thread writes downloadState, opens downloadCondition and copies data
	 * replies into recvBuffer; without it, those frames only get an ACK.
	 */
	private boolean downloading = false;
	/**
	 * Chooses what wakes the download thread. When true, an accepted ACK opens downloadCondition;
	 * when false, the thread keeps waiting for a data frame from the device, which the handshake
	 * steps in downloadSingleFile rely on.
	 */
	private boolean awaitingDownloadAck = false;
	/**
	 * The download thread blocks on it for at most 10 seconds after each step and closes it right
	 * after. A ConditionVariable stays open once opened and would otherwise let the next step pass
	 * at once.
	 */
	private ConditionVariable downloadCondition = new ConditionVariable();
	
	/**
	 * Holds the first 512 bytes of the latest data reply while downloading. downloadSingleFile
	 * reads its handshake fields from here after waking on DOWNLOAD_RECEIVE.
	 */
	private byte[] recvBuffer = new byte[512] ;
	
	/**
	 * Sent as one request after every file of a download has been transferred.
	 */
	private byte[] endFrame = new byte[]{0x60,0x55,0x55,0x55,0x55};
	
	/**
	 * Written by the control thread, or by the download thread when it winds down, and read by the
	 * download thread after downloadCondition wakes it.
	 */
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	
	
	/**
	 * Each frame index covers 4096 bytes of a file, sent as two blocks of SUB_BLOCK_SIZE. The
	 * frame count is the length rounded up, so 10000 bytes gives (10000+4095)/4096 = 3 frames.
	 */
	private  final int FRAME_SIZE = 4096;
	private  final int SUB_BLOCK_SIZE = 2048;
	
	private  final int FILE_KIND_NORMAL = 0;
	private  final int FILE_KIND_NLP = 1;
	
	/**
	 * Set to FILE_KIND_NLP when the path ends in NLP or nlp; such files skip the header check and
	 * are sent as TYPE_NLP.
	 */
	private  int fileKind = FILE_KIND_NORMAL;
	
	/**
	 * One list reused for every request body; each step clears and refills it before calling
	 * exchangeData.
	 */
	private List<Byte> sendBuffer = new ArrayList<Byte>();
	
	private int receivedLength = 0;
	
	/**
	 * Receives progress, success and most error reports for the running download; it is replaced
	 * only when a download actually starts.
	 */
	private DownloadCallback downloadCallback = null;
	
	/**
	 * Replaced on every downloadFile call, so the busy and not-open errors go to the rejected
	 * caller rather than to the running download's callback.
	 */
	private DownloadCallback callbackArg = null;
	
	/**
	 * Progress denominator: for a container, the sum of the inner files' frame counts; for a
	 * single file, that file's own frame count.
	 */
	private int totalFrames = 0;
	/**
	 * Frames of earlier inner files already sent, added to the frame index so container progress
	 * runs across all files. With inner files of 5000 and 3000 bytes, totalFrames is 2+1=3, and
	 * the second file's first frame reports 0+1+2=3 of 3.
	 */
	private int frameBase =0;
	
	private boolean unsFile=false;
	/**
	 * Copies of the loop index and base for the progress thread, because the anonymous Thread
	 * cannot read the changing loop variable.
	 */
	private int lastFrameIndex=0;
	private int lastFrameBase=0;

	/**
	 * Parse intermediates kept between calls, because a frame's header bytes can arrive in
	 * different reads.
	 */
	private short frameLength = 0;
	private int frameNumber = 0;
	private int connectionState = -1;

	
	
	/**
	 * 结束调用(可以在退出程序时调用)
	 */
	public void endDownload(){
		Log2.error(TAG, "downloadEnd begin");
		
		// Timers are cancelled first so no timeout task posts a message while the threads below
		// are being stopped.
		if(waitTimer!=null){
			waitTimer.cancel();
			waitTimer=null;
		}
		if(ackTimer!=null){
			ackTimer.cancel();
			ackTimer=null;
		}
	
		// Quitting the looper ends CtrlThread. Setting the static handler to null makes timer
		// tasks, the parser and the socket thread stop posting to it.
		if(ctrlHandler!=null){
			ctrlHandler.removeMessages(0);
			ctrlHandler.getLooper().quit();
			ctrlHandler=null;
			ctrlThread=null;
		}
		// Release a sender still waiting for an ACK, since the control thread no longer runs.
		sendCondition.open();
		if(unpackHandler!=null){
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler=null;
			unpackThread=null;
		}
		// cancel only sets a flag; the polling loop in ExchangeThread notices it within about 10
		// ms and returns without closing the socket.
		if(exchangeThread!=null){
			exchangeThread.cancel();
			exchangeThread=null;
		}
		
		// These resets are what let a later downloadFile pass its busy check again.
		sendBuffer.clear();
		downloading = false;
		awaitingDownloadAck = false;
		receivedLength = 0;		
		idle = true;
		downloadState = DownloadState.DOWNLOAD_END;
	
		Log2.error(TAG, "downloadEnd end");
	}
	
	/**
	 * 转储方法
	 * @param filePath --文件地址
	 * @param callback --回调
	 * @return --0:成功,负数:错误码
	 */
	public int downloadFile(String filePath ,DownloadCallback callback)
	{
		int return_code=0;                        //返回值
		// Reset on each call so a previous NLP download does not change how this file is
		// classified.
		fileKind = FILE_KIND_NORMAL;
		callbackArg = callback;
		
		// Only one download runs at a time: downloading is set here and cleared by failure paths
		// or endDownload. After a successful download it stays true, so the next call returns
		// ERROR_BUSY until endDownload is called.
		if(deviceOpen){
			if(!downloading){
				downloadCallback = callback;
				//indicate is downloading 
				downloading = true;
				downloadState = DownloadState.DOWNLOAD_START;
				idle = false;
				awaitingDownloadAck = false;
				receivedLength = 0;
				
				
				int k=0;//buffer index=0
				// Cleared so stale bytes from an earlier reply cannot be taken for this download's
				// handshake.
				for(k=0;k<recvBuffer.length;k++){
					recvBuffer[k]=0;
				}
				Log2.debug(TAG, "downLoad: filePath="+filePath);
				// Only the exact suffixes NLP and nlp count; a path ending in Nlp is read as a
				// normal file and needs a type tag in its header.
				if(filePath.endsWith("NLP") || filePath.endsWith("nlp")){
					Log2.info(TAG, "newLand download--0");
					fileKind = FILE_KIND_NLP;
				}
				FileInputStream is=null;
				// Every failure below follows one pattern. It clears the send buffer and flags,
				// sets DOWNLOAD_END, and reports through the callback on a new thread so the
				// callback does not run on the caller's stack. It then returns a code that may
				// differ from the one passed to the callback.
				try {
					is = new FileInputStream(filePath);
				} catch (FileNotFoundException e4) {
					e4.printStackTrace();
					Log2.debug(TAG, "downLoad FileNotFoundException--1");
					sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_READ_FAILED);
							}

						}
					}.start();
					return_code=ERROR_SPARE_3;//-3, file not found
					return return_code;
				}
				int size=0;
				try {
					// available() is taken as the whole file size, and the file is read with a
					// single read call, so a short read fails with ERROR_READ_FAILED rather than
					// being retried.
					size = is.available();
				} catch (IOException e4) {
					e4.printStackTrace();
					Log2.debug(TAG, "downLoad IOException--1");
					sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					try {
						is.close();
					} catch (IOException e5) {
						e5.printStackTrace();
					}
					
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_STREAM_FAILED);
							}
							
						}
					}.start();
					return_code=ERROR_READ_FAILED;//-4, read data failed
					return return_code;
				}
		        byte[] rawFileData = new byte[size];
		        int readLen=0;
		        try {
					readLen = is.read(rawFileData);
				} catch (IOException e3) {
					e3.printStackTrace();
					Log2.error(TAG, "downLoad: is.read failed--IOException--");
					sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					try {
						is.close();
					} catch (IOException e5) {
						e5.printStackTrace();
					}
					
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_STREAM_FAILED);
							}
						}
					}.start();
					return_code=ERROR_READ_FAILED;//-4, read data failed
					return return_code;
				}
		        if(readLen!=size){
		        	Log2.error("landiDownload", "downLoad: file size!=readLen,size="+size+",readLen="+readLen);
		        	sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					try {
						is.close();
					} catch (IOException e5) {
						e5.printStackTrace();
					}
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_STREAM_FAILED);
							}
						}
					}.start();
					return_code=ERROR_READ_FAILED;//-4, read data failed
					return return_code;		
		        }
		        // Headers are 16 bytes and the container layout also reads bytes 16 to 19, so
		        // shorter files are refused before any indexing.
		        if(size<16){
		        	Log2.error("landiDownload", "fileLen<16, no surport this file");
		        	sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					try {
						is.close();
					} catch (IOException e5) {
						e5.printStackTrace();
					}
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_INVALID_FILE);
							}
						}
					}.start();
					return_code=ERROR_INVALID_FILE;//-1, invalid file
					return return_code;		
		        }
		        
		        
				// The stream is closed before any parsing; everything after works on rawFileData
				// in memory.
				try {
					is.close();
				} catch (IOException e3) {
					e3.printStackTrace();
					Log2.error(TAG, "downLoad: is.close() failed--IOException--11--");
					sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_STREAM_FAILED);
							}
						}
					}.start();
					return_code=ERROR_READ_FAILED;//-4, read data failed
					return return_code;
				}
				int type=TYPE_CTRL;
		        byte []fileTypeSeq=new byte[16];             //存储fileTypeSequence字段
		        // The tags are tried in a fixed order and the first substring found wins. A header
		        // containing both PAR and the container tag is treated as PARA, so reordering
		        // these checks changes the chosen type.
		        if(fileKind == FILE_KIND_NORMAL)
		        {
					//get fileTypeSequence
					k=0;
					for(k=0;k<16;k++)
					{
						fileTypeSeq[k]=rawFileData[k];
					}
					try {
						String fileTypeString = new String(fileTypeSeq,"UTF-8");
						Log2.debug(TAG, "fileTypeString="+fileTypeString);
						if(fileTypeString.contains("CTRL"))
						{
							Log2.debug(TAG, "file is CTRL file");
							type=0;
						}
						else if(fileTypeString.contains("USER"))
						{
							Log2.debug(TAG, "file is USER file");
							type=1;
						}
						else if(fileTypeString.contains("PAR"))
						{
							Log2.debug(TAG, "file is PARA file");
							type=2;
						}
						else if(fileTypeString.contains("LANDI-UNS"))
						{
							Log2.debug(TAG, "file is UNS file");
							type=3;
						}else if(fileTypeString.contains("FONT"))
						{
							Log2.debug(TAG, "file is FONT file");
							type=4;
						}else if(fileTypeString.contains("USCFG"))
						{
							Log2.debug(TAG, "file is USCFG file");
							type=5;
						}else if(fileTypeString.contains("DBCFG"))
						{
							Log2.debug(TAG, "file is DBCFG file");
							type=6;
						}
						else if(fileTypeString.contains("PMPT")){
							Log2.debug(TAG, "file is PROMPT file");
							type=7;
						}
						else//should not select non-support file type
						{
							Log2.error(TAG, "no surport type--0");
							sendBuffer.clear();										//发送内容缓冲区
							downloading = false;									//下载标识重置为假
							awaitingDownloadAck = false;							//等待下载ACK标识重置为假
							receivedLength = 0;										//接收到的数据长度重置为0
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;	
							new Thread(){
								public void run(){
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(ERROR_INVALID_FILE);
									}
								}
							}.start();
							return_code=ERROR_INVALID_FILE;//-1, invalid file
							return return_code;
						}
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
						Log2.error(TAG, "download:UnsupportedEncodingException");
						type=-1;
					}
		        }
		        else if(fileKind == FILE_KIND_NLP)
		        {
		        	type = TYPE_NLP;
		        }
		        else{
		        	type=-1;
		        }
		        int fileNum;
				// Container layout as read here: bytes 16 and 17 hold the stored CRC low then
				// high, and bytes 18 and 19 hold the file count low then high. A directory of
				// 32-byte entries starts at byte 128, each with a 4-byte offset and a 4-byte
				// length, both least significant byte first.
				if(type==3)
				{
					unsFile=true;
					byte uns_CRC16_low=rawFileData[16];
					byte uns_CRC16_hi=rawFileData[17];
					byte temp12=rawFileData[18];
					byte temp02=rawFileData[19];
					// The masks undo sign extension of the bytes. With byte 19 = 0x01 and byte 18
					// = 0x02 the count is 0x0102 = 258, and a byte of 0x80 contributes 0x80 rather
					// than a negative value.
					fileNum=(((int)temp02*256)&0x0000FF00)+(((int)temp12)&0x000000FF);
					Log2.debug(TAG, "download:rawFileData[16]="+(int)(rawFileData[16])+",rawFileData[17]="+(int)(rawFileData[17])+",rawFileData[18]="+(int)(rawFileData[18])+",rawFileData[19]="+(int)(rawFileData[19]) );
					Log2.debug(TAG, "download:((int)rawFileData[18])&0xff="+((int)rawFileData[18]&0xff));
					Log2.debug(TAG, "download:fileNum="+fileNum);
					Log2.debug(TAG, "download:uns_CRC16_hi="+(int)uns_CRC16_hi+",uns_CRC16_low="+(int)uns_CRC16_low);
					// The checksum covers byte 18 to the end of the file, that is the count, the
					// directory and the inner files, but not the header or the stored CRC itself.
					byte []rawFileData2 = new byte[size-18];
					int m=0;
					for(m=18;m<size;m++)
					{
						rawFileData2[m-18]=rawFileData[m];
					}
					short cac_uns_CRC16 =new Crc16().calculate(rawFileData2);
					byte cac_uns_CRC16_low=(byte)(cac_uns_CRC16&0x00FF);
					byte cac_uns_CRC16_hi=(byte)((cac_uns_CRC16>>8)&0x00FF);
					Log2.debug(TAG, "download:cac_uns_CRC16_hi="+(int)(cac_uns_CRC16_hi&0x00FF)+",cac_uns_CRC16_low="+(int)(cac_uns_CRC16_low&0x00FF)+",cac_uns_CRC16="+(int)(cac_uns_CRC16&0x0000FFFF));
					// Both CRC halves must match; a mismatch reports ERROR_CHECKSUM to the
					// callback but returns ERROR_INVALID_FILE.
					if((cac_uns_CRC16_low!=uns_CRC16_low) || (cac_uns_CRC16_hi!=uns_CRC16_hi))
					{
						Log2.error(TAG, "download:uns CRC wrong");
						sendBuffer.clear();										//发送内容缓冲区
						downloading = false;									//下载标识重置为假
						awaitingDownloadAck = false;							//等待下载ACK标识重置为假
						receivedLength = 0;										//接收到的数据长度重置为0
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;	
						new Thread(){
							public void run(){
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(ERROR_CHECKSUM);
								}
							}
						}.start();
						return_code=ERROR_INVALID_FILE;//-1, invalid file
						return return_code;
					}
					//crc check pass, count total frames
					totalFrames=0;
					frameBase=0;
					k=0;
					int temp1,temp2,temp3,temp4;
					for(k=0;k<fileNum;k++)
					{
						    // Four bytes, least significant first, each masked after shifting to
						    // drop sign bits: bytes 0x00, 0x10, 0x00, 0x00 at offsets 128 to 131
						    // give 0x1000 = 4096.
						    temp1=(((int)(rawFileData[k*32+131]))*256*256*256)&0xFF000000;
							temp2=(((int)(rawFileData[k*32+130]))*256*256)&0x00FF0000;
							temp3=(((int)(rawFileData[k*32+129]))*256)&0x0000FF00;
							temp4=((int)(rawFileData[k*32+128]))&0x000000FF;
						int fileOffSet=temp1+temp2+temp3+temp4;
							temp1=(((int)(rawFileData[k*32+135]))*256*256*256)&0xFF000000;
							temp2=(((int)(rawFileData[k*32+134]))*256*256)&0x00FF0000;
							temp3=(((int)(rawFileData[k*32+133]))*256)&0x0000FF00;
							temp4=((int)(rawFileData[k*32+132]))&0x000000FF;
						int fileLen=temp1+temp2+temp3+temp4;
						Log2.debug(TAG, "download:k="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
						int n=0;//fileTypeSeq index
						for(n=0;n<16;n++)
						{
							fileTypeSeq[n]=rawFileData[n+fileOffSet];
						}
						try {
							String fileTypeString = new String(fileTypeSeq,"UTF-8");
							Log2.debug(TAG, "download:k="+k+",fileTypeString="+fileTypeString);
							if(fileTypeString.contains("CTRL"))
							{
								Log2.debug(TAG, "download:k="+k+",file is CTRL file");
							}
							else if(fileTypeString.contains("USER"))
							{
								Log2.debug(TAG, "download:k="+k+",file is USER file");
							}
							else if(fileTypeString.contains("PAR"))
							{
								Log2.debug(TAG, "download:k="+k+",file is PARA file");

								//PARA文件最长8192字节
								if(fileLen>8192)
								{
									// PARA data is capped at 8192 bytes here as well, so the frame
									// total matches what the second pass will send: a 9000-byte
									// PARA file counts as 2 frames, not 3.
									Log2.debug(TAG, "download:k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
									fileLen=8192;
								}
								else
								{
									Log2.debug(TAG, "download:k="+k+",PARA file--fileLen="+fileLen);
								}
							}
							else if(fileTypeString.contains("FONT"))
							{
								Log2.debug(TAG, "download:k="+k+",file is FONT file");
							}else if(fileTypeString.contains("USCFG"))
							{
								Log2.debug(TAG, "download:k="+k+",file is USCFG file");
							}else if(fileTypeString.contains("DBCFG"))
							{
								Log2.debug(TAG, "download:k="+k+",file is DBCFG file");
							}
							else if(fileTypeString.contains("PMPT")){
								Log2.debug(TAG, "download:k="+k+",file is PROMPT file");
							}
							else//should not select non-support file type
							{
								Log2.error(TAG, "download:k="+k+",no surport type--0");
								sendBuffer.clear();										//发送内容缓冲区
								downloading = false;									//下载标识重置为假
								awaitingDownloadAck = false;							//等待下载ACK标识重置为假
								receivedLength = 0;										//接收到的数据长度重置为0
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;	
								new Thread(){
									public void run(){
										if(downloadCallback!=null){
											downloadCallback.onDownloadError(ERROR_PROTOCOL);
										}
									}
								}.start();
								return_code=ERROR_INVALID_FILE;//-1, invalid file
								return return_code;
							}
						} catch (UnsupportedEncodingException e2) {
							e2.printStackTrace();
							Log2.error(TAG, "download:i="+0+",UnsupportedEncodingException--11");
						}
						// Ceiling division: a 5000-byte inner file needs (5000+4095)/4096 = 2
						// frames.
						int singleFileTotalFrame=(fileLen+FRAME_SIZE-1)/FRAME_SIZE;
						totalFrames=totalFrames+singleFileTotalFrame;
						Log2.debug(TAG, "download:k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
					}
					Log2.debug(TAG, "download:AllFileTotalFrame="+totalFrames);
						// Opening request of a container: 0x70 followed by the CRC stored in the
						// file, high byte first. awaitingDownloadAck is set so the ACK alone
						// releases downloadCondition.
						sendBuffer.clear();										//发送内容缓冲区	
						sendBuffer.add((byte)0x70);
						sendBuffer.add(uns_CRC16_hi);
						sendBuffer.add(uns_CRC16_low);
						
						awaitingDownloadAck = true;
						idle = false;
						// exchangeData returns 0 once the sender is released, whether by an ACK or
						// by a failure. A negative value only means the device was not open or
						// another exchange was already running.
						if(exchangeData(sendBuffer, 1000)<0){
							Log2.debug(TAG, "downloadSendData failed--222222");
							sendBuffer.clear();										//发送内容缓冲区
							downloading = false;									//下载标识重置为假
							awaitingDownloadAck = false;							//等待下载ACK标识重置为假
							receivedLength = 0;										//接收到的数据长度重置为0
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;	
							new Thread(){
								public void run(){
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
									}
								}
							}.start();
							return_code=ERROR_PROTOCOL;//-2, protocol error
							return return_code;
						}
						Log2.debug(TAG, "mDownLoadCondition block--3333333");
						// The outcome is read from downloadState: only DOWNLOAD_SEND_OK, set by an
						// accepted ACK, lets the download go on.
						downloadCondition.block(10000);
						downloadCondition.close();
						Log2.debug(TAG, "mDownLoadCondition close--333333333");
						Log2.debug(TAG, "333333--mDownloadState="+downloadState);
					
						if(downloadState != DownloadState.DOWNLOAD_SEND_OK)
						{
							switch(downloadState){
							case DOWNLOAD_TIMEOUT:
								Log2.error(TAG, "DOWNLOAD_TIMEOUT--3");
								sendBuffer.clear();
								downloading = false;
								awaitingDownloadAck = false;
								receivedLength = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return_code=ERROR_PROTOCOL;
								return return_code;
							case DOWNLOAD_ERROR:
								Log2.error(TAG, "DOWNLOAD_ERROR--3");
								sendBuffer.clear();
								downloading = false;
								awaitingDownloadAck = false;
								receivedLength = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return_code=ERROR_PROTOCOL;
								return return_code;
							default:
								Log2.error(TAG, "default--DOWNLOAD_ERROR--3");
								sendBuffer.clear();
								downloading = false;
								awaitingDownloadAck = false;
								receivedLength = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return_code=ERROR_PROTOCOL;
								return return_code;
							}
						}
							// Second pass: copies each inner file out of rawFileData and transfers
							// it with downloadSingleFile. A failure breaks out with k still at the
							// failed file, so k differs from fileNum and no end frame is sent.
							k=0;
							for(k=0;k<fileNum;k++)
							{
								temp1=(((int)(rawFileData[k*32+131]))*256*256*256)&0xFF000000;
								temp2=(((int)(rawFileData[k*32+130]))*256*256)&0x00FF0000;
								temp3=(((int)(rawFileData[k*32+129]))*256)&0x0000FF00;
								temp4=((int)(rawFileData[k*32+128]))&0x000000FF;
							    int fileOffSet=temp1+temp2+temp3+temp4;
								temp1=(((int)(rawFileData[k*32+135]))*256*256*256)&0xFF000000;
								temp2=(((int)(rawFileData[k*32+134]))*256*256)&0x00FF0000;
								temp3=(((int)(rawFileData[k*32+133]))*256)&0x0000FF00;
								temp4=((int)(rawFileData[k*32+132]))&0x000000FF;
							    int fileLen=temp1+temp2+temp3+temp4;
								Log2.debug(TAG, "download:i="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
							 
								byte[] singleFileBuffer = new byte[fileLen];
								m=0;
								for(m=fileOffSet;m<fileOffSet+fileLen;m++)
								{
									singleFileBuffer[m-fileOffSet]=rawFileData[m];
								}
								int n=0;//fileTypeSeq index
								for(n=0;n<16;n++)
								{
									fileTypeSeq[n]=singleFileBuffer[n];
								}
								 // Reset for each file so that a decoding failure leaves -1, which
								 // downloadSingleFile refuses, instead of the previous file's
								 // type.
								 type=-1;
								try {
									String fileTypeString = new String(fileTypeSeq,"UTF-8");
									Log2.debug(TAG, "download:i="+k+",fileTypeString="+fileTypeString);
									if(fileTypeString.contains("CTRL"))
									{
										type=0;
										Log2.debug(TAG, "download:i="+k+",file is CTRL file");
									}
									else if(fileTypeString.contains("USER"))
									{
										Log2.debug(TAG, "download:i="+k+",file is USER file");
										type=1;
									}
									else if(fileTypeString.contains("PAR"))
									{
										Log2.debug(TAG, "download:i="+k+",file is PARA file");
										type=2;

										//PARA文件最长8192字节
										if(fileLen>8192)
										{
											Log2.debug(TAG, "download:i="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
											fileLen=8192;
										}
										else
										{
											Log2.debug(TAG, "download:i="+k+",PARA file--fileLen="+fileLen);
										}
									}
									else if(fileTypeString.contains("FONT"))
									{
										Log2.debug(TAG, "download:i="+k+",file is FONT file");
										type=4;
									}else if(fileTypeString.contains("USCFG"))
									{
										Log2.debug(TAG, "download:i="+k+",file is USCFG file");
										type=5;
									}else if(fileTypeString.contains("DBCFG"))
									{
										Log2.debug(TAG, "download:i="+k+",file is DBCFG file");
										type=6;
									}
									else if(fileTypeString.contains("PMPT")){
										Log2.debug(TAG, "download:i="+k+",file is PROMPT file");
										type=7;
									}
									else//should not select non-support file type
									{
										Log2.error(TAG, "download:i="+k+",no surport type--0");
										sendBuffer.clear();										//发送内容缓冲区
										downloading = false;									//下载标识重置为假
										awaitingDownloadAck = false;							//等待下载ACK标识重置为假
										receivedLength = 0;										//接收到的数据长度重置为0
										idle = true;
										downloadState = DownloadState.DOWNLOAD_END;		
										new Thread(){
											public void run(){
												if(downloadCallback!=null){
													downloadCallback.onDownloadError(ERROR_PROTOCOL);
												}
											}
										}.start();
										return_code=ERROR_INVALID_FILE;//-1, invalid file
										return return_code;
									}
								} catch (UnsupportedEncodingException e2) {
									e2.printStackTrace();
									Log2.error(TAG, "download:i="+k+",UnsupportedEncodingException--11");
								}
								//PARA文件需要按截断后的长度下载
								if(type==2)	//para file
								{
									// The truncated copy is what downloadSingleFile checksums and
									// sizes, so the CRC and length in its handshake describe
									// exactly the 8192 bytes that are sent.
									byte[] singleFileBuffer2 = new byte[fileLen];
									m=0;
									for(m=0;m<fileLen;m++)
									{
										singleFileBuffer2[m]=singleFileBuffer[m];
									
									}
									return_code =downloadSingleFile(singleFileBuffer2,type,fileLen);
									if(return_code != 0)
									{
										break;
									}
								}else{
									return_code =downloadSingleFile(singleFileBuffer,type,fileLen);
									if(return_code != 0)
									{
										break;
									}
								}
						
								
								// Advanced by this file's frame count, using the capped length for
								// PARA files, so the next file's progress continues from here.
								frameBase=frameBase+(fileLen+FRAME_SIZE-1)/FRAME_SIZE;
							}
		        }
				else//no uns file
				{
					Log2.debug(TAG,"download: not uns file");
					// Not a container, including NLP files: the CRC covers the whole file, header
					// included, and is sent high byte first after 0x70.
					short cac_uns_CRC16 =new Crc16().calculate(rawFileData);
					byte cac_uns_CRC16_low=(byte)(cac_uns_CRC16&0x00FF);
					byte cac_uns_CRC16_hi=(byte)((cac_uns_CRC16>>8)&0x00FF);
					Log2.debug(TAG,"downLoad:0x70+crc-- data_CRC16 = "+(cac_uns_CRC16&0x0000FFFF)+",data_CRC16_hi="+(cac_uns_CRC16_hi&0x00FF)+",data_CRC16_low="+(cac_uns_CRC16_low&0x00FF));

					sendBuffer.clear();										//发送内容缓冲区	
					sendBuffer.add((byte)0x70);
					sendBuffer.add(cac_uns_CRC16_hi);
					sendBuffer.add(cac_uns_CRC16_low);

					awaitingDownloadAck = true;
					idle = false;
					if(exchangeData(sendBuffer, 1000)<0){
						Log2.debug(TAG, "downloadSendData failed--3333333");
						sendBuffer.clear();										//发送内容缓冲区
						downloading = false;									//下载标识重置为假
						awaitingDownloadAck = false;							//等待下载ACK标识重置为假
						receivedLength = 0;										//接收到的数据长度重置为0
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;	
						new Thread(){
							public void run(){
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
								}
							}
						}.start();
						return_code=ERROR_PROTOCOL;//-2, protocol error
						return return_code;
					}
					Log2.debug(TAG, "mDownLoadCondition block--44444444");
					downloadCondition.block(10000);
					downloadCondition.close();
					Log2.debug(TAG, "mDownLoadCondition close--44444444444");
					Log2.debug(TAG, "444444444--mDownloadState="+downloadState);
					
					if(downloadState != DownloadState.DOWNLOAD_SEND_OK)
					{
						switch(downloadState){
						case DOWNLOAD_TIMEOUT:
							Log2.error(TAG, "DOWNLOAD_TIMEOUT--3");
							sendBuffer.clear();
							downloading = false;
							awaitingDownloadAck = false;
							receivedLength = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							return_code=ERROR_PROTOCOL;
							return return_code;
						case DOWNLOAD_ERROR:
							Log2.error(TAG, "DOWNLOAD_ERROR--3");
							sendBuffer.clear();
							downloading = false;
							awaitingDownloadAck = false;
							receivedLength = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							return_code=ERROR_PROTOCOL;
							return return_code;
						default:
							Log2.error(TAG, "default--DOWNLOAD_ERROR--3");
							sendBuffer.clear();
							downloading = false;
							awaitingDownloadAck = false;
							receivedLength = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							return_code=ERROR_PROTOCOL;
							return return_code;
						}
					}
						
					// Single-file progress is reported as frame index over this file's own frame
					// count, without a base.
					frameBase=0;
					unsFile=false;
					if(type==2)
					{
						int fileLen=size;

						//PARA文件最长8192字节
						if(fileLen>8192)
						{
							Log2.debug(TAG, "download:PARA file--size="+size+",set it to 8192");
							fileLen=8192;
						}
						else
						{
							Log2.debug(TAG, "download:PARA file--fileLen="+fileLen);
						}
						totalFrames = (fileLen+FRAME_SIZE-1)/FRAME_SIZE;
						Log2.debug(TAG, "download:AllFileTotalFrame="+totalFrames);
						
						byte[] singleFileBuffer2 = new byte[fileLen];
						int m=0;
						for(m=0;m<fileLen;m++)
						{
							singleFileBuffer2[m]=rawFileData[m];
						}
						return_code =downloadSingleFile(singleFileBuffer2,type,fileLen);
						if(return_code == 0)
						{
							// k and fileNum are set so that the shared check below sends the end
							// frame only when the single transfer returned 0.
							k=1;
							fileNum=1;
						}
						else
						{
							k=0;
							fileNum=1;
						}
					}else{
						int fileLen=size;
						totalFrames = (fileLen+FRAME_SIZE-1)/FRAME_SIZE;
						Log2.debug(TAG, "download:AllFileTotalFrame="+totalFrames);
						
						return_code =downloadSingleFile(rawFileData,type,fileLen);
						if(return_code == 0)
						{
							k=1;
							fileNum=1;
						}
						else
						{
							k=0;
							fileNum=1;
						}
					}
					
				}
				
				Log2.debug(TAG, "download:fileNum="+fileNum+",i="+k);
				if(k==fileNum)
				{
					sendBuffer.clear();										//发送内容缓冲区
					sendBuffer.add(endFrame[0]);
					sendBuffer.add(endFrame[1]);
					sendBuffer.add(endFrame[2]);
					sendBuffer.add(endFrame[3]);
					sendBuffer.add(endFrame[4]);
					awaitingDownloadAck = true;
					idle = false;
					// Final step: the end request must be accepted by an ACK like the others
					// before success is reported.
					if(exchangeData(sendBuffer, 1000)<0){
						Log2.debug(TAG, "downloadSendData failed--5");
						sendBuffer.clear();										//发送内容缓冲区
						downloading = false;									//下载标识重置为假
						awaitingDownloadAck = false;							//等待下载ACK标识重置为假
						receivedLength = 0;										//接收到的数据长度重置为0
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;				
					    new Thread(){
					    	public void run(){
					    		if(downloadCallback!=null){
									downloadCallback.onDownloadError(ERROR_SEND_TIMEOUT);
							}
					    	}
					    }.start();
						return_code=ERROR_TRANSFER_FAILED;//-8, transfer failed
						return return_code;
					}
					Log2.debug(TAG, "mDownLoadCondition block--5");
					downloadCondition.block(10000);
					downloadCondition.close();
					Log2.debug(TAG, "mDownLoadCondition close--5");
					Log2.debug(TAG, "4--mDownloadState="+downloadState);
					
					if(downloadState != DownloadState.DOWNLOAD_SEND_OK)
					{
						switch(downloadState){
						case DOWNLOAD_TIMEOUT:
							Log2.error(TAG, "DOWNLOAD_TIMEOUT--5");
							sendBuffer.clear();
							downloading = false;
							awaitingDownloadAck = false;
							receivedLength = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							return_code=ERROR_TRANSFER_FAILED;
							return return_code;
						case DOWNLOAD_ERROR:
							Log2.error(TAG, "DOWNLOAD_ERROR--5");
							sendBuffer.clear();
							downloading = false;
							awaitingDownloadAck = false;
							receivedLength = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							return_code=ERROR_TRANSFER_FAILED;
							return return_code;
						default:
							Log2.error(TAG, "default--DOWNLOAD_ERROR--5");
							sendBuffer.clear();
							downloading = false;
							awaitingDownloadAck = false;
							receivedLength = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							return_code=ERROR_TRANSFER_FAILED;
							return return_code;
						}
					}
					Log2.debug(TAG, "Download successful");
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadSuccess();
							}
						}
					}.start();
					return 0;//success report
				}
				Log2.debug(TAG, "Download failed--"+k+" files downloaded");
				return return_code;
			}
			else{
				// Leaves every field alone so the running download is not disturbed; only the
				// rejected caller's callback hears ERROR_BUSY.
				Log2.error(TAG, "downLoad:  is downloading state,you cann't download again");
				new Thread(){
					public void run(){
						if(callbackArg!=null){
							callbackArg.onDownloadError(ERROR_BUSY);
						}
					}
				}.start();
				return_code=ERROR_BUSY;//-7, device is busy
			}
		}else{
			Log2.error(TAG, "downLoad: Device is not open");
			sendBuffer.clear();
			downloading = false;
			awaitingDownloadAck = false;
			receivedLength = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;	
			new Thread(){
				public void run(){
					if(callbackArg!=null){
						callbackArg.onDownloadError(ERROR_NOT_OPEN);
					}
				}
			}.start();
			return_code=ERROR_NOT_OPEN;//-6, device is not open
		}
		return return_code;
	}
	
	
	
	/**
	 * 转储一个文件
	 * 
	 * @param fileBuffer    --文件数据缓冲区
	 * @param fileType      --文件数据类型
	 * @param fileSize      --文件数据大小
	 * @return         0:成功,负数:错误码
	 */
	private int downloadSingleFile(byte[] fileBuffer, int fileType, int fileSize)
	{
		int return_code=0;

		Log2.info(TAG, "downLoadSingleFile begin,type="+fileType);
		// Reset for each file, because this method runs once per inner file of a container and
		// state from the previous file must not carry over.
		downloadState = DownloadState.DOWNLOAD_START;
		idle = false;
		awaitingDownloadAck = false;
		receivedLength = 0;	
		int k=0;//buffer index=0
		for(k=0;k<recvBuffer.length;k++){
			recvBuffer[k]=0;
		}
		sendBuffer.clear();

		// The opening request is two bytes: 0x50 and a letter for the file type, as the comment
		// beside each case shows.
		sendBuffer.add((byte)0x50);	//包头
		if (fileType == TYPE_CTRL){
			sendBuffer.add((byte)0x43);	//文件类型C
		}else if (fileType == TYPE_USER){
			sendBuffer.add((byte)0x55);	//文件类型U
		}else if (fileType == TYPE_PARA){
			sendBuffer.add((byte)0x50);	//文件类型P
		}else if(fileType == TYPE_FONT){
			sendBuffer.add((byte)0x44); // D -> FONT
		}else if(fileType == TYPE_USCFG){
			sendBuffer.add((byte)0x47); // G -> USCFG
		}else if(fileType == TYPE_DBCFG){
			sendBuffer.add((byte)0x48); // H -> DBCFG
		}else if(fileType == TYPE_PMPT){
			sendBuffer.add((byte)0x4F); // O -> PROMPT
		}
		else if(fileType == TYPE_NLP)
		{
			sendBuffer.add((byte)0x4E); // N -> NLP
		}
		else{
			Log2.error(TAG, "no surport type--2");
			sendBuffer.clear();										//发送内容缓冲区
			downloading = false;									//下载标识重置为假
			awaitingDownloadAck = false;							//等待下载ACK标识重置为假
			receivedLength = 0;										//接收到的数据长度重置为0
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;	
			new Thread(){
				public void run(){
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(ERROR_INVALID_FILE);
					}
				}
			}.start();
			return_code=ERROR_INVALID_FILE;//-1, invalid file
			return return_code;
		}

		// idle is set to true so exchangeData arms the wait timer, because a data reply is
		// expected and not just an ACK.
		idle = true;
		if(exchangeData(sendBuffer, 5000)<0){
			Log2.error(TAG, "downloadSendData failed--1");
			sendBuffer.clear();										//发送内容缓冲区
			downloading = false;									//下载标识重置为假
			awaitingDownloadAck = false;							//等待下载ACK标识重置为假
			receivedLength = 0;										//接收到的数据长度重置为0
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;	
			new Thread(){
				public void run(){
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
					}
				}
			}.start();
			return_code=ERROR_PROTOCOL;//-2, protocol error
			return return_code;
		}
		Log2.debug(TAG, "mDownLoadCondition block--1");
		downloadCondition.block(10000);
		downloadCondition.close();
		Log2.debug(TAG, "mDownLoadCondition close--1");
		Log2.debug(TAG, "1--mDownloadState="+downloadState);
		
		// Only a data reply sets DOWNLOAD_RECEIVE. If the ACK comes but no reply follows within 10
		// seconds, the state is still DOWNLOAD_SEND_OK and the default branch fails the download.
		if(downloadState != DownloadState.DOWNLOAD_RECEIVE)
		{
			switch(downloadState){
			case DOWNLOAD_TIMEOUT://timeout	
				Log2.error(TAG, "DOWNLOAD_TIMEOUT--1");
				sendBuffer.clear();										//发送内容缓冲区
				downloading = false;									//下载标识重置为假
				awaitingDownloadAck = false;							//等待下载ACK标识重置为假
				receivedLength = 0;										//接收到的数据长度重置为0
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;	
				new Thread(){
					public void run(){
						if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
							}
					}
				}.start();
				return_code=ERROR_PROTOCOL;//-2, protocol error
				return return_code;
			case DOWNLOAD_ERROR://read data error, or sync error
				Log2.error(TAG, "DOWNLOAD_ERROR--1");
				sendBuffer.clear();										//发送内容缓冲区
				downloading = false;									//下载标识重置为假
				awaitingDownloadAck = false;							//等待下载ACK标识重置为假
				receivedLength = 0;										//接收到的数据长度重置为0
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;	
				new Thread(){
					public void run(){
						if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
							}
					}
				}.start();
				return_code=ERROR_PROTOCOL;//-2, protocol error
				return return_code;
			default:
				Log2.error(TAG, "default--DOWNLOAD_ERROR--1");
				sendBuffer.clear();										//发送内容缓冲区
				downloading = false;									//下载标识重置为假
				awaitingDownloadAck = false;							//等待下载ACK标识重置为假
				receivedLength = 0;										//接收到的数据长度重置为0
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;	
				new Thread(){
					public void run(){
						if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
							}
					}
				}.start();
				return_code=ERROR_PROTOCOL;//-2, protocol error
				return return_code;
			}
		}
		
		//receive data
		byte tmprcv= recvBuffer[0];										//read handshake
		if(tmprcv == (byte)0x50)
		{
			byte rcv_CRC16_hi=recvBuffer[1];
			byte rcv_CRC16_low=recvBuffer[2];
			int temp_rcv_Frameno_low=(((int)recvBuffer[4])&0x000000FF);		
			int temp_rcv_Frameno_hi=(((int)recvBuffer[3])&0x000000FF);
			int tmprcvFrameno=((temp_rcv_Frameno_hi*256)&0x0000FF00)+temp_rcv_Frameno_low;
			if(tmprcvFrameno==0xffff)
			{
				tmprcvFrameno=0;
			}
			Log2.debug(TAG, "downLoad: rcv_CRC16_hi = "+(int)rcv_CRC16_hi+",rcv_CRC16_low="+(int)rcv_CRC16_low+",rcvFrameno="+tmprcvFrameno);
			
			sendBuffer.clear();										//发送内容缓冲区
			byte []myhandfile = new byte[20];				//CRC16+fileSize
			if( (byte)0x50==tmprcv)
			{
				myhandfile[0]=(byte)0x06;
				short cac_data_CRC16 =new Crc16().calculate(fileBuffer);
				byte data_CRC16_low=(byte)(cac_data_CRC16&0x00FF);
				byte data_CRC16_hi=(byte)((cac_data_CRC16>>8)&0x00FF);
				Log2.debug(TAG, "downLoad: data_CRC16 = "+(cac_data_CRC16&0x0000FFFF)+",data_CRC16_hi="+(data_CRC16_hi&0x00FF)+",data_CRC16_low="+(data_CRC16_low&0x00FF));
				// CRC与终端一致时从终端返回的帧号续传，否则从头发送
				int sXOR_indicate=0;
				// A CRC mismatch sets sXOR_indicate so the frame loop sends every frame; with
				// matching CRCs only frames from tmprcvFrameno on are sent.
				if(data_CRC16_hi!=rcv_CRC16_hi||data_CRC16_low!=rcv_CRC16_low)
				{
					sXOR_indicate=1;
				}
				
				myhandfile[1]=data_CRC16_hi;
				myhandfile[2]=data_CRC16_low;
				int totalFrame=(fileSize+FRAME_SIZE-1)/FRAME_SIZE;
				Log2.debug(TAG, "downLoad: size = "+fileSize+",totalframe="+totalFrame+",rcvFrameno="+tmprcvFrameno);
				
				// The reply body is seven bytes: 0x06, the CRC high and low, then the size
				// big-endian, so 10000 bytes go out as 00 00 27 10. myhandfile has room for 20
				// bytes but only 7 are sent.
				myhandfile[3]=(byte)((fileSize>>24)&0xFF);
				myhandfile[4]=(byte)((fileSize>>16)&0xFF);
				myhandfile[5]=(byte)((fileSize>>8)&0xFF);
				myhandfile[6]=(byte)(fileSize&0xFF);
				int j=0;
				for(j=0;j<7;j++)
				{
					sendBuffer.add(myhandfile[j]);
				}
				idle = true;
				if(exchangeData(sendBuffer, 5000)<0){
					sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;					
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
							}
						}
					}.start();
					return_code=ERROR_PROTOCOL;//-2, protocol error
					return return_code;
				}
				Log2.debug(TAG, "mDownLoadCondition block--2");
				downloadCondition.block(10000);
				downloadCondition.close();
				Log2.debug(TAG, "mDownLoadCondition close--2");
				
				Log2.debug(TAG, "2--mDownloadState="+downloadState);
				if(downloadState != DownloadState.DOWNLOAD_RECEIVE)
				{
					switch(downloadState){
					case DOWNLOAD_TIMEOUT://timeout	
						Log2.error(TAG, "DOWNLOAD_TIMEOUT--1");
						sendBuffer.clear();										//发送内容缓冲区
						downloading = false;									//下载标识重置为假
						awaitingDownloadAck = false;							//等待下载ACK标识重置为假
						receivedLength = 0;										//接收到的数据长度重置为0
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;	
						new Thread(){
							public void run(){
								if(downloadCallback!=null){
										downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
									}
							}
						}.start();
						return_code=ERROR_PROTOCOL;//-2, protocol error
						return return_code;
					case DOWNLOAD_ERROR://read data error, or sync error
						Log2.error(TAG, "DOWNLOAD_ERROR--1");
						sendBuffer.clear();										//发送内容缓冲区
						downloading = false;									//下载标识重置为假
						awaitingDownloadAck = false;							//等待下载ACK标识重置为假
						receivedLength = 0;										//接收到的数据长度重置为0
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;	
						new Thread(){
							public void run(){
								if(downloadCallback!=null){
										downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
									}
							}
						}.start();
						return_code=ERROR_PROTOCOL;//-2, protocol error
						return return_code;
					default:
						Log2.error(TAG, "default--DOWNLOAD_ERROR--1");
						sendBuffer.clear();										//发送内容缓冲区
						downloading = false;									//下载标识重置为假
						awaitingDownloadAck = false;							//等待下载ACK标识重置为假
						receivedLength = 0;										//接收到的数据长度重置为0
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;	
						new Thread(){
							public void run(){
								if(downloadCallback!=null){
										downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
									}
							}
						}.start();
						return_code=ERROR_PROTOCOL;//-2, protocol error
						return return_code;
					}
				}
				
				//receive data
				tmprcv= recvBuffer[0];										//read handshake
				// The device must confirm with a reply starting 0x06 before any frame is sent.
				if(tmprcv!=(byte)0x06){
					Log2.debug(TAG, "hand shake failed,tmprcv!=0x06");
					sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
							}
						}
					}.start();
					return_code=ERROR_PROTOCOL;//-2, protocol error
					return return_code;		
				}
				
				try {
					
					// A fixed 100 ms pause between the confirmation and the first block; an
					// interrupt here fails the download.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log2.debug(TAG, "downLoad IOException--2");
					sendBuffer.clear();										//发送内容缓冲区
					downloading = false;									//下载标识重置为假
					awaitingDownloadAck = false;							//等待下载ACK标识重置为假
					receivedLength = 0;										//接收到的数据长度重置为0
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;	
					new Thread(){
						public void run(){
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(ERROR_SEND_TIMEOUT);
							}
						}
					}.start();
					return_code=ERROR_TRANSFER_FAILED;//-8, transfer failed
					return return_code;
				}
				
				
				byte []subBuffer= new byte[SUB_BLOCK_SIZE];										//sub-block buffer
				int sendLen=0;									//已经发送的数据长度
				int sendLeft=fileSize;                      //发送剩余数据长度
				int frameHalfHigh=0;          //是否是高半段，半段的长度为2048字节
				int frameLen=0;
				int i=0;//frame i
				// Each frame index is sent as two blocks of up to 2048 bytes. For 10000 bytes,
				// frames 0 and 1 each send two 2048-byte blocks. Frame 2 sends 1808 bytes and then
				// a block with no payload, and both of its blocks are flagged as the frame's last
				// segment.
				for(i=0;i<totalFrame;i++)
				{
					Log2.debug(TAG, "downLoad: totalFrame="+totalFrame+",rcvFrameno="+tmprcvFrameno+",i="+i);

					for(frameHalfHigh=0;frameHalfHigh<FRAME_SIZE;frameHalfHigh+=SUB_BLOCK_SIZE)
					{
						// Set for every block so that each accepted ACK, not a data reply, wakes
						// the download thread.
						awaitingDownloadAck = true;
						if(sendLeft>SUB_BLOCK_SIZE)
						{
							frameLen=SUB_BLOCK_SIZE;
						}else
						{
							frameLen=sendLeft;
						}
						Log2.debug(TAG, "downLoad: h=0,sendLen="+sendLen+",sendLeft="+sendLeft);
						// The copy and position update run before the resume check below, so
						// skipped frames still advance sendLen and the first block actually sent
						// starts at the right offset.
						int m=0;//index in frame
						for(m=0;m<frameLen;m++)
						{
							subBuffer[m]=fileBuffer[m+sendLen];
						}
						sendLen=sendLen+m;
						sendLeft=fileSize-sendLen;
						if(sXOR_indicate==0) {
							// 续传时跳过终端已收到的帧
							if (i < tmprcvFrameno)
							{
								continue;
							}
						}
						byte tmpframeIndex[]=new byte[2];
						// Block header: frame index high and low byte, the last-segment flag, and
						// a zero byte; frame 300 gives 0x01 0x2C. cmdFrame holds 2048 payload
						// bytes plus these 4.
						tmpframeIndex[0]=(byte)(i/256);
						tmpframeIndex[1]=(byte)(i%256);
						byte[] cmdFrame = new byte[2052];
						int n=0;
						cmdFrame[0]=tmpframeIndex[0];
						cmdFrame[1]=tmpframeIndex[1];
						// 帧的最后一段置1
						if(frameHalfHigh == SUB_BLOCK_SIZE ||frameLen<SUB_BLOCK_SIZE)
						{
							cmdFrame[2]=(byte)0x01;
						}else{
							cmdFrame[2]=(byte)0x00;
						}
						
						cmdFrame[3]=(byte)0x00;
						for(n=0;n<frameLen;n++)
						{
							cmdFrame[n+4]=subBuffer[n];
						}

						
						sendBuffer.clear();										//发送内容缓冲区
						for(m=0;m<frameLen+4;m++)
						{
							sendBuffer.add(cmdFrame[m]);
						}
						// No wait timer for blocks: only the ACK timer runs, because only an ACK
						// is expected.
						idle = false;
						if(exchangeData(sendBuffer, 1000)<0){
							Log2.debug(TAG, "downloadSendData failed--2");
							sendBuffer.clear();										//发送内容缓冲区
							downloading = false;									//下载标识重置为假
							awaitingDownloadAck = false;							//等待下载ACK标识重置为假
							receivedLength = 0;										//接收到的数据长度重置为0
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;	
							new Thread(){
								public void run(){
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(ERROR_SEND_TIMEOUT);
									}
								}
							}.start();
							return_code=ERROR_STREAM_FAILED;//-5
							return return_code;
						}
						Log2.debug(TAG, "mDownLoadCondition block--3");
						downloadCondition.block(10000);
						downloadCondition.close();
						Log2.debug(TAG, "mDownLoadCondition close--3");
						
						Log2.debug(TAG, "3--mDownloadState="+downloadState);
						// A block counts as delivered only when its ACK set DOWNLOAD_SEND_OK;
						// these failure returns start no callback of their own.
						if(downloadState != DownloadState.DOWNLOAD_SEND_OK)//应答
						{
							
							switch(downloadState){
							case DOWNLOAD_TIMEOUT://timeout	
								Log2.error(TAG, "DOWNLOAD_TIMEOUT--3");
								sendBuffer.clear();										//发送内容缓冲区
								downloading = false;									//下载标识重置为假
								awaitingDownloadAck = false;							//等待下载ACK标识重置为假
								receivedLength = 0;										//接收到的数据长度重置为0
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;	
								return_code=ERROR_STREAM_FAILED;//-5
								return return_code;
							case DOWNLOAD_ERROR://read data error, or sync error
								Log2.error(TAG, "DOWNLOAD_ERROR--3");
								sendBuffer.clear();										//发送内容缓冲区
								downloading = false;									//下载标识重置为假
								awaitingDownloadAck = false;							//等待下载ACK标识重置为假
								receivedLength = 0;										//接收到的数据长度重置为0
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;	
								return_code=ERROR_STREAM_FAILED;//-5
								return return_code;
							default:
								Log2.error(TAG, "default--DOWNLOAD_ERROR--3");
								sendBuffer.clear();										//发送内容缓冲区
								downloading = false;									//下载标识重置为假
								awaitingDownloadAck = false;							//等待下载ACK标识重置为假
								receivedLength = 0;										//接收到的数据长度重置为0
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;	
								return_code=ERROR_STREAM_FAILED;//-5
								return return_code;
							}
						}
					}

					// Progress is reported only for frames actually sent, each on its own thread.
					// Container progress adds frameBase and uses totalFrames; single files use
					// totalFrame.
					if(sXOR_indicate != 0 || i >= tmprcvFrameno)
					{
						if(unsFile)
						{
							lastFrameIndex=i;
							lastFrameBase=frameBase;
							new Thread(){
								public void run(){
										if(downloadCallback!=null){
											downloadCallback.onDownloadProgress(lastFrameIndex+1+lastFrameBase,totalFrames);	
										}
								}
							}.start();
							
							
						}else{
							lastFrameIndex=i;
							lastFrameBase=totalFrame;
							new Thread(){
								public void run(){
										if(downloadCallback!=null){
											downloadCallback.onDownloadProgress(lastFrameIndex+1,lastFrameBase);
										}									
								}
							}.start();
							
						}
					}
					
				}
				// The frame loop has no break, so reaching this point means every frame was
				// acknowledged.
				if(i==totalFrame)
				{
					return_code=0;
					return return_code;//success download
				}else{
					return_code=ERROR_TRANSFER_FAILED;//-8, download failed
					return return_code;
				}
			}
		}	
			
		else	
		{
			Log2.debug(TAG, "hand shake failed,tmprcv!=0x50");
			sendBuffer.clear();										//发送内容缓冲区
			downloading = false;									//下载标识重置为假
			awaitingDownloadAck = false;							//等待下载ACK标识重置为假
			receivedLength = 0;										//接收到的数据长度重置为0
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;	
			new Thread(){
				public void run(){
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
						}
				}
			}.start();
			return_code=ERROR_PROTOCOL;//-2, protocol error
		}
		return return_code;
	}

	/**
	 * 构造函数
	 * 
	 * @param socket      --蓝牙socket对象
	 */
	public LandiDownloader(BluetoothSocket socket,String version)
	{
		// Resets the shared static handler and the parser state, configures FrameUtil, then starts
		// the socket, control and unpack threads. deviceOpen is set only at the end, so
		// exchangeData refuses work until the threads are running.
		Log2.debug(TAG, "landiDownload version="+VERSION);
		ctrlThread = null;
		unpackThread = null;
		frameBuffer = null;
		lrcAccumulator = 0x00;
		deviceOpen = false;
		exchanging = false;
		lrcError = false;
		
		ctrlHandler = null;
	    lastStateConnected = false;
	    unpackHandler = null;
	    nakCount = 0;
	    ackTimer = null;
		waitTimer = null;
		pendingSendData = null;
		idle = true;
	    sendCondition = new ConditionVariable();
	    
		initialized = false;

		resendCount = 0;	                    
		downloading = false;
		awaitingDownloadAck = false;
		unpackState = UnpackState.STX;
		
		exchangeLock = new ReentrantLock();
		socketLock = new ReentrantLock();
		//初始化设置
		rawDataList.clear();
		frameDataList.clear();
		frameBuffer = new Frame();
		try
		{
			// A fixed seed makes the starting value the same on every construction; nextInt()%256
			// may be negative before the byte cast.
			Random rand = new Random(256);
			byte tmpfameNum=(byte)(rand.nextInt()%256);
			Log2.debug(TAG, "creator fun--framNum ="+tmpfameNum);
			FrameUtil.configure(2048, (short)(tmpfameNum), (short) 0, (byte) RESERVED_MODE_B);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		synchronized(rawDataLock)
		{

			unpackState = UnpackState.STX;
			rawDataList.clear();
			frameDataList.clear();
			frameBuffer = new Frame();
			lrcAccumulator = 0x00;
		}
		// Started first; bytes it reads before unpackHandler exists are dropped, because it passes
		// data on only when that handler is set.
		exchangeThread = new ExchangeThread(socket);
		exchangeThread.start();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}
		Log2.error(TAG, "creat CtrlThread");
		ctrlThread = new CtrlThread();
		ctrlThread.start();
		Log2.error(TAG, "creat UnpackDataThread");
		unpackThread = new UnpackDataThread();		
		unpackThread.start();
		
		// Gives CtrlThread and UnpackDataThread time to prepare their loopers and assign their
		// handlers before the device is marked open.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e3) {
			e3.printStackTrace();
		}
		
		deviceOpen = true;
		exchanging = false;
		setDeviceState(STATE_CONNECTED);
		
	}

	/**
	 * 等待数据超时，发送一个等待数据超时的消息给控制线程的handler
	 */
	private class WaitTimeoutTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread and posts message code 14. In STATE_RECVING the handler turns
		 * it into DOWNLOAD_TIMEOUT, and in STATE_SENDING into a resend. Holding the lock keeps the
		 * post from overlapping a handler step.
		 */
		@Override
		public void run() 
		{
			exchangeLock.lock();
			if(ctrlHandler != null)
			{
				Message msg = ctrlHandler.obtainMessage();
				msg.arg1 = 14; //wait for receive data timeout
				msg.obj = null;
				msg.sendToTarget();
			}
			exchangeLock.unlock();
		}
	}
	private Timer waitTimer = null;
	/**
	 * Recomputed by exchangeData as the larger of the caller's wait and the ACK timeout.
	 */
	private long waitTimeoutMs = 5000;  
	/**
	 * Kept so the control thread can resend the same request after a wrong ACK, a NAK or a
	 * timeout.
	 */
	private CommData pendingSendData = null;         ///< 最近发送的一帧数据（用于自动重发机制）
	
	/**
	 * 是否启动等待数据超时计时的标志
	 */
	private boolean idle = true;
	
	/**
	 * 等待ACK超时，发送一个 ack超时 的消息给控制线程的handler
	 */
	private class AckTimeoutTask extends TimerTask
	{
		/**
		 * Posts code 5. Only STATE_SENDING resends on it; in STATE_RECVING it fails a running
		 * download with ERROR_SEND_TIMEOUT.
		 */
		@Override
		public void run() 
		{
			exchangeLock.lock();
			if(ctrlHandler != null)
			{
				Log2.debug(TAG, "WaitAckTimeoutTask-send ack timeout error handle event");
				Message msg = ctrlHandler.obtainMessage();
				msg.arg1 = 5; //wait for ack timeout
				msg.obj = null;
				msg.sendToTarget();
			}
			exchangeLock.unlock();
		}
	}
	
	/**
	 * 上一次接收的数据帧的帧号
	 */
	private int recvFrameNum = 75536;
	/**
	 * 最后一次处理过的数据帧的帧号
	 */
	private int lastRecvFrameNum = 75536;


	
	/**
	 * 交换命令，等待ACK。<br>
	 * @param dataToSend=要交换的数据
	 * @param maxWaitTime=最长等待接收到数据到达(单位：毫秒)
	 * @return 成功==0<br>
	 *           失败==-1,-2<br>
	 */
	private int exchangeData(List<Byte> dataToSend, long maxWaitTime)
	{	
		int result = 0;
		exchangeLock.lock();
		Log2.error(TAG, "exchange timeout:"+maxWaitTime);
		if(deviceOpen==false)
		{
			Log2.error(TAG, "exhangeData Device is not open");
			exchangeLock.unlock();
			result = -2;
		}else if(!exchanging){
			Log2.debug(TAG, "Enter Sending!");
			exchanging = true;
			setDeviceState(STATE_SENDING);
			byte []sendDataBuffer=new byte[dataToSend.size()];
			
			int k=0;
			for(k=0;k<dataToSend.size();k++)
			{
				sendDataBuffer[k] = dataToSend.get(k);
			}
			// The ACK timeout grows by one second per 3072 bytes, rounded down: a 2052-byte block
			// gets 1500 ms, a 7000-byte request 3500 ms.
			ackTimeoutMs=1500+(dataToSend.size()/(12*256))*1000;// 每3K数据增加1秒
			Log2.debug(TAG, "mAckTimeout = "+ackTimeoutMs);
			
			if(ackTimer!=null)
			{
				ackTimer.cancel();
				ackTimer = null;
			}
			ackTimer = new Timer();
			ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);

			// The wait timer uses the longer of the two: a maxWaitTime of 5000 with an ACK timeout
			// of 1500 gives 5000 ms.
			if(maxWaitTime > ackTimeoutMs)
			{
				waitTimeoutMs = maxWaitTime ;
			}
			else
			{
				waitTimeoutMs = ackTimeoutMs;
			}
			
			// Only steps that expect a data reply set idle; block sends run with the ACK timer
			// alone.
			if(idle)
			{
				if(waitTimer != null)
				{
					waitTimer.cancel();
					waitTimer = null;
				}
				waitTimer = new Timer();
				waitTimer.schedule(new WaitTimeoutTask(), this.waitTimeoutMs);
				
			}
			// Command 68 is the type the control thread treats as a data frame.
			pendingSendData = new CommData((byte) 68, dataToSend);
			sendCommData(pendingSendData);
			
			// Closed while still holding exchangeLock. The control thread needs that lock before
			// it can open sendCondition, so an ACK cannot arrive between the send and this close
			// and be wiped out.
			sendCondition.close();
		
			exchangeLock.unlock();
			Log2.info(TAG, "mSendFrameBlockConditione block");
			// Blocks with no timeout. The result is still 0 after a failed exchange, so callers
			// read downloadState to learn the outcome.
			sendCondition.block();	//block wait for ack
			
			Log2.error(TAG, "mSendFrameBlockConditione block and close...");
		}
		else
		{
			Log2.error(TAG, "exchanging data,can't enter exchanging data");
			exchangeLock.unlock();
			result = -1;
		}
		return result;
	}

	private boolean lastStateConnected = false;
	/**
	 * Returns to STATE_CONNECTED with default timeouts and frees exchanging, so the next
	 * exchangeData can start; deviceOpen is untouched.
	 */
	private void resetToConnected()
	{
		ackTimeoutMs = 1000;              ///< 默认ACK超时时间为1000毫秒（1秒）
		waitTimeoutMs = 5000;
		setDeviceState(STATE_CONNECTED);
		exchanging = false;
	}
	private boolean exchanging = false;                                     ///< 正在发送命令，为确保同一时刻只有一个命令正在发送。
	private void resetToDisconnected()
	{
		ackTimeoutMs=1000;
		waitTimeoutMs = 5000;
		setDeviceState(STATE_DISCONNECTED);
		exchanging = false;
		deviceOpen = false;
	}
	
	private int connectSocket(BluetoothSocket socket) {
		connected = false;
		connectCondition = new ConditionVariable();
		connectThread = new ConnectThread(socket);
		connectThread.start();
		
		//wait connect result
		connectCondition.block(60000);
		connectCondition.close();
		connectCondition = null;
		int result = 0;
		if(connected)
		{
			Log2.error(TAG, "connecting bluetooth success");
		}
		else
		{
			setDeviceState(STATE_DISCONNECTED);
			//cancel connect thread
			if(connectThread != null)
			{
				connectThread.cancel();
				connectThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log2.error(TAG, "connecting bluetooth failed");
			result = -2;
		}
		return result;
	}

	/**
	 * 打包并发送一帧数据
	 */
	private int sendCommData(CommData commData)
	{
		// endDownload and the disconnect handling set exchangeThread to null, so sending after
		// either throws NullPointerException here.
		try
		{
			Frame frame = FrameUtil.buildFrame(commData);
			exchangeThread.write(frame.toBytes());
		}
		catch (NullPointerException e)
		{
			Log2.error(TAG, "exchangeData(CommData commdata)--NullPointerException");
			// The sender is released from a new thread after 200 ms because exchangeData closes
			// sendCondition right after this call returns; opening it now would be undone by that
			// close.
			new Thread(){
				public void run(){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					sendCondition.open();
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(ERROR_SEND_TIMEOUT);
					}
				}
			}.start();
		}
		return 0;
	}
	
	/**
	 * Set under exchangeLock when a checksum fails. The control thread sends a NAK for a format
	 * error only when this is set, so other format errors just reset the parser.
	 */
	private boolean lrcError = false;
	
	private int getDeviceState()
	{
		return deviceState;
	}

	private void setDeviceState(int state)
	{
		deviceState = state;
	}

	
	/**
	 * Runs a looper so received chunks are parsed one at a time in arrival order. A FrameException
	 * becomes message code 7 for the control thread, which resets the parser.
	 */
	private class UnpackDataThread extends Thread{
		@Override
		public void run(){
			Looper.prepare();
			unpackHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					Log2.debug(TAG, "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch (msg.what)
					{
						case 2:
						{
							byte[] unpackBuffer = (byte[])msg.obj;
							Log2.debug(TAG, "data len="+unpackBuffer.length);
							try
							{
								//将接收到的数据解包成帧
								unpackReceivedBytes(unpackBuffer, unpackBuffer.length);
							}
							catch (FrameException ex)
							{
								Log2.error(TAG, ex.toString());
								if(ctrlHandler != null)
								{
									Message msg2 = ctrlHandler.obtainMessage();
									msg2.arg1 = 7;
									msg2.obj = null;
									msg2.sendToTarget();
								}
							}
							break;
						}
						default:
							break;
					}
			    }
			};
			Looper.loop();
		}
		
	}
	
	/**
	 * Appends the new bytes and advances the state machine until the buffer is empty. unpackState,
	 * frameBuffer and the partial fields survive between calls, so later calls complete a frame
	 * split over several reads. Layout: STX, type, frame number high and low, length high and low,
	 * data, LRC, ETX.
	 */
	public void unpackReceivedBytes(byte[] receivePacketBytes, int dataLen) throws FrameException
	{

		int rawDataIndex = 0;
		synchronized(rawDataLock)
		{
			//将新到的数据放到数组末尾
			for(rawDataIndex=0;rawDataIndex<dataLen;rawDataIndex++)
			{
				rawDataList.add(receivePacketBytes[rawDataIndex]);
			}
			
			Log2.debug(TAG, "UnPackBluetoothFrame, rawDataList.size="+rawDataList.size()+",curUnpackState="+unpackState);
			
			while(rawDataList.size() != 0)
			{
				switch (unpackState)
				{
					/**
					 * STX
					 */
					case STX:
						Log2.debug(TAG, "STX");
						if (rawDataList.get(0) == FRAME_STX)
						{
							//设置数据并从列表移除
							frameBuffer.setStx(rawDataList.get(0));
							rawDataList.remove(0);
							unpackState = UnpackState.FRAMETYPE;
						}
						else
						{
							// The bad byte stays in rawDataList. The control thread clears the
							// whole list on code 7, so the parser restarts on the next read
							// instead of scanning ahead for the next STX.
							Log2.debug(TAG, "STX is wrong!");
							FrameException frameException = new FrameException("STX is wrong!");
							frameException.setErrorCode(-1);
							throw frameException;
						}
						break;
					
					
					/**
					 * 帧类型
					 */
					case FRAMETYPE:
						Log2.debug(TAG, "FRAMETYPE");
						Log2.debug(TAG, "FRAMETYPE="+rawDataList.get(0));
						// Accepted types are 80, 83, 65, 78, 77, 68 and 67. The control thread
						// handles 65 as ACK, 78 as NAK, 68 as data and 77 as a message.
						if (rawDataList.get(0) == 80 ||
							rawDataList.get(0) == 83 ||
							rawDataList.get(0) == 65 ||
							rawDataList.get(0) == 78 ||
							rawDataList.get(0) == 77 ||
							rawDataList.get(0) == 68 ||
							rawDataList.get(0) == 67
							)
						{

							// The LRC is the XOR of every byte from the type through the data, STX
							// excluded. Type 0x44, number 00 01, length 00 01 and data 05 give
							// 0x44^0x01^0x01^0x05 = 0x41.
							lrcAccumulator = (byte)(lrcAccumulator^rawDataList.get(0));
							//设置数据并从列表移除
							frameBuffer.setType(rawDataList.get(0));
							rawDataList.remove(0);
							unpackState = UnpackState.FRAMENUMBER_HI;
						}
						else
						{
							Log2.debug(TAG, "FrameType is wrong!");
							FrameException frameException = new FrameException("FrameType is wrong!");
							frameException.setErrorCode(-3);
							throw frameException;
						}
						break;
					
					
					/**
					 * 帧号
					 */
					case FRAMENUMBER_HI:
						Log2.debug(TAG, "FRAMENUMBER_HI,FRAMENUMBER_HI="+(rawDataList.get(0)&0xFF));
						lrcAccumulator = (byte)(lrcAccumulator^rawDataList.get(0));
						//设置数据并从列表移除
						frameNumber = 0;
						// The shift binds tighter than the mask, so the signed byte is shifted and
						// then masked: 0x81 becomes 0x8100.
						frameNumber = rawDataList.get(0) << 8&0xFF00;
						rawDataList.remove(0);
						unpackState = UnpackState.FRAMENUMBER_LO;
						break;
						
					case FRAMENUMBER_LO:
						Log2.debug(TAG, "FRAMENUMBER_LO,FRAMENUMBER_LO="+(rawDataList.get(0)&0xFF));
						frameNumber |= rawDataList.get(0)&0xFF;
						Log2.debug(TAG, "RcvFrameNumber="+frameNumber);
						lrcAccumulator = (byte)(lrcAccumulator^rawDataList.get(0));
						//设置数据并从列表移除
						rawDataList.remove(0);
						//将解出来的帧号存进frameBuffer中
						frameBuffer.setFrameNum(frameNumber);
						
						unpackState = UnpackState.FRAMELENGTH_HI;
						break;
						
					/**
					 * 帧长度
					 */
					case FRAMELENGTH_HI:
						Log2.debug(TAG, "FRAMELENGTH_HI");
						lrcAccumulator = (byte)(lrcAccumulator^rawDataList.get(0));
						//设置数据并从列表移除
						frameLength = 0;
						// The high byte is sign-extended into the short, so a high byte of 0x80 or
						// more gives a negative length that the check below rejects; accepted
						// lengths run from 0 to 32767.
						frameLength = (short) (rawDataList.get(0)<<8 );
						rawDataList.remove(0);
						unpackState = UnpackState.FRAMELENGTH_LO;
						break;
						
					case FRAMELENGTH_LO:
						Log2.debug(TAG, "FRAMELENGTH_LO");
						frameLength |= rawDataList.get(0)&0xFF;
						Log2.debug(TAG, "frameLength="+frameLength);
						if (frameLength < 0 || frameLength > 65534)
						{
							Log2.debug(TAG, "FrameLength is wrong!");
							FrameException frameException = new FrameException("FrameLength is wrong!");
							frameException.setErrorCode(ERROR_PROTOCOL);
							throw frameException;
						}
						else
						{
							lrcAccumulator = (byte)(lrcAccumulator^rawDataList.get(0));
							//设置数据并从列表移除
							rawDataList.remove(0);
							//把长度存入frameBuffer中
							frameBuffer.setLength(frameLength);
							
							unpackState = UnpackState.FRAMEDATA;
						}
						break;
					
					/**
					 * 帧数据
					 */
					case FRAMEDATA:
						// One data byte is taken per pass of the outer loop. With a length of 0
						// the first test is skipped and the second matches at once, so the parser
						// moves to the LRC without consuming a byte.
						if(frameDataList.size() < frameBuffer.getLength())  //没有读完
						{
							lrcAccumulator = (byte)(lrcAccumulator^rawDataList.get(0));
							frameDataList.add(rawDataList.get(0));
							rawDataList.remove(0);
						}
			
						if(frameDataList.size() == frameBuffer.getLength()) //读完					
						{
							Log2.debug(TAG, "FRAMEDATA--read all data="+frameDataList.size());
							frameBuffer.setData(frameDataList);
							unpackState = UnpackState.FRAMELRC;
						}		
						
						break;
						
					/**
					 * 帧校验
					 */
					case FRAMELRC:
						Log2.debug(TAG, "FRAMELRC");
						byte compareLRC = rawDataList.get(0);
						//设置数据并从列表移除
						rawDataList.remove(0);
						Log2.debug(TAG, " calcLRC:"+(lrcAccumulator&0xFF)+" compareLRC:"+(compareLRC&0xFF));
						// The accumulator is cleared only on a match. After a mismatch, the
						// control thread's code 7 handling clears it together with the rest of the
						// parser state.
						if (lrcAccumulator == compareLRC)
						{
							frameBuffer.setLrc(compareLRC);
							lrcAccumulator = 0x00;
							unpackState = UnpackState.FRAMEETX;
						}
						else
						{
							FrameException frameException = new FrameException(("FrameLRC is wrong!")+" calcLRC:"+(lrcAccumulator&0xFF)+" compareLRC:"+(compareLRC&0xFF));
							exchangeLock.lock();
							lrcError = true;
							exchangeLock.unlock();
							frameException.setErrorCode(-4);
							throw frameException;
						}
						break;
					
					/**
					 * 标识数据传输结束
					 */
					case FRAMEETX:
						Log2.debug(TAG, "FRAMEETX");
						Byte curByte = rawDataList.get(0);
						if (curByte == FRAME_ETX)
						{
							frameBuffer.setEtx(rawDataList.get(0));
							rawDataList.remove(0);
							
							Log2.debug(TAG, "rawDataList size="+rawDataList.size());
							// The data is copied out because frameDataList is cleared and reused
							// for the next frame straight after.
							CommData tempCommData = null;					
							ArrayList<Byte> frameByte = new ArrayList<Byte>();
							int k=0;
							for(k=0;k<frameDataList.size();k++)
							{
								frameByte.add(frameDataList.get(k));
							}
							
							tempCommData=new CommData(frameBuffer.getType(), frameByte);
							tempCommData.setFrameNum(frameBuffer.getFrameNum());
							//清除帧数据
							frameDataList.clear();								
							unpackState = UnpackState.STX;
							frameBuffer = new Frame();
							//如果对方先发数据过来，则程序从连接状态变为接收状态
							exchangeLock.lock();
							// lastStateConnected records that change, so the control thread can
							// return to STATE_CONNECTED if the frame turns out to be an ACK, NAK
							// or parameter frame. exchangeLock is taken here while rawDataLock is
							// held, and the control thread releases exchangeLock before taking
							// rawDataLock, so the two never wait on each other.
							if(ctrlHandler != null)
							{
								if(getDeviceState() == STATE_CONNECTED)
								{
									setDeviceState(STATE_RECVING);
									lastStateConnected = true;
								}
								Log2.debug(TAG, "UnPackBluetoothFrame-send data handle event");
								Message msg = ctrlHandler.obtainMessage();
								msg.arg1 = 0;
								msg.obj = tempCommData;
								msg.sendToTarget();
								
							}
							exchangeLock.unlock();
						}
						else
						{
							Log2.debug(TAG, "ETX is wrong!");
							FrameException frameException = new FrameException("ETX is wrong!");
							frameException.setErrorCode(ERROR_IO);
							throw frameException;
						}
						break;
					default:
						break;
				
				}	
				
			}
			
		}
	}
	
	
	/**
	 * Owns the socket streams: run feeds received bytes to the parser, and write sends built
	 * frames.
	 */
	private class ExchangeThread extends Thread {
	    private BluetoothSocket socket;
	    private final InputStream inputStream;
	    private final OutputStream outputStream;
	    private volatile boolean cancelled = false;

	    public ExchangeThread(BluetoothSocket socket) {
	    	Log2.debug(TAG, "create ExchangeThread");
	    	this.socket = socket;
	    	InputStream tmpIn = null;
	    	OutputStream tmpOut = null;

	        // Get the input/output stream, using temp objects because member streams are final
	        try {
	        	tmpIn = socket.getInputStream();
	        	tmpOut = socket.getOutputStream();
	        } catch (IOException e) {
	        	Log2.exception(TAG, "temp sockets not created", e);
	        }
	        
	        inputStream = tmpIn;
	        outputStream = tmpOut;
	    }
	    
	    /**
	     * Hands what the device sends to the unpack thread (message 2) until cancel; a read
	     * failure is reported to the control thread as code 20, like a write failure.
	     */
	    @Override
	    public void run() {
	    	byte[] buffer = new byte[4096];
	    	try {
	    		while (!cancelled) {
	    			// Polls available() instead of making a blocking read, so the cancelled flag
	    			// is checked at least every 10 ms. Each chunk is copied before posting because
	    			// buffer is reused on the next read.
	    			int len = inputStream.available() > 0 ? inputStream.read(buffer) : 0;
	    			if (len > 0 && unpackHandler != null) {
	    				byte[] received = new byte[len];
	    				System.arraycopy(buffer, 0, received, 0, len);
	    				unpackHandler.obtainMessage(2, len, -1, received).sendToTarget();
	    			} else if (len <= 0) {
	    				Thread.sleep(10);
	    			}
	    		}
	    	} catch (IOException e) {
	    		Log2.exception(TAG, "Exception during read", e);
	    		Handler handler = ctrlHandler;
	    		if (!cancelled && handler != null) {
	    			handler.obtainMessage(0, 20, 0).sendToTarget();
	    		}
	    	} catch (InterruptedException e) {
	    		Log2.debug(TAG, "ExchangeThread interrupted");
	    	}
	    }

	    /**
	     * A write failure is reported to the control thread as code 20, the same code the read
	     * loop uses for a lost link.
	     */
	    public void write(byte[] buffer) {
	        try {
	            outputStream.write(buffer);
	        } catch (IOException e) {
	        	Log2.exception(TAG, "Exception during write", e);
	        	if(ctrlHandler != null)
	        	{
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
	        	}
	        }
	    }

		/**
		 * Only sets the flag read by run; the streams and the socket stay open.
		 */
		public void cancel() {
			cancelled = true;
		}
	}
	
	private class ConnectThread extends Thread
	{
	    private BluetoothSocket socket;
	 
	    @SuppressLint("NewApi")
		public ConnectThread(BluetoothSocket socket) 
	    {
	    	this.socket=socket;
		}
	    
	    /**
	     * Waits 3 seconds, connects the socket, and reports through connected and
	     * connectCondition. Every failure, including a null socket, ends with connected = false.
	     */
	    @SuppressLint("NewApi")
	    public void run() 
	    {
	    	Log2.verbose(TAG, "BEGIN ConnectThread ");
	    	boolean result = false;
	    	if( socket == null )
	    	{
	    		Log2.error(TAG, "mmSocket == null--1--");
	    		result= false;
	    	}
	    	else
	    	{
				try
				{
					Thread.sleep(3000);
					Log2.debug(TAG, "BEGIN mmSocket.connect()");
					
					socket.connect();
					result = true;
				}
				catch (IOException e3) {
					Log2.error(TAG, "connect failed--1--IOException--message="+e3.getMessage());
					result=false;
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					Log2.error(TAG, "connect failed--1--InterruptedException");
					result = false;
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					result = false;
				}catch (NullPointerException e2) {
					e2.printStackTrace();
					Log2.error(TAG, "connect failed--2--NullPointerException");
					result = false;
				}
	    	}
	    	
	        if(!result)
	        {
	        	Log2.error(TAG, "connect failed");
	        	if(connectThread != null)
	        	{
	        		connectThread.cancel();
	        	}
	        	connectThread = null;
	        	connected = false;
	        	connectCondition.open();
	        }
	        else
	        {
	        	Log2.error(TAG, "connect ok");
	        	connected = true;
	        	connectCondition.open();
	        }
	    }
	   /* Will cancel an in-progress connection, and close the socket */
	    public void cancel() {
			// Waits at most one second for socketLock and closes the socket whether or not the
			// lock was obtained; the lock is released only if it was taken.
			try {
				Log2.debug(TAG,"SetupConnectionThread--cancel()");
				boolean locked = false;
				try {
					locked = socketLock.tryLock(1,TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					locked = false;
				}
				Log2.debug(TAG,"SetupConnectionThread--cancel()--get socketObjectLock");
				if(socket!= null)
				{	
					socket.close();
					socket=null;
				}
				
				if(locked)
				{
					socketLock.unlock();
				}
				
			} catch (IOException e) {
				Log2.exception(TAG, "unable to close socket,socket during connection failure", e);
			}
		}
	}

	/**
	 * Public; UnpackDataThread assigns it once its looper is ready, and ExchangeThread reads it
	 * for each chunk.
	 */
	public Handler unpackHandler = null;

	/**
	 * 控制线程
	 */
	private class CtrlThread extends Thread
	{
		/**
		 * Runs the looper that owns ctrlHandler; every protocol decision is made here, one message
		 * at a time. Codes in arg1: 0 is a parsed frame in obj, 20 a lost link, 5 an ACK timeout,
		 * 7 a frame format error and 14 a reply timeout.
		 */
		@Override
		public void run()
		{
			
			Looper.prepare();
			ctrlHandler  = new Handler()
			{
				@Override
				public void handleMessage(final Message msg) 
				{
					Log2.error(TAG, "CtrlThread handleMessage result:" + msg.arg1);
					// Held for the rest of the step. Each branch unlocks it itself, in some cases
					// before opening downloadCondition or starting a callback thread.
					exchangeLock.lock();
					Log2.error(TAG, "CtrlThread  lock 1");
					
					if (msg.arg1 == 0)
					{
						CommData recvCommData = (CommData)msg.obj;
						if(recvCommData==null)
						{
							Log2.error(TAG, "recvCommData==null");
						}
						Log2.error(TAG, "Device state:"+getDeviceState());
						switch(getDeviceState())
						{
							case STATE_DISCONNECTED:
							{
								exchangeLock.unlock();
							}
							break;
							case STATE_CONNECTING:
							{
								exchangeLock.unlock();
							}
							break;
							case STATE_CONNECTED:
							{
								exchangeLock.unlock();
							}
							break;
							case STATE_SENDING:
							{
								if(commMode == MODE_DUPLEX && recvCommData.getCommand() == 68)
								{
									Log2.debug(TAG, "in state_sending--MODE_DUPLEX--receive data");
									recvFrameNum = recvCommData.getFrameNum();
									Log2.debug(TAG, "recvData framNum="+recvFrameNum);
									byte []temp = new byte[recvCommData.getData().size()];
									int k=0;
							    	for(k=0;k<recvCommData.getData().size();k++)
							    	{
							    		temp[k] = (Byte) recvCommData.getData().get(k);
							    	}

									//reply ack
									CommData replayFrame = new CommData((byte) 65,null);
									int tempfrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
									FrameUtil.setSendFrameNumber((short)(recvFrameNum+1));
									sendCommData(replayFrame);
									FrameUtil.setSendFrameNumber((short)(tempfrmNum));// recover
									
									if(recvFrameNum == lastRecvFrameNum)
									{
										Log2.debug(TAG, "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
									}
									else
									{
										lastRecvFrameNum = recvFrameNum;
									}
								}
								else if( recvCommData.getCommand() == 65 )
								{									
									Log2.info(TAG, "received ACK:FrameNum="+recvCommData.getFrameNum()+",last send data framNUM="+(FrameUtil.getSendFrameNumber()-8));

									// An ACK counts when its frame number equals the send counter
									// minus 7; with the counter at 20, only frame 13 is accepted.
									boolean sendOK=false;
									// 帧号在0~7时，上一帧帧号需要回绕
									if(FrameUtil.getSendFrameNumber()>=0&&FrameUtil.getSendFrameNumber()<=7)
									{
										// Near the wrap, the counter is first raised by 65536.
										// Counter 3 gives 65531, so frame 65532 is accepted;
										// counter 7 gives 65535, which is accepted as frame 0.
										int lastSendCommandnum=FrameUtil.getSendFrameNumber()+65536;
										lastSendCommandnum=lastSendCommandnum-8;
										if(recvCommData.getFrameNum()==0x00&&lastSendCommandnum==0xffff)//=65535
											sendOK = true;
										else if(recvCommData.getFrameNum() == ++lastSendCommandnum)
											sendOK=true;
										else 
											sendOK=false;
									}else
									{
										if(recvCommData.getFrameNum() == FrameUtil.getSendFrameNumber()-8+1)
										{
											sendOK=true;
										}
										else 
										{
											sendOK=false;
										}
									}
									// On an accepted ACK the sender is released first.
									// downloadCondition is opened only if the download thread
									// waits on the ACK itself; otherwise it keeps waiting for the
									// device's data reply.
									if(sendOK==true)
									{
										nakCount=0;
										resendCount=0;
										exchanging = false;
										setDeviceState(STATE_RECVING);
										if(ackTimer != null)
										{
											ackTimer.cancel();
											ackTimer = null;
										}
										Log2.info(TAG, "send open 2");				
										sendCondition.open();
										nakCount=0;
										
										if(downloading)
										{
											downloadState = DownloadState.DOWNLOAD_SEND_OK;
											if(awaitingDownloadAck)
											{
												downloadCondition.open();
												Log2.debug(TAG, "mDownLoadCondition open--0");
											}
										}
									}
									else if (resendCount >= MAX_RETRY_COUNT)
									{
										// Too many wrong ACKs: the exchange is ended, the sender
										// released and a running download failed with
										// ERROR_TRANSFER_FAILED.
										resendCount = 0;
										resetToConnected();
										Log2.info(TAG, "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
										Log2.info(TAG,"send open 9");
										sendCondition.open();
										if(ackTimer != null)
										{
											ackTimer.cancel();
											ackTimer = null;
										}
										if(downloading)
										{
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											Log2.debug(TAG, "mDownLoadCondition open--1");
											new Thread(){
												public void run(){
														if(downloadCallback!=null){
															downloadCallback.onDownloadError(ERROR_TRANSFER_FAILED);
														}
												}
											}.start();
										}
									}
									else
									{
										// The counter is moved back by 8 around the resend and
										// restored afterwards, so the ACK check above still
										// compares against the counter it had before the resend.
										Log2.error(TAG, "received wrong ACK, resend data");
										int tempFrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
										FrameUtil.setSendFrameNumber((short)(tempFrmNum-8));
										Log2.error(TAG, "resend data framNumber="+FrameUtil.getSendFrameNumber());
										if(ackTimer != null)
										{
											ackTimer.cancel();
											ackTimer = null;
										}
										ackTimer = new Timer();
										ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);
										sendCommData(pendingSendData);
										FrameUtil.setSendFrameNumber((short)(tempFrmNum));// recover
										resendCount++;
									}
								}
								//process NAK
								else if(recvCommData.getCommand()==78)
								{
									// NAKs use nakCount, which timeouts in this state also raise.
									// Once it has reached 3, the next NAK ends the exchange and
									// fails a running download.
									if(nakCount>= MAX_RETRY_COUNT)
									{
										nakCount=0;
										resetToConnected();

										Log2.info(TAG,"STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
										Log2.info(TAG,"send open 3");
										sendCondition.open();
										if(ackTimer != null)
										{
											ackTimer.cancel();
											ackTimer = null;
										}
										if(waitTimer != null)
										{
											waitTimer.cancel();
											waitTimer = null;
										}
										if(downloading)
										{
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											Log2.debug(TAG, "mDownLoadCondition open--2");
											new Thread(){
												public void run(){
														if(downloadCallback!=null){
															downloadCallback.onDownloadError(ERROR_TRANSFER_FAILED);
														}
												}
											}.start();
										}
									}
									else
									{
											//resend data
											Log2.error(TAG, "received NAK, resend data");
											int tempFrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
											FrameUtil.setSendFrameNumber((short)(tempFrmNum-8));
											Log2.error(TAG, "resend data framNumber="+FrameUtil.getSendFrameNumber());
											if(ackTimer != null)
											{
												ackTimer.cancel();
												ackTimer = null;
											}
											ackTimer = new Timer();
											ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);
											sendCommData(pendingSendData);
											FrameUtil.setSendFrameNumber((short)(tempFrmNum));// recover
											nakCount++;
									}
								}
								else if(recvCommData.getCommand()==68 ||recvCommData.getCommand() == 77)
								{
									// Data or a message arriving while a request is outstanding is
									// not delivered. A data frame whose number equals the last
									// handled one is ACKed again; other frames are only logged.
									Log2.debug(TAG, "received data or message in sending state");
									if(recvCommData.getCommand()==68 && lastRecvFrameNum==recvCommData.getFrameNum())
									{
										//reply ack
										CommData replayFrame = new CommData((byte) 65,null);
										int tempfrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
										FrameUtil.setSendFrameNumber((short)(recvFrameNum+1));
										sendCommData(replayFrame);
										FrameUtil.setSendFrameNumber((short)(tempfrmNum));// recover
									}
									
								}
								else if(recvCommData.getCommand()==80)
								{
									Log2.debug(TAG, "receive paramater fram in sending state,abandon");
									
								}
								else
								{
									Log2.debug(TAG, "unknoe commond,abandon...");
								}
								
								exchangeLock.unlock();
							}
							break;
							case STATE_RECVING:
							{
								if(recvCommData==null)
								{
									Log2.debug(TAG, "recvCommData==null in ctrl thread");
								}
								if (recvCommData.getData() == null)
								{
									Log2.debug(TAG, "recvCommData.getData()==null in ctrl thread");
								}
								Log2.debug(TAG, "SUCCESS STATE_RECVING");
								
								recvFrameNum = recvCommData.getFrameNum();
								Log2.debug(TAG, "SUCCESS STATE_RECVING,FrameNum= "+recvFrameNum);
								// ACK, NAK and parameter frames are not expected while waiting for
								// a reply. If the parser moved the state here from
								// STATE_CONNECTED, it is set back.
								if(recvCommData.getCommand()==65|| recvCommData.getCommand()==78||recvCommData.getCommand()==80)
								{
									Log2.debug(TAG, "COMMAND/NAK/PARAMATER ABANDON");
									if(lastStateConnected)
									{
										Log2.debug(TAG, "lastStateIsConnected=true,set it false--1");
										lastStateConnected=false;
										setDeviceState(STATE_CONNECTED);
									}
									exchangeLock.unlock();
								}
								else if (recvCommData.getCommand() == 68)
								{
									if(lastStateConnected)
									{
										Log2.debug(TAG, "lastStateIsConnected=true,set it false--2");
										lastStateConnected=false;
									}
									byte []temp = new byte[recvCommData.getData().size()];
									int k;
							    	for(k=0;k<recvCommData.getData().size();k++)
							    	{
							    		temp[k] = (Byte) recvCommData.getData().get(k);
							    		// Only the first 512 bytes reach recvBuffer, and only
							    		// while downloading; longer replies are cut there.
							    		if(downloading && k < recvBuffer.length)
							    		{
							    			recvBuffer[k]=(Byte) recvCommData.getData().get(k);
							    		}
							    	}

									//reply ack
									CommData replayFrame = new CommData((byte) 65,null);
									// Every data frame is ACKed, duplicates included. The send
									// counter is set to the received number plus one around the
									// ACK and then restored, so the counter the next request
									// relies on is unchanged.
									int tempfrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
									FrameUtil.setSendFrameNumber((short)(recvFrameNum+1));
									sendCommData(replayFrame);
									FrameUtil.setSendFrameNumber((short)(tempfrmNum));// recover
									
									// A duplicate is detected by frame number only.
									// lastRecvFrameNum starts at 75536, above any 16-bit frame
									// number, so the first frame is never taken for a duplicate.
									if(recvFrameNum == lastRecvFrameNum)
									{
										Log2.debug(TAG, "received same fram,but we have received it last time,abandon it now");
										resetToConnected();
										exchangeLock.unlock();
									}
									else
									{
										lastRecvFrameNum = recvFrameNum;
										resetToConnected();
										if(waitTimer != null)
										{
											waitTimer.cancel();
											waitTimer = null;
										}
									// Unlocked before downloadCondition is opened, so the woken
									// download thread can call exchangeData without waiting for
									// this handler to release the lock.
									exchangeLock.unlock();
									Log2.debug(TAG, "downloadFlag="+downloading+",commMode="+commMode);
									if(downloading)
									{
										receivedLength = temp.length;
										downloadState = DownloadState.DOWNLOAD_RECEIVE;
										downloadCondition.open();
										Log2.debug(TAG, "mDownLoadCondition open--3");
									}		
									}
								}
								else if (recvCommData.getCommand() == 77)
								{
									// A message frame during a download is taken as a refusal:
									// timers stop, the state returns to connected and the download
									// fails with ERROR_DEVICE_NAK.
									if(lastStateConnected)
									{
										Log2.debug(TAG, "lastStateIsConnected=true,set it false--3");
										lastStateConnected=false;
									}
									byte []temp = new byte[recvCommData.getData().size()];
									int k;
							    	for(k=0;k<recvCommData.getData().size();k++)
							    	{
							    		temp[k] = (Byte) recvCommData.getData().get(k);
							    	}
							    	if( downloading)
							    	{
							    		if(ackTimer != null)
										{
											ackTimer.cancel();
											ackTimer = null;
										}
										if(waitTimer != null)
										{
											waitTimer.cancel();
											waitTimer = null;
										}
										resetToConnected();
										exchangeLock.unlock();
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log2.debug(TAG, "mDownLoadCondition open--333");
										new Thread(){
											public void run(){
													if(downloadCallback!=null){
														downloadCallback.onDownloadError(ERROR_DEVICE_NAK);
													}
											}
										}.start();
							    	}
							    	else
							    	{
							    		exchangeLock.unlock();
							    	}
								}
								else
								{
									// Any other type, 83 or 67, ends a running download the same
									// way.
									if(lastStateConnected)
									{
										Log2.debug(TAG, "lastStateIsConnected=true,set it false--4");
										lastStateConnected=false;
									}
									if(ackTimer != null)
									{
										ackTimer.cancel();
										ackTimer = null;
									}
									if(waitTimer != null)
									{
										waitTimer.cancel();
										waitTimer = null;
									}
									resetToConnected();
									exchangeLock.unlock();
									if(downloading)
									{
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log2.debug(TAG, "mDownLoadCondition open--4");
										new Thread(){
											public void run(){
													if(downloadCallback!=null){
														downloadCallback.onDownloadError(ERROR_DEVICE_NAK);
													}
											}
										}.start();
									}
								}
							}
							break;
							default:
							break;
						}	
						
					}
					else if(msg.arg1 == 20)//bluetooth disconnect
					{
						// Lost link: in connected, sending or receiving states, the socket thread,
						// both handlers and the ACK timer are dropped and this looper quits.
						// ctrlHandler is set to null before the quit so timer tasks and the parser
						// stop posting to it.
						Log2.error(TAG, "ctrl thread--disconnect,deviceState="+getDeviceState());
						switch(getDeviceState())
						{
							case STATE_DISCONNECTED:
								connectionState=0;
								exchangeLock.unlock();
								break;
							case STATE_CONNECTING:
							{
								connected = false;
								exchangeLock.unlock();
								connectCondition.open();
								connectionState=1;
							}
							break;
							case STATE_CONNECTED:
							{
								// deviceOpen false means the device was already closed, so the
								// teardown below is not repeated.
								if(!deviceOpen)
								{
									Log2.error(TAG, "already closed device");
									exchangeLock.unlock();
									break;
								}
								if(connectThread != null)
								{
									connectThread.cancel();
									connectThread = null;
								}
								if(exchangeThread!=null)
								{
									exchangeThread.cancel();
									exchangeThread=null;
								}
								ctrlHandler = null;
								ctrlThread=null;
								if(unpackHandler!=null){
									unpackHandler.removeMessages(0);
									unpackHandler.getLooper().quit();
									unpackHandler=null;
									unpackThread=null;
								}
								if(ackTimer!=null){
									ackTimer.cancel();
									ackTimer=null;
								}
								getLooper().quit();
								connectionState=2;
								exchangeLock.unlock();
							}
							break;
							case STATE_SENDING:
							{
								if(!deviceOpen)
								{
									Log2.error(TAG, "already closed device");
									exchangeLock.unlock();
									break;
								}
								if(connectThread != null)
								{
									connectThread.cancel();
									connectThread = null;
								}
								if(exchangeThread!=null)
								{
									exchangeThread.cancel();
									exchangeThread=null;
								}
								ctrlHandler = null;
								ctrlThread=null;
								if(unpackHandler!=null){
									unpackHandler.removeMessages(0);
									unpackHandler.getLooper().quit();
									unpackHandler=null;
									unpackThread=null;
								}
								if(ackTimer!=null){
									ackTimer.cancel();
									ackTimer=null;
								}
								Log2.debug(TAG, "send open 7");				
								// In STATE_SENDING a sender is blocked in exchangeData without a
								// timeout. It has to be released here, otherwise it would wait
								// forever after a disconnect.
								sendCondition.open();				
								getLooper().quit();
								exchangeLock.unlock();
								connectionState=3;
							}
							break;
							case STATE_RECVING:
							{
								if(!deviceOpen)
								{
									Log2.error(TAG, "already closed device");
									exchangeLock.unlock();
									break;
								}
								if(connectThread != null)
								{
									connectThread.cancel();
									connectThread = null;
								}
								if(exchangeThread!=null)
								{									
									exchangeThread.cancel();
									exchangeThread=null;
								}
								ctrlHandler = null;
								ctrlThread=null;
								if(unpackHandler!=null){
									unpackHandler.removeMessages(0);
									unpackHandler.getLooper().quit();
									unpackHandler=null;
									unpackThread=null;
								}
								if(ackTimer!=null){
									ackTimer.cancel();
									ackTimer=null;
								}
								getLooper().quit();
								exchangeLock.unlock();
								connectionState=4;
							}
							break;
							default:
							break;
						}
					}
					else
					{
						DownloadException tmpDownException = new DownloadException(8, "Unknown Error, call closeResource and open device again.");
						tmpDownException.setErrorCode(msg.arg1);
						tmpDownException.setDetailCode(msg.arg1);
						int frameNum;
						// Code 7: the parser is reset under rawDataLock only after exchangeLock is
						// released, so the locks are never taken in the opposite order to the
						// parser's. frameNum is read before frameBuffer is replaced because the
						// NAK below is numbered from it.
						if(msg.arg1 == 7)
						{
							//帧格式错误，重置解包状态
							Log2.error(TAG, "ctrlThead--FRAMEFORMAT ERROR,code="+msg.arg1);
							exchangeLock.unlock();
							synchronized(rawDataLock)
							{
								unpackState = UnpackState.STX;
								rawDataList.clear();
								frameDataList.clear();
								frameNum = frameBuffer.getFrameNum();
								Log2.error(TAG, "ctrlThead--FRAMEFORMAT ERROR,frameNum ="+frameNum);
								frameBuffer = new Frame();
								lrcAccumulator = 0x00;
							}
							exchangeLock.lock();
						}
						else
						{
							frameNum = 0;
						}
						Log2.info(TAG, "DeviceState="+getDeviceState());
						switch(getDeviceState())
						{
							case STATE_DISCONNECTED:
								exchangeLock.unlock();
								break;
							case STATE_CONNECTING:
								exchangeLock.unlock();
								break;
							case STATE_CONNECTED:
								if(msg.arg1 == 7)
								{
									Log2.debug(TAG, "STATE_CONNECTED--lrcError="+lrcError);
									// A NAK is sent only for a checksum failure and is numbered
									// one above the bad frame: bad frame 9 is NAKed with counter
									// 10, after which the counter is restored.
									if(lrcError)
									{
										Log2.debug(TAG, "STATE_CONNECTED--LRC ERROR,send NAK");
										CommData nakFrame = new CommData((byte) 78,null);
										int tempfrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
										frameNum++;
										FrameUtil.setSendFrameNumber((short)frameNum);
										sendCommData(nakFrame);
										FrameUtil.setSendFrameNumber((short)(tempfrmNum));// recover
										lrcError = false;
									}
									exchangeLock.unlock();
									break;
								}
								// Timeouts in STATE_CONNECTED stop the ACK timer and fail a
								// running download without a callback.
								if(ackTimer != null)
								{
									ackTimer.cancel();
									ackTimer = null;
								}
								exchangeLock.unlock();
								if(downloading)
								{
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log2.debug(TAG, "mDownLoadCondition open--9");
								}
								break;
							// While sending, codes 5, 7 and 14 all lead to a resend until nakCount
							// reaches 3; a format error here gets no NAK, and the request is
							// simply repeated.
							case STATE_SENDING:
								if(msg.arg1 == 14)
								{
									Log2.debug(TAG, "wait data timeout--state=STATE_SENDING");
								}
								// Limit reached: the sender is released and a running download
								// fails with ERROR_FRAME_TIMEOUT.
								if(nakCount >= MAX_RETRY_COUNT)
								{
									resetToConnected();
									Log2.debug(TAG, "STATE_SEND-reconnect--send reach max 2");
									sendCondition.open();
									if(ackTimer != null)
									{
										ackTimer.cancel();
										ackTimer = null;
									}
									if(waitTimer != null)
									{
										waitTimer.cancel();
										waitTimer = null;
									}
									Log2.error(TAG, "reconnect--send reach max 2, set STATE_DISCONNECT");
									if(downloading)
									{
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log2.debug(TAG, "mDownLoadCondition open--11");
										new Thread(){
											public void run(){
												if(downloadCallback!=null){
													downloadCallback.onDownloadError(ERROR_FRAME_TIMEOUT);
												}
											}
										}.start();
									}
								}
								else
								{
									Log2.error(TAG, "timeout, resend data");
									int tempFrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
									FrameUtil.setSendFrameNumber((short)(tempFrmNum-8));
									Log2.error(TAG, "resend data framNumber="+FrameUtil.getSendFrameNumber());
									if(ackTimer != null)
									{
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);
									sendCommData(pendingSendData);
									FrameUtil.setSendFrameNumber((short)(tempFrmNum));// recover
									nakCount++;
								}
								exchangeLock.unlock();
								break;
							// While waiting for a reply, a format error gets a NAK only when the
							// checksum failed and otherwise no action; any timeout resets to
							// connected and fails a running download.
							case STATE_RECVING:
								if(msg.arg1 == 7)
								{
									Log2.debug(TAG, "STATE_RECVING--lrcError="+lrcError);
									if(lrcError)
									{
										Log2.debug(TAG, "STATE_RECVING--LRC ERROR,send NAK");
										CommData nakFrame = new CommData((byte) 78,null);
										int tempfrmNum=FrameUtil.getSendFrameNumber();// save current sendFrameNumber
										frameNum++;
										FrameUtil.setSendFrameNumber((short)frameNum);
										sendCommData(nakFrame);
										FrameUtil.setSendFrameNumber((short)(tempfrmNum));// recover
										lrcError = false;
									}
									exchangeLock.unlock();
									break;
								}
								resetToConnected();
								if(ackTimer != null)
								{
									ackTimer.cancel();
									ackTimer = null;
								}
								if(waitTimer != null)
								{
									waitTimer.cancel();
									waitTimer = null;
								}
								exchangeLock.unlock();
								// A reply timeout becomes DOWNLOAD_TIMEOUT with
								// ERROR_HANDSHAKE_TIMEOUT; code 5 becomes DOWNLOAD_ERROR with
								// ERROR_SEND_TIMEOUT.
								if(msg.arg1 == 14)
								{
									Log2.debug(TAG, "wait data timeout--state=STATE_RECVING");
									if(downloading)
									{
										downloadState = DownloadState.DOWNLOAD_TIMEOUT;
										downloadCondition.open();
										Log2.debug(TAG, "mDownLoadCondition open--12");
										new Thread(){
											public void run(){
												if(downloadCallback!=null){
													Log2.debug(TAG, "call download callback--DOWNLOAD_ERROR_HANDSHARK_TIMEOUT");
													downloadCallback.onDownloadError(ERROR_HANDSHAKE_TIMEOUT);
												}
												else
												{
													Log2.debug(TAG, "dlCallback==null");
												}
											}
										}.start();
									}
									break;
								}
								if(downloading)
								{
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log2.debug(TAG, "mDownLoadCondition open--13");
									new Thread(){
										public void run(){
											if(downloadCallback!=null){
												downloadCallback.onDownloadError(ERROR_SEND_TIMEOUT);
											}
										}
									}.start();
								}
								break;
							default:
								break;
						}
					}
				}
			};
		
			Looper.loop();
		}
	}

	/**
	 * Outcome passed from the control thread to the download thread: DOWNLOAD_SEND_OK after an
	 * accepted ACK, DOWNLOAD_RECEIVE after a new data reply, DOWNLOAD_TIMEOUT after a reply
	 * timeout while receiving, and DOWNLOAD_ERROR for the rest. The download thread sets START and
	 * END itself.
	 */
	private enum DownloadState
	{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	/**
	 * Parser states in the order the frame bytes arrive. Each state consumes one byte, except
	 * FRAMEDATA, which stays until the declared length is read.
	 */
	private enum UnpackState
	{
		/**
		 * 命令传递或数据传输的开始
		 */
		STX,
		FRAMETYPE,
		//!<  帧序号高位
		FRAMENUMBER_HI,
		//!<  帧序号低位
		FRAMENUMBER_LO,
		//!<  帧长度高位
		FRAMELENGTH_HI,
		//!<  帧长度低位
		FRAMELENGTH_LO,
		//!<  帧数据
		FRAMEDATA,
		//!<  LRC
		FRAMELRC,
		//!<  结束:命令传递或数据传输的结束
		FRAMEETX
	}
}
