/*
 * Builds the byte frames the app sends to the pad and encrypts with the logon key. Commands are
 * written as hex strings, turned into bytes by parseHexStr2Byte and wrapped by cmd with a length
 * byte and a BCC from UnEnPackage. keyBytes is shared static state that encrypt reads on every
 * call, so whichever code set it last decides the key.
 */
package com.rennovex.hardwareai.hardware.data.miaokidsaes;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The logon cipher and the command frames sent to the pad.
 */
public class AES {
    /**
     * 16 characters, set by Unity2Android.connectPad for the pad's model.
     */
    public static String keyBytes = "PLACEHOLDER_KEY2";

    // The pad's command bytes are not in the source: this project picked them. A command's payload
    // is 00, the command byte, then its argument; the pad and dongle stand-ins read the same bytes.
    public static final String GETLOGINKEY = "00b000";
    /**
     * The 32-digit password follows it (see AESPas), so it has no argument byte of its own.
     */
    public static final String LOGIN = "00b1";
    /**
     * The four OPEN commands differ only in their argument byte.
     */
    public static final String OPEN = "00b200";
    public static final String OPEN100 = "00b201";
    public static final String OPEN300 = "00b203";
    public static final String OPEN400 = "00b204";
    public static final String CLOSE = "00b300";
    public static final String BATTERY = "00b400";
    public static final String VERSION = "00b500";

    /**
     * AES in ECB mode with PKCS5 padding, keyed with the UTF-8 bytes of keyBytes, which give 16
     * bytes only when all 16 characters are ASCII. Padding always adds bytes, so a 16-byte input
     * comes back as 32 bytes. Any failure, such as a key of the wrong length, is rethrown as an
     * IllegalStateException.
     */
    public static byte[] encrypt(byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes.getBytes("UTF-8"), "AES"));
            return cipher.doFinal(content);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads two hex digits per byte, in either case. An odd last digit is dropped, values over 7f
     * wrap to negative bytes (ff gives -1), and a non-hex digit throws NumberFormatException.
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * aa00 + payload length + payload + BCC + 55.
     */
    public static byte[] cmd(String payload) {
        // The length byte counts payload bytes (hex digits divided by two): cmd("0102") gives aa
        // 00 02 01 02, then the BCC 03, then 55.
        return parseHexStr2Byte("aa00" + String.format("%02x", payload.length() / 2) + payload
                + UnEnPackage.bcc(payload) + "55");
    }

    // 请求登录随机码
    public static byte[] getloginkey() {
        return cmd(GETLOGINKEY);
    }

    // 打开识别
    public static byte[] openIdentification() {
        return cmd(OPEN);
    }

    // 登录密码：32 位十六进制
    public static byte[] AESPas(String password) {
        // For a 32-digit password the payload is 18 bytes: 00 b1 followed by the 16 password
        // bytes.
        return cmd(LOGIN + password);
    }
}
