/*
 * Sends one file to a device as a fixed sequence of exchanges: a type request, an open message
 * carrying the file's CRC16 and size, then numbered data packets. Every step hands downloadBuffer
 * to parseFrame, waits up to 10 seconds on downloadCondition, and then checks downloadState and
 * the reply bytes in downloadBuffer2. The method depends on those two fields being set, and the
 * condition being opened, while it waits. Every failure resets the shared download fields, sets
 * DOWNLOAD_END and returns -1. Most failures also report an error code to activeListener.
 */
package com.landicorp.bluetooth.comm;

import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import java.util.List;
import java.util.TimerTask;

public class BluetoothCommManager extends BaseExchangeManager {
	public static final int ERROR_FILE_NOT_FOUND = -4;

	private boolean downloading;			//是否正在下载
	private DownloadCallback activeListener;	//下载回调
	/**
	 * Outgoing bytes: rebuilt and passed to parseFrame before each send, and cleared on every
	 * failure path.
	 */
	private List<Byte> downloadBuffer;

	private boolean downloadAborted;

	private int downloadLength;

	private boolean downloadReceived;

	/**
	 * Reply bytes read after each wait. Byte 0 is the reply code; after the type request, bytes 1
	 * and 2 hold the device's CRC16 and bytes 3 and 4 its frame number. It is zeroed at the start
	 * of each file so bytes from an earlier file are not read.
	 */
	private byte[] downloadBuffer2;

	/**
	 * Read after every wait: DOWNLOAD_RECEIVE is expected after the two handshake steps and
	 * DOWNLOAD_SEND_OK after each data packet. Any other value fails the download.
	 */
	private DownloadState downloadState;//响应状态

	/**
	 * Each wait is block(10000) followed by close(), so the next block waits for a fresh open
	 * instead of returning at once.
	 */
	private ConditionVariable downloadCondition;

	private int fileSize;

	private int recvCount;

	private boolean dataReady2;//数据是否准备好了
	private int currentFrame;
	private int totalFrames;

	private PacketParser frameAssembler;

	private static enum DownloadState {
		DOWNLOAD_START,     //下载开始
		DOWNLOAD_END, //下载结束
		DOWNLOAD_SEND_OK,//发送成功
		DOWNLOAD_RECEIVE,//等待数据
		DOWNLOAD_TIMEOUT,//超时
		DOWNLOAD_ERROR,//错误
	}

	private static enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX;
	}

	private static enum ConnectState {
		NOTSTART,
		START,
		FINISHED;
	}

	/**
	 * When its timer fires, this stops device discovery through stopDiscovery2 on the timer's
	 * thread.
	 */
	private class ScanTimeoutTask extends TimerTask{
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery2();//超时停止扫描
		}
	}

	// Sends one file to the device in 4 KB frames made of two 2 KB packets; returns 0 on success, -1 on failure.
	private int downloadSingleFile(final byte[] data, int cmd, int size) {
		int i = 0;
		int h = 0;
		int i1 = 0, i2 = 0;
		int crcflag = 0;
		int sendlen = 0;
		int sendroll_len = 0;
		int totalframe;
		int sendleft_len = 0;

		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile begin,type=" + cmd);
		downloadState = DownloadState.DOWNLOAD_START;
		downloadAborted = false;
		downloadReceived = false;
		downloadLength = 0;

		for (int i0 = 0; i0 < downloadBuffer2.length; i0 += 1) {
			downloadBuffer2[i0] = (byte) 0x00;
		}
		downloadBuffer.clear();
		// The first request is two bytes: 0x50 followed by a type byte chosen from cmd. cmd 3 and
		// any value not listed are rejected.
		downloadBuffer.add((byte) 0x50);

		switch (cmd) {
			case 0:
				downloadBuffer.add((byte) 0x43);
				break;
			case 1:
				downloadBuffer.add((byte) 0x55);
				break;
			case 2:
				downloadBuffer.add((byte) 0x50);
				break;
			case 4:
				downloadBuffer.add((byte) 0x44);
				break;
			case 5:
				downloadBuffer.add((byte) 0x47);
				break;
			case 6:
				downloadBuffer.add((byte) 0x48);
				break;
			case 7:
				downloadBuffer.add((byte) 0x4f);
				break;
			case 50:
				downloadBuffer.add((byte) 0x4E);
				break;
			// Unsupported type: the state is reset, the listener gets -1 on a new thread so the
			// callback does not run on the caller's thread, and the method returns -1.
			default:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-1-:no surport type");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				(new Thread() {
					public void run() {
						if (activeListener != null)
							activeListener.onError(-1);
					}
				}).start();
				return -1;
		}

		// downloadAborted is true for the two handshake sends and false only for data packets. A
		// negative parseFrame result here ends the download with -3.
		downloadAborted = true;
		if (parseFrame(downloadBuffer,5000) < 0) {
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-2-:downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-3-:mDownLoadCondition block");
		// If nothing changes downloadState during the wait, it is still DOWNLOAD_START. That value
		// falls to the default branch below and fails with -3, the same as a timeout.
		downloadCondition.block(10000);//等待10秒
		downloadCondition.close();
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-4-:mDownLoadCondition close");

		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-5-:mDownloadState=" + downloadState);

		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-6-:DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-7-:DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-8-:default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
		}
		//应答检查
		if (downloadBuffer2[0] != (byte) 0x50) {	//应答出错

			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-9-:hand shake failed,tmprcv!=0x50");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}
		// Only a reply whose first byte is 0x50 gets here; its next two bytes are the CRC16 the
		// device reports.
		byte rcv_CRC16_hi = downloadBuffer2[1];
		byte rcv_CRC16_low = downloadBuffer2[2];
		// The frame number is big-endian in bytes 3 and 4, and the 0xFF00 and 0xFF masks strip
		// sign extension. Bytes 0x01,0x02 give 258, and 0xFF,0xFF give 0xffff, which becomes 0 so
		// no frame is skipped.
		int rcvFrameno = (downloadBuffer2[3] * 0x100) & 0x0000FF00;
		rcvFrameno += (downloadBuffer2[4] & 0x000000FF);
		if (rcvFrameno == 0xffff) {
			rcvFrameno = 0;
		}
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-10-: rcv_CRC16_hi = " + rcv_CRC16_hi
				+ ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvFrameno);
		downloadBuffer.clear();

		int len1 = 0;
		byte[] tmptBuf = new byte[20];
		tmptBuf[0] = (byte) 0x06;//

		// CRC16 over the whole file. If it matches the device's CRC (crcflag 0), frames below
		// rcvFrameno are skipped; if it does not, every frame is sent.
		short crc16 = new Crc16Calculator().calculate(data);
		byte crc16_low = (byte) (crc16 & 0xff);
		byte crc16_hi = (byte) ((crc16 >> 8) & 0xff);
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-11-: data_CRC16 = " + (crc16 & 0xffff)
				+ ",data_CRC16_hi=" + (crc16_hi & 0xff) + ",data_CRC16_low=" + (crc16_low & 0xff));
		if (crc16_hi == rcv_CRC16_hi && crc16_low == rcv_CRC16_low) {
			crcflag = 0;
		} else {
			crcflag = 1;
		}
		tmptBuf[1] = crc16_hi;
		tmptBuf[2] = crc16_low;
		// Ceiling division into 4096-byte frames: size 10000 gives (10000+4095)/4096 = 3 frames.
		// Size 0 gives 0 frames, and the method returns 0 right after the handshake.
		totalframe = (size + 4096 - 1) / 4096;
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-12-: size = " + size + ",totalframe=" + totalframe + ",rcvFrameno=" + rcvFrameno);
		// The open message is 7 bytes: 0x06, this file's CRC16 high and low bytes, then size as 4
		// big-endian bytes.
		tmptBuf[3] = (byte) ((size >> 24) & 0x000000FF);
		tmptBuf[4] = (byte) ((size >> 16) & 0x000000FF);
		tmptBuf[5] = (byte) ((size >> 8) & 0x000000FF);
		tmptBuf[6] = (byte) (size & 0x000000FF);
		len1 = 7;
		i = 0;
		byte h1;
		while (i < len1) {
			h1 = tmptBuf[i];
			downloadBuffer.add(h1);
			i += 1;
		}

		downloadAborted = true;
		if (parseFrame(downloadBuffer, 5000) < 0) {
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}
		//接收打开应答:
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-13-:mDownLoadCondition block");
		// Second wait: the state must again be DOWNLOAD_RECEIVE, and the reply's first byte must
		// be 0x06.
		downloadCondition.block(10000);//等待10秒
		downloadCondition.close();
		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-14-:mDownLoadCondition close");

		BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-15-:mDownloadState=" + downloadState);

		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-16-:DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-17-:DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-18-:default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (activeListener != null) activeListener.onError(-3);
					}
				}.start();
				return -1;
		}

		//应答检查
		if (downloadBuffer2[0] != (byte) 0x06) {	//应答出错

			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-19-:hand shake failed,tmprcv!=0x06");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-3);
				}
			}.start();
			return -1;
		}

		try {
			// Pause before the first data packet. An interrupt ends the download with -100.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-20-:downLoad IOException");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (activeListener != null) activeListener.onError(-100);
				}
			}.start();
			return -1;
		}

		// Packet layout is 2 bytes of frame number, 1 flag byte, 1 mode byte of 0x00, then up to
		// 2048 data bytes, hence 2052.
		byte[] sendBuffer = new byte[2048];
		byte[] sendBuffer2 = new byte[2052];

		sendlen = 0;
		sendroll_len = size;

		for (i1 = 0; i1 < totalframe; i1 += 1) {
			BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-21-: totalFrame=" + totalframe + ",rcvFrameno=" + rcvFrameno + ",i=" + i1);
			//发送时按照2K为单位来发
			for (h = 0; h < 4096; h += 2048) {
				// Each 4096-byte frame goes out as two packets, h = 0 and h = 2048, and both are
				// sent even when data runs out. For a 10000-byte file, the last frame's first
				// packet carries 1808 bytes and its second carries only the 4 header bytes.
				downloadReceived = true;
				if (sendroll_len > 2048) {
					sendleft_len = 2048;
				} else {
					sendleft_len = sendroll_len;
				}
				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-22-: h=0,sendLen=" + sendlen + ",sendLeft=" + sendroll_len);
				i2 = 0;
				while (i2 < sendleft_len) {
					sendBuffer[i2] = data[sendlen + i2];
					i2 += 1;
				}

				// The offset advances before the skip check, so skipped packets still move sendlen
				// and later frames read from the right place in data.
				sendlen += i2;
				sendroll_len = size - sendlen;

				// Frames the device already holds with a matching CRC are skipped
				if ((crcflag == 0) && (i1 < rcvFrameno)) {
					continue;
				}

				// Frame number i1 is split into high and low bytes; frame 300 gives 0x01, 0x2C.
				byte h2 = (byte) (i1 / 256);//高位
				sendBuffer2[0] = h2;
				h2 = (byte) (i1 % 256);//低位
				sendBuffer2[1] = h2;

				// Flag 0x00 is set only for a full first half (h = 0 with 2048 bytes). The second
				// half, or any shorter packet, gets 0x01.
				if (2048 != h && i2 >= 2048) {
					sendBuffer2[2] = (byte) 0x00;
				} else {
					sendBuffer2[2] = (byte) 0x01;//最后一段
				}
				sendBuffer2[3] = (byte) 0x00;//非CRC16校验传送模式
				System.arraycopy(sendBuffer, 0, sendBuffer2, 4, i2);
				downloadBuffer.clear();
				int i21 = 0;
				while (i21 < i2 + 4) {
					h1 = sendBuffer2[i21];
					downloadBuffer.add(h1);
					i21 += 1;
				}
				downloadAborted = false;
				// Data packets use a 1000 ms parseFrame timeout, against 5000 for the handshake
				// sends. A negative result reports -100.
				if (parseFrame(downloadBuffer, 1000) < 0) {
					BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-23-:downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (activeListener != null) activeListener.onError(-100);//发送数据错误
						}
					}.start();
					return -1;
				}
				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-24-:mDownLoadCondition block");
				downloadCondition.block(10000);//等待10秒
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-25-:mDownLoadCondition close");

				BluetoothLog.d("BluetoothCommManager", "downLoadSingleFile-26-:mDownloadState=" + downloadState);

				// Each packet must leave DOWNLOAD_SEND_OK. On timeout or error these branches
				// return -1 without calling the listener, unlike the handshake failures.
				switch (downloadState) {
					case DOWNLOAD_SEND_OK:
						break;
					case DOWNLOAD_TIMEOUT:
						BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-27-:DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return -1;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-28-:DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return -1;
					default:
						BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-29-:default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return -1;
				}
			}
			// Skipped frames report no progress.
			if ((crcflag == 0) && (i1 < rcvFrameno)) {
				continue;
			}
			// With dataReady2 set, progress is offset by recvCount and measured against fileSize;
			// frame 2 with recvCount 5 reports 8 of fileSize. Otherwise it reports frame i1+1 of
			// totalframe. The values reach the callback thread through currentFrame and
			// totalFrames.
			if (dataReady2) {
				currentFrame = i1;
				totalFrames = recvCount;
				new Thread() {
					public void run() {
						if (activeListener != null)
							activeListener.onProgress(currentFrame + 1 + totalFrames, fileSize);
					}
				}.start();
			} else {
				currentFrame = i1;
				totalFrames = totalframe;
				new Thread() {
					public void run() {
						if (activeListener != null)
							activeListener.onProgress(currentFrame + 1, totalFrames);
					}
				}.start();
			}
		}

		// Every failure inside the loop returns, so reaching this point means i1 equals totalframe
		// and 0 is returned.
		if (i1 == totalframe) {
			return 0;
		} else {
			return -1;
		}

	}

}
