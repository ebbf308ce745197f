// Stand-in for the pad, a device (not rebuilt here): a plain object over Robolectric's Bluetooth
// shadows. It shows itself to LE scans, serves service ffe0 with characteristic ffe1, joins the
// 20-byte packets the phone writes into frames (aa 00 LL payload BCC 55) and answers each command
// with notifications of at most 20 bytes, on the main looper, after the write callbacks.
package com.rennovex.hardwareai.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.rennovex.hardwareai.hardware.data.miaokidsaes.AES;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.UnEnPackage;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PadStandIn {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final String key;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<String> blocks = new ArrayList<String>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private String challenge = "";
    private String battery = "03";
    private boolean identifying;
    private boolean silent;

    /** E.g. "Xiao_Pad01", "A0:B1:C2:D3:E4:F5" and the pad's own 16-character AES key. */
    public PadStandIn(String name, String mac, String key) {
        this.mac = mac;
        this.key = key;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /** Shows the pad to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Puts blocks on the pad, each "epc (16 hex)-tid (8 hex)"; reported while identification is on. */
    public void putBlocks(String... epcTid) {
        blocks.addAll(Arrays.asList(epcTid));
        if (identifying) sendBlocks();
    }

    /** Battery level 1 to 3, as the battery answer reports it. */
    public void setBattery(int level) {
        battery = String.format("%02x", level);
    }

    /** A silent pad answers nothing. */
    public void silence(boolean silent) {
        this.silent = silent;
    }

    /** The pad drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        received.reset();
        identifying = false;
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback to = app;
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                to.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                to.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                to.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                to.onCharacteristicChanged(g, ch);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                to.onCharacteristicWrite(g, ch, status);
                receive(ch.getValue());
            }
        });
        shadowOf(gatt).notifyConnection(mac);
    }

    /** Joins written packets; a frame is whole at LL + 5 bytes. */
    private void receive(byte[] packet) {
        received.write(packet, 0, packet.length);
        byte[] b = received.toByteArray();
        if (b.length < 3 || b.length < (b[2] & 0xff) + 5) return;
        received.reset();
        answer(UnEnPackage.bytes2HexString(b).toLowerCase().substring(6, 6 + 2 * (b[2] & 0xff)));
    }

    private void answer(String payload) {
        if (silent) return;
        if (payload.equals(AES.GETLOGINKEY)) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            challenge = UnEnPackage.bytes2HexString(random).toLowerCase();
            send(AES.GETLOGINKEY + challenge);
        } else if (payload.startsWith(AES.LOGIN)) {
            send(payload.substring(AES.LOGIN.length()).equals(expectedAnswer()) ? "000000" : "000100");
        } else if (payload.startsWith(AES.OPEN.substring(0, 4))) {
            identifying = true;
            sendBlocks();
        } else if (payload.equals(AES.CLOSE)) {
            identifying = false;
        } else if (payload.equals(AES.BATTERY)) {
            send("000000" + battery);
        } else if (payload.equals(AES.VERSION)) {
            send(AES.VERSION + "0102030405060708" + mac.replace(":", "").toLowerCase());
        }
    }

    /** The first 16 bytes of AES/ECB, under the pad's key, of the challenge and 8 zero bytes. */
    private String expectedAnswer() {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            byte[] answer = cipher.doFinal(AES.parseHexStr2Byte(challenge + "0000000000000000"));
            return UnEnPackage.bytes2HexString(answer).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tag frame: count (decimal digits), per block 8 bytes EPC, 4 TID, 4 zero (the 32-char width). */
    private void sendBlocks() {
        if (blocks.isEmpty()) return;
        StringBuilder payload = new StringBuilder(String.format("00b600%02d", blocks.size()));
        for (String block : blocks) {
            payload.append(block.replace("-", "").toLowerCase()).append("00000000");
        }
        send(payload.toString());
    }

    /** Notifies the frame in 20-byte chunks on the main looper while the link is up. */
    private void send(String payload) {
        final byte[] frame = AES.cmd(payload);
        final BluetoothGatt to = gatt;
        final BluetoothGattCallback callback = app;
        final BluetoothGattCharacteristic ch = characteristic;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shadowOf(to).isConnected()) return;
                for (int i = 0; i < frame.length; i += 20) {
                    ch.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                    callback.onCharacteristicChanged(to, ch);
                }
            }
        });
    }
}
