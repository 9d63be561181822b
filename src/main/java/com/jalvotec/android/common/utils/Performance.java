/*
 * Measures wall-clock time between start and later mark or end calls for named tags, and logs the
 * elapsed time. All of this happens only when Config.LOG_PERFORMANCE is on; otherwise the logger
 * and map are never created and every method returns at once.
 */
package com.jalvotec.android.common.utils;

import com.jalvotec.android.config.Config;

import java.util.HashMap;

public class Performance {

	/**
	 * Intervals longer than 5000 ms are logged at error level instead of debug.
	 */
	private static final long TOO_LONG_OPERATION_TIME = 5000;
	private static Logger log;
	private static HashMap<String, Long> timing;

	static {
		if (Config.LOG_PERFORMANCE) {
			log = Logger.getLogger(Performance.class);
			timing = new HashMap<String, Long>();
		}
	}

	public static void start(String tag, String additionalData) {
		if (!Config.LOG_PERFORMANCE)
			return;

		// Starting a tag that is already running restarts its clock.
		timing.put(tag, System.currentTimeMillis());

		if (additionalData == null)
			additionalData = "";

		log("start " + tag + " " + additionalData, 0);
	}

	public static void mark(String tag) {
		mark(tag, "");
	}

	public static void mark(String tag, String additionalInfo) {
		if (!Config.LOG_PERFORMANCE)
			return;

		// mark reads the tag without removing it, so it can be called repeatedly. end removes the
		// tag, so a second end reports "not started".
		Long t = timing.get(tag);
		if (t != null) {
			long timeElapsed = System.currentTimeMillis() - t;

			if (timeElapsed > TOO_LONG_OPERATION_TIME)
				loge("mark " + tag + " " + additionalInfo, timeElapsed);
			else
				log("mark " + tag + " " + additionalInfo, timeElapsed);
		} else
			log("mark " + tag + " " + additionalInfo + " failed - not started", 0);
	}

	public static void end(String tag) {
		if (!Config.LOG_PERFORMANCE)
			return;

		Long t = timing.remove(tag);
		if (t != null) {
			long timeElapsed = System.currentTimeMillis() - t;
			if (timeElapsed > TOO_LONG_OPERATION_TIME)
				loge("end " + tag, timeElapsed);
			else
				log("end " + tag, timeElapsed);
		} else {
			log("end " + tag + ", failed - not started", 0);
		}
	}

	public static void log(String message, long time) {
		if (!Config.LOG_PERFORMANCE)
			return;

		log.d(message + ": " + time);
	}

	public static void loge(String message, long time) {
		if (!Config.LOG_PERFORMANCE)
			return;
		log.e(message + ": " + time);
	}
}
