/*
 * Writes tagged messages to Android's log and, when verbose, to a FileLogger, filtered by a
 * numeric level. Errors are logged at level 0 and up, warnings at 1 and up, and debug messages at
 * 3 and up. A new logger starts at level 1, so debug output is dropped until setLevel(3) or
 * higher, which also turns on file logging. Warnings and errors that carry a throwable are also
 * passed to report.
 */
package com.jalvotec.android;

import android.util.Log;

import com.jalvotec.android.common.utils.FileLogger;

public class Logger {
    private boolean verbose = false;
    private FileLogger fileLogger;
    private boolean fileLogging = false;
    public int level = 1;

    private String tag = "unknown";

    public static Logger forTag(String tag) {
        return new Logger(null, tag);
    }

    public static Logger forTagAndFile(String tag, String file) {
        return new Logger(file, tag);
    }

    public static Logger forClass(Class<?> theClass) {
        return forTagAndFile(theClass.getSimpleName(), null);
    }

    private Logger() {

    }

    /**
     * Sets file logging to the same value; this is the only place fileLogging changes.
     */
    public Logger setVerbose(boolean verbose) {
        this.verbose = verbose;
        this.fileLogging = verbose;
        return this;
    }

    public Logger setLevel(int level) {
        // debug level and above also enables file logging
        if (level >= 3) {
            setVerbose(true);
        }
        else {
            setVerbose(false);
        }
        this.level = level;
        return this;
    }

    private Logger(String file, String tag) {

        // Tags longer than 20 characters are cut to their first 20, and a null tag throws here.
        if (tag.length() > 20) {
            tag = tag.substring(0, 20);
        }

        this.tag = tag;

        setLevel(1);

        // The file logger is created even when file is null, which is what forTag and forClass
        // pass.
        this.fileLogger = new FileLogger(file);
    }


    public void debug(String message) {
        debugWithThrowable(message, null);
    }

    public void debugWithThrowable(String message, Throwable throwable) {
        // Level 3 is the lowest level that lets debug through, so at the default level of 1 these
        // calls do nothing.
        if (level >= 3) {
            if (fileLogging) {
                fileLogger.log(FileLogger.Level.DEBUG, tag, message, throwable);
            }

            if (throwable == null) {
                Log.d(tag, message);
            }
            else {
                Log.d(tag, message, throwable);
            }
        }
    }

    public void warn(String message) {
        warnWithThrowable(message, null);
    }

    public void warnWithThrowable(String message, Throwable throwable) {
        if (level >= 1) {
            if (fileLogging) {
                fileLogger.log(FileLogger.Level.WARNING, tag, message, throwable);
            }

            if (throwable == null) {
                Log.w(tag, message);
            }
            else {
                report("warning", message, throwable);
                Log.w(tag, message, throwable);
            }
        }
    }

    public void error(String message) {
        errorWithThrowable(message, null);
    }

    public void errorWithThrowable(String message, Throwable throwable) {
        // Level 0 and above lets errors through, so only a negative level silences them.
        if (level >= 0) {
            if (fileLogging) {
                fileLogger.log(FileLogger.Level.ERROR, tag, message, throwable);
            }

            if (throwable == null) {
                Log.e(tag, message);
            }
            else {
                Log.e(tag, message, throwable);
                report("error", message, throwable);
            }
        }
    }

    private void report(String type, String message, Throwable throwable) {
    }
}
