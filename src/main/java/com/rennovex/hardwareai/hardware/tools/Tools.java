/*
 * Checks whether the device can use Bluetooth Low Energy, through a lazily created singleton.
 */
package com.rennovex.hardwareai.hardware.tools;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class Tools {
    private static Tools instance = null;

    public static Tools newInstance() {
        if (instance == null) {
            instance = new Tools();
        }
        return instance;
    }

    private Tools() {

    }


    /**
     * Returns true only when a default adapter exists, it is switched on, and the package manager
     * reports the BLE feature; the first check that fails returns false.
     */
    public Boolean CheckBle(Context ac) {
        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
        // 检查设备是否支持蓝牙
        if (blueadapter == null) {
            return false;
        }
        // 检查蓝牙是否开启
        if (!blueadapter.isEnabled()) {
            return false;
        }
        // 检查是否支持低功耗蓝牙
        if (!ac.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;

    }
}
