/*
 * Talks to the pad through a USB serial dongle, answering the same calls as the Bluetooth manager.
 * onInit hooks SerialDataManager to this single instance and opens the dongle: it claims the
 * interface, enables the UART at 115200 baud and starts a thread that reads frames and passes them
 * to SerialDataManager.DealRecv. Outgoing calls build frames with AES.cmd and write them by bulk
 * transfer, with the dongle's own scan and connect commands beside the pad's. currentState and
 * canOpenIndenty are shared with SerialDataManager, and onDestroy closes the device and resets
 * both.
 */
package com.rennovex.hardwareai.hardware.manager;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.BleLog;
import com.rennovex.hardwareai.hardware.base.BleServerOnLive;
import com.rennovex.hardwareai.hardware.base.IBaseActivity;
import com.rennovex.hardwareai.hardware.base.ible.IBle;
import com.rennovex.hardwareai.hardware.data.BleConfig;
import com.rennovex.hardwareai.hardware.data.ScanDrive;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.AES;
import com.rennovex.hardwareai.hardware.tools.LogUtils;
import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;

import java.nio.ByteBuffer;

/**
 * The pad through a CP2102 USB dongle, for phones without BLE. Frames read from the dongle go to
 * SerialDataManager.DealRecv, which drives the logon through currentState.
 */
public class RennovexUsebManager implements IBle {

    // The dongle's own command bytes are not in the source: this project picked them (payload 00,
    // command, argument; connect carries the pad's MAC as the dongle reported it).
    public static final String SCAN = "00c000";
    public static final String STOPSCAN = "00c100";
    public static final String CONNECT = "00c2";
    public static final String DISCONNECT = "00c300";

    // CP210x vendor requests: enable the UART, set the baud rate.
    private static final int CP210X_REQTYPE_HOST_TO_DEVICE = 0x41;
    private static final int CP210X_IFC_ENABLE = 0x00;
    private static final int CP210X_SET_BAUDRATE = 0x1E;
    /**
     * Sent little-endian below: 115200 is 0x0001C200, so the four bytes are 00 C2 01 00.
     */
    private static final int BAUD_RATE = 115200;

    public enum UsbState {
        Disconnected, Connecting, LoginBack, Connected
    }

    /**
     * Set to Connecting by connectPad and back to Disconnected by ClearState; SerialDataManager
     * sets the other states as the logon proceeds.
     */
    public UsbState currentState = UsbState.Disconnected;
    public boolean canOpenIndenty = false;

    private static class UsbInterfaceHolder {
        /**
         * Created once, on the first getInstance call, when the holder class is initialized.
         */
        private static final RennovexUsebManager sUsbManager = new RennovexUsebManager();
    }

    public static RennovexUsebManager getInstance() {
        return UsbInterfaceHolder.sUsbManager;
    }

    private Context context;
    IBaseActivity basemainactivity;
    /**
     * Written by openDevice and cleared by onDestroy. send copies it into a local first, so it
     * cannot turn null between the check and the write.
     */
    UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest request;

    @Override
    public void onInit(Application context, IBaseActivity basemainactivity) {
        this.context = context;
        this.basemainactivity = basemainactivity;
        // The handler is set first, so the reader thread started inside openDevice finds
        // SerialDataManager ready.
        SerialDataManager.getInstance().OnInit(this);
        openDevice();
    }

    private void openDevice() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Only the first device with the configured product name is used.
            if (!BleConfig.UsbConfig.productName.equals(device.getProductName())) {
                continue;
            }
            // Without permission this returns at once, without trying any other matching device;
            // Permission.GetUSBPermiss asks for that permission.
            if (!usbManager.hasPermission(device)) {
                LogUtils.e("usb no permission");
                return;
            }
            UsbDeviceConnection conn = usbManager.openDevice(device);
            // Interface 0 is claimed with force set, which detaches a kernel driver holding it.
            usbInterface = device.getInterface(0);
            conn.claimInterface(usbInterface, true);
            UsbEndpoint endpointIn = null;
            // Keeps only bulk endpoints: the last IN one for reading and the last OUT one for
            // writing.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = endpoint;
                else endpointOut = endpoint;
            }
            // Enables the UART with value 1, then sets the baud rate; each request times out after
            // 1000 ms.
            conn.controlTransfer(CP210X_REQTYPE_HOST_TO_DEVICE, CP210X_IFC_ENABLE, 1, 0, null, 0, 1000);
            byte[] baud = {(byte) BAUD_RATE, (byte) (BAUD_RATE >> 8), (byte) (BAUD_RATE >> 16), (byte) (BAUD_RATE >> 24)};
            conn.controlTransfer(CP210X_REQTYPE_HOST_TO_DEVICE, CP210X_SET_BAUDRATE, 0, 0, baud, 4, 1000);
            // This single request is bound to the IN endpoint and reused for every read.
            request = new UsbRequest();
            request.initialize(conn, endpointIn);
            connection = conn;
            startRead(conn, request);
            LogUtils.i("usb opened " + device.getDeviceName());
            return;
        }
        LogUtils.e("usb no " + BleConfig.UsbConfig.productName);
    }

    /**
     * Reads each frame's header (aa 00 length), then the rest, and hands both reads on.
     */
    private void startRead(final UsbDeviceConnection conn, final UsbRequest req) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] header;
                while ((header = read(conn, req, 3)) != null) {
                    SerialDataManager.getInstance().DealRecv(header);
                    // header[2] is the payload length, and the 2 extra bytes are the BCC and the
                    // closing 55, so aa 00 03 makes this read 5 bytes; & 0xFF keeps lengths above
                    // 127 positive.
                    byte[] rest = read(conn, req, (header[2] & 0xFF) + 2);
                    if (rest == null) break;
                    SerialDataManager.getInstance().DealRecv(rest);
                }
                LogUtils.i("usb read end");
            }
        }).start();
    }

    /**
     * Queues one buffer of exactly length bytes and waits for a request to finish. Returns null if
     * queuing fails or a different request completes, which ends the reader loop.
     */
    private static byte[] read(UsbDeviceConnection conn, UsbRequest req, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        if (!req.queue(buffer) || conn.requestWait() != req) {
            return null;
        }
        return buffer.array();
    }

    void send(byte[] frame) {
        UsbDeviceConnection conn = connection;
        // A failure is only logged: nothing retries it and the caller gets no result. bulkTransfer
        // waits up to 1000 ms and returns a negative count on failure.
        if (conn == null || conn.bulkTransfer(endpointOut, frame, frame.length, 1000) < 0) {
            LogUtils.e("usb send error");
        }
    }

    public void ClearState() {
        currentState = UsbState.Disconnected;
        canOpenIndenty = false;
    }

    /**
     * Records a pad the dongle reported, so connectPad can later look up its MAC by name.
     */
    public void SetUsbDev(String name, String mac) {
        ScanDrive.getInstance().addDevice(name, mac);
    }

    @Override
    public void checkPermission() {
    }

    @Override
    public void initScanRule() {
    }

    @Override
    public void beginScan() {
        // Unity hears that the scan began before the dongle is told to scan.
        MiaoBleInterface.getInstance().beginScan();
        send(AES.cmd(SCAN));
    }

    @Override
    public void cancelScan() {
        send(AES.cmd(STOPSCAN));
        MiaoBleInterface.getInstance().finishedScanning();
    }

    @Override
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
    }

    @Override
    public void connectPad(String name) {
        // Stops the scan first, which also tells Unity that scanning finished.
        cancelScan();
        String mac = ScanDrive.getInstance().GetMac(name);
        // ScanDrive gives an empty MAC for a name it does not know; Unity then hears that the
        // connect failed, and currentState is left as it was.
        if (mac.length() == 0) {
            MiaoBleInterface.getInstance().onConnectFail();
            return;
        }
        currentState = UsbState.Connecting;
        MiaoBleInterface.getInstance().onStartConnect();
        // With MAC 00a0b1c2d3e4f5 the payload is 00 c2 followed by those 7 bytes, 9 bytes in all.
        send(AES.cmd(CONNECT + mac));
    }

    @Override
    public void disconnect() {
        send(AES.cmd(DISCONNECT));
    }

    @Override
    public void postLogin() {
        send(AES.getloginkey());
    }

    @Override
    public void login(String password) {
        send(AES.AESPas(password));
    }

    @Override
    public void LoginCallBack(boolean finish) {
        if (finish) {
            // The heartbeat starts only after a finished logon; onDestroy stops it.
            BleServerOnLive.getInstance().StartServerHeart(this);
        }
    }

    @Override
    public void openIdentification() {
        send(AES.openIdentification());
    }

    @Override
    public void openIdentification100() {
        send(AES.cmd(AES.OPEN100));
    }

    @Override
    public void openIdentification300() {
        send(AES.cmd(AES.OPEN300));
    }

    @Override
    public void openIdentification400() {
        send(AES.cmd(AES.OPEN400));
    }

    @Override
    public void closeIdentification() {
        send(AES.cmd(AES.CLOSE));
    }

    @Override
    public void getBattery() {
        send(AES.cmd(AES.BATTERY));
    }

    @Override
    public void getVersion() {
        send(AES.cmd(AES.VERSION));
    }

    @Override
    public void update(String data) {
    }

    @Override
    public void opennotify(BleDevice bleDevice) {
    }

    @Override
    public void stopnotify() {
    }

    @Override
    public void saveDerivedata(BleDevice bleDevice) {
    }

    @Override
    public void onDestroy() {
        BleLog.e("usb Destroy");
        BleServerOnLive.getInstance().DisServerHeart();
        UsbDeviceConnection conn = connection;
        // Cleared before closing, so any send from here on logs an error instead of writing to the
        // connection being closed.
        connection = null;
        if (conn != null) {
            request.close();
            conn.releaseInterface(usbInterface);
            conn.close();
        }
        ClearState();
    }
}
