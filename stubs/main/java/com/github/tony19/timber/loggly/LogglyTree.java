/*
 * Stand-in for the LogglyTree of timber-loggly, which no registry here serves. The real tree
 * sends each log line to the Loggly service under the given token; this one hands it to
 * android.util.Log, so the SDK's reports are seen in the device log instead.
 */
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {

    /**
     * Kept but never read here; nothing is sent to Loggly under it.
     */
    private final String token;

    public LogglyTree(String token) {
        this.token = token;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag == null ? "Loggly" : tag, message);
    }
}
