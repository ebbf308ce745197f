/*
 * Checks that the heartbeat drops a pad that stops answering and reports ble_disconnect to Unity,
 * without any exception escaping a thread.
 */
package com.rennovex.hardwareai.hardware.base;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennovex.hardwareai.BleTestBase;

import org.junit.Test;

public class BleServerOnLiveTest extends BleTestBase {
    @Test
    public void silentPadIsDisconnectedWithoutACrash() throws InterruptedException {
        final Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches throwables from background threads, which the test would
        // otherwise never see.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        logOn();
        pad.silence(true);
        // Backdates the last contact by 30 s, so the heartbeat sees a timeout without the test
        // having to wait for one.
        BleServerOnLive.getInstance().lastCommunicationTime -= 30000;
        // Real time for work done off the main looper; idle then runs anything that work posted to
        // the looper.
        Thread.sleep(3500);
        idle(100);
        // Restored before the assertions, so a failing assertion cannot skip it.
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertTrue(got("okidPadCmd(ble_disconnect)"));
        assertNull("an uncaught throwable ends an Android app", uncaught[0]);
    }
}
