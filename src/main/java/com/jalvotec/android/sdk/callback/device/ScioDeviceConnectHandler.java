/*
 * Reports a connection attempt. It extends only ITimeout, so failures come through onConnectFailed
 * instead of onError.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceConnectHandler extends ITimeout {
    @ScioApi
    void onConnected();

    @ScioApi
    void onConnectFailed();

    @ScioApi
    @Override
    void onTimeout();
}
