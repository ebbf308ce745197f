/*
 * Asks the user to let the app use each attached USB device that has the configured product name
 * and no permission yet. The answer comes back as a broadcast carrying ACTION_USB_PERMISSION, and
 * RennovexUsebManager opens nothing until permission is granted.
 */
package com.rennovex.hardwareai.hardware.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rennovex.hardwareai.hardware.data.BleConfig;

public class Permission {
    private static final String ACTION_USB_PERMISSION = "com.rennovex.hardwareai.USB_PERMISSION";

    /**
     * Asks for permission to use the attached dongle when it is not granted yet.
     */
    public static void GetUSBPermiss(Activity activity) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (BleConfig.UsbConfig.productName.equals(device.getProductName()) && !usbManager.hasPermission(device)) {
                // Recent Android versions require a mutability flag on a PendingIntent; every
                // request here shares request code 0.
                PendingIntent intent = PendingIntent.getBroadcast(activity, 0,
                        new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(device, intent);
            }
        }
    }
}
