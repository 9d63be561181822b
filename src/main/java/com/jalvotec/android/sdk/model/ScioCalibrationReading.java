/*
 * Gathers one white-reference reading from calibration together with the temperatures taken before
 * and after it, then derives an average temperature and the reading's timestamp.
 */
package com.jalvotec.android.sdk.model;

/**
 * Internal representation of a reading taken during calibration
 */
public class ScioCalibrationReading {

    private float beforeTemperature;
    private float afterTemperature;
    private ScioInternalReading wr;

    public ScioCalibrationReading() {}

    public void setBeforeTemperature(float temperature) {
        beforeTemperature = temperature;
    }

    public void setAfterTemperature(float temperature) {
        afterTemperature = temperature;
    }

    public void setWhiteReference(ScioInternalReading wr) {
        this.wr = wr;
    }

    public ScioInternalReading getReading() {
        return wr;
    }

    /**
     * Mean of the two temperatures, so 30 and 32 give 31; a setter never called leaves 0 in the
     * sum.
     */
    public float getAverageTemperature() {
        return (afterTemperature + beforeTemperature) / 2;
    }

    /**
     * Throws NullPointerException unless setWhiteReference ran first with a non-null reading.
     */
    public long getTimestamp() {
        return wr.getTimestamp();
    }

    public float getAfterTemperature() {
        return afterTemperature;
    }
}
