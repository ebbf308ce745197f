/*
 * Tests how UnEnPackage builds frames from chunks and how GetOkTargs turns a label frame into
 * configTag messages for Unity.
 */
package com.rennovex.hardwareai.hardware.data.miaokidsaes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennovex.hardwareai.BleTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class UnEnPackageTest extends BleTestBase {
    @Test
    public void dealStringJoinsChunksAndRestartsAtAHeader() {
        // This chunk starts with a header whose length byte says 4, so the frame needs 9 bytes;
        // only 5 arrived, and the frame stays unfinished.
        UnEnPackage.dealString("aa00040000");
        assertFalse(UnEnPackage.finished);
        // A new header drops the partial frame and starts over; finished turns true only once all
        // 3 + 3 + 2 = 8 bytes have arrived.
        UnEnPackage.dealString("aa000300");
        UnEnPackage.dealString("d300");
        assertFalse(UnEnPackage.finished);
        UnEnPackage.dealString("d355");
        assertTrue(UnEnPackage.finished);
        assertEquals("aa000300d300d355", UnEnPackage.currText);
    }

    @Test
    public void getOkTargsReadsBothWidthsDropsDuplicatesAndKeepsSix() {
        // Two copies of a 13-byte label (8-byte EPC, one byte, 4-byte TID) are reported once, as
        // EPC-TID.
        UnEnPackage.GetOkTargs(frame("02", epc(1) + "ff" + tid(1), epc(1) + "ff" + tid(1)));
        assertTrue(got("configTag(" + epc(1) + "-" + tid(1) + ")"));

        String[] labels = new String[7];
        for (int i = 0; i < 7; i++) {
            // The other width: 8-byte EPC, 4-byte TID and 4 more bytes, 16 in all.
            labels[i] = epc(i) + tid(i) + "00000000";
        }
        String six = "";
        for (int i = 0; i < 6; i++) {
            six += (i == 0 ? "" : ",") + epc(i) + "-" + tid(i);
        }
        // Seven labels go in, and the first six come out, joined by commas.
        UnEnPackage.GetOkTargs(frame("07", labels));
        assertTrue(got("configTag(" + six + ")"));

        // A frame holding only a label that was already in the last report sends nothing.
        int sent = UnityPlayer.messages.size();
        UnEnPackage.GetOkTargs(frame("02", labels[0]));
        assertEquals(sent, UnityPlayer.messages.size());
    }

    private static String epc(int i) {
        return "e28011606000000" + i;
    }

    private static String tid(int i) {
        return "0a1b2c3" + i;
    }

    private static String frame(String count, String... labels) {
        // Wraps the labels in a fixed head and a tail ending in 55, with the count byte just
        // before the first label.
        return "aa0000b60000" + count + String.join("", labels) + "0055";
    }
}
