/*
 * Reads a device-id reply and passes the DSP id and a word-swapped aptina id to onDeviceId. It
 * saves the firmware version for getFirmwareVersion. If the command failed, nothing is reported
 * and the version keeps its last value, which is 0 until a reply succeeds.
 */
package com.jalvotec.android.scioconnection.protocol.commands;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;

import java.util.LinkedList;

public abstract class DeviceIdResponseCommandHandler extends ResponseCommandHandler {

    private int firmwareVersion = 0;

    @Override
    public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {
        if (success) {

            ResponseCommand rc = responseCommands.get(0);

            String deviceDspId = rc.getDataAsHex(0, 8);
            String aptinaId = rc.getDataAsHex(16, 8);
            firmwareVersion = rc.getU16(24);

            // Swaps the two byte pairs in each four-character group, so "1234abcd" becomes
            // "3412cdab". The hex length must be a multiple of four, or charAt throws.
            StringBuilder sb = new StringBuilder(aptinaId.length());
            for (int i = 0; i < aptinaId.length(); i += 4) {
                sb.append(aptinaId.charAt(i + 2)).append(aptinaId.charAt(i + 3));
                sb.append(aptinaId.charAt(i)).append(aptinaId.charAt(i + 1));
            }

            aptinaId = sb.toString();

            onDeviceId(deviceDspId, aptinaId);
        }
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    abstract public void onDeviceId(String deviceDspId, String aptinaId);
}
