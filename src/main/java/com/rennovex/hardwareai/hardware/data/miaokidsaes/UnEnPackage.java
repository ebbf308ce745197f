/*
 * Rebuilds hex-text packets that arrive in pieces, framed by a leading "aa00" and a trailing "55",
 * into the shared static currText and finished fields. It then parses a completed tag report into
 * unique "epc-tid" pairs and sends them to Unity under "configTag". Hex/byte conversion and XOR
 * check-code helpers sit alongside. All state is static, so only one packet is assembled at a
 * time.
 */
package com.rennovex.hardwareai.hardware.data.miaokidsaes;

import android.util.Log;

import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;

import java.util.ArrayList;

public class UnEnPackage {

    private static final String HEADER_STR="aa00";
    private static final String ENDER_STR="55";
    public static String currText="";
    public static Boolean finished=false;
    static ArrayList<String> label_array = new ArrayList<String>();

    /**
     * Each call classifies one piece and updates the shared buffer. A start piece with no end
     * begins a new unfinished buffer. A piece with both start and end replaces the buffer and is
     * finished. An end-only piece is appended and finishes the buffer. A piece with neither is
     * appended and stays unfinished.
     */
    public static void dealString(String text) {
        Integer headIndex=text.indexOf(HEADER_STR);
        // indexOf only shows that "55" occurs somewhere, possibly mid-data, so the check below
        // keeps it only when it is the last two characters.
        Integer endIndex=text.indexOf(ENDER_STR);
        if(endIndex!=-1){
            Integer nLastIndex=text.length()-2;
            String strLast=text.substring(nLastIndex,text.length());
            if(!strLast.equals(ENDER_STR))
                endIndex=-1;
        }
        // Likewise the header counts only at position 0, which makes headIndex 0 whenever it is
        // kept.
        if(headIndex!=-1){
            String strFront=text.substring(0,4);
            if(!strFront.equals(HEADER_STR))
                headIndex=-1;
        }

        if(headIndex!=-1 && endIndex==-1){
            currText=text;
            finished=false;
        }else if(headIndex!=-1 && endIndex!=-1 && headIndex<endIndex){
            currText=text;
            finished=true;
        }else if(headIndex==-1 && endIndex!=-1){
            currText+=text;
            finished=true;
        }else if(headIndex==-1 && endIndex==-1){
            currText+=text;
            finished=false;
        }
    }

    /**
     * byte数组->十六进制字符串
     */
    public static String bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF maps negative bytes to 0..255, so -1 gives "ff", then "FF" after
            // padding and upper-casing.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * 字符串转byte数组
     */
    public static byte[] string2Byte(String s){
        // Expects an even count of hex digits, each pair packed high nibble first, so "A5" becomes
        // 0xA5.
        byte[] result = new byte[(s.length()) / 2];
        for (int i = 0, j = 0; i < ((s.length() + 1) / 2); i++, j++) {
            result[i] = char2Byte(s.charAt(j));
            result[i] = (byte) (char2Byte(s.charAt(j + 1)) + (result[i] << 4));
            j += 1;
        }
        return result;
    }

    /**
     * char -> byte
     */
    public static byte char2Byte(char c) {
        if ('a' <= c && c <= 'f')
            return (byte) ((c - 'a') + 0x0a);
        if ('A' <= c && c <= 'F')
            return (byte) ((c - 'A') + 0x0a);
        if ('0' <= c && c <= '9')
            return (byte) (c - '0');

        // Any character outside 0-9, a-f and A-F yields -1.
        return (byte) -1;
    }

    /**
     * byte -> 字符串
     */
    public static String byte2String(byte[] byteArray){
        // Writes two upper-case hex digits per byte, so 0x3C becomes "3C", matching
        // bytes2HexString's output.
        char[] result = new char[byteArray.length * 2];
        for (int i = 0; i < byteArray.length; i++) {
            char temp = 0;
            temp = (char) (((byteArray[i] & 0xf0) >> 4) & 0x000f);
            result[i * 2] = (char) ((temp > 9) ? (temp - 10 + 'A') : (temp + '0'));
            temp = (char) (byteArray[i] & 0x000f);
            result[i * 2 + 1] = (char) ((temp > 9) ? (temp - 10 + 'A') : (temp + '0'));
        }
        return new String(result);
    }

    // 计算校验码 ，将单个字节(8位)的数据异或，得到的结果为校验码。
    public static String bcc(String str) {
        int checksum = 0;
        int byteValue = 0;
        for (int i = 0; i < str.length(); i += 2) {
            byteValue = Integer.parseInt(str.substring(i, i + 2), 16);
            checksum = checksum ^ byteValue;

        }
        // Returns two lower-case digits; for "0102", 0x01 ^ 0x02 gives "03".
        return String.format("%02x", checksum);

    }

    /**
     * Characters 12-13 hold a decimal tag count n. The packet is accepted only when its length is
     * 14 + 26n + 4 or 14 + 32n + 4, so for n = 2 that is 70 or 82 characters. At most six tags are
     * read.
     */
    public static void GetOkTargs(String first){

        try {
            if(first.length()>20){
                int EpcArea=14;

                // A non-decimal count throws here, and the catch below only logs it.
                int labelcount = Integer.parseInt(first.substring(12,14), 10);
                int templen=EpcArea+(labelcount*26)+4;
                int templen2=EpcArea+(labelcount*32)+4;
                if(templen == first.length())
                {
                    // Clearing per packet means duplicates are removed within one packet only.
                    label_array.clear();
                    String epcid;
                    String tid;
                    int i=EpcArea;
                    int readCount=(labelcount > 6) ? 6 : labelcount;
                    for (int j = 0; j < readCount; j++) {
                        // In this 26-character layout each tag is 16 EPC characters, 2 skipped
                        // characters, then an 8-character TID.
                        epcid=first.substring(i, i+16);
                        i+=16+2;
                        tid=first.substring(i, i+8);
                        i+=8;

                        String tempStr = epcid + "-" + tid.substring(0, 8);
                        // 标签去重处理
                        if (label_array.indexOf(tempStr) == -1)
                        {
                            label_array.add(tempStr);
                        }
                    }

                    String strLast = "";
                    for (int k = 0; k < label_array.size(); k++) {
                        strLast +=label_array.get(k)+",";
                    }
                    if(!strLast.equals(""))
                    {
                        // Drops the trailing comma from the join, so "A-B,C-D," becomes "A-B,C-D".
                        strLast=trim(strLast,",");
                        MiaoBleInterface.getInstance().SendUnityMesToFunction("configTag",strLast);
                        Log.i("硬件发射",""+strLast);
                    }
                }else if(templen2 == first.length()){
                    label_array.clear();
                    String epcid;
                    String tid;
                    int i=EpcArea;
                    int readCount=(labelcount > 6) ? 6 : labelcount;
                    for (int j = 0; j < readCount; j++) {
                        // In the 32-character layout the TID follows the EPC directly, and 8
                        // characters after it are skipped.
                        epcid=first.substring(i, i+16);
                        i+=16;
                        tid=first.substring(i, i+8);
                        // 每个标签占32个字符，跳过末尾8个字符
                        i+=8+8;

                        String tempStr = epcid + "-" + tid.substring(0, 8);
                        // 标签去重处理
                        if (label_array.indexOf(tempStr) == -1)
                        {
                            label_array.add(tempStr);
                        }
                    }

                    String strLast = "";
                    for (int k = 0; k < label_array.size(); k++) {
                        strLast +=label_array.get(k)+",";
                    }
                    if(!strLast.equals("")) {
                        strLast = trim(strLast, ",");
                        MiaoBleInterface.getInstance().SendUnityMesToFunction("configTag", strLast);
                    }
                }

            }
        }catch (Exception e){
            Log.i("硬件发射",""+e.toString());
        }
    }

    /**
     * 去掉 两边 指定的字符串
     */
    static String trim(String source, String beTrim) {
        // After trimming whitespace, this removes at most one matching character from each end,
        // compared case-insensitively.
        if (source == null) {
            return "";
        }
        // 首先去掉两边的空字符
        source = source.trim();
        if (source.isEmpty()) {
            return "";
        }
        // 首先左边
        String beginChar = source.substring(0, 1);
        if (beginChar.equalsIgnoreCase(beTrim)) {
            source = source.substring(1, source.length());
        }
        // 然后右边
        String endChar = source.substring(source.length() - 1, source.length());
        if (endChar.equalsIgnoreCase(beTrim)) {
            source = source.substring(0, source.length() - 1);
        }
        return source;
    }
}
