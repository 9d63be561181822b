/*
 * Holds a white-reference reading with the temperatures at its start and end; the timestamp comes
 * from the reading.
 */
package com.jalvotec.android;

import com.jalvotec.android.sdk.model.ScioReading;

public class WhiteReference {
    private float startTemperature;
    private float endTemperature;
    private ScioReading reading;

    public void setStartTemperature(float startTemperature) {
        this.startTemperature = startTemperature;
    }

    public void setEndTemperature(float endTemperature) {
        this.endTemperature = endTemperature;
    }

    public void setReading(ScioReading reading) {
        this.reading = reading;
    }

    public ScioReading getReading() {
        return reading;
    }

    public float getAverageTemperature() {
        // The mean of the two, e.g. 20.0 and 30.0 give 25.0; an unset value counts as 0.
        return (endTemperature + startTemperature) / 2;
    }

    public long getTimestamp() {
        // Needs setReading first, or this throws NullPointerException.
        return reading.getTimestamp();
    }
}
