/*
 * Lists the reasons a calibration may be due; NO_NEED means none applies.
 */
package com.jalvotec.android.scioconnection.utils;

/**
 * Why a calibration is needed, or NO_NEED.
 */
public enum CalibrateStatus {
    NEVER,
    TIME_THRESHOLD,
    EXCEED_SCANS_LIMIT,
    TEMP_THRESHOLD,
    NO_NEED
}
