/*
 * Turns reassembled serial frames from the pad into Unity messages and BLE actions. Incoming hex
 * text is fed to UnEnPackage, whose static finished flag and currText hold the assembled frame,
 * and each method then dispatches on the whole frame or its first six characters. DealRecv drives
 * the connect handshake through RennovexUsebManager's shared state. An idle frame while Connecting
 * triggers postLogin, an aa000b challenge is answered with an AES-derived password and moves the
 * state to LoginBack, and an aa0003 success status moves it to Connected and starts
 * identification. dataUpdate is a simpler dispatcher with no state checks.
 */
package com.rennovex.hardwareai.hardware.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.utils.BleLog;
import com.rennovex.hardwareai.hardware.base.BleServerOnLive;
import com.rennovex.hardwareai.hardware.base.ible.IBle;
import com.rennovex.hardwareai.hardware.data.BleConfig;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.AES;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.UnEnPackage;
import com.rennovex.hardwareai.hardware.tools.LogUtils;
import com.rennovex.hardwareai.hardware.unityinterface.MiaoBleInterface;

/*
串口消息协议的转换器
 */
public class SerialDataManager {
    /**
     * Compared in DealRecv against the lowercased hex of each raw packet; a match returns before
     * anything is passed to UnEnPackage.
     */
    private static final String STOPAUTO_CALLBACK = "";
    private static final String TWOHUNDREDAUTO_CALLBACK = "5518914e";

    /**
     * Set back to -1 when the idle frame arrives while the USB state is Connecting; no other code
     * in this class reads or writes it.
     */
    public int current_cmd_state = -1;

    /**
     * Holder idiom: the instance is built when getInstance first loads SerialDataManagerHolder,
     * and JVM class initialisation makes that creation happen once.
     */
    public static SerialDataManager getInstance() {
        return SerialDataManagerHolder.sSerialDataManager;
    }

    private static class SerialDataManagerHolder {
        private static final SerialDataManager sSerialDataManager =
                new SerialDataManager();
    }

    /**
     * Target of login, postLogin, openIdentification, getVersion and LoginCallBack. OnInit must
     * run before any frame reaches those calls, because only StringIndexOutOfBoundsException is
     * caught.
     */
    private IBle mIble;

    public void OnInit(IBle m_Ible) {
        mIble = m_Ible;
    }

    /**
     * Reports through SendUnityMes, which always targets "okidPadCmd". A frame shorter than six
     * characters makes substring throw; the catch below drops it.
     */
    public void dataUpdate(String data) {
        try {
            // dealString may only buffer part of a frame; nothing is dispatched until
            // UnEnPackage.finished reports a complete one.
            UnEnPackage.dealString(data);
            if (UnEnPackage.finished) {
                String currText = UnEnPackage.currText;
                String len_header = UnEnPackage.currText.substring(0, 6);
                // This check is not part of the else-if chain below. The same frame also starts
                // with aa0003, so after chargingCode it goes on to openIdentification.
                if (currText.equals("aa000300d300d355")) {
                    MiaoBleInterface
                            .getInstance()
                            .SendUnityMes("chargingCode");
                }
                // Checked before the header tests, so this exact frame sends clear and never
                // reaches the aa0004 battery branch, even though it starts with aa0004.
                if (currText.equals("aa0004000000000055")) {
                    BleServerOnLive.getInstance().updateLastCommunicationTime();
                    MiaoBleInterface
                            .getInstance()
                            .SendUnityMes("clear");
                } else if (len_header.equals("aa000b")) {
                    // Answers with an empty password, whereas DealRecv derives one from the frame.
                    mIble.login("");
                } else if (len_header.equals("aa0003")) {
                    mIble.openIdentification();
                } else if (len_header.equals("aa0004")) {
                    BleServerOnLive.getInstance().updateLastCommunicationTime();
                    // Characters 12–14 carry the level; only 01, 02 and 03 produce a message, and
                    // any other value is ignored.
                    String battery = currText.substring(12, 14);
                    if (battery.equals("01")) {
                        MiaoBleInterface
                                .getInstance()
                                .SendUnityMes("electricity_01");
                    } else if (battery.equals("02")) {
                        MiaoBleInterface
                                .getInstance()
                                .SendUnityMes("electricity_02");
                    } else if (battery.equals("03")) {
                        MiaoBleInterface
                                .getInstance()
                                .SendUnityMes("electricity_03");
                    }
                } else if (len_header.equals("aa0011")) {
                    String mac_str = currText.substring(28, 40);

                    // Unity's MacId function receives the whole frame.
                    MiaoBleInterface
                            .getInstance()
                            .SendUnityMesToFunction("MacId", currText);
                } else {
                    // Every complete frame not matched above counts as activity and is handed to
                    // GetOkTargs as block data.
                    BleServerOnLive.getInstance().updateLastCommunicationTime();
                    BleLog.i("接收到积木");
                    UnEnPackage.GetOkTargs(currText);
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            LogUtils.e("接收异常：" + e.toString());
        }
    }

    /**
     * Entry point for raw notification bytes: converts them to hex, reassembles them through
     * UnEnPackage and, unlike dataUpdate, gates the login and connect branches on
     * RennovexUsebManager.currentState.
     */
    public void DealRecv(byte[] bytes) {
        String dat = UnEnPackage.bytes2HexString(bytes);
        // Lowercasing lets the lowercase constants and headers below match whatever case
        // bytes2HexString produces.
        dat = dat.toLowerCase();

        try {
            if (dat.equals(TWOHUNDREDAUTO_CALLBACK) ||
                    dat.equals(STOPAUTO_CALLBACK)) {
                return;
            } else {
                UnEnPackage.dealString(dat);
            }
            if (UnEnPackage.finished) {
                // Frames under 12 characters are discarded by clearing currText, which keeps
                // substring(6, 12) below from throwing.
                if (UnEnPackage.currText.length() < 12) {
                    UnEnPackage.currText = "";
                } else {
                    // len_header is the first six characters, and Status and StatusV2 are the four
                    // and six characters after it. For aa000300f500f555 they are 00f5 and 00f500.
                    String len_header = UnEnPackage.currText.substring(0, 6);
                    String Status = UnEnPackage.currText.substring(6, 10);
                    String StatusV2 = UnEnPackage.currText.substring(6, 12);

                    // This if and the charging check are separate from the chain below. Both
                    // frames start with aa0003, but their Status is neither 0000 nor 0001, so the
                    // chain adds nothing for them.
                    if (UnEnPackage.currText.equals("aa000300f500f555")) {
                        System.out.println("[PADLOG] BLUE DISCONNECTED");
                        //复位解析信息，蓝牙软断开
                        RennovexUsebManager
                                .getInstance()
                                .ClearState();
                        MiaoBleInterface
                                .getInstance()
                                .SendUnityMesToFunction("okidPadCmd", "ble_disconnect");
                        BleServerOnLive.getInstance().DisServerHeart();
                        BleLog.i("[RENNOVEX] 断开连接");
                    }

                    if (UnEnPackage.currText.equals("aa000300d300d355")) {
                        MiaoBleInterface.getInstance().SendUnityMesToFunction("okidPadCmd", "chargingCode");
                    }

                    // During Connecting this frame starts the login by asking for the key. In any
                    // other state it only refreshes the heartbeat time and tells Unity to clear.
                    if (UnEnPackage.currText.equals("aa0004000000000055")) {
                        if (RennovexUsebManager.getInstance().currentState ==
                                RennovexUsebManager.UsbState.Connecting) {
                            current_cmd_state = -1;
                            BleLog.i("login请求登录秘钥");
                            mIble.postLogin();
                        } else {
                            BleServerOnLive.getInstance().updateLastCommunicationTime();
                            MiaoBleInterface.getInstance().SendUnityMesToFunction("okidPadCmd", "clear");
                        }
                    } else if (len_header.equals("aa000b")) {
                        // Characters 12–28 give 16 hex digits, and appending 16 zeros makes 32
                        // digits, a 16-byte block for AES. A frame shorter than 28 characters
                        // throws here and is dropped by the catch.
                        String rnd_code = UnEnPackage.currText.substring(12, 28);
                        byte[] bit = UnEnPackage.string2Byte(rnd_code + "0000000000000000");
                        byte[] en_bit = AES.encrypt(bit);

                        String password_str = UnEnPackage.byte2String(en_bit);
                        // Only the first 32 characters of the encrypted result are sent as the
                        // password.
                        password_str = password_str.substring(0, 32);
                        Log.i("login ", "callback" + password_str);
                        // The state must be LoginBack before the reply arrives, because the aa0003
                        // branch below is only taken in that state.
                        RennovexUsebManager.getInstance().currentState = RennovexUsebManager.UsbState.LoginBack;
                        mIble.login(password_str);
                    } else if (len_header.equals("aa0003") && RennovexUsebManager.getInstance().currentState.equals(RennovexUsebManager.UsbState.LoginBack)) {
                        // Status 0000 completes the connection; 0001 is matched but does nothing,
                        // so the state stays LoginBack.
                        if (Status.equals("0000")) {
                            //开始交互
                            System.out.println("[RENNOVEX] CONNECTPAD SUCCESS!!");
                            mIble.LoginCallBack(true);

                            RennovexUsebManager.getInstance().currentState = RennovexUsebManager.UsbState.Connected;

                            MiaoBleInterface.getInstance().SendUnityMesToFunction("okidPadCmd", "ble_connected");

                            //开启主动查询
                            RennovexUsebManager.getInstance().canOpenIndenty = true;
                            mIble.openIdentification();
                            // getVersion runs 200 ms later on the main thread, after
                            // openIdentification has been sent.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIble.getVersion();
                                }
                            }, 200);
                        } else if (Status.equals("0001")) {
                            //解密失败
                        }
                    } else if (len_header.equals("aa0004")) {
                        BleServerOnLive.getInstance().updateLastCommunicationTime();
                        // Same battery mapping as dataUpdate, reached only when the idle-frame
                        // check above did not match.
                        String battery = UnEnPackage.currText.substring(12, 14);
                        if (battery.equals("01")) {
                            MiaoBleInterface.getInstance().SendUnityMesToFunction("okidPadCmd", "electricity_01");
                        } else if (battery.equals("02")) {
                            MiaoBleInterface.getInstance().SendUnityMesToFunction("okidPadCmd", "electricity_02");
                        } else if (battery.equals("03")) {
                            MiaoBleInterface.getInstance().SendUnityMesToFunction("okidPadCmd", "electricity_03");
                        }

                    }
                    //未连接时解析扫描到的设备信息
                    else if (StatusV2.equals("000000") && !RennovexUsebManager.getInstance().currentState.equals(RennovexUsebManager.UsbState.Connected)) {
                        // Scan report branch, taken only when StatusV2 is 000000 and the state is
                        // not Connected; frames of 28 characters or fewer are ignored.
                        String currText = UnEnPackage.currText;
                        if (currText.length() > 28) {
                            // The MAC is the 14 characters from index 12. The name is decoded from
                            // index 26 up to three characters before the end, using the platform
                            // default charset.
                            String macId = currText.substring(12, 26);
                            byte[] macNameByte = AES.parseHexStr2Byte(currText.substring(26, currText.length()-3));
                            String real_name = new String(macNameByte);

                            // A name is passed to SetUsbDev only if it is longer than four
                            // characters, starts with Xiao or contains BleConfig.Scanname2, and is
                            // at most 13 characters long.
                            if (real_name.length() > 4) {
                                String prefixName = real_name.substring(0, 4);
                                if (prefixName.equals("Xiao") || real_name.indexOf(BleConfig.Scanname2) != -1) {
                                    BleLog.i("扫描：" + real_name);
                                    if (real_name.length() <= 13) {
                                        RennovexUsebManager.getInstance().SetUsbDev(real_name, macId);
                                    }
                                }
                            }
                        }
                    } else if (len_header.equals("aa0011")) {
                        MiaoBleInterface
                                .getInstance()
                                .SendUnityMesToFunction("MacId", UnEnPackage.currText);
                    } else {
                        // Block data is only accepted when Connected and longer than 20
                        // characters; other frames are dropped without a log.
                        if (RennovexUsebManager.getInstance().currentState.equals(RennovexUsebManager.UsbState.Connected)) {
                            if (UnEnPackage.currText.length() > 20) {
                                BleServerOnLive.getInstance().updateLastCommunicationTime();
                                //获取一帧目标积木
                                UnEnPackage.GetOkTargs(UnEnPackage.currText);

                            }
                        }
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            BleLog.e("特征回调异常" + e.toString());
        }
    }
}
