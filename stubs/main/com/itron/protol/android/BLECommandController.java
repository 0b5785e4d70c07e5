// Stand-in for the itron Bluetooth reader controller BLECommandController
// (com.itron.protol.android), which no registry serves. The reader is a device and is not rebuilt:
// this plain stand-in has the members RegisterActivity calls and answers as with no reader in reach.
package com.itron.protol.android;

public class BLECommandController {

    /** Result of openDevice when no reader answers at that address. */
    public static final int DEVICE_NOT_FOUND = -1;

    public int openDevice(String address) {
        return DEVICE_NOT_FOUND;
    }

    /** The reader's KSN, or null when no reader is connected. */
    public CommandReturn getKsnI21() {
        return null;
    }

    public void release() {
    }
}
