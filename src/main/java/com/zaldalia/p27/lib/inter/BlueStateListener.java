package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

/**
 * What BlueManager reports to CDCSwiperController. Scan states come on the main thread, connect
 * states from BlueManager's own threads.
 */
public interface BlueStateListener {

	/** 1: device was found and added to the list; 0: the scan is over (device null). */
	void scanDeviceState(int state, DcBleDevice device);

	/** 1: connected to device; 0: the connect failed; any other value: the link was lost. */
	void conDeviceState(int state, DcBleDevice device);

	/** The reader did not answer the connect within its time. */
	void deviceNoConnect();
}
