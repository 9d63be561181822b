/*
 * Build-wide constants for server addresses, HTTP timeouts, calibration checks and date-formatting
 * locale. The URL arrays are final references whose entries can still be reassigned, and
 * LOG_PERFORMANCE is the one non-final flag.
 */
package com.jalvotec.android.config;

import java.util.Locale;

/**
 * Build-wide settings. The URL arrays list the servers in the order they are tried; a host app or
 * a test may point their entries at another server.
 */
public class Config {
    /**
     * The API version number is appended to this base, then the path.
     */
    public static final String[] BASE_API_URL = {"https://api.spectral-cloud.example/v"};
    /**
     * The sign-in page is this base plus "/login"; logout is this base plus "/logout".
     */
    public static final String[] BASE_AUTH_URL = {"https://auth.login.example/oauth"};

    public static final boolean CHECK_CALIBRATION_THRESHOLDS = true;
    public static final Locale DEFAULT_DATE_TIME_FORMAT_LOCALE = Locale.US;
    /**
     * Read once, when Performance is first used.
     */
    public static boolean LOG_PERFORMANCE = false;

    /**
     * Milliseconds.
     */
    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 30000;
    /**
     * Also milliseconds: 30000 is 30 seconds, the same as the connection timeout.
     */
    public static final int DEFAULT_HTTP_SOCKET_TIMEOUT = 30000;
}
