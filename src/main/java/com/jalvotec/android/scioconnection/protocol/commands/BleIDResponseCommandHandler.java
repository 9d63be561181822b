package com.jalvotec.android.scioconnection.protocol.commands;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;

import java.util.LinkedList;

public abstract class BleIDResponseCommandHandler extends ResponseCommandHandler {
    private static final Logger log = Logger.getLogger(BleIDResponseCommandHandler.class);

    @Override
    public void onCommandComplete(boolean success , LinkedList<ResponseCommand> responseCommands) {
        if (success) {
            try {
                ResponseCommand rc = responseCommands.get(0);

                String deviceBleId = rc.getDataAsHex(0, 8);
                int bleFWVersion  = rc.getU16(8);
                String deviceName = rc.getDataAsString(50, 16);
                String i2sTag = rc.getDataAsString(66, 64);
                if(i2sTag != null){
                    i2sTag = i2sTag.replaceAll("\u0000" ,"").trim();
                }

                onBleId(deviceBleId,bleFWVersion,deviceName,i2sTag);
            } catch (Exception e) {
                // a reply that fails to parse is reported as a timeout
                log.e("unreadable BLE id reply", e);
                onTimeout();
            }
        }
    }

    // a failed command is reported as a timeout too; onTimeout's default ends in
    // onCommandComplete(false), which reports nothing more
    @Override
    public void onError() {
        onTimeout();
    }

    public abstract void onBleId(String deviceBleId ,int bleFWVersion,String deviceName,String i2sTag);
}
