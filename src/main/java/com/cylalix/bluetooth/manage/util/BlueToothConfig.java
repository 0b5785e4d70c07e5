/*
 * Holds app-wide static Bluetooth settings and a registry of found devices. Dialog and toast
 * visibility, connection way and target device type are plain static values read and written
 * through accessors, using the codes from BlueToothConfigRes. startDiscovery empties the registry
 * before starting a scan, so the devices added with addDevice after that call make up the list for
 * that scan.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlueToothConfig {
	
	
	private static int dialogVisibleConfig = BlueToothConfigRes.BT_DIALOG_INVISIBLE;
	
	private static int toastVisibleConfig = BlueToothConfigRes.BT_TOAST_VISIBLE;
	
	private static int btConnType = BlueToothConfigRes.BT_CONN_TYPE_WAY_1;
	
	
	private static String targetDeviceType = null;
	
	
	/**
	 * BT config findBT device config
	 */
	public static boolean BT_CONN_STATE = false;
	
	
	
	/**
	 * stored device map config 
	 */
	private static Map<String, BluetoothDevice> map = new LinkedHashMap<String, BluetoothDevice>();
	
	/**
	 * This is null on hardware without Bluetooth, and both discovery methods then return false.
	 */
	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * Entries are keyed by address, so a device seen again replaces its entry but keeps its first
	 * place in iteration order.
	 */
	public static void addDevice(BluetoothDevice device){
		map.put(device.getAddress(), device);
	}
	
   /**
    * Returns the map itself, so callers see later additions and clears.
    */
   public static Map<String, BluetoothDevice> getDeviceMap(){
		return map;
	}

   public static boolean startDiscovery(){
	   
	   	map.clear();
		// Returns false when there is no adapter or it is off, and otherwise the adapter's own
		// result. The map is cleared even when false is returned.
		return mBluetoothAdapter != null ? ((mBluetoothAdapter.isEnabled() ? mBluetoothAdapter.startDiscovery() : false)) : false;
	}
   
   public static boolean cancelDiscovery(){
	   return mBluetoothAdapter == null ? false : mBluetoothAdapter.cancelDiscovery();
   }
     
	public static int getBtConnType() {
		return btConnType;
	}

	public static void setBtConnType(int btConnType) {
		BlueToothConfig.btConnType = btConnType;
	}

	public static int getDialogVisibleConfig() {
		return dialogVisibleConfig;
	}
	

	/**
	 * Only the exact value BT_DIALOG_VISIBLE counts as visible; any other number means hidden.
	 */
	public static boolean isDialogVisible(){
		return BlueToothConfig.getDialogVisibleConfig() == BlueToothConfigRes.BT_DIALOG_VISIBLE;
	}
	
	
	public static boolean isToastVisible(){
		return BlueToothConfig.getToastVisibleConfig() == BlueToothConfigRes.BT_TOAST_VISIBLE;
	}

	public static void setDialogVisibleConfig(int dialogVisibleConfig) {
		BlueToothConfig.dialogVisibleConfig = dialogVisibleConfig;
	}

	
	public static int getToastVisibleConfig() {
		return toastVisibleConfig;
	}

	public static void setToastVisibleConfig(int toastVisibleConfig) {
		BlueToothConfig.toastVisibleConfig = toastVisibleConfig;
	}

	public static String getTargetDeviceType() {
		return targetDeviceType;
	}

	public static void setTargetDeviceType(String targetDeviceType) {
		BlueToothConfig.targetDeviceType = targetDeviceType;
	}
	
	
}
