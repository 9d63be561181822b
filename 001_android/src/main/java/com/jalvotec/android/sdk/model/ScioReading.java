package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.sciosdk.ScioDevice;

import java.io.Serializable;
import java.util.Date;

/**
 * One scan, with its raw samples held as strings.
 */
@ScioApi
public class ScioReading implements Serializable {
    private long timestamp;
    private String i2sTagConfig;
    private String deviceId;
    private String sample;
    private String darkSample;
    private String sampleGradient;
    private ScioReading whiteReading;
    private int scanIndex;

    public ScioReading(ScioDevice device, String sample, String darkSample, String sampleGradient, boolean isWhite) {
        // Stamps the current time in milliseconds since the epoch.
        this(device, sample, darkSample, sampleGradient, new Date().getTime(), isWhite);
    }

    public ScioReading(ScioDevice device, String sample, String darkSample, String sampleGradient, long timestamp, boolean isWhite) {
        this.sample = sample;
        this.darkSample = darkSample;
        this.timestamp = timestamp;
        this.sampleGradient = sampleGradient;
        // A white reading leaves the device ids and its own white reading null, so it cannot
        // itself be sent for analysis.
        if (!isWhite) {
            i2sTagConfig = device.getDspId();
            deviceId = device.getBleId();
            // The device's stored reading becomes this scan's white reference.
            whiteReading = device.getStoredReading();
        }
    }

    public String getSample() {
        return sample;
    }

    public String getDarkSample() {
        return darkSample;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSampleGradient() {
        return sampleGradient;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getI2sTagConfig() {
        return i2sTagConfig;
    }

    public ScioReading getWhiteReading() {
        return whiteReading;
    }

    public void setScanIndex(int scanIndex) {
        this.scanIndex = scanIndex;
    }
}
