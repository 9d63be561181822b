/*
 * Base for scan callbacks. Subclasses must handle a reading, a calibration request, an error and a
 * timeout.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioReading;

@ScioApi
public abstract class ScioDeviceScanHandler implements ITimeout, IError {
    @ScioApi
    public abstract void onSuccess(ScioReading reading);

    @ScioApi
    public abstract void onNeedCalibrate();

    @ScioApi
    @Override
    public abstract void onError();

    @ScioApi
    @Override
    public abstract void onTimeout();

    /**
     * Optional hook with an empty default, so subclasses override it only when needed.
     */
    public void onLightOff() {

    }

    /**
     * Optional hook with an empty default; override it to react when a scan begins.
     */
    public void onStart() {
    }
}
