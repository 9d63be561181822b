/*
 * Lists the firmware file kinds; ble is the only one.
 */
package com.jalvotec.android.scioconnection.protocol;

/**
 * The firmware files a SCiO can be upgraded with.
 */
public enum FirmwareFiles {
    ble
}
