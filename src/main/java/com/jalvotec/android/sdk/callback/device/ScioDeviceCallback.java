/*
 * A single no-argument method, so any device event without a payload can share one callback type.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

/**
 * A device event with no data: a button press or a disconnect.
 */
@ScioApi
public interface ScioDeviceCallback {
    @ScioApi
    void execute();
}
