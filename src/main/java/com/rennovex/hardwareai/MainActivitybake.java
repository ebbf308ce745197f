/*
 * A standalone Activity that shows a scan button and a list of found devices, and forwards
 * hardware commands to MiaoBleInterface.Unity2Android. onCreate loads the layout, asks for USB
 * permission and sends a message to Unity. Each onResume re-links the device and checks Bluetooth,
 * then wires the scan button and creates the UI Handler. Scan results come back through
 * GetCallback, which posts runnableUi to rebuild one button per device name, and tapping a button
 * connects to that name. Clear tears down the interface and ends the process; onDestroy,
 * UnityAppQite and CloseAll (through finish) all lead there.
 */
package com.rennovex.hardwareai;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.BleLog;
import com.rennovex.hardwareai.hardware.base.IBaseActivity;
import com.rennovex.hardwareai.hardware.data.BleConfig;
import com.rennovex.hardwareai.hardware.data.ScanDrive;
import com.rennovex.hardwareai.hardware.manager.MiaoBleManager;
import com.rennovex.hardwareai.hardware.tools.Permission;
import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;
import com.unity3d.player.UnityPlayer;

public class MainActivitybake extends Activity implements IBaseActivity {


    private static final String TAG = MainActivitybake.class.getSimpleName();

    /**
     * 设置接收广播
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 当一个蓝牙设备已发现
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 从 Intend 获取蓝牙设备循环对象
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Same matching rule as in MainActivity: unnamed devices are skipped, a name must
                // begin with Scanname or contain Scanname2, and matches are added to
                // MiaoBleManager's scan list.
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
     * Lets Clear run its teardown at most once per instance.
     */
    boolean exited = false;

    @Override
    protected void onDestroy() {
        // Clear runs before super.onDestroy. On its first run Clear ends the process, so
        // super.onDestroy runs only once exited is already set.
        Clear();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Reuses one static Toast, so repeated messages replace the text on screen instead of queuing
     * new toasts; the first call fixes the Context it is built with.
     */
    public void showToast(String info) {
        if (toast == null)
            toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
        else
            toast.setText(info);
        toast.show();

    }

    private static Toast toast;
    public boolean WX_IsAppInstalled() {
        return true;
    }

    /**
     * Returns an empty array whatever bitmap is passed.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        return new byte[0];
    }

    public void sendReq(String pTitle, String pDescription,
                        String pThumbImageName, String pWebPageUrl) {

        Log.i(TAG, "no in");
    }


    public void sendAuthRequest() {

        Log.i(TAG, "no in");

    }

    public void WXPayDetail(String product_id) {

        Log.i(TAG, "no in");
    }

    public void OPPayDetail(String product_id) {

        Log.i(TAG, "no in");
    }

    public void sharePhoto(String photoPath, String thumbImageName) {

        Log.i(TAG, "no in");


    }

    public void WX_LaunchMiniProgram(String pUserName, String pPath) {
        Log.i(TAG, "no in");

    }


    String Platfrom = "other";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the scan button and the sc list that SetClick looks up by id.
        setContentView(R.layout.activity_main_math);
        Permission.GetUSBPermiss(this);
        // onInit ignores its argument here, so null is accepted; it only sends a message to Unity.
        onInit(null);

    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "demoapp onNewIntent: ");
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "demoapp onResume: ");
        try {
            // Both calls run on every resume. If either throws, the method returns before
            // SetClick; on a first resume the scan button then has no listener, handler and sc
            // stay null, and a later GetCallback fails on the null handler.
            MiaoBleManager.getInstance().GetLinkeBleWithMac();
            MiaoBleInterface.Unity2Android.checkBLE(this);

        } catch (Exception e1) {
            Log.i("error", "" + e1.toString());
            return;
        }
        SetClick();

    }

    /**
     * Called from onResume on the main thread, so new Handler() binds to the main Looper and
     * runnableUi runs on the UI thread. Each resume replaces the handler and re-sets the listener.
     */
    public void SetClick() {
        Button scanbut = findViewById(R.id.scan);

        scanbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both the shown buttons and ScanDrive's stored devices before scanning, so
                // results from an earlier scan do not linger.
                sc.removeAllViews();
                ScanDrive.getInstance().clearScanDevice();
                StartScanBLE();
            }
        });
        handler = new Handler();
        sc = findViewById(R.id.sc);

    }

    LinearLayout sc;

    /**
     * Each button's label doubles as the name passed to connectPad when it is tapped.
     */
    void SetScanDevInSc(String devname) {
        Button tvNum = new Button(this);

        tvNum.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                Button b = (Button) view;
                String buttonText = b.getText().toString();
                if (buttonText != null) {
                    connectPad(buttonText);
                } else {
                    Toast.makeText(view.getContext(), "此设备异常", Toast.LENGTH_SHORT);
                }
            }
        });
        tvNum.setText(devname);
        tvNum.setTextSize(20);
        sc.addView(tvNum);


    }

    Handler handler;

    String Funname;
    String mes;
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            // Only the configTagSan callback is handled and any other name is ignored; a null
            // Funname throws here.
            if (Funname.equals("configTagSan")) {

                sc.removeAllViews();
                // mes is a bar-separated list of device names; the bar is escaped because split
                // takes a regex. For example "PadA|PadB|" gives two buttons, since trailing empty
                // parts are dropped, while an empty mes gives one empty element and so one blank
                // button.
                String[] temp = mes.split("\\|");
                for (int i = 0; i < temp.length; i++) {
                    if (temp != null && temp.length > 0)
                        SetScanDevInSc(temp[i]);
                }
            }
        }
    };


    /**
     * Only finishes; teardown and process exit follow when onDestroy calls Clear.
     */
    public void CloseAll() {
        finish();
    }

    /**
     * The parameter shadows the field, so this.Funname is required. The fields are set before the
     * post, as Unity calls this from its own thread. Two calls before it runs make it run twice
     * with the second values.
     */
    public void GetCallback(final String Funname, String mes) {

        this.Funname = Funname;
        this.mes = mes;
        handler.post(runnableUi);

    }


    public void UnityInfo(String info) {

        // Builds a new long toast on each call, unlike showToast, which reuses one.
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();

    }


    public void clipBoard(final String clip) {

        // Replaces the system clipboard's primary clip with clip as plain text labelled "Label".
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("Label", clip);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);

    }

    public String BloothState() {

        return MiaoBleInterface.Unity2Android.BloothState();
    }

    public void BloothView() {

    }


    public void unity2android(String mess) {

    }


    public void DFU() {
        MiaoBleInterface.Unity2Android.DFU();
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









    public void jumpWx() {
        Log.i(TAG, "no in");
    }


    /**
     * Returns Build.DEVICE, or an empty string if reading it throws; GetSystem does the same with
     * Build.CPU_ABI.
     */
    public String GetHARDWARE() {
        String temp = "";
        try {
            temp = android.os.Build.DEVICE;
        } catch (Exception e) {
        }
        return temp;
    }

    public String GetSystem() {
        String temp = "";
        try {

            temp = android.os.Build.CPU_ABI;
        } catch (Exception e) {

        }

        return temp;
    }

    public void UnityAppQite() {

        // Ends the whole process through Clear, not just this Activity.
        Clear();

    }

    @Override
    public void Clear() {
        BleLog.e("clear");
        if (exited == false) {
            try {


                // Destroy runs before the receiver is unregistered. An exception in either,
                // including unregisterReceiver throwing when the receiver was never registered, is
                // swallowed, and the finally below still finishes and exits.
                MiaoBleInterface.Unity2Android.Destroy();

                if (receiver != null) {
                    unregisterReceiver(receiver);
                }
            } catch (Exception e) {
            }
            try {
                Log.i("退出app", "Exit");
            } catch (Exception e) {
                Log.e("exite：", "" + e.toString());
            }  finally {

                try {
                    finish();
                    // Ends the process. exited is only reached if exit throws.
                    System.exit(0);
                } catch (Exception e2) {


                }
            }

            exited = true;
        }
    }

    public void onInit(Object mcontext) {
        try {
            System.out.println("[DEMOAPP] 初始化开始");
            // Targets the GameObject "Main Camera", method "GetMess", with the string "sfa"; any
            // Exception it throws is only logged.
            UnityPlayer.UnitySendMessage("Main Camera", "GetMess", "sfa");

        }catch (Exception e)
        {
            Log.e(TAG,e.toString());
        }

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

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
        // Registers on this Activity rather than the Application; one unregisterReceiver call in
        // Clear removes both filters.
        registerReceiver(receiver, filter);
        // 当查找结束
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
        Log.e(TAG, "startDiscovery: 注册广播");
    }


}
