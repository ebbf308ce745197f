/*
 * Declares the scan, stop-scan, disconnect and start operations of the BLE case.
 */
package com.rennovex.hardwareai.hardware.unityinterface;

interface IUnityAndroidBleCase {
    //开始蓝牙扫描
    void StartScanBLE();

    //关闭蓝牙扫描
    void stopScan();

    //断开蓝牙连接
    void Disconnect();

    void startBle();
}
