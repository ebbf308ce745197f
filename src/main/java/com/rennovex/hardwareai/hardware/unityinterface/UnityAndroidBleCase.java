/*
 * Implements IUnityAndroidBleCase with empty methods, except StartScanBLE, which only writes an
 * info log.
 */
package com.rennovex.hardwareai.hardware.unityinterface;

import com.rennovex.hardwareai.hardware.tools.LogUtils;

public class UnityAndroidBleCase implements IUnityAndroidBleCase {
    @Override
    public void StartScanBLE() {
        LogUtils.i("scanble");

    }

    @Override
    public void stopScan() {

    }

    @Override
    public void Disconnect() {

    }

    @Override
    public void startBle() {

    }
}
