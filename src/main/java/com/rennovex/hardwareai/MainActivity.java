/*
 * Bridges commands to the hardware layer without being an Activity itself. onInit takes the host
 * Activity and keeps its Application. It registers a Bluetooth discovery receiver on that
 * Application, then binds MiaoBleInterface.Unity2Android to either the BLE manager or the USB
 * manager, chosen by Tools.CheckBle. Nearly every other public method forwards one command to
 * Unity2Android unchanged. The receiver feeds matching discovered devices into MiaoBleManager's
 * scan list, and Clear, also reached through onDestroy, tears this down once.
 */
package com.rennovex.hardwareai;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.BleLog;
import com.rennovex.hardwareai.hardware.base.IBaseActivity;
import com.rennovex.hardwareai.hardware.data.BleConfig;
import com.rennovex.hardwareai.hardware.manager.MiaoBleManager;
import com.rennovex.hardwareai.hardware.manager.RennovexUsebManager;
import com.rennovex.hardwareai.hardware.tools.Tools;
import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;

public class MainActivity implements IBaseActivity {

    private static final String TAG = "hardwareai";

    /**
     * 设置接收广播
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles both actions registered in startDiscovery; the discovery-finished branch only
        // logs, so nothing here tells a manager that a scan ended.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 当一个蓝牙设备已发现
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 从 Intend 获取蓝牙设备循环对象
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Unnamed devices are skipped; a name passes if it begins with BleConfig.Scanname
                // or contains BleConfig.Scanname2 anywhere. Matches go to MiaoBleManager even when
                // onInit bound the USB manager.
                if (device != null && device.getName() != null && (device.getName().startsWith(BleConfig.Scanname) || device.getName().indexOf(BleConfig.Scanname2)!=-1)) {
                    BleLog.i("onReceive: " + device.getName() + ":" + device.getAddress() + " ：m\n");
                    MiaoBleManager.getInstance().AddScanDev(new BleDevice(device));

                }
            }
            // 当搜索完成
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                Log.e(TAG, "onReceive: 搜索完成");
            }
        }
    };
    /**
     * Set by Clear even when teardown throws, so a failed teardown is not retried on a later call.
     */
    boolean exited = false;

    public void onDestroy() {
        Clear();
    }

    Application context;

    public void onInit(Object mcontext) {
        try {
            System.out.println("[DEMOAPP] 初始化开始");
            // mcontext must be an Activity; null or any other object throws here, the catch below
            // only logs it, and context stays null with no manager bound.
            context = ((Activity)mcontext).getApplication();
            // Needs context from the line above; it only registers the receiver and does not start
            // a Bluetooth scan.
            startDiscovery();
            // Chosen once per onInit: Unity2Android gets MiaoBleManager when CheckBle succeeds,
            // otherwise RennovexUsebManager, and receives this object as its IBaseActivity.
            if (Tools.newInstance().CheckBle(context)) {
                MiaoBleInterface.Unity2Android.onInit(context, MiaoBleManager.getInstance(),this);
                System.out.println("[DEMOAPP] 初始化Ble");
            } else {
                MiaoBleInterface.Unity2Android.onInit(context, RennovexUsebManager.getInstance(),this);
                System.out.println("[DEMOAPP] 初始化Usb");
            }
        }catch (Exception e)
        {
            Log.e(TAG,e.toString());
        }

    }

    public void startBle() {

    }

    public void logined(String password) {
        MiaoBleInterface.Unity2Android.logined(password);
    }

    public void login() {
        MiaoBleInterface.Unity2Android.login();
    }

    public void openIdentification() {
        Log.e("man", "open");
        MiaoBleInterface.Unity2Android.openIdentification();
    }

    public void openIdentification100() {
        MiaoBleInterface.Unity2Android.openIdentification100();

    }

    public void openIdentification300() {
        MiaoBleInterface.Unity2Android.openIdentification300();
    }

    public void openIdentification400() {
        MiaoBleInterface.Unity2Android.openIdentification400();
    }

    public void getBattery() {
        MiaoBleInterface.Unity2Android.getBattery();
    }

    public void getVersion() {
        MiaoBleInterface.Unity2Android.getVersion();
    }

    public void singleQuery() {
        MiaoBleInterface.Unity2Android.singleQuery();
    }

    public void closeIdentification() {
        Log.e("man", "close");
        MiaoBleInterface.Unity2Android.closeIdentification();
    }

    public void startDFU() {
        MiaoBleInterface.Unity2Android.startDFU();

    }

    public void connectPad(String name) {
        MiaoBleInterface.Unity2Android.connectPad(name);
    }

    public void Disconnect() {
        System.out.println("[DEMOAPP] unity sned断开连接");
        MiaoBleInterface.Unity2Android.Disconnect();
    }


    public void stopScan() {
        MiaoBleInterface.Unity2Android.stopScan();
    }

    public void StartScanBLE() {
        MiaoBleInterface.Unity2Android.StartScanBLE();
    }

    public void DFU() {
        MiaoBleInterface.Unity2Android.DFU();
    }

    @Override
    public void Clear() {
        // Destroy runs before the receiver is unregistered; both share one try, so an exception in
        // Destroy skips the unregister and is swallowed.
        if (exited == false) {
            try {
                MiaoBleInterface.Unity2Android.Destroy();

                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
            } catch (Exception e) {
            }
            exited = true;
        }
    }

    public void BidAutoDisconnect() {
        MiaoBleInterface.Unity2Android.BidAutoDisconnect();
    }

    public void startAutoDisconnect() {


        MiaoBleInterface.Unity2Android.startAutoDisconnect();
    }


    /**
     * 设置蓝牙搜索广播接收
     */
    private void startDiscovery() {// 注册接收蓝牙广播接受器
        // 当查找到设备
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered twice, once per filter; it receives both actions, and
        // the single unregisterReceiver call in Clear removes both registrations.
        context.registerReceiver(receiver, filter);
        // 当查找结束
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        Log.e(TAG, "startDiscovery: 注册广播");
    }


}
