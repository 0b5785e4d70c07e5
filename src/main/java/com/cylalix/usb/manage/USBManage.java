/*
 * Talks to a USB device through the platform UsbManager. init gets the service, and connect must
 * follow it: connect picks the bulk endpoints on the device's first interface, then opens and
 * claims that interface. transCommand does one bulk write followed by one bulk read. cancel and
 * callMethod do no work.
 */
package com.cylalix.usb.manage;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cylalix.comm.inter.ICommunication;

/**
 * USB设备通信：第一个接口上的批量端点收发
 */
public class USBManage<T, V, D> implements ICommunication<Boolean, Context, Object> {

	private UsbManager usbManager = null;
	private UsbDeviceConnection connection = null;
	private UsbEndpoint endpointIn = null;
	private UsbEndpoint endpointOut = null;

	@Override
	public Boolean init(Context ctx, Object... args) {
		usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		return usbManager != null;
	}

	/**
	 * arg为要连接的UsbDevice
	 */
	@Override
	public boolean connect(Object arg) {
		UsbDevice device = (UsbDevice) arg;
		if (usbManager == null || device == null || device.getInterfaceCount() == 0) {
			return false;
		}
		UsbInterface usbInterface = device.getInterface(0);
		// If the interface has more than one bulk endpoint in a direction, the last one found in
		// that direction is used.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					endpointIn = endpoint;
				} else {
					endpointOut = endpoint;
				}
			}
		}
		connection = usbManager.openDevice(device);
		// If any part is missing, the open is undone and connect fails. Passing true to
		// claimInterface detaches a kernel driver that holds the interface.
		if (connection == null || endpointIn == null || endpointOut == null
				|| !connection.claimInterface(usbInterface, true)) {
			disConnect();
			return false;
		}
		return true;
	}

	@Override
	public boolean disConnect() {
		if (connection != null) {
			connection.close();
		}
		connection = null;
		return true;
	}

	@Override
	public boolean cancel() {
		return false;
	}

	/**
	 * 发送后读取应答，返回应答长度；未连接或发送失败为-1，读取超时为-3
	 */
	@Override
	public int transCommand(byte[] send, int sendLen, byte[] recv, long timeout) {
		// The write uses the same timeout as the read, and a negative bulkTransfer result means
		// the write failed.
		if (connection == null || connection.bulkTransfer(endpointOut, send, sendLen, (int) timeout) < 0) {
			return -1;
		}
		// Only one read is made, so a reply that is split across transfers is returned only as far
		// as this read got.
		int len = connection.bulkTransfer(endpointIn, recv, recv.length, (int) timeout);
		// For example, a read that returns 12 gives 12, and one that returns -1 gives -3.
		return len < 0 ? -3 : len;
	}

	@Override
	public Object callMethod(Object[] args) {
		return null;
	}
}
