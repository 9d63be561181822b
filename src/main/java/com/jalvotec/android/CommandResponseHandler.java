package com.jalvotec.android;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;

import java.util.LinkedList;

public abstract class CommandResponseHandler extends ResponseCommandHandler {
    private static final Logger logger = Logger.forClass(CommandResponseHandler.class);

    /**
     * Reads the first command: bytes 0..7 as hex, an int at 8, a 16-length status at 50 and a
     * 64-length body at 66. A null list from a timeout ends in the catch and gives
     * onResponse(null, -1, null, null).
     */
    @Override
    public void onCommandsReceived(boolean success, LinkedList<ResponseCommand> commands) {
        try {
            ResponseCommand theCommand = commands.get(0);
            String command = theCommand.getDataAsHex(0, 8);
            int result = theCommand.getU16(8);
            String status = theCommand.getDataAsString(50, 16);
            String body = theCommand.getDataAsString(66, 64);
            if (body != null) {
                // Strips NUL padding, then trims whitespace.
                body = body.replaceAll("\0", "").trim();
            }

            onResponse(command, result, status, body);
        }
        catch (Exception ex) {
            logger.error("failed to parse command response: " + ex);
            onResponse(null, -1, null, null);
        }
    }

    public abstract void onResponse(String command, int result, String status, String body);
}
