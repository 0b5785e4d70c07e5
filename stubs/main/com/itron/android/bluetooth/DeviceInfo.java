// Stand-in for the itron card-reader SDK's DeviceInfo (com.itron.android.bluetooth), which no
// registry serves: a Bluetooth reader found by a search, by name and address. Only the members the
// app uses (RegisterActivity's unused reader search).
package com.itron.android.bluetooth;

public class DeviceInfo {
    public String name;
    public String identifier;
}
