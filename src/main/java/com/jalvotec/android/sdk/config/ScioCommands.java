/*
 * Integer command codes for the device, grouped by purpose into separate decades: 1–7 calibration,
 * 11–14 scanning, 21–23 identification, 31–32 white reference, 40s battery, 50 LED, 60s device,
 * 70s BLE, 80 parameters and 90–92 files. A new code should avoid values already taken.
 */
package com.jalvotec.android.sdk.config;

public class ScioCommands {

    // Calibration commands
    public static final int CALIBRATE_1 = 1;
    public static final int CALIBRATE_2 = 2;
    public static final int CALIBRATE_3 = 3;
    /**
     * Codes 4 and 6 are not used within the calibration group.
     */
    public static final int CALIBRATE_EXTERNAL_LIGHT_DARK = 5;
    public static final int CALIBRATE_EXTERNAL_LIGHT_SAMPLE = 7;

    // Scan commands
    public static final int SCAN_1 = 11;
    public static final int SCAN_2 = 12;
    public static final int SCAN_EXTERNAL_LIGHT_DARK = 13;
    public static final int SCAN_EXTERNAL_LIGHT_SAMPLE = 14;

    public static final int BLE_ID = 21;
    public static final int DSP_ID = 22;
    public static final int DISABLE_GRADIENT = 23;

    // White reference commands
    public static final int CLEAR_READY_FOR_WHITE_REFERENCE = 31;
    public static final int READY_FOR_WHITE_REFERENCE = 32;

    // Battery Status
    public static final int READ_BATTERY = 40;
    public static final int READ_BATTERY_INTERNAL = 41;

    // Reset LED
    public static final int RESET_LED = 50;

    // Device commands
    public static final int RENAME_DEVICE = 60;
    public static final int RESET_DEVICE = 61;

    // Read Status
    public static final int READ_BLE = 70;
    public static final int WRITE_BLE = 71;
    public static final int READ_BLE_STATUS = 72;


    // set parameter
    public static final int SET_PARAMETER = 80;


    // internal files
    public static final int READ_FILE_LIST_INTERNAL = 90;
    public static final int READ_FILE_HEADER_INTERNAL = 91;

    // firmware files
    public static final int READ_FIRMWARE_FILELIST = 92;

}
