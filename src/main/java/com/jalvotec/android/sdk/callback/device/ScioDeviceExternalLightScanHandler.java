/*
 * A scan handler for a two-reading external-light scan. onDarkCompleted marks the end of the dark
 * step, and the result arrives through the two-reading onSuccess.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioReading;

@ScioApi
public abstract class ScioDeviceExternalLightScanHandler extends ScioDeviceScanHandler implements ITimeout, IError {
    public abstract void onSuccess(ScioReading firstReading,ScioReading secondReading);

    /**
     * Empty, so that subclasses need to implement only the two-reading onSuccess.
     */
    @Override
    public void onSuccess(ScioReading reading) {

    }

    public abstract void onDarkCompleted();
}
