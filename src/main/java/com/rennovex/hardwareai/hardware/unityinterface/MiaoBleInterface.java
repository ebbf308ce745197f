/*
 * Bridges the BLE layer and Unity in both directions. Unity calls the static methods of
 * Unity2Android, which forward to the IBle set by onInit; several of them only write a log. Native
 * events flow the other way through the singleton's callbacks, each sending a fixed string or scan
 * or MAC data to the GameMain object.
 */
package com.rennovex.hardwareai.hardware.unityinterface;

import android.app.Application;
import android.content.Context;

import com.rennovex.hardwareai.hardware.base.IBaseActivity;
import com.rennovex.hardwareai.hardware.base.ible.IBle;
import com.rennovex.hardwareai.hardware.ble.SaveGetData;
import com.rennovex.hardwareai.hardware.data.BleCmd;
import com.rennovex.hardwareai.hardware.data.BleConfig;
import com.rennovex.hardwareai.hardware.data.ScanDrive;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.AES;
import com.rennovex.hardwareai.hardware.manager.MiaoBleManager;
import com.rennovex.hardwareai.hardware.tools.LogUtils;
import com.unity3d.player.UnityPlayer;

public class MiaoBleInterface {

    public static final String MainName = "GameMain";// 如果 Unity 中场景 hierarchy 里的物体名或脚本内类名有修改，这里的 GameObject 名字也要修改

    /**
     * Holder idiom: the singleton is created once, when getInstance first loads this class.
     */
    private static class BleInterfaceHolder {
        private static final MiaoBleInterface sBleInterface =
                new MiaoBleInterface();
    }

    public static MiaoBleInterface getInstance() {
        return BleInterfaceHolder.sBleInterface;
    }

    /**
     * Static entry points called from Unity. Every method that uses mible needs onInit to have run
     * first, or it throws NullPointerException.
     */
    public static class Unity2Android {
        public static IBle mible;

        /**
         * Stores the IBle before initialising it with the application and activity, then
         * initialises SaveGetData with the same context.
         */
        public static void onInit(Application context, IBle ible, IBaseActivity Ibaseact) {
            mible = ible;
            mible.onInit(context, Ibaseact);
            SaveGetData.getInstance().Init(context);
        }

        /**
         * Returned by BloothState; nothing here changes it, so it stays "1".
         */
        static String ret = "1";

        public static void Disconnect() {
            LogUtils.e("Disconnect");
            mible.disconnect();
        }

        public static void Destroy() {
            LogUtils.e("Destroy");
            mible.onDestroy();
        }

        public static void stopScan() {
            LogUtils.e("stopScan");
            mible.cancelScan();
        }

        public static void StartScanBLE() {
            LogUtils.e("StartScanBLE");
            mible.beginScan();
        }

        public static void BidAutoDisconnect() {
            LogUtils.e("BidAutoDisconnect 未实现");
        }

        public static void startAutoDisconnect() {
            LogUtils.e("startAutoDisconnect 未实现");
        }

        public static void checkBLE(Context cox) {

        }

        public static void DFU() {
            LogUtils.e("DFU 未实现");
        }

        public static void startBle() {
            LogUtils.e("startBle 未实现");
        }

        public static void logined(String password) {
            LogUtils.e("logined 未实现");
        }

        public static void login() {
            LogUtils.e("login 未实现");
        }

        /**
         * Logs and still delegates, like the 100, 300 and 400 variants below.
         */
        public static void openIdentification() {
            LogUtils.e("openIdentification 未实现");
            mible.openIdentification();
        }

        public static void openIdentification100() {
            LogUtils.e("openIdentification 未实现");
            mible.openIdentification100();
        }

        public static void openIdentification300() {
            LogUtils.e("openIdentification 未实现");
            mible.openIdentification300();
        }

        public static void openIdentification400() {
            LogUtils.e("openIdentification 未实现");
            mible.openIdentification400();
        }

        public static void getBattery() {
            mible.getBattery();
        }

        public static void getVersion() {
            mible.getVersion();
        }

        public static void singleQuery() {
            LogUtils.e("singleQuery 未实现");
        }

        public static void closeIdentification() {
            LogUtils.e("closeIdentification");
            mible.closeIdentification();
        }

        public static void startDFU() {
            LogUtils.e("startDFU 未实现");
        }

        /**
         * The AES key is chosen by whether the name contains BleConfig.Scanname2, and it is set
         * before mible.connectPad so it is in place for any encryption that follows.
         */
        public static void connectPad(String name) {
            LogUtils.e("connectPad.." + name);
            // 不同型号的设备使用不同的密钥
            if (name.indexOf(BleConfig.Scanname2) != -1) {
                AES.keyBytes = "PLACEHOLDER_KEY1";
            } else {
                AES.keyBytes = "PLACEHOLDER_KEY2";
            }
            mible.connectPad(name);
        }

        public static String BloothState() {
            return ret;
        }

        public void BloothView() {
            LogUtils.e("BloothView 未实现");
        }

    }


    /**
     * These callbacks each turn one BLE event into an okidPadCmd string, except scanning and
     * connect success, which also send data.
     */
    public void beginScan() {
        SendUnityMes("ble_canscan");
    }

    public void onScanning() {
        FormatScanDevs();
    }

    /**
     * Sends the current scan list from ScanDrive to Unity's configTagSan function on every
     * onScanning call.
     */
    void FormatScanDevs() {
        SendUnityMesToFunction("configTagSan", ScanDrive.getInstance().ScanedDevs());
    }

    public void finishedScanning() {
        SendUnityMes(BleCmd.stopscan);
    }

    public void onStartConnect() {
        SendUnityMes("ble_connecting");
    }

    public void onConnectFail() {
        SendUnityMes("ble_unconnected");
    }

    public void onConnectFailTimeout() {
        SendUnityMes("ble_unconnectedTimeout");
    }

    /**
     * Unity gets ble_connected, then NowConnectingMac through configTagIp, and the same MAC is
     * stored through SaveGetData.
     */
    public void onConnectSuccess() {
        SendUnityMes("ble_connected");
        SendUnityMesToFunction("configTagIp", MiaoBleManager.getInstance().NowConnectingMac);
        SaveGetData.getInstance().SaveData(MiaoBleManager.getInstance().NowConnectingMac);
    }

    public void onDisConnected() {
        SendUnityMes("ble_disconnect");
    }


    public void SendUnityMes(String cmd) {
        SendUnityMesToFunction("okidPadCmd", cmd);
    }

    /**
     * All messages go to the GameMain object. Any exception is logged and swallowed, so callers
     * never see a failure.
     */
    public void SendUnityMesToFunction(String functionname, String mes) {
        try {
            UnityPlayer.UnitySendMessage(MainName, functionname, mes);
        } catch (Exception e) {
            LogUtils.e("mUnityPlayer == null" + e.toString());
        }
    }
}
