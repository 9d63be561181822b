/*
 * Sends SDK error codes, messages, exceptions and extra info to Timber at error level. plantTree
 * is synchronized and adds the LogglyTree only when the forest holds none.
 */
package com.jalvotec.android.logging;

import com.github.tony19.timber.loggly.LogglyTree;

import java.util.Map;

import timber.log.Timber;

/**
 * Reports SDK errors through Timber, to every tree the SDK has planted.
 */
public class LogglyProvider {

    /** Plants the Loggly tree once, however many SDK objects are made, so each line goes once. */
    public static synchronized void plantTree() {
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof LogglyTree) {
                return;
            }
        }
        Timber.plant(new LogglyTree("YOUR_LOGGLY_TOKEN"));
    }

    public static void logError(Integer errorCode, String message, Map<String, Object> info) {
        // Every value goes through %s, so a null code or null map prints as "null" rather than
        // failing.
        Timber.e("error_code=%s message=%s info=%s", errorCode, message, info);
    }

    public static void logException(Exception e, Map<String, Object> info) {
        Timber.e(e, "info=%s", info);
    }
}
