/*
 * Holds one integer parameter as a key and value pair set once by the constructor, with static key
 * numbers for frame counts, LED current, integration time and auto exposure.
 */
package com.jalvotec.android.sdk.config;

/**
 * Config of scio
 *
 */
public class ScioParameter {

    public int key;
    public int value;

    public static int NUM_OF_FRAMES_TO_SAMPLE_PARAM = 0;
    public static int NUM_OF_DARK_FRAMES_TO_SAMPLE_PARAM = 1;
    public static int LED_CURRENT = 5;
    public static int INTEGRATION_TIME_PARAM = 6;
    public static int AUTO_EXPOSURE_PARAM = 8;

    public ScioParameter(int key, int value) {
        this.key = key;
        this.value = value;
    }
}
