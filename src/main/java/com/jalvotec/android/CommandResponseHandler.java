package com.jalvotec.android;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;

import java.util.LinkedList;

public abstract class CommandResponseHandler extends ResponseCommandHandler {
    private static final Logger logger = Logger.forClass(CommandResponseHandler.class);

    /**
     * Reads the BLE id reply: the id from bytes 0..7 as hex, the firmware version at 8, the
     * 16-byte device name at 50 and the 64-byte I2S tag at 66. A null list from a timeout ends in
     * the catch and gives onResponse(null, -1, null, null).
     */
    @Override
    public void onCommandsReceived(boolean success, LinkedList<ResponseCommand> commands) {
        try {
            ResponseCommand theCommand = commands.get(0);
            String deviceBleId = theCommand.getDataAsHex(0, 8);
            int bleFWVersion = theCommand.getU16(8);
            String deviceName = theCommand.getDataAsString(50, 16);
            String i2sTag = theCommand.getDataAsString(66, 64);
            if (i2sTag != null) {
                // Strips NUL padding, then trims whitespace.
                i2sTag = i2sTag.replaceAll("\0", "").trim();
            }

            onResponse(deviceBleId, bleFWVersion, deviceName, i2sTag);
        }
        catch (Exception ex) {
            logger.error("failed to parse command response: " + ex);
            onResponse(null, -1, null, null);
        }
    }

    public abstract void onResponse(String deviceBleId, int bleFWVersion, String deviceName, String i2sTag);
}
