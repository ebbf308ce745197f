/*
 * Before each test it enables the adapter and LE, clears the static Unity message list and
 * ScanDrive, which would otherwise carry over from earlier tests, makes a PadStandIn named
 * Xiao_Pad01, and inits the bridge on a started activity. Subclasses drive the bridge through
 * main, move the main looper's clock with idle, and check results with got.
 */
package com.rennovex.hardwareai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.rennovex.hardwareai.hardware.base.BleServerOnLive;
import com.rennovex.hardwareai.hardware.data.ScanDrive;
import com.rennovex.hardwareai.standin.PadStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Bluetooth on with LE, the bridge inited as Unity does it, a pad in range; all stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestBase {
    protected static final String MAC = "A0:B1:C2:D3:E4:F5";
    protected final MainActivity main = new MainActivity();
    protected PadStandIn pad;

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        ScanDrive.getInstance().clearScanDevice();
        pad = new PadStandIn("Xiao_Pad01", MAC, "PLACEHOLDER_KEY2");
        main.onInit(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void stop() {
        // stopScan also ends MiaoBleManager's 10 s guard, so the next test's StartScanBLE scans.
        main.stopScan();
        main.Clear();
        BleServerOnLive.getInstance().DisServerHeart();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scan, the pad is seen, the code connects and logs on. */
    protected void logOn() {
        main.StartScanBLE();
        pad.advertise();
        // One second of looper time covers scan, connect and logon, which MiaoBleManagerTest's
        // ble_connected check relies on.
        idle(1000);
    }

    protected static boolean got(String call) {
        synchronized (UnityPlayer.messages) {
            // Exact match: got("okidPadCmd(stopscan)") needs the message
            // GameMain.okidPadCmd(stopscan) itself, not just a message that contains it.
            return UnityPlayer.messages.contains("GameMain." + call);
        }
    }
}
