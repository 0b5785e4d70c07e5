/*
 * One value for each transport: audio jack, Bluetooth or USB.
 */
package com.cylalix.device.facade;

/**
 * 设备的通讯方式
 */
public enum TYDeviceType {
	AUDIO_DEVICE, BT_DEVICE, USB_DEVICE
}
