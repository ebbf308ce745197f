// Replacement for FastBle (com.clj.fastble), which Maven Central does not serve: a seen device.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Keeps no RSSI or scan record, unlike FastBle's.
 */
public class BleDevice {
    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }
}
