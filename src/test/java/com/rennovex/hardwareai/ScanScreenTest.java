/*
 * Checks the scan screen and the bridge's receiver cleanup without turning Bluetooth on. The first
 * test follows a scan from the screen's button to a device button that starts a connect through
 * RennovexUsebManager; the second counts the receivers the bridge registers. tearDown clears the
 * bridge, ScanDrive and Unity's messages, which are static and would otherwise reach later tests.
 */
package com.rennovex.hardwareai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rennovex.hardwareai.hardware.data.ScanDrive;
import com.rennovex.hardwareai.hardware.manager.RennovexUsebManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private final MainActivity bridge = new MainActivity();

    @After
    public void tearDown() {
        bridge.Clear();
        ScanDrive.getInstance().clearScanDevice();
        UnityPlayer.messages.clear();
    }

    @Test
    public void scanButtonAndDeviceButtonsConnect() {
        ActivityController<MainActivitybake> controller = Robolectric.buildActivity(MainActivitybake.class).create();
        MainActivitybake screen = controller.get();
        // This message is sent during onCreate, before onInit has run.
        assertTrue(UnityPlayer.messages.contains("Main Camera.GetMess(sfa)"));
        bridge.onInit(screen);
        controller.start().resume();
        LinearLayout sc = screen.findViewById(R.id.sc);

        // A stale entry and a stray button show that pressing scan empties both the device list
        // and the layout.
        ScanDrive.getInstance().AddScanDev(null, "Xiao_Old", "00010203040506");
        sc.addView(new Button(screen));
        screen.findViewById(R.id.scan).performClick();
        assertEquals(0, sc.getChildCount());
        assertEquals("", ScanDrive.getInstance().ScanedDevs());
        assertTrue(UnityPlayer.messages.contains("GameMain.okidPadCmd(ble_canscan)"));

        // The trailing | gives no empty name: two names make two buttons, in list order, once the
        // looper has run the posted UI work.
        screen.GetCallback("configTagSan", "Xiao_A|Xiao_B|");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sc.getChildCount());
        assertEquals("Xiao_B", ((Button) sc.getChildAt(1)).getText().toString());

        // The button connects only if ScanDrive knows a MAC for its name; with one, connectPad
        // sets Connecting and Unity hears ble_connecting.
        ScanDrive.getInstance().AddScanDev(null, "Xiao_A", "00a0b1c2d3e4f5");
        sc.getChildAt(0).performClick();
        assertEquals(RennovexUsebManager.UsbState.Connecting, RennovexUsebManager.getInstance().currentState);
        assertTrue(UnityPlayer.messages.contains("GameMain.okidPadCmd(ble_connecting)"));
    }

    @Test
    public void clearUnregistersReceiverOnce() {
        Application app = RuntimeEnvironment.getApplication();
        bridge.onInit(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // onInit registers two receivers whose classes are nested in MainActivity.
        assertEquals(2, receiversFor(app));
        bridge.Clear();
        // The second Clear must not throw, even though nothing is left to unregister.
        bridge.Clear();
        assertEquals(0, receiversFor(app));
    }

    private static int receiversFor(Application app) {
        int n = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Counts receivers by class name, since nested and anonymous classes of MainActivity
            // have names that start with its name followed by $.
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith(MainActivity.class.getName() + "$")) n++;
        }
        return n;
    }
}
