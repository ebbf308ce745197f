package com.rennovex.hardwareai.hardware.data.miaokidsaes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AESTest {

    @Test
    public void encryptMatchesFips197Vector() {
        String key = AES.keyBytes;
        AES.keyBytes = "\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u000f";
        try {
            byte[] out = AES.encrypt(AES.parseHexStr2Byte("00112233445566778899aabbccddeeff"));
            assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", UnEnPackage.byte2String(out).substring(0, 32));
        } finally {
            AES.keyBytes = key;
        }
    }

    @Test
    public void frameKeepsTwoChecksumDigits() {
        assertEquals("AA000201020355", UnEnPackage.byte2String(AES.cmd("0102")));
    }
}
