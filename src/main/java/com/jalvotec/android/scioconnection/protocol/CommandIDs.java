/*
 * Holds the one-byte codes of the device protocol: the constant that marks the first packet of
 * every message, the command IDs put into requests, and the IDs read back from responses. Request
 * and response IDs share one byte space and several values coincide, so a response code is read in
 * the context of the request that was sent.
 */
package com.jalvotec.android.scioconnection.protocol;

public class CommandIDs {

    /**
     * Values above 0x7F need the (byte) cast because Java bytes are signed, and the parser
     * compares the second byte of a first packet against this value as a byte.
     */
    public final static byte PROTOCOL_MESSAGE_CONST = (byte) 0xBA;
    public final static byte READ_DEVICE_STATUS = 0x00;
    public final static byte READ_DEVICE_ID = 0x01;
    public final static byte SAMPLE_SPECTRUM = 0x02;
    public final static byte SET_SAMPLE_SETTINGS = 0x03;
    public final static byte READ_TEMPERATURE = 0x04;
    public final static byte READ_BATTERY_STATE = 0x05;
    public final static byte READ_EVENT_LOG = 0x06;
    public final static byte PARAMETER_SET = 0x07;
    public final static byte PARAMETER_GET = 0x08;
    public final static byte BIST = 0x09;
    // notice - 0x0A is missing!!!
    public final static byte READY_FOR_WR = 0x0E;
    public final static byte CLEAR_READY_FOR_WR = 0x11;

    public final static byte FILE_DOWNLOAD = (byte) 0x81;
    public final static byte RESET_DEVICE = (byte) 0x83;
    public final static byte READ_BLE_ID = (byte) 0x84;
    public final static byte READ_BLE_STATUS = (byte) 0x85;
    public final static byte READ_FILE_HEADER = (byte) 0x87;
    public final static byte WRITE_USER_DEVICE_NAME = (byte) 0x91;
    public final static byte READ_FILE_LIST = (byte) 0x94;
    public final static byte SET_INDICATION_LED = (byte) 0x0B;
    
    
    public final static byte WRITE_BLE = (byte) 0x9A;
    public final static byte READ_BLE = (byte) 0x9B;

    public final static byte RESPONSE_DEVICE_STATUS = 0x00;
    public final static byte RESPONSE_DEVICE_ID = 0x01;
    public final static byte RESPONSE_SPECTRUM_VALUES = 0x02;
    public final static byte RESPONSE_CONFIGURATION_VALUES = 0x03;
    public final static byte RESPONSE_TECHNICIAN_VALUES = 0x04;
    public final static byte RESPONSE_BATTERY_STATE = 0x05;
    public final static byte RESPONSE_BIST_REPLY = 0x09;
    public final static byte RESPONSE_ACK = 0x0B;

    public final static byte RESPONSE_BLE_ID = (byte) 0x84;
    
    public final static byte RESPONSE_READ_FILE_LIST = (byte) 0x94;

}
