/*
 * Declares what a BLE device driver offers: setup with an Application and an IBaseActivity, a
 * permission check, scanning, connecting with a FastBle GATT callback and disconnecting. It also
 * covers device commands such as version, login, battery and identification modes, plus
 * notifications and teardown.
 */
package com.rennovex.hardwareai.hardware.base.ible;

import android.app.Application;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.rennovex.hardwareai.hardware.base.IBaseActivity;

public interface IBle {

    void onInit(Application app, IBaseActivity iBaseActivity);
    void checkPermission();
    void initScanRule();
    void beginScan();
    void cancelScan();
    void connect(final BleDevice bleDevice, BleGattCallback callback);
    void disconnect();
    void closeIdentification();
    void getVersion();
    void login(String data);
    /**
     * BleServerOnLive calls this every 3 seconds as its heartbeat poll, and it calls disconnect
     * when the heartbeat times out.
     */
    void getBattery();


    void openIdentification();
    void openIdentification100();
    void openIdentification300();
    void openIdentification400();

    void postLogin();
    void LoginCallBack(boolean finish);
    void connectPad(String strMsg);
    void  update(String mac);

    void opennotify(BleDevice bleDevice) ;
    void stopnotify();

    void onDestroy();
    void saveDerivedata(BleDevice bleDevice);

}
