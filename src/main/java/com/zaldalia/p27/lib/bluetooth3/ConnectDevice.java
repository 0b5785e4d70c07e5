/*
 * Wraps one classic Bluetooth link, held in a BlueCom object, behind connect, send-and-receive,
 * status and disconnect calls, plus a few static byte helpers. Each connect call closes any open
 * link before it builds a fresh BlueCom, so an instance keeps one live link. sendData,
 * isDeviceConnected and getConnDevice ask BlueCom for the link state on each call rather than
 * relying on the cached flag.
 */
package com.zaldalia.p27.lib.bluetooth3;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.util.DCCharUtils;

import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ConnectDevice extends Thread{//重新封装的蓝牙通讯类。
	private final static String TAG = "ConnectDevice";
	/**
	 * Cached copy of blueCom's state; the connect, send and status calls refresh it from blueCom
	 * before they read it, and disconnectDevice sets it to false.
	 */
	private boolean isConnecion = false;//蓝牙连接状态标志
	private BlueCom blueCom = new BlueCom();//通讯蓝牙类
	/**
	 * Overwritten on every send made while connected with whatever ReceiveData_StopFlg returns,
	 * even null, so after the first such send it no longer holds the initial 5000-byte buffer.
	 */
	private byte[] jieshou = new byte[5000];//接收到的字节串
	
	/*****************************************************************************************************
	 *功能：连接蓝牙设备
	 * 注意问题：连接的是经典蓝牙，连接成功后才可发送数据。会阻塞线程的。
	 * 输入参数：蓝牙ID，一个app全局变量，超时时间
	 * 输出参数：无
	 * 返回值：无
	 * ***************************************************************************************************/
	public void connectDevice(String MAC,Context context,long outTime)
	{
		// Closing first matters because blueCom is reassigned below; without this step the old
		// BlueCom would be dropped without closeConn being called on it.
		isConnecion=blueCom.isConnect();
		if (isConnecion) {//蓝牙连接了
			blueCom.closeConn();
		}
		blueCom=new BlueCom(MAC, context);
		isConnecion=blueCom.createConn(outTime);
	}
	
	/**
	 * Same sequence as the Context overload, except that the new BlueCom is built with the
	 * posReceived listener.
	 */
	public void connectDevice(String MAC,posReceived list,long outTime){
		isConnecion=blueCom.isConnect();
		if (isConnecion) {//蓝牙连接了
			blueCom.closeConn();
		}
		blueCom=new BlueCom(MAC, list);
		isConnecion=blueCom.createConn(outTime);
	}
	/*****************************************************************************************************
	 * 功能：发送字节数组，并接收立即返回的字节数据
	 * 输入参数：字节数组 
	 * 返回值：返回字节数组，返回前会先通过Log打印需要发送的16进制的字符串。
	 * ***************************************************************************************************/
	public byte[] sendData(byte[] orderStr,int outTime)
	{
		byte[] bs = null;
		isConnecion=blueCom.isConnect();
		if (isConnecion&&orderStr!=null) {//连接了蓝牙，就可以开始发送了
			DCCharUtils.showLogD(TAG, "orderStr::"+DCCharUtils.showResult16Str(orderStr));
			
			int s=blueCom.SendData(orderStr,outTime);
			DCCharUtils.showLogD(TAG, "c::"+s);
			// Receive runs even when SendData returns 0 or less, and the check below then discards
			// that result. The method returns null when not connected, when orderStr is null, when
			// the send count is not positive or when nothing was received; on success it returns
			// the same array object that jieshou now holds.
			jieshou=blueCom.ReceiveData_StopFlg();
			if (s>0&&jieshou!=null) {
				DCCharUtils.showLogD(TAG, "jieshou::"+DCCharUtils.showResult16Str(jieshou));
				bs = jieshou;
			}
			
		}
		return bs;
	}
	
	//判断蓝牙是否连接上
	public boolean isDeviceConnected(){
		isConnecion=blueCom.isConnect();
		return isConnecion;
	}
	/*****************************************************************************************************
	 *功能：断开蓝牙
	 *返回值：断开后的连接状态，总是false
	 * ***************************************************************************************************/
	public boolean disconnectDevice()
	{
		blueCom.closeConn();
		isConnecion=false;
		return isConnecion;
	}
	
	//获取当前连接状态
	public int getConnectState()throws Exception{
		return blueCom.getState();
	}
	
	/**将字节转化为int
	 * 注意问题：最多4个字节，一个字节表示8位
	 * 输入参数：字节数组
	 * 需要转换的字节数组(尾部4个数有效)
	 * 返回值:数值
	 * ***************************************************************************************************/
	public int ByteToInt1(byte[] b) 
	{

		// Masking with 0xff stops sign extension: byte 0xFF would widen to -1 and set every bit of
		// n. Example {0x01, 0xFF}: n becomes 0x01, then 0x100 | 0xFF = 511. Only the last four
		// bytes survive the shifts, and an empty array gives 0.
		int mask = 0xff;
		int temp = 0;
		int n = 0;
		for (int i = 0; i < b.length; i++) 
		{
			n <<= 8; 
			temp = b[i] & mask; 
			n |= temp; 
		}
		return n;
	} 
	/**
	 * @category 判断是否数字
	 */
	public static boolean isNumeric(String str){ 
		// The empty string needs its own false branch because the pattern [0-9]* also matches "";
		// "123" gives true and "12a" gives false.
		if(!"".equals(str)){
			Pattern pattern = Pattern.compile("[0-9]*"); 
			return pattern.matcher(str).matches();  
		}else{
			return false;
		}
	}
	/**
	 * LRC校验返回
	 */
	static byte LRC(byte[] b){
		// XOR of every byte; an empty array gives 0. Example {0x01, 0x02, 0x03}: 0x01^0x02 = 0x03,
		// then 0x03^0x03 = 0x00.
		byte uchLRC = 0 ;
		for ( int i = 0 ; i < b.length; i ++){
			uchLRC =( byte )(uchLRC ^ b[i]);
		}
		return uchLRC;
	}
	/**
	 * 功能：获取连接的设备
	 * 输入参数：无
	 * 返回值：DcBleDevice，未连接时为null
	 */
	public DcBleDevice getConnDevice(){
		// Builds a new DcBleDevice from BlueCom's name, address and RSSI on each call, so the
		// result is a snapshot that later changes do not update.
		DcBleDevice dcBleDevice = null;
		if (blueCom.isConnect()) {
			dcBleDevice = new DcBleDevice(blueCom.getBlueName(),blueCom.getBlueAddress(),blueCom.getBlueRssi());
		}
		return dcBleDevice;
	}
}
