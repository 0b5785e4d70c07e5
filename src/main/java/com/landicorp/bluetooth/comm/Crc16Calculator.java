package com.landicorp.bluetooth.comm;

import com.landicorp.download.Crc16;

/**
 * The CRC16 of a downloaded file or pack, the same as the downloader's.
 */
public class Crc16Calculator extends Crc16 {
}
