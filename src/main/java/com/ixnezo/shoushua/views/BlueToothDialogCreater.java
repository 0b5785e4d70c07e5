package com.ixnezo.shoushua.views;

/**
 * The Bluetooth reader picker of the sign-up screen's unused reader search; nothing creates it.
 */
public class BlueToothDialogCreater {
}
