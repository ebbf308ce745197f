/*
 * Checks ScanDrive's list rules: one entry per name, removal by MAC, and expiry of one stale entry
 * per sweep.
 */
package com.rennovex.hardwareai.hardware.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;

import com.clj.fastble.data.BleDevice;
import com.rennovex.hardwareai.BleTestBase;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

public class ScanDriveTest extends BleTestBase {
    @Test
    @SuppressWarnings("unchecked")
    public void oneEntryANameRemovalByMacOneExpiredEntryPerSweep() throws Exception {
        ScanDrive drive = ScanDrive.getInstance();
        drive.AddScanDev(null, "Xiao_A", "00:00:00:00:00:01");
        // A second MAC under a known name is refused, and the first MAC is kept.
        assertFalse(drive.AddScanDev(null, "Xiao_A", "00:00:00:00:00:02"));
        assertEquals("00:00:00:00:00:01", drive.GetMac("Xiao_A"));
        drive.AddScanDev(null, "Xiao_B", "00:00:00:00:00:03");
        drive.AddScanDev(null, "Xiao_C", "00:00:00:00:00:04");
        drive.removeDevice(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:03")));
        // Removal matched on the MAC, and a name that is gone gives an empty MAC.
        assertEquals("", drive.GetMac("Xiao_B"));

        // The map is private, so reflection reaches it to age every entry by more than
        // BleConfig.ScanTimeout.
        Field map = ScanDrive.class.getDeclaredField("Scanmap");
        map.setAccessible(true);
        for (ScanDeviceItem item : ((Map<String, ScanDeviceItem>) map.get(drive)).values()) {
            item.lastCommunicationTime -= BleConfig.ScanTimeout + 1;
        }
        // Two entries remain (Xiao_A and Xiao_C), both expired; each sweep removes one, so one is
        // left, then none.
        drive.ResScanDeviceMap();
        assertEquals(1, drive.ScanedDevs().split("\\|").length);
        drive.ResScanDeviceMap();
        assertEquals("", drive.ScanedDevs());
    }
}
