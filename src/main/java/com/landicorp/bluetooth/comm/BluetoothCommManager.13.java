/*
 * Sends a local file to the connected device in one blocking sequence: read the whole file, check
 * its type header, send a short opening frame carrying a CRC, wait, pass the data to
 * downloadSingleFile, then send the end frame and wait again. A bundle whose header contains
 * LANDI-UNS is checked against its stored CRC and split into entries from a table; any other file,
 * or a path ending in NLP, goes as one piece. Progress lives in shared fields that every exit
 * resets together, and results reach the caller through callbacks started on new threads. A
 * handler reports search completion once, and a timer task stops discovery.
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
import java.util.List;
import java.util.TimerTask;

/**
 * Download progress is kept in instance fields rather than locals, so every exit path of
 * download() resets the same group (buffer cleared, downloading false, downloadReceived false,
 * downloadLength 0, downloadAborted true, state DOWNLOAD_END) before it returns.
 */
public class BluetoothCommManager extends BaseExchangeManager {
    /**
     * Equals the code download() hands to onDownloadError when the file cannot be opened.
     */
    public static final int ERROR_FILE_NOT_FOUND = -4;
    public static final int COMM_MODE_MASTERSLAVE = 1;
    public static final int MODE_SERIAL = 1;
    /**
     * Total number of 4096-byte frames the current download will send, summed over every bundle
     * entry or computed from the single file's size.
     */
    private int fileSize;
    /**
     * Frames already sent for finished entries; set to zero at the start of each bundle or
     * single-file transfer.
     */
    private int recvCount;
    /**
     * Set on every download() call, even when the device is not open; the not-open path is the
     * only one that reports through it.
     */
    private DownloadCallback listener;
    /**
     * Set only when the device is open; error and completion callbacks after that point read this
     * field from their own threads.
     */
    private DownloadCallback activeListener;
    /**
     * download() waits on this for up to 10 seconds after each control frame, then closes it so
     * the next wait starts blocked.
     */
    private ConditionVariable downloadCondition;
    /**
     * Read after each wait; only DOWNLOAD_SEND_OK lets the sequence go on.
     */
    private DownloadState downloadState;
    /**
     * Bytes copied into downloadBuffer as the closing frame once every file has been sent.
     */
    private byte[] endFrame;
    private boolean downloading;
    private byte[] downloadBuffer2;
    private boolean dataReady2;
    private boolean downloadAborted;
    private boolean downloadReceived;
    /**
     * Outgoing frame bytes handed to parseFrame; cleared before each frame is built and on every
     * exit.
     */
    private List<Byte> downloadBuffer;
    private int downloadLength;
    /**
     * While this is false, download() only resets state and reports -6.
     */
    private boolean opened = false;
    private PacketParser frameAssembler;
    /**
     * Used by download() as a mode flag: 0 means the 16-byte header decides the type, 1 means the
     * path ended in NLP or nlp and the type is forced to 50.
     */
    private int frameIndex;
    
    /**
     * Blocks the calling thread for up to 10 seconds at each acknowledgement wait, two waits per
     * transfer plus the time spent in downloadSingleFile. Each failure resets the shared fields
     * before any callback thread is started, so the listener never sees a half-reset state.
     */
    public void download(String filePath,DownloadCallback callback) {
    	frameIndex = 0;
    	
		listener = callback;
    	if ( opened == true ) {
    		activeListener = callback;
    		downloading = true;
    		downloadState = DownloadState.DOWNLOAD_START;
    		
    		downloadAborted	= false;
    		downloadReceived = false;
    		downloadLength = 0;

			// Zeroes the second buffer so no bytes from an earlier download remain in it.
			for(int t=0; t<downloadBuffer2.length; t++) {
				downloadBuffer2[t] = 0x00;
			}
			
    		BluetoothLog.d("BluetoothCommManager", "downLoad_old-3-: filePath="+filePath);
    		
    		// Only these two exact suffixes are matched; a path ending in Nlp stays on the header
    		// path.
    		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
    			BluetoothLog.d("BluetoothCommManager", "newLand download--0");
    			frameIndex = 1;
    		}
    		
	    	FileInputStream is;
			try {
				is = new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-4-:downLoad FileNotFoundException");
				
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				
				// The callback runs on a fresh thread, so download() returns right away and the
				// listener is not called on the downloading thread.
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-4);
						}
					}
				}.start();
				
				return;
			}
			
			int size;
			try {
				// The file is read in a single call sized by available(); the check below rejects
				// a short read rather than reading again.
				size = is.available();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-5-:downLoad IOException");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();
				
				return;
			}
			
			byte rawFileData[] = new byte[size];
			int readLen;
			try {
				readLen = is.read(rawFileData);
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-6-: is.read failed--IOException--");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();					
				return;
			}
			// One read may return fewer bytes than asked; here that counts as an error and reports
			// -5.
			if (readLen != size) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-7-: file size!=readLen,size="+size+",readLen="+readLen);
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();					
				return;
			}
			// Both the 16-byte type header and the NLP path need at least 16 bytes; a 10-byte file
			// is rejected with -1 before any frame is sent.
			if(readLen < 16) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-8-:fileLen<16, no surport this file");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				try{
					is.close();
				}catch(IOException e2){
					e2.printStackTrace();
				}
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-1);
						}
					}
				}.start();
				return;
			}
			// On success the stream is closed here; each earlier error path closes it itself.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-9-: is.close() failed--IOException--11--");
				
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
					
				new Thread() {
					@Override
					public void run() {
						if (activeListener != null) {
							activeListener.onDownloadError(-5);
						}
					}
				}.start();				
				return;
			}
			// Holds 16 type bytes; reused for each bundle entry below.
			byte[] fileType1 = new byte[16];
			int type = -1;
			String fileTypeString;
			if( frameIndex == 0 ) {
				for (int i = 0; i < 16; i++) {
					fileType1[i] = (byte) (rawFileData[i]);
				}	
				try {
					// UTF-8 is a charset every Java platform must support, so the catch below does
					// not run in practice.
					fileTypeString = new String(fileType1, new String("UTF-8"));
					BluetoothLog.d("BluetoothCommManager", "downLoad_old-10-:fileTypeString="+fileTypeString);
					// Substring tests run in this order and the first hit wins: a header
					// containing both PAR and FONT gets type 2.
					if (fileTypeString.contains("CTRL")) {	
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-11-:file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-12-:file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-13-:file is PARA file");
						type = 2;
					} else if (fileTypeString.contains("LANDI-UNS")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-14-:file is UNS file");
						type = 3;
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-15-:file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-16-:file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-17-:file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-18-:file is PROMPT file");
						type = 7;
					} else	{
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-19-:no surport type");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
							
						new Thread() {
							@Override
							public void run() {
								if (activeListener != null) {
									activeListener.onDownloadError(-1);
								}
							}
						}.start();			
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-20-:download:UnsupportedEncodingException");
				}
			} else if ( frameIndex == 1 ) {
				// Type 50 matches none of the special cases, so NLP files take the single-file
				// path and are sent whole.
				type = 50;	// newLand flag
			}
			
			int i = 0;
			int k;
			int fileNum;
			// Bundle layout read below: bytes 16 and 17 hold a CRC (low, high), bytes 18 and 19 an
			// entry count (low, high), and from byte 128 a table of 32-byte entries.
			if( type == 3 ) {	//UNS file
				dataReady2 = true;
    			// Bytes 16 to 19 must exist before the CRC and the count are read.
    			if (readLen < 20) {
    				BluetoothLog.e("BluetoothCommManager", "downLoad_old-21-:uns header too short, readLen="+readLen);
    				failUnsDownload();
    				return;
    			}
    			//check uns file crc
    			byte uns_CRC16_hi;
    			byte uns_CRC16_low;
    			uns_CRC16_hi = rawFileData[17];
    			uns_CRC16_low = rawFileData[16];
    			
    			// Little-endian 16-bit count; the masks stop a negative byte from making the sum
    			// negative. Byte 19 = 0x01 and byte 18 = 0x02 give 256 + 2 = 258 entries.
    			fileNum = (0xFF00&(rawFileData[19]*256))+((rawFileData[18])&0xFF);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-21-:rawFileData[16]="+rawFileData[16]+",rawFileData[17]="+rawFileData[17]+",rawFileData[18]="+rawFileData[18]+",rawFileData[19]="+rawFileData[19]);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-22-:((int)rawFileData[18])&0xff="+((rawFileData[18])&0xFF));
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-23-:fileNum="+fileNum);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-24-:uns_CRC16_hi="+uns_CRC16_hi+",uns_CRC16_low="+uns_CRC16_low);
    			
    			// The CRC covers everything after the stored CRC, from the count bytes to the end
    			// of the file, which is readLen - 18 bytes.
    			byte[] uns_data_buf = new byte[readLen-18];
    			for (int t = 18; t < readLen; t++) {
    				uns_data_buf[t-18] = (byte) (rawFileData[t]);
    			}
    			Crc16Calculator crcCal3 = new Crc16Calculator();
    			int uns_CRC16_int = crcCal3.calculate(uns_data_buf);
    			byte cac_uns_CRC16_hi = (byte) (0xFF & ((uns_CRC16_int>>8)));
    			byte cac_uns_CRC16_low = (byte) (0xFF & uns_CRC16_int);
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-25-:cac_uns_CRC16_hi="+(cac_uns_CRC16_hi&0xFF)+",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xFF)+",cac_uns_CRC16="+(uns_CRC16_int&0xFFFF));
    			// Both sides are byte values, so each half is compared directly; a mismatch in
    			// either half rejects the bundle with -13 before anything is sent.
    			if((cac_uns_CRC16_hi != uns_CRC16_hi)||(cac_uns_CRC16_low != uns_CRC16_low)) {
    				BluetoothLog.e("BluetoothCommManager", "downLoad_old-26-:uns CRC wrong");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
    				downloadLength = 0;
    				downloadAborted	= true;
    				downloadState = DownloadState.DOWNLOAD_END;
    					
    				new Thread() {
    					@Override
    					public void run() {
    						if (activeListener != null) {
    							activeListener.onDownloadError(-13);
    						}
    					}
    				}.start();			
    				return;
    			}
    			
    			// entry table from byte 128, 32 bytes per file: little-endian offset, then little-endian length
    			int fileOffSet = 0;
    			int fileLen = 0;
    			// First pass over the table: check every entry and total the frame count before
    			// the opening frame goes out, so a bad entry fails without sending anything.
    			fileSize = 0;
    			recvCount = 0;
    			for (k = 0; k < fileNum; k++) {
    				// Entry k spans bytes k*32+128 to k*32+135, so the file needs at least
    				// k*32+136 bytes; entry 0 needs 136 bytes, entry 2 needs 200.
    				if (k*32+136 > readLen) {
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-27-:k="+k+",entry table exceeds file, readLen="+readLen);
    					failUnsDownload();
    					return;
    				}
    				
    				// Little-endian 32-bit offset from bytes +128 to +131 of the entry; bytes 00
    				// 10 00 00 give 0x1000 = 4096. The length comes the same way from bytes +132
    				// to +135.
    				fileOffSet = (0xFF000000&(rawFileData[k*32+131]*256*256*256))+(0xFF0000&(rawFileData[k*32+130]*256*256))+(0xFF00&(rawFileData[k*32+129]*256))+(rawFileData[k*32+128]&0xFF);
    				fileLen = (0xFF000000&(rawFileData[k*32+135]*256*256*256))+(0xFF0000&(rawFileData[k*32+134]*256*256))+(0xFF00&(rawFileData[k*32+133]*256))+(rawFileData[k*32+132]&0xFF);
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-27-:k="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
    				// Rejects a negative offset, a length too short for the 16-byte type header,
    				// and an entry that runs past the end; writing the end test as fileOffSet >
    				// readLen - fileLen avoids the int overflow that fileOffSet + fileLen could
    				// hit.
    				if (fileOffSet < 0 || fileLen < 16 || fileOffSet > readLen - fileLen) {
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-27-:k="+k+",entry out of range, readLen="+readLen);
    					failUnsDownload();
    					return;
    				}
    				for (i = 0; i < 16; i++) {
    					fileType1[i] = (byte) (rawFileData[i+fileOffSet]);
    				}	
    				try {
    					fileTypeString = new String(fileType1, new String("UTF-8"));
    					BluetoothLog.d("BluetoothCommManager", "downLoad_old-28-:k="+k+",fileTypeString="+fileTypeString);
    					if (fileTypeString.contains("CTRL")) {	
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-29-:k="+k+",file is CTRL file");
						} else if (fileTypeString.contains("USER")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-30-:k="+k+",file is USER file");
						} else if (fileTypeString.contains("PAR")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-31-:k="+k+",file is PARA file");
							// Only the frame count is capped here; the full entry stays in
							// rawFileData and is cut when it is sent.
							if (fileLen > 8192) {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-32-:k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-33-:k="+k+",PARA file--fileLen="+fileLen);
							}
    					} else if (fileTypeString.contains("FONT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-34-:k="+k+",file is FONT file");
    					} else if (fileTypeString.contains("USCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-35-:k="+k+",file is USCFG file");
    					} else if (fileTypeString.contains("DBCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-36-:k="+k+",file is DBCFG file");
    					} else if (fileTypeString.contains("PMPT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-37-:k="+k+",file is PROMPT file");
    					} else {
    						BluetoothLog.e("BluetoothCommManager", "downLoad_old-38-:k="+k+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadReceived = false;
							downloadLength = 0;
							downloadAborted	= true;
							downloadState = DownloadState.DOWNLOAD_END;
								
							new Thread() {
								@Override
								public void run() {
									if (activeListener != null) {
										activeListener.onDownloadError(-2);
									}
								}
							}.start();			
							return;
    					}
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-39-:i="+0+",UnsupportedEncodingException--11");
    				}
    				
    				// Ceiling division into 4096-byte frames: a 10000-byte entry gives (10000 +
    				// 4095) / 4096 = 3, and a capped 8192-byte PAR entry gives 2.
    				int singleFileTotalFrame = (fileLen+(0x1000)-1)/(0x1000);
    				fileSize += singleFileTotalFrame;
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-40-:k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);    				
				}
    			
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-41-:AllFileTotalFrame="+fileSize);
    			downloadBuffer.clear();
    			// Opening frame: 0x70 followed by the stored CRC high and low bytes, the same
    			// layout the single-file path uses with its computed CRC.
    			downloadBuffer.add((byte) 0x70);
    			downloadBuffer.add((byte) uns_CRC16_hi);
    			downloadBuffer.add((byte) uns_CRC16_low);
    			
    			downloadReceived = true;
    			downloadAborted	= false;

				// A negative result stops the transfer with -3 without waiting.
				int ret = parseFrame(downloadBuffer, 1000);
				if (ret < 0) {
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-42-:downloadSendData failed");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
    				downloadLength = 0;
    				downloadAborted	= true;
    				downloadState = DownloadState.DOWNLOAD_END;
    					
    				new Thread() {
    					@Override
    					public void run() {
    						if (activeListener != null) {
    							activeListener.onDownloadError(-3);
    						}
    					}
    				}.start();			
    				return;
    				}

				BluetoothLog.d("BluetoothCommManager", "downLoad_old-43-:mDownLoadCondition block");
				// Waits at most 10 seconds for downloadState to change; close() re-arms the
				// condition so the next block() waits again instead of passing straight through.
				downloadCondition.block(10000);
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-44-:mDownLoadCondition close");
	    			
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-45-:mDownloadState="+downloadState);
    			// Timeout and error end the transfer without a listener callback; any state other
    			// than DOWNLOAD_SEND_OK, including an unchanged DOWNLOAD_START, falls to default
    			// and ends it the same way.
    			switch(downloadState) {
    				case DOWNLOAD_SEND_OK:
    					break;
    				case DOWNLOAD_TIMEOUT:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-46-:DOWNLOAD_TIMEOUT");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				case DOWNLOAD_ERROR:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-47-:DOWNLOAD_ERROR");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				default:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-48-:default--DOWNLOAD_ERROR");
    					downloadBuffer.clear();
    					downloading = false;
    					downloadReceived = false;
    					downloadLength = 0;
    					downloadAborted	= true;
    					downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
				}
    			// Second pass: offsets and lengths are decoded again from the unchanged table, so
    			// the range checks of the first pass still hold for these copies.
    			for (k = 0; k < fileNum; k++) {
    				
    				fileOffSet = (0xFF000000&(rawFileData[k*32+131]*256*256*256))+(0xFF0000&(rawFileData[k*32+130]*256*256))+(0xFF00&(rawFileData[k*32+129]*256))+(rawFileData[k*32+128]&0xFF);
    				
    				fileLen = (0xFF000000&(rawFileData[k*32+135]*256*256*256))+(0xFF0000&(rawFileData[k*32+134]*256*256))+(0xFF00&(rawFileData[k*32+133]*256))+(rawFileData[k*32+132]&0xFF);
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-49-:i="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);

    				byte[] SingleFile = new byte[fileLen];
    				for (int t = fileOffSet; t < (fileOffSet+fileLen); t++) {
    					SingleFile[t-fileOffSet] = (byte) (rawFileData[t]);
    				}
    				
    				for (i = 0; i < 16; i++) {
    					fileType1[i] = (byte) (SingleFile[i]);
    				}	
    				// Reset so each entry's type comes from its own header; LANDI-UNS is not
    				// accepted here, so a header holding only that tag falls to the -2 branch.
    				type = -1;
    				try {
    					fileTypeString = new String(fileType1, new String("UTF-8"));
    					BluetoothLog.d("BluetoothCommManager", "downLoad_old-50-:i="+k+",fileTypeString="+fileTypeString);
    					if (fileTypeString.contains("CTRL")) {	
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-51-:i="+k+",file is CTRL file");
    						type = 0;
						} else if (fileTypeString.contains("USER")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-52-:i="+k+",file is USER file");
							type = 1;
						} else if (fileTypeString.contains("PAR")) {
							BluetoothLog.d("BluetoothCommManager", "downLoad_old-53-:i="+k+",file is PARA file");
							type = 2;
							if (fileLen > 8192) {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-54-:i="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLog.d("BluetoothCommManager", "downLoad_old-55-:i="+k+",PARA file--fileLen="+fileLen);
							}
    					} else if (fileTypeString.contains("FONT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-56-:i="+k+",file is FONT file");
    						type = 4;
    					} else if (fileTypeString.contains("USCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-57-:i="+k+",file is USCFG file");
    						type = 5;
    					} else if (fileTypeString.contains("DBCFG")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-58-:i="+k+",file is DBCFG file");
    						type = 6;
    					} else if (fileTypeString.contains("PMPT")) {
    						BluetoothLog.d("BluetoothCommManager", "downLoad_old-59-:i="+k+",file is PROMPT file");
    						type = 7;
    					} else {
    						BluetoothLog.e("BluetoothCommManager", "downLoad_old-60-:i="+k+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadReceived = false;
							downloadLength = 0;
							downloadAborted	= true;
							downloadState = DownloadState.DOWNLOAD_END;
								
							new Thread() {
								@Override
								public void run() {
									if (activeListener != null) {
										activeListener.onDownloadError(-2);
									}
								}
							}.start();			
							return;
    					}
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-61-:i="+k+",UnsupportedEncodingException--11");
    				}
    				
    				// A PAR entry is sent as a copy of its first fileLen bytes, at most 8192;
    				// other types are sent whole.
    				if(type == 2) {
    					byte[] fileData2 = new byte[fileLen];
    					for (int t = 0; t < fileLen; t++) {
    						fileData2[t] = (byte) (SingleFile[t]);
    					}
    					ret = downloadSingleFile(fileData2, type, fileLen);
    					// A non-zero result leaves the loop with k below fileNum, so i later
    					// differs from fileNum and the download ends without the end frame.
    					if(ret != 0) {
    						break;
    					}
    				} else {
    					ret = downloadSingleFile(SingleFile, type, fileLen);
    					if(ret != 0) {
    						break;
    					}
    				}
    				// recvCount grows by this entry's frame count only after the entry was sent.
    				recvCount += (fileLen+(0x1000)-1)/(0x1000);
				}

    			// i carries the number of entries sent to the shared end check; three entries all
    			// sent leave i = k = 3 = fileNum.
    			i = k;
				
			} else {
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-62-: not uns file");

    			Crc16Calculator crcCal2 = new Crc16Calculator();
    			
    			// Here the CRC covers the whole file, header included, and is sent rather than
    			// checked against a stored value.
    			int data_CRC16_int2 = crcCal2.calculate(rawFileData);
    			int data_CRC16_hi2 = 0xFF & ((data_CRC16_int2>>8));
    			int data_CRC16_low2 = 0xFF & data_CRC16_int2;
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-63-:0x70+crc-- data_CRC16 = "+(data_CRC16_int2&0xFFFF)+",data_CRC16_hi="+(data_CRC16_hi2&0xFF)+",data_CRC16_low="+(data_CRC16_low2&0xFF));

    			downloadBuffer.clear();
    			downloadBuffer.add((byte) 0x70);
    			downloadBuffer.add((byte) data_CRC16_hi2);
    			downloadBuffer.add((byte) data_CRC16_low2);

    			downloadReceived = true;
    			downloadAborted	= false;
    			
				int ret = parseFrame(downloadBuffer, 1000);
				if (ret < 0) {
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-64-:downloadSendData failed-");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
					downloadLength = 0;
					downloadAborted	= true;
					downloadState = DownloadState.DOWNLOAD_END;
    					
					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onDownloadError(-3);
							}
						}
					}.start();
					return;
				}
				
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-65-:mDownLoadCondition block");
				downloadCondition.block(10000);
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-66-:mDownLoadCondition close");
	    			
    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-67-:mDownloadState="+downloadState);
    			switch(downloadState) {
    				case DOWNLOAD_SEND_OK:
    					break;
    				case DOWNLOAD_TIMEOUT:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-68-:DOWNLOAD_TIMEOUT");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				case DOWNLOAD_ERROR:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-69-:DOWNLOAD_ERROR");
    					downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
    				default:
    					BluetoothLog.e("BluetoothCommManager", "downLoad_old-70-:default--DOWNLOAD_ERROR");
    					downloadBuffer.clear();
    					downloading = false;
    					downloadReceived = false;
    					downloadLength = 0;
    					downloadAborted	= true;
    					downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
				}
    			
				// Single-file path: the frame total is worked out for one file, and i becomes 1 on
				// success or 0 on failure, checked against fileNum = 1.
				recvCount = 0;
    			dataReady2 = false;
    			fileNum = 1;
    			if(type == 2) {
    				
					// A PAR file is cut to its first 8192 bytes; a 12000-byte PAR file sends 8192
					// bytes in 2 frames.
					if (size > 8192) {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-71-:PARA file--size="+size+",set it to 8192");
						size = 8192;
					} else {
						BluetoothLog.d("BluetoothCommManager", "downLoad_old-72-:PARA file--fileLen="+size);
					}
					fileSize = (size+(0x1000)-1)/(0x1000);
					BluetoothLog.d("BluetoothCommManager", "downLoad_old-73-:AllFileTotalFrame="+fileSize);
					
					
					byte[] fileData = new byte[size];
					for (i = 0; i < size; i++) {
						fileData[i] = (byte) (rawFileData[i]);
					}
					ret = downloadSingleFile(fileData, type, size);
	    			if (ret != 0) {
	    				i = 0; 
	    			} else {
	    				i = 1;
	    			}
    			} else {					
	    			// A 5000-byte file gives (5000 + 4095) / 4096 = 2 frames.
	    			fileSize = (size+(0x1000)-1)/(0x1000);
	    			BluetoothLog.d("BluetoothCommManager", "downLoad_old-74-:AllFileTotalFrame="+fileSize);

	    			ret = downloadSingleFile(rawFileData, type, size);
	    			if (ret != 0) {
	    				i = 0; 
	    			} else {
	    				i = 1;
	    			}
    			}
        	}
			
			BluetoothLog.d("BluetoothCommManager", "downLoad_old-75-:fileNum="+fileNum+",i="+i);
        	// Only a run that sent every file reaches the end frame and its own 10-second wait;
        	// otherwise state is reset with no callback.
        	if (i == fileNum) {
        		downloadBuffer.clear();
    			for (i = 0; i < endFrame.length; i++) {
    				downloadBuffer.add((byte) endFrame[i]);
    			}
    			
    			downloadReceived = true;
    			downloadAborted	= false;
    			
				// If the end frame cannot be handed off, the transfer reports -100.
				int ret = parseFrame(downloadBuffer, 1000);
				if (ret < 0) {
    				BluetoothLog.d("BluetoothCommManager", "downLoad_old-76-:downloadSendData failed");
    				downloadBuffer.clear();
    				downloading = false;
    				downloadReceived = false;
					downloadLength = 0;
					downloadAborted	= true;
					downloadState = DownloadState.DOWNLOAD_END;
    					
					new Thread() {
						@Override
						public void run() {
							if (activeListener != null) {
								activeListener.onDownloadError(-100);
							}
						}
					}.start();
					return;
				}
	            	
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-77-:mDownLoadCondition block");
				downloadCondition.block(10000);
				downloadCondition.close();
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-78-:mDownLoadCondition close");
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-79-:mDownloadState="+downloadState);
				switch(downloadState) {
					case DOWNLOAD_SEND_OK:
						break;
					case DOWNLOAD_TIMEOUT:
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-80-:DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-81-:DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadReceived = false;
						downloadLength = 0;
						downloadAborted	= true;
						downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
					default:
						BluetoothLog.e("BluetoothCommManager", "downLoad_old-82-:default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
    					downloading = false;
    					downloadReceived = false;
    					downloadLength = 0;
    					downloadAborted	= true;
    					downloadState = DownloadState.DOWNLOAD_END;
	    					
						return;
				}

				BluetoothLog.d("BluetoothCommManager", "downLoad_old-83-:Download successful");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
				// The completion callback runs on its own thread while resumeListening() is called
				// right away on this one, so the two may run at the same time.
				new Thread() {
    				@Override
    				public void run() {
    					if (activeListener != null) {
    						activeListener.onDownloadComplete();
    					}
    				}
    			}.start();
    			resumeListening();
			} else {
				BluetoothLog.d("BluetoothCommManager", "downLoad_old-84-:Download failed--"+i+" files downloaded");
				downloadBuffer.clear();
				downloading = false;
				downloadReceived = false;
				downloadLength = 0;
				downloadAborted	= true;
				downloadState = DownloadState.DOWNLOAD_END;
			}
    	} else {
    		// The not-open path reports -6 through listener, because activeListener was not set on
    		// this call.
    		BluetoothLog.e("BluetoothCommManager", "downLoad_old-1-: Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadReceived = false;
			downloadLength = 0;
			downloadAborted	= true;
			downloadState = DownloadState.DOWNLOAD_END;
				
			new Thread() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onDownloadError(-6);
					}
				}
			}.start();	
    	}
    }
    
    /**
     * Shared exit for bundle header and table range failures: the same reset as the other paths,
     * then -13, the code that a CRC mismatch also reports.
     */
    private void failUnsDownload() {
    	downloadBuffer.clear();
    	downloading = false;
    	downloadReceived = false;
    	downloadLength = 0;
    	downloadAborted	= true;
    	downloadState = DownloadState.DOWNLOAD_END;
    	new Thread() {
    		@Override
    		public void run() {
    			if (activeListener != null) {
    				activeListener.onDownloadError(-13);
    			}
    		}
    	}.start();
    }
    
    /**
     * download() sets DOWNLOAD_START when it begins and DOWNLOAD_END on every exit, and after each
     * wait goes on only for DOWNLOAD_SEND_OK.
     */
    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }
    
    /**
     * Messages are delivered on the looper passed in, and the body is synchronized on searchLock
     * so it cannot interleave with any block locked on the same object.
     */
    private class DiscoveryHandler extends Handler {
    	@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
    		super(looper);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) { 
    		synchronized(searchLock) {
    			// Only what == 1 with a callback set is handled; opening is set after the first
    			// onSearchComplete, so repeated messages do not report completion twice.
    			if(msg.what == 1 && discoveryCallback!=null) {
    				BluetoothLog.d("BluetoothCommManager", "complete search because stopDiscovery or timeout");
    				if(opening == false) {
	                    discoveryCallback.onSearchComplete();
	                    opening = true;
    				}
    			}
    		}
        }
    }
    
    private enum ConnectState {
    	NOTSTART,
        START,
        FINISHED
    }
    /**
     * Constants are declared in the order of a frame's fields: start, type, number high then low,
     * length high then low, data, LRC, end.
     */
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
     * Runs on the Timer's own thread, not a looper thread, and calls stopDiscovery2 from there.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
        	BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
        	stopDiscovery2();
        }
    }
}
