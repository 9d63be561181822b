package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioReading;

/**
 * Receives scan outcomes. Subclasses must implement every method except onStart.
 */
@ScioApi
public abstract class ScioDeviceScanHandler {
    @ScioApi
    public abstract void onSuccess(ScioReading scioReading);

    /**
     * Optional hook whose default does nothing.
     */
    public void onStart() {
    }

    @ScioApi
    public abstract void onNeedCalibrate();

    @ScioApi
    public abstract void onError();

    @ScioApi
    public abstract void onTimeout();}
