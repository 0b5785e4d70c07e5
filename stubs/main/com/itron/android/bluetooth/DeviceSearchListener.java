// Stand-in for the itron card-reader SDK's DeviceSearchListener (com.itron.android.bluetooth),
// which no registry serves: the callbacks of a Bluetooth reader search. Only the members the app
// implements.
package com.itron.android.bluetooth;

public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();

    void disConnected();
}
