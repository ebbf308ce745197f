/*
 * Runs the app's USB serial path end to end. setUp plugs in a DongleStandIn and initialises
 * MainActivity. Each test then adds a pad, starts a scan and waits for GameMain strings in
 * UnityPlayer.messages. The dongle answers on its own thread, while main-looper posts run only as
 * arrives idles the looper. The singletons and the static message list outlive each test, so
 * tearDown must empty them.
 */
package com.rennovex.hardwareai.hardware.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rennovex.hardwareai.MainActivity;
import com.rennovex.hardwareai.hardware.data.ScanDrive;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.AES;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.UnEnPackage;
import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The USB path (no BLE, Robolectric's default) against the dongle stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsbDongleTest {
    /**
     * Seven bytes in hex, which DongleStandIn reads as an address-type byte and then the address.
     * Its version reply appends linked.substring(2), so 00c0ffee000001 ends the awaited MacId line
     * as c0ffee000001.
     */
    private static final String MAC = "00c0ffee000001";
    private final DongleStandIn dongle = new DongleStandIn();
    private final MainActivity main = new MainActivity();

    /** Plugs in the dongle, with no pad in reach yet, and inits the bridge as Unity does. */
    @Before
    public void setUp() {
        dongle.attach();
        main.onInit(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * The pad must be added before StartScanBLE, because the dongle answers the scan command with
     * the pads it holds at that moment.
     */
    private void scanFor(String name, String key) {
        dongle.addPad(name, MAC, key);
        main.StartScanBLE();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The dongle goes first, so it cannot answer Clear's disconnect after the messages are cleared.
        dongle.detach();
        main.Clear();
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // Without this, the next test's ScanedDevs() would still list pads seen here, and the
        // exact "Xiao_03|" check would fail.
        ScanDrive.getInstance().clearScanDevice();
    }

    /** Whether a Unity message starting with prefix arrives within ms, running the main looper. */
    private static boolean arrives(String prefix, long ms) throws InterruptedException {
        // Messages stay in the list until tearDown, so a match can be any message since setUp.
        // Successive awaits therefore check presence, not order.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.startsWith(prefix)) return true;
                }
            }
            // Robolectric's paused main looper runs posted and delayed tasks only when idled, so
            // each pass advances its clock 50 ms. The short real sleep lets the dongle thread read
            // and answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return false;
    }

    private static void await(String prefix) throws InterruptedException {
        assertTrue(prefix, arrives(prefix, 5000));
    }

    @Test
    public void scanConnectsAndLogsOnThroughTheDongle() throws Exception {
        scanFor("Xiao_01", "PLACEHOLDER_KEY2");
        // StartScanBLE is expected to have chosen the USB manager as the interface's mible here.
        assertSame(RennovexUsebManager.getInstance(), MiaoBleInterface.Unity2Android.mible);
        await("GameMain.okidPadCmd(ble_canscan)");
        await("GameMain.configTagSan(Xiao_01|)");
        await("GameMain.okidPadCmd(ble_connecting)");
        await("GameMain.okidPadCmd(ble_connected)");
        // getVersion, 200 ms later on the main looper, is answered by the pad's info frame.
        await("GameMain.MacId(aa001100b5000100000000000000c0ffee000001");
    }

    @Test
    public void padWithAnotherKeyNeverLogsOn() throws Exception {
        scanFor("XIHI_02", "PLACEHOLDER_KEY2"); // the app uses KEY1 for XIHI pads
        await("GameMain.okidPadCmd(ble_connecting)");
        // The dongle encrypts its challenge with the pad's own key and answers 000100 when the
        // app's login reply differs, so connected must not come within 1 s.
        assertFalse(arrives("GameMain.okidPadCmd(ble_connected)", 1000));
    }

    @Test
    public void blocksOnThePadReachUnity() throws Exception {
        scanFor("Xiao_01", "PLACEHOLDER_KEY2");
        await("GameMain.okidPadCmd(ble_connected)");
        // The dongle pushes blocks at once only after an open command (00b2...) and before a
        // close; otherwise they wait for the next open command.
        dongle.putBlocks("e280689400005001-a1b2c3d4", "e280689400005002-0a0b0c0d");
        await("GameMain.configTag(e280689400005001-a1b2c3d4,e280689400005002-0a0b0c0d)");
    }

    @Test
    public void dongleLosingThePadGivesDisconnect() throws Exception {
        scanFor("Xiao_01", "PLACEHOLDER_KEY2");
        await("GameMain.okidPadCmd(ble_connected)");
        dongle.losePad();
        await("GameMain.okidPadCmd(ble_disconnect)");
    }

    private static byte[] scanResult(String name) throws Exception {
        return AES.cmd("000000" + MAC + UnEnPackage.byte2String(name.getBytes("UTF-8")));
    }

    @Test
    public void onlyXiaoOrXihiNamesUpTo13CharactersAreListed() throws Exception {
        SerialDataManager.getInstance().DealRecv(scanResult("Pad_0000001"));
        // Xiao_012345678 has 14 characters, one over the limit, and Pad_0000001 has neither name
        // prefix, so only Xiao_03 is kept.
        SerialDataManager.getInstance().DealRecv(scanResult("Xiao_012345678"));
        SerialDataManager.getInstance().DealRecv(scanResult("Xiao_03"));
        assertEquals("Xiao_03|", ScanDrive.getInstance().ScanedDevs());
    }

    @Test
    public void framesUnder12CharactersAreDropped() throws Exception {
        SerialDataManager.getInstance().DealRecv(AES.cmd("")); // aa00000055
        // That frame is 10 hex characters, under 12, so the test expects no text and no Unity
        // message.
        assertEquals("", UnEnPackage.currText);
        synchronized (UnityPlayer.messages) {
            assertTrue(UnityPlayer.messages.isEmpty());
        }
    }
}
