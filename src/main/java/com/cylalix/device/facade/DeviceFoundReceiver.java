/*
 * Collects Bluetooth devices reported by discovery broadcasts into the scanedDevices list of the
 * AbsDeviceTotalAbility passed to the constructor. Each address is kept once, compared
 * case-insensitively. An entry with a usable name is kept as it is.
 */
package com.cylalix.device.facade;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * 蓝牙设备搜索方法受理例程
 */
class DeviceFoundReceiver extends BroadcastReceiver {

	final AbsDeviceTotalAbility deviceAbility;

	DeviceFoundReceiver(AbsDeviceTotalAbility deviceAbility) {
		super();
		this.deviceAbility = deviceAbility;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			System.out.println("扫描到设备:" + device.getName());
			// When the shared list is null, found devices are dropped rather than recorded.
			if (deviceAbility.scanedDevices != null) {
				// 已记录的设备只在其名称为空时被新结果替换
				for (int i = 0; i < deviceAbility.scanedDevices.size(); i++) {
					// Addresses are compared ignoring case, so a repeated broadcast for a device
					// already in the list never adds a second entry.
					if (deviceAbility.scanedDevices.get(i).getAddress()
							.equalsIgnoreCase(device.getAddress())) {
						String deviceName = deviceAbility.scanedDevices.get(i)
								.getName();
						if (deviceName != null
								&& deviceName.trim().length() != 0) {
							return;
						} else {
							deviceAbility.scanedDevices.set(i, device);
							return;
						}
					}
				}
				deviceAbility.scanedDevices.add(device);
			}
		}
	}
}
