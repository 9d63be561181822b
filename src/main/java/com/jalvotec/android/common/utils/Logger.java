/*
 * Wraps android.util.Log with a per-instance tag and level, and copies debug, info, warning and
 * error messages to a FileLogger when file logging is on. Loggers are built from a tag, a class or
 * an object. setLogLevel sets the threshold and also switches file logging, so levels 3 and 4
 * write to file and lower levels do not. Each method prints only when LOG_LEVEL is at least its
 * own constant, so -1 silences everything.
 */
package com.jalvotec.android.common.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class Logger {

	public static final int LOG_LEVEL_VERBOSE = 4;
	public static final int LOG_LEVEL_DEBUG = 3;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARNING = 1;
	public static final int LOG_LEVEL_ERROR = 0;
	
	public static final int LOG_LEVEL_DISABLED = -1;

	private static final boolean MASTER_FORCE_LOG = true;
	/**
	 * Every new logger starts at verbose through the constructor, so all levels print and file
	 * logging is on until setLogLevel lowers it.
	 */
	private static final int DEFAULT_LEVEL = LOG_LEVEL_VERBOSE;

	private FileLogger fileLogger;

	public static Logger getLogger(String s) {
        return new Logger(null, s);
    }

    public static Logger getLogger(String s, String filename) {
        return new Logger(filename, s);
    }
	
	public static Logger getLogger(Class<?> c) {
        return getLogger(c.getSimpleName(), null);
    }

    public static Logger getLogger(Class<?> c, String filename) {
        return getLogger(c.getSimpleName(), filename);
    }
    
    /**
     * Uses the runtime class, so a subclass instance is tagged with the subclass's simple name.
     */
    public static Logger getLogger(Object o, String filename) {
        return getLogger(o.getClass(), filename);
    }

	private Logger() {}

	private boolean FORCE_LOG_ENABLED = false;
	private boolean USE_FILE_LOGGER = false;

	/**
	 * Of the two flags, only USE_FILE_LOGGER is read by the log methods here.
	 */
	public Logger setEnableForceLog(boolean logEnabled) {
		FORCE_LOG_ENABLED = logEnabled;
		USE_FILE_LOGGER = logEnabled;
		return this;
	}

	public Logger setLogLevel(int logLevel){
		if(logLevel >= LOG_LEVEL_DEBUG) {
			setEnableForceLog(true);
		} else {
			setEnableForceLog(false);
		}
		
		LOG_LEVEL = logLevel;
		
		return this;
	}
	/**
	 * Public and writable, so setting it directly skips the file-logging switch in setLogLevel.
	 */
	public int LOG_LEVEL = DEFAULT_LEVEL;

	private String tag = "unknown";

    private Logger(String filename, String tag) {

        // tag is at most 20 characters
		if (tag.length() > 20) {
			tag = tag.substring(0, 20);
		}

		this.tag = tag;

		setLogLevel(LOG_LEVEL_VERBOSE);

        // filename is null for loggers made by the tag-only and class-only factories.
        fileLogger = new FileLogger(filename);

	}

	public void v(String msg) {
		v(msg, null);
	}

	/**
	 * Verbose messages go to logcat only, never to the file logger.
	 */
	public void v(String msg, Throwable t) {
		if (LOG_LEVEL >= LOG_LEVEL_VERBOSE) {
			if (t == null) {
				Log.v(tag, msg);
			} else {
				Log.v(tag, msg, t);
			}
		}
	}

	public void d(String msg) {
		d(msg, (Throwable) null);
	}

	public void d(String msg, Throwable t) {
		if (LOG_LEVEL >= LOG_LEVEL_DEBUG) {
			if(USE_FILE_LOGGER) {
				fileLogger.log(FileLogger.Level.DEBUG, tag, msg, t);
			}
			if (t == null) {
				Log.d(tag, msg);
			} else {
				Log.d(tag, msg, t);
			}
		}
	}

	/**
	 * Splits messages over 1600 characters into numbered parts, each sent through d so the debug
	 * gate still applies. A 4000-character message logs a header, then "1: " with characters
	 * 0-1599, "2: " with 1600-3199, and "3: " with the last 800.
	 */
	public void dl(String msg) {
		// split long messages into numbered parts
		final int SIZE = 1600;
		if (msg.length() <= SIZE) {
			d(msg);
		} else {
			d("--log message as parts--");
			int part = 1;
			while (msg.length() > SIZE) {
				String s = part + ": " + msg.substring(0, SIZE);
				d(s);
				msg = msg.substring(SIZE);
				++part;
			}

			d(part + ": " + msg);
		}
	}

	public void i(String msg) {
		i(msg, null);
	}
	
	public void i(String msg, Throwable t) {
		if (LOG_LEVEL >= LOG_LEVEL_INFO) {

			if(USE_FILE_LOGGER) {
				fileLogger.log(FileLogger.Level.INFO, tag, msg, t);
			}

			if (t == null) {
				Log.i(tag, msg);
			} else {
				Log.i(tag, msg, t);
			}
		}
	}

	public void w(String msg) {
		w(msg, null);
	}
	public void w(String msg, Throwable t) {

		if (LOG_LEVEL >= LOG_LEVEL_WARNING) {

			if(USE_FILE_LOGGER) {
				fileLogger.log(FileLogger.Level.WARNING, tag, msg, t);
			}
			if (t == null) {
				Log.w(tag, msg);
			} else {
				toBugSense("warning", msg, t);
				Log.w(tag, msg, t);
			}
		}
	}

	public void e(String msg) {
		e(msg, null);
	}
	
	public void e(String msg, Throwable t) {
		if (LOG_LEVEL >= LOG_LEVEL_ERROR) {

			if(USE_FILE_LOGGER) {
				fileLogger.log(FileLogger.Level.ERROR, tag, msg, t);
			}
			if (t == null) {
				Log.e(tag, msg);
			} else {
				Log.e(tag, msg, t);
				toBugSense("error", msg, t);
			}
		}
	}

	public String getTag() {
		return tag;
	}

	private void toBugSense(String level, String message,Throwable t){
	}

	/**
	 * Returns early below debug level. A null intent still logs, as the bare prefix "intent: ".
	 * Logcat is written before the file, through the file logger's three-argument form.
	 */
	@SuppressWarnings("unused")
	public void d(String msg, Intent intent) {

		if (LOG_LEVEL < LOG_LEVEL_DEBUG)
			return;

		StringBuilder sb = new StringBuilder();
		if (intent != null) {
			sb.append(msg).append(":\n");
			sb.append("Action: ").append(intent.getAction()).append('\n');
			sb.append("Type: ").append(intent.getType()).append('\n');
			if (intent.getCategories() != null) {
				sb.append("Categories: ").append(Arrays.toString(intent.getCategories().toArray())).append('\n');
			}
			sb.append("Data Uri: ").append(intent.getDataString()).append('\n');
			if (intent.getExtras() != null) {
				Bundle b = intent.getExtras();
				for (String key : b.keySet()) {
					sb.append(key).append(": ").append(b.get(key)).append('\n');
				}
			} else {
				sb.append("no extras");
			}
		}
		msg = "intent: " + sb.toString();
		Log.d(tag, msg);
        if(USE_FILE_LOGGER) {
            fileLogger.log(FileLogger.Level.DEBUG, tag, msg);
        }

	}
	
	public boolean isDebug(){
		return isLog(LOG_LEVEL_DEBUG);
	}
	
	/**
	 * True when a message at logLevel would print; for example, isLog(2) holds at levels 2, 3 and
	 * 4.
	 */
	public boolean isLog(int logLevel){
		return LOG_LEVEL >= logLevel;
	}

}
