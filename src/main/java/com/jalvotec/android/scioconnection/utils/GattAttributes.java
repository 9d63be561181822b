/*
 * Holds lowercase UUID strings built on the Bluetooth base UUID. ScioGattUpdateReceiver matches
 * them with String.equals, so the letter case must match the incoming extra.
 */
package com.jalvotec.android.scioconnection.utils;

/**
 * UUIDs of the SCiO GATT service and its characteristics.
 */
public class GattAttributes {
    public static final String SCIO_SERVICE = "00003490-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_REPORTER = "00003491-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_CONTROL = "00003492-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_BUTTON_PRESSED = "00003493-0000-1000-8000-00805f9b34fb";
}
