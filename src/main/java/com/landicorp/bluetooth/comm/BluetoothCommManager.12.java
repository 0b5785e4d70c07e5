/*
 * Sends a local file to a connected device and reports the outcome to a DownloadCallback, using a
 * send-then-wait exchange for every step. downloadFile runs its steps in order on the caller's
 * thread: it checks and loads the whole file, may clear the device buffer, sends the CRC and
 * length, does a handshake, streams the content in numbered frames, then sends endFrame and waits
 * for the write result. Each exchange puts outgoing bytes in downloadBuffer and hands them to
 * parseFrame. It then waits on downloadCondition and judges the result from downloadState and the
 * reply bytes in downloadBuffer2. Every outcome is delivered on a newly started thread, so
 * callbacks never run on the thread that called downloadFile.
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Every exit path of downloadFile resets the download fields as a group, so the next call starts
 * with empty buffers and downloadState at DOWNLOAD_END.
 */
public class BluetoothCommManager extends BaseExchangeManager {

	public static final int COMM_MODE_MASTERSLAVE = 1;

	/**
	 * Must be true for downloadFile to go on; when it is false the call fails at once with -6.
	 */
	private boolean opened = false;

	public static final int MODE_SERIAL = 1;

	public static final int ERROR_FILE_NOT_FOUND = -4;
	public static final int ERROR_CANCEL_BUSY = -16;

	private BluetoothConnection connection;
	private boolean downloadAborted;
	/**
	 * Outgoing bytes for the current exchange; it is cleared and refilled before every parseFrame
	 * call and cleared again on every exit.
	 */
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	/**
	 * Each send is followed by block(timeout) and then close(), so each wait needs a fresh open;
	 * if block times out, downloadState is read as it stands.
	 */
	private ConditionVariable downloadCondition;
	/**
	 * Reply bytes of the last exchange. It must be allocated before downloadFile runs on an open
	 * device and hold at least 5 bytes, since indexes 0 to 4 are read.
	 */
	private byte[] downloadBuffer2;
	private int downloadLength;
	private boolean downloading;
	private boolean downloadReceived;
	/**
	 * listener is set on every call, activeListener only when the device is open; every error
	 * after that point is reported through activeListener.
	 */
	private DownloadCallback activeListener;
	private DownloadCallback listener;
	/**
	 * currentFrame and totalFrames carry progress values into the notifier thread, because the
	 * changing loop index cannot be captured by the anonymous class.
	 */
	private int currentFrame;
	private int totalFrames;
	/**
	 * Checked before every data packet; when set, the loop asks the device to suspend and clears
	 * the flag on the way out.
	 */
	private boolean downloadCancelled;
	/**
	 * When true, a buffer-clear exchange comes before the file info; it is reset only when that
	 * exchange fails.
	 */
	private boolean clearDeviceBuffer;
	/**
	 * Bytes sent after the last frame to ask for the write result; success is a reply that starts
	 * with 0x60 0x05.
	 */
	private byte[] endFrame;
	/**
	 * Set to DOWNLOAD_START on entry and to DOWNLOAD_END on every exit; between those, each wait
	 * reads it to tell a reply, a send completion, a timeout or an error apart.
	 */
	private DownloadState downloadState;

	/**
	 * Runs the whole transfer synchronously, so the calling thread blocks for up to 10 s per
	 * control exchange and per data packet, plus a size-based wait at the end.
	 */
	public void downloadFile(String path, DownloadCallback callback) {
		listener = callback;
		if (opened) {
			// Only the open path sets activeListener and marks the transfer as started.
			activeListener = callback;
			downloading = true;
			downloadState = DownloadState.DOWNLOAD_START;
		} else {
			MsLogger.e("BluetoothCommManager", "downLoad_new-1-: Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			// Reported through listener because activeListener has not been set by this call; the
			// code passed is -6.
			new Thread() {
				@Override
				public void run() {

					if (listener != null) {
						listener.onError(-6);
					}
				}
			}.start();
			return;
		}

		downloadAborted = false;
		downloadReceived = false;
		downloadLength = 0;

		// Zeroed so the reply checks below never see bytes left from a previous download.
		for (int i = 0; i < downloadBuffer2.length; i++) {
			downloadBuffer2[i] = 0;
		}

		byte[] fileDataTemp = null;
		FileInputStream is = null;
		int fileLen = 0;
		byte typeStringArray[] = new byte[16];
		String fileTypeString = null;
		int readLen = 0;

		MsLogger.d("BluetoothCommManager", "downLoad_new-3-:" + "filePath=" + path);
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			MsLogger.d("BluetoothCommManager", "downLoad_new-4-:"
					+ "downLoad FileNotFoundException--1");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			// A failure to open the file reports ERROR_FILE_NOT_FOUND; no stream exists yet, so
			// nothing needs closing.
			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(ERROR_FILE_NOT_FOUND);
					}
				}
			}.start();
			return;
		}
		try {
			// available() on the freshly opened stream is taken as the file length and sizes the
			// single array that holds the whole file.
			fileLen = is.available();
		} catch (IOException e1) {
			e1.printStackTrace();
			MsLogger.d("BluetoothCommManager", "downLoad_new-5-:" + "downLoad IOException--1");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		// fileDataTemp holds the whole file in memory; the header check, the CRC and every packet
		// read from it.
		fileDataTemp = new byte[fileLen];

		try {
			// One read is expected to fill the whole array; the length check below rejects a short
			// read with -5 instead of reading again.
			readLen = is.read(fileDataTemp);
		} catch (IOException e) {
			e.printStackTrace();
			MsLogger.e("BluetoothCommManager", "downLoad_new-6-: is.read failed--IOException--");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		if (readLen != fileLen) {
			MsLogger.e("BluetoothCommManager", "downLoad_new-7-: file size!=readLen,size=" + fileLen
					+ ",readLen=" + readLen);
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		// The type check copies a 16-byte header, so any shorter file, including an empty one, is
		// rejected with -1 before that copy could run past the array.
		if (fileLen < 16) {
			MsLogger.e("BluetoothCommManager", "downLoad_new-8-:" + "fileLen<16, no surport this file");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-1);
					}
				}
			}.start();
			return;
		}

		// The stream is closed before the header check so no later exit has to close it; a close
		// failure still aborts with -5.
		try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			MsLogger.e("BluetoothCommManager", "downLoad_new-9-: is.close() failed--IOException--11--");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-5);
					}
				}
			}.start();
			return;
		}

		// The first 16 bytes are decoded as UTF-8 and must contain LANDI-UNS anywhere among them;
		// a header that starts with that marker passes, and anything else fails with -1.
		for (int i = 0; i < 16; i++) {
			typeStringArray[i] = fileDataTemp[i];
		}

		try {
			fileTypeString = new String(typeStringArray, new String("UTF-8"));
			MsLogger.d("BluetoothCommManager", "downLoad_new-10-:" + "fileTypeString="
					+ fileTypeString);
			if (fileTypeString.contains("LANDI-UNS")) {
				MsLogger.d("BluetoothCommManager", "downLoad_new-11-:" + "file is UNS file");
			} else {
				MsLogger.e("BluetoothCommManager", "downLoad_new-12-:" + "no surport type");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-1);
						}
					}
				}.start();

				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			MsLogger.e("BluetoothCommManager", "downLoad_new-13-:" + "UnsupportedEncodingException");
		}

		// Optional step that sends a two-byte command and expects the reply 0x30 0x05; every
		// failure here reports the value of ERROR_CANCEL_BUSY (-16) and clears clearDeviceBuffer.
		if (clearDeviceBuffer) {
			// 清除设备缓冲区
			MsLogger.log("BluetoothCommManager", "downLoad_new-16-0-clear device buffer");
			downloadBuffer.clear();
			downloadBuffer.add((byte) 0x30);
			downloadBuffer.add((byte) 0x43);
			downloadLength = 0;

			for (int i = 0; i < downloadBuffer2.length; i++) {
				downloadBuffer2[i] = 0;
			}
			// Control exchanges pair downloadReceived false with downloadAborted true and then
			// expect DOWNLOAD_RECEIVE; data packets use the opposite pair and expect
			// DOWNLOAD_SEND_OK.
			downloadReceived = false;
			downloadAborted = true;
			// A negative result from parseFrame counts as a send failure; the 10000 given here
			// matches the wait that follows.
			if (parseFrame(downloadBuffer, 10000) < 0) {
				// judgment send state
				MsLogger.d("BluetoothCommManager", "downLoad_new-16-1-:" + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			}

			// judgment receive data
			MsLogger.d("BluetoothCommManager", "downLoad_new-17-1-:" + "mDownLoadCondition block");
			// block returns after 10000 ms even if nothing opens the condition; if downloadState
			// was not changed, it still reads DOWNLOAD_START and lands in the default branch as an
			// error.
			downloadCondition.block(10000);
			downloadCondition.close();

			MsLogger.d("BluetoothCommManager", "downLoad_new-18-1-:" + "mDownLoadCondition close");
			MsLogger.d("BluetoothCommManager", "downLoad_new-19-1-:" + "mDownloadState="
					+ downloadState);
			switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				MsLogger.e("BluetoothCommManager", "downLoad_new-20-1-:" + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			case DOWNLOAD_ERROR:
				MsLogger.e("BluetoothCommManager", "downLoad_new-21-1-:" + "DOWNLOAD_ERROR");

				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;

			default:
				MsLogger.e("BluetoothCommManager", "downLoad_new-22-1-:" + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			}

			if ((downloadBuffer2[0] == 0x30) && (downloadBuffer2[1] == 0x05)) {
				MsLogger.d("BluetoothCommManager", "downLoad_new-23-2-:" + "clear device buf successful");
			} else {
				MsLogger.e("BluetoothCommManager", "downLoad_new-23-1-:" + "clear device buf failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-16);
						}
					}
				}.start();
				return;
			}
		}

		// Only the first 7 of these 20 bytes make up the info frame.
		byte[] data = new byte[20];
		Crc16Calculator calculator = new Crc16Calculator();
		// CRC-16 over the whole file, split into high and low bytes; the device echoes them back,
		// and a match allows resuming.
		short uns_CRC16 = calculator.calculate(fileDataTemp);
		byte cac_uns_CRC16_low = (byte) (uns_CRC16 & 0x00ff);
		byte cac_uns_CRC16_hi = (byte) ((uns_CRC16 >> 8) & 0x00ff);
		MsLogger.d("BluetoothCommManager", "downLoad_new-14-:" + "cac_uns_CRC16_hi="
				+ (cac_uns_CRC16_hi & 0xff) + ",cac_uns_CRC16_low="
				+ (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16="
				+ (uns_CRC16 & 0xffff));
		// Number of 4096-byte frames, rounded up; for example, fileLen 10000 gives (10000 + 4095)
		// / 4096 = 3.
		int totalFrame = (fileLen + 0x1000 - 1) / 0x1000;

		// 第一步:发送文件信息：文件CRC、文件长度
		int k = 0;
		// Info frame layout: 0x70, CRC high, CRC low, then the length as four big-endian bytes;
		// for example, 10000 is 0x00002710 and goes out as 00 00 27 10.
		data[k++] = 0x70;

		data[k++] = cac_uns_CRC16_hi;
		data[k++] = cac_uns_CRC16_low;

		data[k++] = (byte) ((fileLen >> 24) & 0xff);
		data[k++] = (byte) ((fileLen >> 16) & 0xff);
		data[k++] = (byte) ((fileLen >> 8) & 0xff);
		data[k++] = (byte) ((fileLen) & 0xff);

		MsLogger.d("BluetoothCommManager", "downLoad_new-15-:" + "size=" + fileLen + ",data[3]="
				+ (data[3] & 0xff) + ",data[4]=" + (data[4] & 0xff)
				+ ",data[5]=" + (data[5] & 0xff) + ",data[6]="
				+ (data[6] & 0xff));
		downloadBuffer.clear();
		for (int m = 0; m < 7; m++) {
			downloadBuffer.add(data[m]);
		}
		downloadLength = 0;

		for (int i = 0; i < downloadBuffer2.length; i++) {
			downloadBuffer2[i] = 0;
		}
		downloadReceived = false;
		downloadAborted = true;
		// Failures of this info exchange, and of the handshake that follows, all report -3.
		if (parseFrame(downloadBuffer, 10000) < 0) {
			// judgment send state
			MsLogger.d("BluetoothCommManager", "downLoad_new-16-:" + "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		}

		// judgment receive data
		MsLogger.d("BluetoothCommManager", "downLoad_new-17-:" + "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();

		MsLogger.d("BluetoothCommManager", "downLoad_new-18-:" + "mDownLoadCondition close");
		MsLogger.d("BluetoothCommManager", "downLoad_new-19-:" + "mDownloadState=" + downloadState);
		// Only DOWNLOAD_RECEIVE lets the transfer continue; a timeout, an error or any other state
		// reports -3.
		switch (downloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:
			MsLogger.e("BluetoothCommManager", "downLoad_new-20-:" + "DOWNLOAD_TIMEOUT");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		case DOWNLOAD_ERROR:
			MsLogger.e("BluetoothCommManager", "downLoad_new-21-:" + "DOWNLOAD_ERROR");

			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;

		default:
			MsLogger.e("BluetoothCommManager", "downLoad_new-22-:" + "default--DOWNLOAD_ERROR");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		}

		boolean crcflag = false;
		int rcvFrameno = 0;
		// A valid reply starts with 0x70 and carries the device's CRC in bytes 1 and 2 and a frame
		// number in bytes 3 and 4.
		if (downloadBuffer2[0] == 0x70) {
			// Big-endian frame number; for example, 0x00 0x02 gives 2, while 0xFF 0xFF gives
			// 65535, which is turned into 0 so nothing is skipped.
			rcvFrameno = (downloadBuffer2[3]*256 & 0xff00)
					+ (downloadBuffer2[4] & 0x00ff);
			if (rcvFrameno == 65535) {
				rcvFrameno = 0;
			}

			MsLogger.d("BluetoothCommManager", "downLoad_new-24-: " + "rcv_CRC16_hi = "
					+ downloadBuffer2[1] + ",rcv_CRC16_low=" + downloadBuffer2[2]
					+ ",rcvFrameno=" + rcvFrameno);
			// Resuming is allowed only when the device reports the same CRC as this file;
			// otherwise every frame is sent from the start.
			if ((downloadBuffer2[1] == cac_uns_CRC16_hi)
					&& (downloadBuffer2[2] == cac_uns_CRC16_low)) {
				MsLogger.d("BluetoothCommManager", "downLoad_new-26-: " +

				"receive crc==send crc");
				crcflag = true;
			} else {
				MsLogger.d("BluetoothCommManager", "downLoad_new-25-: " + "receive crc!=send crc");
				crcflag = false;
			}

			// 第二步:开始传输文件
			downloadBuffer.clear();
			// Handshake command; the device must echo the same two bytes, 0x06 0x42, or the
			// transfer fails with -3.
			downloadBuffer.add((byte) 0x06);
			downloadBuffer.add((byte) 0x42);
			downloadLength = 0;

			for (int i = 0; i < downloadBuffer2.length; i++) {
				downloadBuffer2[i] = 0;
			}
			downloadReceived = false;
			downloadAborted = true;
			if (parseFrame(downloadBuffer, 10000) < 0) {
				// judgment send state
				MsLogger.d("BluetoothCommManager", "downLoad_new-27-:" + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			}

			// judgment receive data
			MsLogger.d("BluetoothCommManager", "downLoad_new-28-:" + "mDownLoadCondition block");
			downloadCondition.block(10000);
			downloadCondition.close();
			MsLogger.d("BluetoothCommManager", "downLoad_new-29-:" + "mDownLoadCondition close");

			MsLogger.d("BluetoothCommManager", "downLoad_new-30-:" + "mDownloadState=" + downloadState);
			switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				MsLogger.e("BluetoothCommManager", "downLoad_new-31-:" + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			case DOWNLOAD_ERROR:
				MsLogger.e("BluetoothCommManager", "downLoad_new-32-:" + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;

			default:
				MsLogger.e("BluetoothCommManager", "downLoad_new-33-:" + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			}

			if ((downloadBuffer2[0] == 0x06) && (downloadBuffer2[1] == 0x42)) {
			} else {
				MsLogger.d("BluetoothCommManager", "downLoad_new-34-:"
						+ "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-3);
						}
					}
				}.start();
				return;
			}
		} else {
			MsLogger.d("BluetoothCommManager", "downLoad_new-23-:"
					+ "hand shake failed,tmprcv!=0x70");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-3);
					}
				}
			}.start();
			return;
		}

		// Fixed 100 ms pause after the handshake, before the first data packet; an interrupt
		// aborts with -100.
		try {
			// 延时100毫秒
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			MsLogger.d("BluetoothCommManager", "downLoad_new-35-:" + "downLoad IOException");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-100);
					}
				}
			}.start();
			return;
		}

		// 第三步:传输文件内容
		byte currentFrameHi = 0;
		byte currentFrameLo = 0;
		// Each 4096-byte frame is split into packets of up to 2048 data bytes, and each packet is
		// sent behind a 4-byte header in sendData.
		final int SEND_PACK_LENGTH = 2048;
		byte[] sendData = new byte[SEND_PACK_LENGTH + 4];
		byte sendPackNum = 0;
		int sendLeftCount = 0;
		int sendIndex = 0;
		int realSendLength = 0;
		byte[] tmpSendData = new byte[SEND_PACK_LENGTH];

		// sendLeftCount and sendIndex track the file offset across all frames and packets, skipped
		// ones included.
		sendLeftCount = fileLen;

		int i;
		for (i = 0; i < totalFrame; i++) {
			MsLogger.d("BluetoothCommManager", "downLoad_new-36-: " + "totalFrame=" + totalFrame
					+ ",rcvFrameno=" + rcvFrameno + ",i=" + i);

			// 0x1000 / 2048 gives 2 packets per frame.
			sendPackNum = (byte) (0x1000 / SEND_PACK_LENGTH);
			for (int h = 0; h < sendPackNum; h++) {
				// Cancel is checked before each packet, so it takes effect before the next packet
				// is sent; downLoadSuspend returning 0 reports -14, and any other result reports
				// -15.
				if (downloadCancelled) {
					if (downLoadSuspend() == 0) {
						MsLogger.d("BluetoothCommManager", "downLoad_new-36-1-: "
								+ "downLoadSuspend ok");
						new Thread() {
							@Override
							public void run() {
								if (activeListener != null) {
									activeListener.onError(-14);
								}
							}
						}.start();
					} else {
						MsLogger.e("BluetoothCommManager", "downLoad_new-36-2-: "
								+ "downLoadSuspend failed");
						new Thread() {
							@Override
							public void run() {
								if (activeListener != null) {
									activeListener.onError(-15);
								}
							}
						}.start();
					}

					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;
					downloadCancelled = false;

					return;
				}
				// The last packet takes whatever remains. For example, fileLen 10000 gives packets
				// of 2048, 2048, 2048, 2048 and 1808, then 0 on the last frame's second pass,
				// which goes out as a header-only packet flagged 0x80.
				if (sendLeftCount > SEND_PACK_LENGTH) {
					realSendLength = SEND_PACK_LENGTH;
				} else {
					realSendLength = sendLeftCount;
				}

				MsLogger.d("BluetoothCommManager", "downLoad_new-37-: " + "h=" + 0 + ",sendLen="
						+ sendIndex + ",sendLeft=" + sendLeftCount);

				// The copy and the offset update happen before the resume check, so skipped
				// packets still advance sendIndex and the resumed frames start at the right file
				// offset.
				for (int m = 0; m < realSendLength; m++) {
					tmpSendData[m] = fileDataTemp[sendIndex + m];
				}
				sendIndex += realSendLength;
				sendLeftCount = fileLen - sendIndex;

				// CRC一致时跳过设备已收到的帧
				if ((crcflag == true) && (i < rcvFrameno)) {
					// With a matching CRC, both packets of every frame below rcvFrameno are
					// skipped; for example, rcvFrameno 2 resumes at frame 2, file offset 8192.
					continue;
				}

				// control frame
				currentFrameHi = (byte) (i / 256);
				// Frame number as two bytes, high byte first; for example, frame 300 becomes 1 and
				// 44.
				currentFrameLo = (byte) (i % 256);

				sendData[0] = currentFrameHi;
				sendData[1] = currentFrameLo;

				// Flag 0x00 marks a full packet with more to follow in this frame; 0x80 marks the
				// frame's last packet or a short one, such as the 1808-byte tail.
				if ((h != sendPackNum - 1) && (realSendLength >= SEND_PACK_LENGTH)) {
					sendData[2] = 0x00;
				} else {
					sendData[2] = (byte) 0x80;
				}

				sendData[3] = 0x00;

				MsLogger.d("BluetoothCommManager", "sendData[2]=" + sendData[2]
						+ ",sendData[3]=" + sendData[3] + ",realsize="
						+ realSendLength);

				System.arraycopy(tmpSendData, 0, sendData, 4, realSendLength);

				downloadBuffer.clear();

				for (int j = 0; j < (realSendLength + 4); j++) {
					downloadBuffer.add(sendData[j]);
				}

				// Data packets pass 1000 to parseFrame rather than 10000 and expect
				// DOWNLOAD_SEND_OK after the wait; a timeout reports -12, and other failures
				// report -100.
				downloadReceived = true;
				downloadAborted = false;
				if (parseFrame(downloadBuffer, 1000) < 0) {
					// judgment send state
					MsLogger.d("BluetoothCommManager", "downLoad_new-38-:"
							+ "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;
				}

				// judgment receive data
				MsLogger.d("BluetoothCommManager", "downLoad_new-39-:" + "mDownLoadCondition block");
				downloadCondition.block(10000);
				downloadCondition.close();

				MsLogger.d("BluetoothCommManager", "downLoad_new-40-:" + "mDownLoadCondition close");
				MsLogger.d("BluetoothCommManager", "downLoad_new-42-:" + "mDownloadState="
						+ downloadState);
				switch (downloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				case DOWNLOAD_TIMEOUT:
					MsLogger.e("BluetoothCommManager", "downLoad_new-43-:" + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-12);
							}
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					MsLogger.e("BluetoothCommManager", "downLoad_new-44-:" + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;

				default:
					MsLogger.e("BluetoothCommManager", "downLoad_new-45-:"
							+ "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;
				}

				// 30 ms pause between packets; an interrupt aborts with -100.
				try {
					// 延时30毫秒，再发送下一帧数据
					Thread.sleep(30);

				} catch (InterruptedException e) {
					e.printStackTrace();
					MsLogger.d("BluetoothCommManager", "downLoad_new-46-:" + "downLoad IOException");
					downloadBuffer.clear();
					downloading = false;
					downloadReceived = false;
					downloadLength = 0;
					downloadAborted = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onError(-100);
							}
						}
					}.start();
					return;
				}
			}

			// Progress is reported once per frame actually sent, never for a skipped frame, as the
			// frame number plus one out of totalFrame.
			if ((crcflag == true) && (i < rcvFrameno)) {
			}

			else {
				currentFrame = i;
				totalFrames = totalFrame;

				// Each report runs on its own thread and reads currentFrame and totalFrames when
				// it runs, not when it is started.
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onProgress(currentFrame + 1,
									totalFrames);
						}
					}
				}.start();

			}
		}

		// 第四步:发送文件传输完毕标记，等待接收文件写入结果
		if (i == totalFrame) {

			// Final step: send endFrame and wait for the device's write result.
			downloadBuffer.clear();

			for (int m = 0; m < endFrame.length; m++) {
				downloadBuffer.add(endFrame[m]);
			}
			downloadLength = 0;

			for (int n = 0; n < downloadBuffer2.length; n++) {
				downloadBuffer2[n] = 0;
			}
			downloadReceived = false;
			downloadAborted = true;

			// The wait grows with file size, at 6000 ms plus 0.04 ms per byte; for example, 100000
			// bytes gives 6000 + 4000 = 10000 ms.
			long timeLimitTemp = 6000 + (long) (fileLen * 0.04);

			MsLogger.d("BluetoothCommManager", "downLoad_new-47-1-:" + "size=" + fileLen
					+ ",timeout=" + timeLimitTemp);

			if (parseFrame(downloadBuffer, timeLimitTemp) < 0) {
				// judgment send state
				MsLogger.d("BluetoothCommManager", "downLoad_new-47-:" + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;
			}

			// judgment receive data
			MsLogger.d("BluetoothCommManager", "downLoad_new-48-:" + "mDownLoadCondition block");
			// Waits 5 ms longer than the timeout given to parseFrame.
			downloadCondition.block(timeLimitTemp + 5);
			downloadCondition.close();

			MsLogger.d("BluetoothCommManager", "downLoad_new-49-:" + "mDownLoadCondition close");
			MsLogger.d("BluetoothCommManager", "downLoad_new-50-:" + "mDownloadState=" + downloadState);
			switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				MsLogger.e("BluetoothCommManager", "downLoad_new-51-:" + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;
			case DOWNLOAD_ERROR:
				MsLogger.e("BluetoothCommManager", "downLoad_new-52-:" + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;

			default:
				MsLogger.e("BluetoothCommManager", "downLoad_new-53-:" + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;
			}

			// Success needs the reply 0x60 0x05; the state is reset and onComplete is queued
			// before finishDownload runs on this thread.
			if ((downloadBuffer2[0] == 0x60) && (downloadBuffer2[1] == 0x05)) {
				MsLogger.d("BluetoothCommManager", "downLoad_new-55-:" + "Download successful");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onComplete();
						}
					}
				}.start();
				finishDownload();
				return;
			} else {

				MsLogger.d("BluetoothCommManager", "downLoad_new-54-:"
						+ "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");

				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onError(-100);
						}
					}
				}.start();
				return;

			}

		} else {

			MsLogger.d("BluetoothCommManager", "downLoad_new-56-:" + "Download failed--" + i
					+ " files downloaded");

			downloadBuffer.clear();

			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (activeListener != null) {
						activeListener.onError(-100);
					}
				}
			}.start();
			return;
		}
	}

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

	/**
	 * DOWNLOAD_START and DOWNLOAD_END mark the start and end of a call; the other four are the
	 * outcomes downloadFile checks after each wait.
	 */
	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END,  DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR 
	}

	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * Handles messages on the Looper passed in; message 1 ends a discovery by reporting
	 * onSearchComplete.
	 */
	private class DiscoveryHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			// searchLock guards discoveryCallback and opening; onSearchComplete fires only while
			// opening is false and then sets it, so repeated messages with what == 1 report once
			// until opening is cleared again.
			synchronized (searchLock) {
				if (msg.what == 1 && discoveryCallback != null) {
					MsLogger.d("BluetoothCommManager", "complete search because stopDiscovery or timeout");

					if(opening==false)
					{
						discoveryCallback.onSearchComplete();
						opening = true;
					}
				}
			}
		}
	}

	/**
	 * Time limit for a scan; when the timer fires, discovery is stopped through stopDiscovery2 on
	 * the timer's thread.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			MsLogger.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery2();
		}
	}
}
