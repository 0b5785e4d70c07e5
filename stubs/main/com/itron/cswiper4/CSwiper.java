// Stand-in for the itron audio-jack card reader controller CSwiper (com.itron.cswiper4), which no
// registry serves. The reader is a device and is not rebuilt: this plain stand-in has the members
// RegisterActivity calls and does nothing, as with no reader plugged in.
package com.itron.cswiper4;

public class CSwiper {

    public void registerServiceReceiver() {
    }

    public void deleteCSwiper() {
    }
}
