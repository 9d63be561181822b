/*
 * Turns the first reply of a temperature command into a DeviceTemperature and passes it to
 * onTemperature. A failed command gives onTemperature(false, null). Each reading is converted in
 * long arithmetic, so any fraction is dropped before it is stored as a float.
 */
package com.jalvotec.android.scioconnection.protocol.commands;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;

import java.util.LinkedList;

public abstract class TemperatureResponseCommandHandler extends ResponseCommandHandler {
    private static final Logger log = Logger.getLogger(TemperatureResponseCommandHandler.class);

    /**
     * Holds the three converted readings. All values are whole numbers, because they come from
     * longs.
     */
    public static class DeviceTemperature {
        private float aptinaTemperature;
        private float chipTemperature;
        private float objectTemperature;

        public DeviceTemperature(float aptinaTemperature,float chipTemperature,float objectTemperature){
            this.aptinaTemperature = aptinaTemperature;
            this.chipTemperature = chipTemperature;
            this.objectTemperature = objectTemperature;
        }

        public float getAptinaTemperature(){
            return aptinaTemperature;
        }
        public float getChipTemperature(){
            return chipTemperature;
        }
        public float getObjectTemperature(){
            return objectTemperature;
        }



    }

    @Override
    public void onCommandComplete(boolean success , LinkedList<ResponseCommand> responseCommands) {
        // Callers must expect a null DeviceTemperature here, since no reply is read.
        if (!success) {
            onTemperature(success, null);
            return;
        }
        ResponseCommand rc = responseCommands.get(0);

        // The raw value is shifted by 375.22 and then scaled by 1.4092. Each cast truncates toward
        // zero: raw 1000 gives 624.78, kept as 624, then 624 / 1.4092 ≈ 442.8, kept as 442.
        long aptinaTemperature = rc.getU32(0);
        aptinaTemperature = (long) (aptinaTemperature - 375.22);
        aptinaTemperature = (long) (aptinaTemperature / 1.4092f);


        // Integer division by 100 drops the remainder, so raw 2573 gives 25.
        long chipTemperature = rc.getU32(4) / 100l;
        long objectTemperature = rc.getU32(8) / 100l;

        log.d("temp: responseCommands: " + responseCommands.toString());
        log.d("temp: aptinaTemperature: " + aptinaTemperature +", chipTemperature: " + chipTemperature + ", objectTemperature: " + objectTemperature);

        DeviceTemperature deviceTemperature = new DeviceTemperature(aptinaTemperature,chipTemperature,objectTemperature);

        onTemperature(success, deviceTemperature);
    }

    public abstract void onTemperature(boolean success,DeviceTemperature deviceTemperature);
}
