/*
 * Keeps the devices seen while scanning in a map keyed by name, and calls MiaoBleInterface
 * onScanning when the map changes. addDevice inserts a new entry or refreshes an existing one, and
 * in both cases passes the name to Unity2Android.connectPad. removeDevice drops the entry whose
 * MAC matches, and ResScanDeviceMap ages out expired entries. ScanedDevs joins the names into one
 * string.
 */
package com.rennovex.hardwareai.hardware.data;

import android.util.Log;

import com.clj.fastble.data.BleDevice;
import com.rennovex.hardwareai.hardware.tools.LogUtils;
import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScanDrive {
    private HashMap<String, ScanDeviceItem> Scanmap  = new HashMap<String,ScanDeviceItem>();

    public static ScanDrive getInstance() {
        return ScanDrive.ScanDriveHolder.S_SCAN_DRIVE;
    }

    public void addDevice(BleDevice bleDevice, String devName) {
        // onScanning fires only for a new name; a repeated name just refreshes its seen time.
        // connectPad runs in both cases.
        if(AddScanDev(bleDevice, devName , bleDevice.getMac())){
            MiaoBleInterface.getInstance().onScanning();
        }

        MiaoBleInterface.Unity2Android.connectPad(devName);
    }

    public void addDevice(String devName, String mac) {
        if(AddScanDev(null, devName , mac)){
            MiaoBleInterface.getInstance().onScanning();
        }

        MiaoBleInterface.Unity2Android.connectPad(devName);
    }

    public BleDevice GetScanDev(String name) {
        // Returns null for unknown names and for entries added through the name/MAC overload,
        // which store no BleDevice.
        return Scanmap.containsKey(name) ? Scanmap.get(name).mBleDevice : null;
    }

    public boolean AddScanDev(BleDevice bc, String devName , String mac){

        // The map is keyed by devName, but an entry built from a BleDevice stores bc.getName() as
        // its name, which can differ from the key.
        if(Scanmap.containsKey(devName)){
            Scanmap.get(devName).ResScanTime();

            LogUtils.e("已经存在"+devName);
            return  false;
        }else {
            if(bc==null){
                Scanmap.put(devName,new ScanDeviceItem(devName,mac));
            }
            else {
                Scanmap.put(devName,new ScanDeviceItem(bc.getName(),bc.getMac(),bc));
            }
            return true;
        }
    }

    public String GetMac(String name) {
        String mMac;
        if(Scanmap.containsKey(name)){
            mMac = Scanmap.get(name).mMac;
        }else {
            Log.e("ScanDev","NUll");
            mMac = "";
        }
        return mMac;
    }

    public void removeDevice(BleDevice bleDevice) {
        boolean equal = false;
        // 遍历 HashMap
        Iterator<Map.Entry<String, ScanDeviceItem>> it = Scanmap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ScanDeviceItem> item = it.next();
            if(item.getValue().mMac.equals(bleDevice.getMac()))
            {
                LogUtils.i("移除。。"+item.getKey());
                equal = true;
                it.remove();   // 使用iterator删除当前元素
                // Stops at the first match, so only one entry is removed per call even if two
                // names share a MAC.
                break ;
            }
        }

        if(equal){
            MiaoBleInterface.getInstance().onScanning();
        }
    }


    public void ResScanDeviceMap(){
        // 遍历 HashMap
        Iterator<Map.Entry<String, ScanDeviceItem>> it = Scanmap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ScanDeviceItem> item = it.next();
            if(item.getValue().checkTimeOut())
            {
                LogUtils.i("移除。。"+item.getKey());
                it.remove();   // 使用iterator删除当前元素
                // Removes at most one expired entry per call, so three stale entries take three
                // calls to clear. onScanning fires after every call, even when nothing was
                // removed.
                break ;
            }
        }
        MiaoBleInterface.getInstance().onScanning();
    }

    public String ScanedDevs(){
        String temp ="";

        // HashMap order is unspecified and each name is followed by "|". Devices A and B give
        // "A|B|" or "B|A|", and an empty map gives "".
        for (String key: Scanmap.keySet()){
            temp+=key+"|";
        }

        return temp;
    }

    public void clearScanDevice(){
        // Sends no onScanning notification, unlike the other removal paths.
        Scanmap.clear();
    }

    private static class ScanDriveHolder {
        private static final ScanDrive S_SCAN_DRIVE = new ScanDrive();
    }
}
