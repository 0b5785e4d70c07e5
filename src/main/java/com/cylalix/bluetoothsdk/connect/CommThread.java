/*
 * Moves bytes over a connected Bluetooth socket and splits the incoming stream into framed
 * responses. The constructor opens the streams and starts ReceiveThread, which queues each raw
 * read in receiveCache, and CCIDThread, which builds frames from that queue through getResponse
 * and puts their payloads in ccidCache. transCommand empties both queues, writes the command in
 * 106-byte pieces, then getResult polls Protocols.getNextCCID until it returns a positive result
 * or the timeout passes. receiveCache is both the queue and the monitor the reader and the frame
 * builder use for wait and notify. The Thread's own run does nothing.
 */
package com.cylalix.bluetoothsdk.connect;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.bluetoothsdk.util.Protocols;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public class CommThread extends Thread {
	private static final String TAG="CommThread";
	private BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;
	private boolean state = true;
	
	 public static Handler handler;
	
	/**
	 * This is the time in milliseconds that getResult waits. It is static, so a value set by the
	 * four-argument transCommand stays in effect for every instance and for later calls.
	 */
	public static long timeout = 3000;
	public static final long TIME_UNIT_IN_SLEEP = 1000;
	public static final long TIME_UNIT_DELAY_IN_COMM = 10;
	
	private static LinkedList<byte[]> sendCache = new LinkedList<byte[]>();
	/**
	 * Raw chunks, one per socket read, in arrival order. getResponse waits on this object, and
	 * ReceiveThread and disconnect notify it.
	 */
	private static LinkedBlockingQueue<byte[]> receiveCache = new LinkedBlockingQueue<byte[]>();
	/**
	 * Payloads of complete frames built by CCIDThread.
	 */
	public static LinkedBlockingQueue<byte[]> ccidCache = new LinkedBlockingQueue<byte[]>();
	
	/**
	 * Run flag for ReceiveThread and CCIDThread. It is cleared by disconnect or by an exception in
	 * either loop.
	 */
	private boolean receive_state = false;
	
	/**
	 * Start of the current getResult timeout window; getResponse moves it forward each time a wait
	 * frame arrives.
	 */
	private long waitS;
	
	
	/********************挂起相关变量****************************/
	private static long _receive_sleep_time = 10;
	
	public CommThread(BluetoothSocket socket) {
		this.socket = socket;
		try {
			
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// This must be true before the threads start, since both loop only while it holds. If
			// getting a stream throws, no thread is started.
			receive_state = true;	//receive state
			
			CCIDThread ccid_thread = new CCIDThread();
			ccid_thread.start();
			
			ReceiveThread receive_thread = new ReceiveThread();
			receive_thread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		}
	
		
	class SendThread extends Thread {
		@Override
		public void run() {
			byte[] buffer;
			while (state) {
				synchronized (sendCache) {
					if(null != sendCache){
						while(sendCache.size() > 0){
						
							buffer = sendCache.poll();
							if(null != buffer){
								buffer = Utils.addCRC(buffer, buffer.length);
								send(buffer, 0, buffer.length);
								sendCache.clear();
							}
						}
					}
				}
				try {
					sleep(1);
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
	
	/**
	 * Clearing the flag and notifying wakes a CCIDThread blocked in getResponse so it can stop.
	 * Closing the socket makes the pending read in ReceiveThread fail, which ends that loop.
	 */
	public void disconnect(){
		receive_state = false;
		synchronized (receiveCache) {
			receiveCache.notifyAll();
		}
		if(null != this.socket){
			try {
				if(null != socket)
					socket.close();
				socket = null;
				
				Log.d("CommThread","bluetooth socket closed!");
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		try{
			
			disconnect();
			
		}finally{
			super.finalize();
		}
	}
	
	/* ***************数据发送与接收************** */
	public int receive(byte[] data){
		
		// Copies whole chunks from the head of the queue while they fit after the data already
		// copied; the first chunk that does not fit stays queued and stops the copy. For example,
		// a 100-byte array with chunks of 60 and 50 returns 60 and leaves the 50-byte chunk
		// queued.
		int receive_len = 0;
		synchronized (receiveCache) {
			byte[] chunk;
			while(receiveCache.size() > 0){
				
				chunk = receiveCache.peek();
				if(null != chunk && (chunk.length + receive_len) <= data.length){	//拷贝数据
					
					System.arraycopy(chunk, 0, data, receive_len, chunk.length);
					
					receive_len += chunk.length;
				
					receiveCache.remove();
					
				}else{	//当前数据不可合并
					
					break;
					
				}
			}
		}
		return receive_len;
	}
	
	public int receiveBytes(byte[] buffer) throws IOException{
		// Blocks until data arrives; the end-of-stream result -1 is turned into 0.
		int size = in.read(buffer);
		if(size > 0){
			Log.d(TAG,"receive:"+Utils.bytesToHexString(buffer, size));
		}else{
			size = 0;
		}	
		return size;
	}
	
	
	public int receiveToResult(byte[] data,int dleng,boolean timeout){
		
		// Works like receive but appends from index dleng and returns the new fill level, so
		// getResponse can build one frame over several calls.
		synchronized (receiveCache) {
			byte[] chunk;
			while(receiveCache.size() > 0){
				
				chunk = receiveCache.peek();
				if(null != chunk && (chunk.length + dleng) <= data.length){	//拷贝数据
					System.arraycopy(chunk, 0, data, dleng, chunk.length);
					dleng += chunk.length;
					receiveCache.remove();
				}
				else
				{
					break;
					
				}
			}
		}
		
		return dleng;
	}
	
	public int send(byte[] raw, int start, int len) {
		try {
			// Writes at most 106 bytes per write and flushes each piece; for example, 250 bytes go
			// out as 106, 106 and 38. Errors are only printed, and the result is 0 either way.
			int send_package_size = 106;
			while (len >= send_package_size) {
				out.write(raw, start, send_package_size);
				out.flush();
				start += send_package_size;
				len -= send_package_size;
			}
			if (len > 0) {
				out.write(raw, start, len);
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	
	
	class ReceiveThread extends Thread{
		
		public ReceiveThread() {
			this.setName("receiveThread");
		}

		public void run() {
			try {
				// Each pass reads up to 512 bytes, then pauses _receive_sleep_time ms.
				int len = 512;
				byte[] buffer = null;
				
				while (receive_state) 
				{
					buffer = new byte[len];
					
					int size = receiveBytes(buffer);
					synchronized (receiveCache) {
						// Queues exactly size bytes, so a read of 0 still queues an empty array.
						// notifyAll wakes getResponse.
						receiveCache.add(arraysCopyOfRange(buffer, 0, size));
						receiveCache.notifyAll();
					}
					
					try {
						sleep(_receive_sleep_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the flag drops and waiters are woken, so CCIDThread stops too.
				receive_state = false;
				synchronized (receiveCache) {
					receiveCache.notifyAll();
				}
			}
		}
		
	}
	
	/**
	 * Transmit CCID.
	 * 
	 * @param buffer
	 *            CCID Buffer.
	 * @param size
	 *            CCID Size.
	 * @param result
	 *            Response CCID.
	 * @return Transmit Result.
	 */
	public synchronized int transCommand(byte[] buffer,int size, byte[] result) 
	{
		
		// Both queues are emptied before sending, so only data that arrives after this point
		// remains queued. The method is synchronized, so an instance runs one command at a time.
		receiveCache.clear();
		
		ccidCache.clear();
		
		Log.d(TAG,"sendData:"+Utils.bytesToHexString(buffer, size));
		
		send(buffer, 0, size);	
		return getResult(result);
	}

	public synchronized int transCommand(byte[] buffer,int size, byte[] result, long ct) {
		// This writes the static timeout, which stays set after this call returns.
		this.timeout = ct;
		return transCommand(buffer, size, result);
	}

	private int getResult(byte[] temp) {
		int res;
		// Busy-polls with no sleep. It returns the first positive value from
		// Protocols.getNextCCID, or -3 once more than timeout ms have passed since waitS. Because
		// getResponse resets waitS on wait frames, a wait frame at 2500 ms with timeout 3000 gives
		// a fresh 3000 ms.
		waitS = SystemClock.elapsedRealtime();
		while (true) 
		{
			if(SystemClock.elapsedRealtime() - waitS<=timeout)
			{
				res = Protocols.getNextCCID(temp);
				if (res > 0) 
				{
					break;
				}
			}
			else 
			{
				res = -3;
				break;
			}
		}
		return res;
	}

	private static byte[] arraysCopyOfRange(byte[] original, int start, int end) {
		// Behaves like Arrays.copyOfRange: an end past the array yields a zero-padded result, so
		// length 512 with end 600 gives 600 bytes, the last 88 of them zero.
		if (start > end) {
			throw new IllegalArgumentException();
		}
		int originalLength = original.length;
		if (start < 0 || start > originalLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int resultLength = end - start;
		int copyLength = Math.min(resultLength, originalLength - start);
		byte[] result = new byte[resultLength];
		System.arraycopy(original, start, result, 0, copyLength);
		return result;
	}

	class CCIDThread extends Thread {
		
		CCIDThread() {
			setName("CCIDThread");
		}

		public void run() 
		{
			while (receive_state) 
			{
				try {
					
					byte[] response = new byte[1024];
					
					// Only positive results (a payload length, or 10 for a stop frame) are queued.
					// A result of -1 or -3 is dropped and the loop tries again.
					int params = getResponse(response);
					if (params > 0) 
					{
						
						ccidCache.add(arraysCopyOfRange(response, 0, params));	//ccid cache set 
					}
					
					try {
						sleep(TIME_UNIT_DELAY_IN_COMM);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					receive_state = false;
				}
			}
		}
	}

	/**
	 * Assembles one frame in the array frame. Returns the data length with the header removed, or 10 for a
	 * lone wait or stop frame with the header kept. Returns -1 on a length mismatch and -3 when
	 * the frame stays incomplete.
	 */
	private int getResponse(byte[] frame) 
	{
		int res = -3;
		byte[] response = new byte[1024];
		long startTime;
		int offset = 0;
		
		synchronized (receiveCache) 
		{
			// Blocks until ReceiveThread queues a chunk or disconnect notifies; the 3000 ms window
			// below starts only after that.
			if(receiveCache.size() == 0 && receive_state)
			{
				try 
				{
					receiveCache.wait(); 
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		startTime = SystemClock.elapsedRealtime();
		while (true) 
		{
			// 协议头10个字节
			if (SystemClock.elapsedRealtime() - startTime <= 3000)
			{
				// Appends every whole chunk that fits after offset.
				offset = receiveToResult(frame, offset,false);
				
				//等待帧处理
				while(offset >= 10 && frame[0] == (byte)0x80 && frame[7] == (byte)0x80){
					Log.d(TAG,"处理等待帧!");
					// Removes one 10-byte wait frame from the front and shifts the rest down, so
					// 25 bytes leave 15.
					offset -= 10;
					System.arraycopy(frame,10,frame,0,offset);
					// 等待帧延长 getResult 的等待时间
					waitS = SystemClock.elapsedRealtime();
				}
				
				// Below 10 bytes there is no full header, so the loop keeps re-reading until data
				// arrives or the window closes.
				if (offset >= 10)
				{
					if(offset == 10 && frame[0] == (byte)0x80 && frame[7] == (byte)0x80){
						Log.d(TAG,"comeWaitData:"+Utils.bytesToHexString(frame, offset));
						Log.d(TAG,"处理等待帧!");
						res = 10;
						
						break;
					}else if(offset == 10 && frame[0] == (byte)0x81){
						Log.d(TAG,"comeStopData:"+Utils.bytesToHexString(frame, offset));
						Log.d(TAG,"处理停止帧!");
						res = 10;
						break;
					}
					
					
					// responseDL is the data length that CCID.calDataLen gives for this frame, and
					// dataRemain is how much of it is still missing after the 10 header bytes. For
					// example, responseDL 20 and offset 25 give dataRemain 5.
					int responseDL = CCID.calDataLen(offset, response, frame);
					int dataRemain = responseDL - (offset - 10);
					
					Log.d(TAG,"responseDL:"+responseDL+"   dataRemain:"+dataRemain+"  index:"+offset);
					if (dataRemain > 0) { // 未接收完整， 等待完整的数据包 
						
						synchronized (receiveCache) 
						{
							try {
								// Each extra wait lasts up to 3000 ms. While the frame is still
								// short, the loop keeps collecting until the overall timeout gives -3.
								if(receiveCache.size() == 0)
									receiveCache.wait(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Takes in what arrived during the wait. If the data is still short, the
						// next pass first rechecks the 3000 ms window.
						offset = receiveToResult(frame, offset, true);
						if (responseDL > (offset - 10)) 
						{
							continue;
						}
						// Data ran past responseDL during the wait, for example responseDL 20 with
						// offset 32, so the loop breaks with res still -3.
						if (responseDL != (offset - 10)) 
						{
							break;
						}
						res = offset;
					} else { // 已接收完整
						res = offset;
					}
					if (dataRemain < 0) { // 接收完整数据包长度大于数据包长度
						// Surplus bytes were already present before any wait, and this case is
						// reported as -1 rather than -3.
						Log.e(TAG, "Calculate dataRemain error!");
						res = -1; // length error
					} else { // 接收完整数据包
						Log.d(TAG,"comeData:"+Utils.bytesToHexString(frame, res));
						// Strips the header: the payload moves to index 0 and res becomes its
						// length, so offset 30 gives 20.
						res -= 10;
						System.arraycopy(frame,10,frame,0,res);
						Log.d(TAG,"RecvData3: " +Utils.bytesToHexString(frame, res)+" Len: "+res);
					}
					break;
				}
			} else {		//when time out 
				res = -3; // 等待超时
				break;
			}

		}

		return res;
	}

	

}
