/*
 * Defines string names for commands and connection states, and each constant's value is the same
 * text as its name. These are plain Strings, so compare received values with equals rather than
 * ==.
 */
package com.rennovex.hardwareai.hardware.data;

public class BleCmd {
    public static final String PopBlueTooth = "PopBlueTooth";
    public static final String closeBluetoothBanner = "closeBluetoothBanner";

    public static final String connectedFinish = "connectedFinish";
    public static final String chargingCode = "chargingCode";

    public static final String electricity_01 = "electricity_01";
    public static final String electricity_02 = "electricity_02";
    public static final String electricity_03 = "electricity_03";
    public static final String clear = "clear";

    public static final String scanOnce = "scanOnce";
    public static final String ble_canscan = "ble_canscan";
    public static final String ble_disconnect = "ble_disconnect";
    public static final String ble_unconnected = "ble_unconnected";
    public static final String ble_closed = "ble_closed";
    public static final String ble_unauthorized = "ble_unauthorized";
    public static final String ble_unavailable = "ble_unavailable";
    public static final String ble_lostconnect = "ble_lostconnect";
    public static final String ble_unconnectedTimeout = "ble_unconnectedTimeout";
    public static final String ble_disconnect2 = "ble_disconnect2";
    public static final String ble_connected = "ble_connected";
    public static final String ble_connecting = "ble_connecting";
    public static final String stopscan = "stopscan";
}
