// Replacement for FastBle (com.clj.fastble), which Maven Central does not serve. Written from this
// project's calls, over android.bluetooth: LE scan under a rule and a time-out, connect with a
// time-out and retries, service discovery, notification and writes in packets of 20 bytes. Every
// callback runs on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 20;

    private static class Holder {
        private static final BleManager sBleManager = new BleManager();
    }

    public static BleManager getInstance() {
        return Holder.sBleManager;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    public void init(Application app) {
        context = app;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        // The count and interval are stored as given in this stub, while FastBle caps the retry
        // count at 10 and turns a negative interval into 0.
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    // ---- scan

    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanCallback == null || !scanRule.matches(device.getName(), device.getAddress())) {
                        return;
                    }
                    BleDevice bleDevice = new BleDevice(device);
                    scanCallback.onLeScan(bleDevice);
                    for (BleDevice seen : scanResults) {
                        if (seen.getMac().equals(bleDevice.getMac())) return;
                    }
                    scanResults.add(bleDevice);
                    scanCallback.onScanning(bleDevice);
                }
            });
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public void scan(BleScanCallback callback) {
        // If another scan is running, this stub ends it first, so its callback gets
        // onScanFinished, and then starts the new scan. FastBle instead leaves the running scan
        // alone and answers the new callback with onScanStarted(false).
        cancelScan();
        scanResults.clear();
        boolean started = adapter != null && adapter.startLeScan(scanRule.getServiceUuids(), leScanCallback);
        if (started) {
            scanCallback = callback;
            // The stop is scheduled whatever the time-out is, so a scan time-out of 0 or less ends
            // the scan at once in this stub. FastBle schedules the stop only for a positive
            // time-out and otherwise scans until cancelScan.
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
        callback.onScanStarted(started);
    }

    /** Ends a running scan; its callback gets onScanFinished with what it saw. */
    public void cancelScan() {
        BleScanCallback callback = scanCallback;
        if (callback == null) return;
        scanCallback = null;
        handler.removeCallbacks(scanTimeout);
        adapter.stopLeScan(leScanCallback);
        callback.onScanFinished(new ArrayList<>(scanResults));
    }

    // ---- connection

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) old.close();
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        connection.open();
        return connection.gatt;
    }

    private Connection connected(BleDevice bleDevice) {
        Connection c = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return c != null && c.connected ? c : null;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection c = connected(bleDevice);
        return c == null ? null : c.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        // This stub returns true only after services are discovered on a connection it opened
        // itself. FastBle instead asks the system BluetoothManager for the device's GATT
        // connection state.
        return connected(bleDevice) != null;
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection c = connected(bleDevice);
        BluetoothGattCharacteristic ch = c == null ? null : c.characteristic(serviceUuid, characteristicUuid);
        if (ch == null || !c.gatt.setCharacteristicNotification(ch, true)) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "notify not possible"));
            return;
        }
        c.notifyCallback = callback;
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        // When the characteristic has no client configuration descriptor, this stub reports the
        // notification as enabled. FastBle calls onNotifyFailure in that case.
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        c.notifyPending = true;
        if (!c.gatt.writeDescriptor(descriptor)) {
            c.notifyPending = false;
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor write failed"));
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Connection c = connected(bleDevice);
        BluetoothGattCharacteristic ch = c == null ? null : c.characteristic(serviceUuid, characteristicUuid);
        if (ch == null || data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "write not possible"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += PACKET) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET)));
        }
        c.startWrite(ch, packets, callback);
    }

    public void clearCharacterCallback(BleDevice bleDevice) {
        Connection c = connections.get(bleDevice.getMac());
        if (c != null) {
            c.notifyCallback = null;
            c.writeCallback = null;
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Connection c = connected(bleDevice);
        if (c != null) {
            c.active = true;
            c.gatt.disconnect();
        }
    }

    public void destroy() {
        cancelScan();
        for (Connection c : new ArrayList<>(connections.values())) {
            c.active = true;
            c.close();
        }
        connections.clear();
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        int retries;
        BleNotifyCallback notifyCallback;
        boolean notifyPending;
        BleWriteCallback writeCallback;
        BluetoothGattCharacteristic writeCharacteristic;
        List<byte[]> packets;
        int packet;

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect time out"));
            }
        };

        final Runnable writeTimeout = new Runnable() {
            @Override
            public void run() {
                BleWriteCallback cb = writeCallback;
                writeCallback = null;
                if (cb != null) cb.onWriteFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "write time out"));
            }
        };

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void open() {
            handler.postDelayed(timeout, connectOverTime);
            gatt = bleDevice.getDevice().connectGatt(context, scanRule.isAutoConnect(), this);
        }

        void close() {
            handler.removeCallbacks(timeout);
            handler.removeCallbacks(writeTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        /** A connection that does not come up is tried again reConnectCount times, then fails. */
        void fail(BleException exception) {
            close();
            if (connections.get(bleDevice.getMac()) != this) return;
            if (retries < reConnectCount) {
                retries++;
                BleLog.i("reconnect " + retries + ": " + exception);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connections.get(bleDevice.getMac()) == Connection.this) open();
                    }
                }, reConnectInterval);
            } else {
                connections.remove(bleDevice.getMac());
                callback.onConnectFail(bleDevice, exception);
            }
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void startWrite(BluetoothGattCharacteristic ch, List<byte[]> packets, BleWriteCallback cb) {
            writeCharacteristic = ch;
            this.packets = packets;
            packet = 0;
            writeCallback = cb;
            writeNext();
        }

        void writeNext() {
            handler.removeCallbacks(writeTimeout);
            handler.postDelayed(writeTimeout, operateTimeout);
            writeCharacteristic.setValue(packets.get(packet));
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                handler.removeCallbacks(writeTimeout);
                BleWriteCallback cb = writeCallback;
                writeCallback = null;
                if (cb != null) cb.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write failed"));
            }
        }

        void post(Runnable r) {
            handler.post(r);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) return;
                    if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                        if (!gatt.discoverServices()) {
                            fail(new BleException(BleException.ERROR_CODE_GATT, "discover services failed"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (connected) {
                            connected = false;
                            close();
                            if (connections.get(bleDevice.getMac()) == Connection.this) {
                                connections.remove(bleDevice.getMac());
                            }
                            callback.onDisConnected(active, bleDevice, g, status);
                        } else {
                            fail(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt || connected) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        handler.removeCallbacks(timeout);
                        connected = true;
                        callback.onConnectSuccess(bleDevice, g, status);
                    } else {
                        fail(new BleException(BleException.ERROR_CODE_GATT, "discover status " + status));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback cb = notifyCallback;
                    if (!notifyPending || cb == null) return;
                    notifyPending = false;
                    if (status == BluetoothGatt.GATT_SUCCESS) cb.onNotifySuccess();
                    else cb.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    BleWriteCallback cb = writeCallback;
                    if (cb == null) return;
                    handler.removeCallbacks(writeTimeout);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        writeCallback = null;
                        cb.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write status " + status));
                        return;
                    }
                    byte[] justWrite = packets.get(packet);
                    packet++;
                    if (packet < packets.size()) writeNext();
                    else writeCallback = null;
                    cb.onWriteSuccess(packet, packets.size(), justWrite);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            final byte[] value = ch.getValue() == null ? null : ch.getValue().clone();
            post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback cb = notifyCallback;
                    if (cb != null && value != null) cb.onCharacteristicChanged(value);
                }
            });
        }
    }
}
