/*
 * A notice that a task ran out of time; like IError, it carries no data.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ITimeout {
    @ScioApi
    void onTimeout();
}
