// Replacement for FastBle (com.clj.fastble), which Maven Central does not serve.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Every sighting, repeated ones included. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** The first sighting of each device. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
