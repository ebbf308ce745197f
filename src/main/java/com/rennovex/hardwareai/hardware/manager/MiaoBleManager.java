/*
 * Drives one BLE toy/pad connection end to end, as a singleton the rest of the app reaches through
 * getInstance(). Scanning runs two paths at once, classic discovery into a broadcast receiver and
 * the BLE library's filtered scan, and both feed matching devices into ScanDrive. connectPad picks
 * a scanned device by name and connects; on success the GATT service is stored in BleDrive,
 * notifications are opened, and a login handshake runs. The handshake is a chain of delayed writes
 * and incoming notifications, steered by the shared nowstate field through update(). Once nowstate
 * reaches Open, command writes go through SendMes and incoming data is handed to
 * SerialDataManager.
 */
package com.rennovex.hardwareai.hardware.manager;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.BleLog;
import com.clj.fastble.utils.HexUtil;
import com.rennovex.hardwareai.hardware.base.BleServerOnLive;
import com.rennovex.hardwareai.hardware.base.IBaseActivity;
import com.rennovex.hardwareai.hardware.base.ible.IBle;
import com.rennovex.hardwareai.hardware.ble.BleDrive;
import com.rennovex.hardwareai.hardware.ble.SaveGetData;
import com.rennovex.hardwareai.hardware.data.BleConfig;
import com.rennovex.hardwareai.hardware.data.ScanDrive;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.AES;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.UnEnPackage;
import com.rennovex.hardwareai.hardware.tools.LogUtils;
import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

public class MiaoBleManager  implements IBle {
    /**
     * Name and MAC of the device last passed to connect by connectPad; they keep their old values
     * if that connection later fails or drops.
     */
    public String NowConnectingName = "";
    public String NowConnectingMac = "";
    private static final  int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Rebuilds a BluetoothDevice from the address string kept by SaveGetData, or returns null when
     * nothing is stored. It uses mBluetoothAdapter, so it must only be called after onInit has set
     * it.
     */
    public BluetoothDevice GetLinkeBleWithMac()
    {
        // The stored string goes straight to getRemoteDevice as a MAC address, and Android throws
        // IllegalArgumentException if it is not a valid one.
        String retstring = SaveGetData.getInstance().GetData();
        BluetoothDevice bluetoothDevice=null;
        if (retstring != null && retstring.length()>0)
            bluetoothDevice = mBluetoothAdapter.getRemoteDevice(retstring);
        else
            BleLog.i("");
        return bluetoothDevice;
    }
    /**
     * Holder-class idiom: the single instance is built on the first getInstance() call, when this
     * nested class is loaded.
     */
    private static class BleManagerHolder {
        private static final MiaoBleManager sBleManager = new MiaoBleManager();
    }

    public static MiaoBleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    private Context context;
    IBaseActivity basemainactivity;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Must run before any scan or connect. The BLE library has to be initialised before its
     * options are set and before initScanRule hands it the filter.
     */
    @Override
    public void onInit(Application context, IBaseActivity basemainactivity) {
        this.context = context;
        this.basemainactivity = basemainactivity;

        // The receiver goes in first, so classic-discovery results that beginScan later starts are
        // already routed to AddScanDev.
        startDiscovery(context);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        SerialDataManager.getInstance().OnInit(this);

        BleManager.getInstance().init(context);
        // One automatic reconnect 5000 ms after a drop, 20000 ms to give up on a connect attempt,
        // and 5000 ms for each read, write or notify operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);

        initScanRule();
    }

    /**
     * The same receiver is registered once for each of the two actions; onDestroy unregisters it
     * with a single call.
     */
    private void startDiscovery(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter1);
        Log.e("","startDiscovery: 注册广播");
    }

    /**
     * Handles classic-discovery results. Only named devices whose name starts with Scanname or
     * contains Scanname2 are wrapped as a BleDevice and added to the scan list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The null name check comes first because getName() is null for many unnamed
                // devices, and the prefix test would throw on it.
                if (device != null && device .getName()!=null && (device.getName().startsWith(BleConfig.Scanname) || device .getName().indexOf(BleConfig.Scanname2) != -1)) {
                    BleLog.i("onReceive: "+ device .getName()+":"+ device .getAddress()+"");
                    getInstance().AddScanDev(new BleDevice(device));
                }
            }
            else {
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.e("", "");
                }
            }
        }
    };

    @Override
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            BleLog.e("");
        }
    }

    @Override
    public void initScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(BleConfig.ScanserviceUuids)      // 只扫描指定的服务的设备
                .setDeviceName(true, BleConfig.Scannames)   // 只扫描指定广播名的设备
                .setDeviceMac(BleConfig.Scanmac)               // 只扫描指定mac的设备
                .setAutoConnect(BleConfig.ScanAutoConnect)      // 连接时的autoConnect参数
                .setScanTimeOut(BleConfig.ScanTimeout)              // 扫描超时时间
                .build();
        // The filter applies to later BleManager.scan calls only, not to classic discovery, which
        // is why AddScanDev filters names again.
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }


    /**
     * Start time of the last library scan. Zero means "no recent scan", so the next beginScan is
     * sure to start one; cancelScan and connect reset it to zero.
     */
    long lastlinkscantime=0;
    /**
     * Login state machine read by update and SendMes; in the code here it moves NO → PostLogin →
     * Loged → Open.
     */
    public Blestate nowstate = Blestate.NO;
    /**
     * True when more than ScanTimeout ms have passed since lastlinkscantime. With ScanTimeout
     * 10000 and a scan started 4000 ms ago it returns false, and no second library scan is
     * started.
     */
    public Boolean checkTimeOut(){
        if( (System.currentTimeMillis() -lastlinkscantime)>BleConfig.ScanTimeout)
            return true;
        return false;
    }
    @Override
    public void beginScan() {
        // The device list is emptied first, so each scan round lists only devices seen again.
        ScanDrive.getInstance().ResScanDeviceMap();
        if (BleManager.getInstance().getBluetoothAdapter() != null) {
            BleLog.i("");
            // Classic discovery is restarted on every call, even when the library scan below is
            // skipped by the timeout check.
            BleManager.getInstance().getBluetoothAdapter().startDiscovery();
        }
        else
            BleLog.e("");
        // This guard stops a second overlapping library scan; when a scan is still within its time
        // window, only classic discovery runs.
        if(checkTimeOut()) {
            lastlinkscantime = System.currentTimeMillis();
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    MiaoBleInterface.getInstance().beginScan();
                    LogUtils.i("");
                }

                @Override
                public void onLeScan(BleDevice bleDevice) {
                    super.onLeScan(bleDevice);
                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    // Unnamed results are dropped here because AddScanDev calls
                    // getName().startsWith and would throw on a null name.
                    String RetStr = bleDevice.getName();
                    if (RetStr != null && (RetStr.length()>0)) {
                        getInstance().AddScanDev(bleDevice);
                    }
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    MiaoBleInterface.getInstance().finishedScanning();
                    // Starts a new round only while nowstate is Scan and ScanContinuity is set.
                    // When the old scan's finished callback runs, more than ScanTimeout has
                    // passed, so the new call passes checkTimeOut.
                    if(nowstate==Blestate.Scan) {
                        if(BleConfig.ScanContinuity) {
                            //持续扫描时 重新开始
                            getInstance().beginScan();
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps only devices whose name starts with Scanname or contains Scanname2, keyed by name in
     * ScanDrive. The caller must pass a device whose name is not null.
     */
    public void AddScanDev(BleDevice bleDevice) {
        if (bleDevice.getName().startsWith(BleConfig.Scanname) ||
                bleDevice.getName().indexOf(BleConfig.Scanname2) != -1) {
            Log.w("",bleDevice.getName());
            ScanDrive.getInstance().addDevice(bleDevice,bleDevice.getName());
        }
    }



    /**
     * Stops both scan paths. Resetting lastlinkscantime lets the next beginScan start a library
     * scan at once.
     */
    @Override
    public void cancelScan() {
        if (BleManager.getInstance().getBluetoothAdapter() != null) {
            BleLog.i("");
            BleManager.getInstance().getBluetoothAdapter().cancelDiscovery();
        }
        BleManager.getInstance().cancelScan();
        lastlinkscantime = 0;
    }

    /**
     * Resetting lastlinkscantime means the beginScan calls that follow a failed connect or a
     * disconnect always start a fresh library scan.
     */
    @Override
    public void connect(BleDevice Device, BleGattCallback callback) {
        BleManager.getInstance().connect(Device, callback);
        lastlinkscantime = 0;
    }

    /**
     * Called from onConnectSuccess. It finds the service by its fixed UUID string, stores it with
     * the device in BleDrive, then opens notifications. opennotify reads the service and
     * characteristic back from BleDrive, so addResult must have run first.
     */
    @Override
    public void saveDerivedata(BleDevice Device) {
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(Device);
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                BleDrive.getInstance().addResult(service, Device);
                break;
            }
        }
        // If no service matched, BleDrive keeps whatever it held before, and opennotify reads from
        // it anyway.
        getInstance().opennotify(Device);
    }

    /**
     * Subscribes to the characteristic held in BleDrive. Success starts the login write, and every
     * later notification goes through update as a lowercase hex string.
     */
    @Override
    public void opennotify(BleDevice Device) {
        BleManager.getInstance().notify(Device
                , BleDrive.getInstance().getBluetoothGattService().getUuid().toString()
                , BleDrive.getInstance().getCharacteristic().getUuid().toString()
                , new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtils.i("notify success");
                        postLogin();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtils.i(exception.toString());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // HexUtil gives uppercase hex; it is lowered here, the same way login
                        // lowers the characteristic value before parsing it.
                        String Re = HexUtil.formatHexString(data);
                        Re = Re.toLowerCase();
                        //数据处理 统一在update 里面
                        update(Re);
                    }
                });
    }

    /**
     * Each notification moves the handshake on by one step, picked by nowstate; the data itself is
     * only used once the state is Open.
     */
    @Override
    public void update(String data) {
        switch (nowstate) {
            // A notification that comes before the postLogin write is confirmed still moves the
            // state to PostLogin, so the next one starts login.
            case NO:
                nowstate = Blestate.PostLogin;
                break;
            // login reads the challenge from the characteristic's cached value, not from data, so
            // the argument here is only a placeholder.
            case PostLogin:
                    login("");
                break;
            // This state is set by login's write callback. The next notification starts the
            // heartbeat, reports success, sends the open-recognition command and moves straight to
            // Open without waiting for that write.
            case Loged:
                        nowstate = Blestate.Loged;
                        BleServerOnLive.getInstance().StartServerHeart(MiaoBleInterface.Unity2Android.mible);
                        MiaoBleInterface.getInstance().onConnectSuccess();
                        openIdentification();
                        nowstate = Blestate.Open;
                break;
            // Only in Open is device data passed on; in every earlier state the notification
            // payload is ignored.
            case Open:
                SerialDataManager.getInstance().dataUpdate(data);
                    break;
        }
    }
    /**
     * Package-private setter used by the write callbacks to move the state machine after each
     * confirmed write.
     */
    void SetBleState(Blestate state)
    {
        nowstate = state;
    }

    @Override
    public void stopnotify() {

    }





    /**
     * First handshake write: after 200 ms on the main thread it sends the fixed login key. Success
     * sets PostLogin, so the device's reply notification triggers login.
     */
    @Override
    public void postLogin() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                BleManager.getInstance().write(
                        BleDrive.getInstance().getBleDevice(),
                        BleDrive.getInstance().getBluetoothGattService().getUuid().toString(),
                        BleDrive.getInstance().getCharacteristic().getUuid().toString(),
                        AES.getloginkey(),
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                LogUtils.i("post login："+justWrite);
                                SetBleState(Blestate.PostLogin);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                LogUtils.e("post login error："+exception);
                                // A failed handshake write drops the link; disconnect then
                                // restarts scanning.
                                getInstance().disconnect();
                            }
                        });
            }
        }, 200);
    }


    /**
     * Answers the device's challenge. The last notified value is parsed with UnEnPackage and a
     * slice of it is encrypted; any exception or write failure disconnects.
     */
    @Override
    public void login(String password) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // getValue() holds the payload of the most recent notification, which is the
                    // reply to the postLogin write.
                    String rnd_ = UnEnPackage.bytes2HexString(BleDrive.getInstance().getCharacteristic().getValue());
                    UnEnPackage.dealString(rnd_.toLowerCase());
                    // dealString may need more than one packet. If the text is not yet complete,
                    // only an error is logged and nothing is sent, so the handshake waits until
                    // the state next changes.
                    if (UnEnPackage.finished) {
                        // Takes the 16 hex characters from index 12 up to 28 of the assembled text
                        // as the challenge.
                        String rnd_code = UnEnPackage.currText.substring(12, 28);
                        // Sixteen '0' characters are appended, making a 32-character hex string
                        // before conversion and encryption.
                        byte[] bit = UnEnPackage.string2Byte(rnd_code + "0000000000000000");
                        byte[] en_bit = AES.encrypt(bit);
                        // Only the first 32 hex characters of the encrypted result are kept and
                        // wrapped by AESPas for sending.
                        String password_str = UnEnPackage.byte2String(en_bit).substring(0, 32);
                        BleManager.getInstance().write(
                                BleDrive.getInstance().getBleDevice(),
                                BleDrive.getInstance().getBluetoothGattService().getUuid().toString(),
                                BleDrive.getInstance().getCharacteristic().getUuid().toString(),
                                AES.AESPas(password_str),
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        SetBleState(Blestate.Loged);

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        LogUtils.e("login error：" + exception);
                                        getInstance().disconnect();
                                    }
                                });
                    } else {
                        LogUtils.e("");
                    }
                } catch (Exception ex) {
                    LogUtils.e("login：" + ex);
                    getInstance().disconnect();
                }
            }
        }, 200);
    }

    @Override
    public void LoginCallBack(boolean end) {

    }

    /**
     * Sends the open-recognition command after 200 ms. Unlike SendMes it does not check nowstate;
     * on a confirmed write it sets Open, and a failure is ignored.
     */
    @Override
    public void openIdentification() {
        //发送打开识别
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        BleDrive.getInstance().getBleDevice(),
                        BleDrive.getInstance().getBluetoothGattService().getUuid().toString(),
                        BleDrive.getInstance().getCharacteristic().getUuid().toString(),
                        AES.openIdentification(),
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                SetBleState(Blestate.Open);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
            }
        }, 200);
    }

    /**
     * Same pattern as openIdentification with the OPEN100 command; it writes whatever the current
     * state is.
     */
    @Override
    public void openIdentification100() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        BleDrive.getInstance().getBleDevice(),
                        BleDrive.getInstance().getBluetoothGattService().getUuid().toString(),
                        BleDrive.getInstance().getCharacteristic().getUuid().toString(),
                        AES.cmd(AES.OPEN100),
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                SetBleState(Blestate.Open);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
            }
        }, 200);
    }

    @Override
    public void openIdentification300() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        BleDrive.getInstance().getBleDevice(),
                        BleDrive.getInstance().getBluetoothGattService().getUuid().toString(),
                        BleDrive.getInstance().getCharacteristic().getUuid().toString(),
                        AES.cmd(AES.OPEN300),
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                SetBleState(Blestate.Open);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
            }
        }, 200);
    }

    /**
     * Unlike the 100 and 300 variants, this one goes through SendMes, so it is dropped unless the
     * state is already Open.
     */
    @Override
    public void openIdentification400() {
        SendMes(AES.cmd(AES.OPEN400));
    }
    /**
     * Shared sender for commands after login. It drops the data with an error log when not in
     * Open; otherwise it writes after 200 ms on the main thread, and both write outcomes are
     * ignored.
     */
    void SendMes(byte[] data)
    {
        if(nowstate!=Blestate.Open)
        {
            LogUtils.e("");
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().write(
                        BleDrive.getInstance().getBleDevice(),
                        BleDrive.getInstance().getBluetoothGattService().getUuid().toString(),
                        BleDrive.getInstance().getCharacteristic().getUuid().toString(),
                        data,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
            }
        }, 200);
    }
    @Override
    public void getBattery() {
        SendMes(AES.cmd(AES.BATTERY));
    }

    @Override
    public void getVersion() {
        SendMes(AES.cmd(AES.VERSION));
    }

    @Override
    public void closeIdentification() {
        SendMes(AES.cmd(AES.CLOSE));
    }

    /**
     * Connects to the scanned device with the given name. When the name is not in the scan list,
     * it reports scanning, restarts the scan and then reports a connect failure, all right away.
     */
    @Override
    public void connectPad(String name) {
        // Scanning is stopped before connecting, and cancelScan also clears lastlinkscantime for
        // the rescans that follow.
        getInstance().cancelScan();

        BleDevice scanDevice = ScanDrive.getInstance().GetScanDev(name);
        if (scanDevice != null) {
            NowConnectingName = name;
            NowConnectingMac = scanDevice.getMac();
            getInstance().connect(scanDevice, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    LogUtils.i("connecting");
                    MiaoBleInterface.getInstance().onStartConnect();
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    LogUtils.i("failed" + exception.toString());
                    // The failed device leaves the list, so a retry by the same name takes the
                    // not-found branch until a new scan finds it again.
                    ScanDrive.getInstance().removeDevice(bleDevice);
                    // The BLE library reports a connect timeout with code 100, which gets its own
                    // callback.
                    if (exception != null && exception.getCode() == 100)  // 连接超时
                        MiaoBleInterface.getInstance().onConnectFailTimeout();
                    else
                        MiaoBleInterface.getInstance().onConnectFail();
                    // After one second, a failed connect goes back to scanning.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getInstance().beginScan();
                        }
                    }, 1000);
                }

                @Override
                public void onConnectSuccess(BleDevice Device, BluetoothGatt gatt, int status) {
                    // Connecting alone is not enough: saveDerivedata opens notifications, and that
                    // starts the login handshake.
                    getInstance().saveDerivedata(Device);
                    LogUtils.i("connect success need login");

                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    MiaoBleInterface.getInstance().onDisConnected();
                    LogUtils.i("connect onDisConnected");
                    // The heartbeat is stopped and the scan list cleared, but nowstate is left
                    // unchanged here.
                    BleServerOnLive.getInstance().DisServerHeart();
                    ScanDrive.getInstance().clearScanDevice();
                }
            });
        } else {
            MiaoBleInterface.getInstance().onScanning();
            getInstance().beginScan();
            MiaoBleInterface.getInstance().onConnectFail();
            LogUtils.e("NULL");
        }
    }



    @Override
    public void disconnect() {
        // Does nothing unless the device in BleDrive is connected. Both error paths of the
        // handshake call this, so repeat calls after the link is gone have no effect.
        if (BleManager.getInstance().isConnected(BleDrive.getInstance().getBleDevice())) {
            try {
                BleManager.getInstance().clearCharacterCallback(BleDrive.getInstance().getBleDevice());
            }catch (Exception ex)
            {

            }
            BleManager.getInstance().disconnect(BleDrive.getInstance().getBleDevice());
            // BleDrive is cleared only after the library disconnect, because that call still needs
            // the device it holds.
            BleDrive.getInstance().clear();
            // Destroy, not DisServerHeart: DisServerHeart calls disconnect again while the link is still up (endless recursion)
            BleServerOnLive.getInstance().Destroy();
            // After 500 ms, scanning starts again so the pad can be found and reconnected.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getInstance().beginScan();
                }
            }, 500);
        }
    }

    /**
     * Full teardown. Each step has its own try block, so a failure in one (for example, a receiver
     * never registered) does not skip the ones after it.
     */
    @Override
    public void onDestroy() {
        BleLog.e("Destroy start");
        try {
            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Exception ex) {

        }
        try {
            BleManager.getInstance().clearCharacterCallback(BleDrive.getInstance().getBleDevice());
        } catch (Exception ex) {

        }
        try {
            BleManager.getInstance().disconnect(BleDrive.getInstance().getBleDevice());
        } catch (Exception ex) {

        }
        try {
            BleManager.getInstance().destroy();
        } catch (Exception ex) {

        }
        try {
            BleServerOnLive.getInstance().DisServerHeart();
        } catch (Exception ex) {

        }
        BleLog.e("Destroy end");
    }

    /**
     * States for the handshake in update; Scan is also read by onScanFinished to decide whether
     * scanning continues.
     */
    public enum Blestate{
        NO, Scan, PostLogin, Login, Loged,
        connect, Open,
    }
}
