/*
 * Integer codes that BlueToothConfig stores: 1 and 0 for visible and hidden, and 1 to 4 for the
 * connection way.
 */
package com.cylalix.bluetooth.manage.util;

public class BlueToothConfigRes {
	
	public static final int BT_DIALOG_VISIBLE = 1;
	
	public static final int BT_DIALOG_INVISIBLE = 0;
	
	public static final int BT_TOAST_VISIBLE = 1;
	
	public static final int BT_TOAST_INVISIBLE = 0;
	
	
	/**
	 * 连接方式
	 */
	public static final int BT_CONN_TYPE_WAY_1 =  1;
	
	public static final int BT_CONN_TYPE_WAY_2 =  2;

	public static final int BT_CONN_TYPE_WAY_3 =  3;
	
	public static final int BT_CONN_TYPE_WAY_4 =  4;
}
