/*
 * Runs the Bluetooth path end to end against a PadStandIn: scan and connect, logon, block reports,
 * battery, version, disconnects from either side, an unknown name, and single frames fed straight
 * to SerialDataManager. Every check is on the exact GameMain calls that Unity receives.
 */
package com.rennovex.hardwareai.hardware.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennovex.hardwareai.BleTestBase;
import com.rennovex.hardwareai.hardware.ble.SaveGetData;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class MiaoBleManagerTest extends BleTestBase {
    /**
     * Block ids in the EPC-TID form in which configTag reports them.
     */
    static final String A = "e2801160600002a1-0a1b2c3d";
    static final String B = "e2801160600002b2-0b1c2d3e";

    @Test
    public void scanListsThePadAndConnectsToIt() {
        main.StartScanBLE();
        pad.advertise();
        // Ten milliseconds is enough for the pad to be listed, the scan stopped and the connect
        // begun; the logon is left to logOn's longer idle.
        idle(10);
        assertTrue(got("okidPadCmd(ble_canscan)"));
        assertTrue(got("configTagSan(Xiao_Pad01|)"));
        assertTrue(got("okidPadCmd(stopscan)"));
        assertTrue(got("okidPadCmd(ble_connecting)"));
    }

    @Test
    public void logOnReportsAndSavesTheMac() {
        logOn();
        assertTrue(got("okidPadCmd(ble_connected)"));
        assertTrue(got("configTagIp(" + MAC + ")"));
        // The MAC is also stored through SaveGetData.
        assertEquals(MAC, SaveGetData.getInstance().GetData());
    }

    @Test
    public void blocksReachUnityUntilIdentificationCloses() {
        pad.putBlocks(A, B);
        logOn();
        assertTrue(got("configTag(" + A + "," + B + ")"));
        // After identification is closed, a new block must not reach Unity at all, so the whole
        // message list is searched.
        main.closeIdentification();
        idle(500);
        pad.putBlocks("e2801160600002c3-0c1d2e3f");
        idle(500);
        synchronized (UnityPlayer.messages) {
            assertFalse(UnityPlayer.messages.toString().contains("e2801160600002c3"));
        }
    }

    @Test
    public void batteryAndVersionComeFromThePad() {
        pad.setBattery(2);
        logOn();
        main.getBattery();
        idle(500);
        main.getVersion();
        idle(500);
        // The level comes back as two digits: battery 2 gives electricity_02.
        assertTrue(got("okidPadCmd(electricity_02)"));
        // Unity receives the version reply as the whole frame in hex.
        assertTrue(got("MacId(aa001100b5000102030405060708a0b1c2d3e4f5ac55)"));
    }

    @Test
    public void disconnectTellsUnity() {
        logOn();
        main.Disconnect();
        idle(100);
        assertTrue(got("okidPadCmd(ble_disconnect)"));
    }

    @Test
    public void padDroppingTheLinkTellsUnity() {
        logOn();
        pad.dropLink();
        idle(100);
        assertTrue(got("okidPadCmd(ble_disconnect)"));
    }

    @Test
    public void unknownNameIsNotConnected() {
        // No scan has run, so the name has no MAC and Unity hears ble_unconnected.
        main.connectPad("Xiao_Gone");
        assertTrue(got("okidPadCmd(ble_unconnected)"));
    }

    @Test
    public void keepAliveAndChargingFrames() {
        // Whole frames given as hex go through the same parser as received ones; these two produce
        // clear and chargingCode.
        SerialDataManager.getInstance().dataUpdate("aa0004000000000055");
        SerialDataManager.getInstance().dataUpdate("aa000300d300d355");
        assertTrue(got("okidPadCmd(clear)"));
        assertTrue(got("okidPadCmd(chargingCode)"));
    }
}
