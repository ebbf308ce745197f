/*
 * Groups fixed settings for scanning, connecting and the USB serial device as constants.
 */
package com.rennovex.hardwareai.hardware.data;

import java.util.UUID;

public class BleConfig {
    //---------------------->Scan Config
    public static final long ScanTimeout = 10000;
    /**
     * ScanTimeout (10000 ms) is the limit that ScanDeviceItem.checkTimeOut uses to age out a
     * scanned device.
     */
    public static final long ScanResTimeout = 9000;
    public static final Boolean ScanContinuity = false;
    public static final Boolean ScanAutoConnect = false;
    public static final String Scanname = "Xiao_";
    public static final String Scanname2 = "XIHI";
    public static final String Scanmac = "";
    /**
     * These arrays are null rather than empty, so code that reads them must check for null first.
     */
    public static final String[] Scannames = null;
    public static final UUID[] ScanserviceUuids = null;

    //---------------------->Ble Connect Config
    public static final int Connecttimeout = 25000;
    public static final boolean isLinkConnect = true;

    public class UsbConfig{
        // USB Config
        public static final String productName = "CP2102";
    }
}
