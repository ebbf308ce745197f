// A plain stand-in for the CP2102 USB dongle and the pads it reaches (devices, not rebuilt), over
// Robolectric's USB shadows. It reads the app's frames (aa 00 LL payload BCC 55) and answers with
// whole frames. A pad's MAC here is 7 bytes: address type, then the 6-byte address.
package com.rennovex.hardwareai.hardware.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.rennovex.hardwareai.hardware.data.miaokidsaes.AES;
import com.rennovex.hardwareai.hardware.data.miaokidsaes.UnEnPackage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DongleStandIn {
    private final Map<String, String[]> pads = new LinkedHashMap<String, String[]>(); // mac -> name, key
    private List<String> blocks = Arrays.asList();
    private String linked; // MAC of the pad linked now, or null
    private byte[] challenge;
    private boolean identifying;
    private volatile boolean running;
    private Thread thread;

    public synchronized void addPad(String name, String mac, String key) {
        pads.put(mac.toLowerCase(), new String[]{name, key});
    }

    /** Plugs the dongle in, permission granted, and starts answering the app. */
    public void attach() {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, null, "CP2102",
                "1.00", new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UsbDeviceConnection conn = null;
                InputStream in = null;
                StringBuilder frame = new StringBuilder();
                while (running) {
                    try {
                        UsbDeviceConnection now = RennovexUsebManager.getInstance().connection;
                        if (now != conn) {
                            conn = now;
                            in = now == null ? null : shadowOf(now).getOutgoingDataStream();
                            frame.setLength(0);
                        }
                        // available() first: read() throws once the app thread that last wrote has ended.
                        if (in == null || in.available() == 0) {
                            Thread.sleep(5);
                            continue;
                        }
                        frame.append(String.format("%02x", in.read()));
                        if (frame.length() <= 4 && !"aa00".startsWith(frame.toString())) {
                            frame.setLength(0);
                        } else if (frame.length() >= 6
                                && frame.length() == 10 + 2 * Integer.parseInt(frame.substring(4, 6), 16)) {
                            receive(frame.substring(6, frame.length() - 4));
                            frame.setLength(0);
                        }
                    } catch (Exception e) {
                        frame.setLength(0); // the app closed the device (it drops connection first)
                    }
                }
            }
        }, "dongle");
        thread.setDaemon(true);
        thread.start();
    }

    /** Unplugs: no more answers. */
    public void detach() throws InterruptedException {
        running = false;
        thread.join(2000);
    }

    /** The blocks now on the pad, each "epc16hex-tid8hex"; sent at once while identification is on. */
    public synchronized void putBlocks(String... epcTid) {
        blocks = Arrays.asList(epcTid);
        if (identifying) sendBlocks();
    }

    /** The dongle loses the pad it is linked to. */
    public synchronized void losePad() {
        linked = null;
        identifying = false;
        send("00f500");
    }

    private synchronized void receive(String payload) throws Exception {
        if (payload.equals(RennovexUsebManager.SCAN)) {
            for (Map.Entry<String, String[]> pad : pads.entrySet()) {
                send("000000" + pad.getKey() + UnEnPackage.byte2String(pad.getValue()[0].getBytes("UTF-8")));
            }
        } else if (payload.startsWith(RennovexUsebManager.CONNECT) && pads.containsKey(payload.substring(4))) {
            linked = payload.substring(4);
            send("00000000"); // keep-alive: the pad is there
        } else if (payload.equals(RennovexUsebManager.DISCONNECT) && linked != null) {
            losePad();
        } else if (linked == null) {
            return; // STOPSCAN, or a pad command with no pad linked
        } else if (payload.equals(AES.GETLOGINKEY)) {
            challenge = new byte[8];
            new SecureRandom().nextBytes(challenge);
            send(AES.GETLOGINKEY + UnEnPackage.byte2String(challenge));
        } else if (payload.startsWith(AES.LOGIN)) {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pads.get(linked)[1].getBytes("UTF-8"), "AES"));
            String answer = UnEnPackage.byte2String(cipher.doFinal(Arrays.copyOf(challenge, 16)));
            send(answer.equalsIgnoreCase(payload.substring(4)) ? "000000" : "000100");
        } else if (payload.equals(AES.BATTERY)) {
            send("00000003");
        } else if (payload.equals(AES.VERSION)) {
            send(AES.VERSION + "0100000000000000" + linked.substring(2));
        } else if (payload.startsWith("00b2")) { // OPEN, OPEN100, OPEN300, OPEN400
            identifying = true;
            if (!blocks.isEmpty()) sendBlocks();
        } else if (payload.equals(AES.CLOSE)) {
            identifying = false;
        }
    }

    private void sendBlocks() {
        StringBuilder payload = new StringBuilder(String.format("00b600%02d", blocks.size()));
        for (String block : blocks) {
            payload.append(block.replace("-", "")).append("00000000");
        }
        send(payload.toString());
    }

    private void send(String payload) {
        try {
            shadowOf(RennovexUsebManager.getInstance().connection).writeIncomingData(AES.cmd(payload.toLowerCase()));
            // The shadow's pipe wakes the app's waiting read only on flush (else up to 1 s later).
            UsbRequest request = ReflectionHelpers.getField(RennovexUsebManager.getInstance(), "request");
            ((OutputStream) ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream")).flush();
        } catch (Exception e) {
            System.out.println("[dongle] not sent: " + e);
        }
    }
}
