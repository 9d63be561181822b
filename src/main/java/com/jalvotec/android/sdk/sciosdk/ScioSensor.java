/*
 * Public entry point that wraps one phone sensor device and checks isExists before each call. A
 * phone without the sensor service then gets onError, false or null instead of a reflection
 * failure; otherwise each call is passed to the device.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;

@ScioApi
public class ScioSensor {

    private ScioPhoneInternalDevice scioPhoneInternalDevice;

    @ScioApi
    public ScioSensor(Context context) {
        scioPhoneInternalDevice = new ScioPhoneInternalDevice(context);
    }

    /**
     * When the service is missing, onError runs at once on the caller's thread; otherwise results
     * arrive on the device's worker thread.
     */
    @ScioApi
    public void scan(ScioDeviceScanHandler scioDeviceScanHandler) {
        if (scioPhoneInternalDevice.isExists()) {
            scioPhoneInternalDevice.scan(scioDeviceScanHandler);
        } else {
            scioDeviceScanHandler.onError();
        }
    }


    @ScioApi
    public void calibrate(ScioDeviceCalibrateHandler scioDeviceCalibrateHandler) {
        if (scioPhoneInternalDevice.isExists()) {
            scioPhoneInternalDevice.calibrate(scioDeviceCalibrateHandler);
        } else {
            scioDeviceCalibrateHandler.onError();
        }
    }

    /**
     * Without the service this returns false, not true.
     */
    @ScioApi
    public boolean isCalibrationNeeded() {
        if (scioPhoneInternalDevice.isExists()) {
            return (scioPhoneInternalDevice.isCalibrationNeeded() != CalibrateStatus.NO_NEED);
        }
        return false;
    }


    @ScioApi
    public String getId() {
        if (scioPhoneInternalDevice.isExists()) {
            return scioPhoneInternalDevice.getId();
        }
        return null;
    }

}
