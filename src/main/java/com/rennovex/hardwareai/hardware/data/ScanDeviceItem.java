/*
 * Records one scanned device by name and MAC, optionally with its BleDevice, along with when it
 * was last seen. checkTimeOut returns true once more than BleConfig.ScanTimeout (10 s) has passed
 * since creation or the last ResScanTime, for example 10001 ms after.
 */
package com.rennovex.hardwareai.hardware.data;

import com.clj.fastble.data.BleDevice;

class ScanDeviceItem {
    String mDeviceName;
    String mMac;
    BleDevice mBleDevice;

    /**
     * With this constructor mBleDevice stays null, so ScanDrive.GetScanDev returns null for such
     * entries.
     */
    public ScanDeviceItem(String blname, String mac)
    {
        mDeviceName = blname;
        mMac = mac;
        lastCommunicationTime = System.currentTimeMillis();
    }

    public ScanDeviceItem(String blname, String mac , BleDevice bl)
    {
        mDeviceName = blname;
        mMac = mac;
        mBleDevice = bl;
        lastCommunicationTime = System.currentTimeMillis();
    }

    protected long lastCommunicationTime;

    public void ResScanTime() {
        lastCommunicationTime = System.currentTimeMillis();
    }

    public Boolean checkTimeOut(){
        return (System.currentTimeMillis() - lastCommunicationTime) > BleConfig.ScanTimeout;

    }
}
