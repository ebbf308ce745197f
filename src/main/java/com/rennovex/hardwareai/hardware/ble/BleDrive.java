/*
 * Keeps, in one shared instance, the GATT services recorded for a BLE device and the
 * characteristics in them that match one fixed 0000ffe1 UUID. addResult appends each service,
 * makes it the current service, and rebuilds the characteristic list from that service alone.
 * Getters return items by index, or null when the index is past the end. clear empties both lists
 * but keeps the current service, characteristic and device.
 */
package com.rennovex.hardwareai.hardware.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.clj.fastble.data.BleDevice;
import com.rennovex.hardwareai.hardware.tools.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDrive {

    private List<BluetoothGattService> bluetoothGattServices = new ArrayList<>();
    /**
     * Holds only the matches from the most recently added service.
     */
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

    private BleDevice bledevice;

    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;

    public static BleDrive getInstance() {
        return BleDriveHolder.sBleDrive;
    }

    public void addResult(BluetoothGattService service, BleDevice bledevice){
        LogUtils.i("UUID：获取server成功！");
        this.bledevice = bledevice;

        // Services accumulate until clear is called, so getCount counts every addResult call,
        // including duplicates.
        bluetoothGattServices.add(service);
        setBluetoothGattService(service);
        //遍历全部特性
        characteristics.clear();
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if(characteristic.getUuid().equals(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))){
                characteristics.add(characteristic);
                // When several characteristics match, the last one becomes current.
                setCharacteristic(characteristic);
            }
        }
    }

    public void clear(){
        characteristics.clear();
        bluetoothGattServices.clear();
    }

    public int getCount() {
        return bluetoothGattServices.size();
    }

    public BleDevice getBleDevice(){
        return bledevice;
    }

    public BluetoothGattService getItem(int position) {
        // Only the upper bound is checked, so a negative position reaches List.get and throws
        // IndexOutOfBoundsException.
        return position >= bluetoothGattServices.size() ? null : bluetoothGattServices.get(position);
    }

    public BluetoothGattCharacteristic getItemCharacteristic(int position) {
        return position >= characteristics.size() ? null : characteristics.get(position);
    }

    public BluetoothGattService getBluetoothGattService() {
        return bluetoothGattService;
    }

    public void setBluetoothGattService(BluetoothGattService bluetoothGattService) {
        this.bluetoothGattService = bluetoothGattService;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, once and
     * thread-safely, without locking.
     */
    private static class BleDriveHolder {
        private static final BleDrive sBleDrive = new BleDrive();
    }
}
