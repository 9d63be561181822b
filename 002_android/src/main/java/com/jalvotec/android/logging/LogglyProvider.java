package com.jalvotec.android.logging;

import java.util.Map;

import timber.log.Timber;

/**
 * Reports SDK errors through Timber, to every tree the SDK has planted.
 */
public class LogglyProvider {

    public static void logError(Integer errorCode, String message, Map<String, Object> info) {
        Timber.e("error_code=%s message=%s info=%s", errorCode, message, info);
    }

    public static void logException(Exception e, Map<String, Object> info) {
        Timber.e(e, "info=%s", info);
    }
}
