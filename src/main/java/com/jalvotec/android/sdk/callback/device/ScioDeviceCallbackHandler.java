/*
 * A general callback for commands that return no data: onSuccess, or onError or onTimeout.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceCallbackHandler extends ITimeout, IError {
        @ScioApi
        void onSuccess();

        @ScioApi
        @Override
        void onError();

        @ScioApi
        @Override
        void onTimeout();
}
