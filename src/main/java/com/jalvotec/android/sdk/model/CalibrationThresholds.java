/*
 * Mutable bean carrying calibration limits (scans, batch, time, temperature) and an update time,
 * as device preferences store them and the cloud refresh fills them. The accessors copy values
 * straight through with no range checks, so a limit never set reads as zero.
 */
package com.jalvotec.android.sdk.model;

/**
 * Plain holder. time has no fixed unit: DevicePreferences multiplies it by 60000 on save and
 * returns the stored product on load.
 */
public class CalibrationThresholds {
    private int scans;
    private int batch;
    /**
     * So a time of 30 set before saving reads back as 1800000 (30 × 60000) after a reload, as
     * CloudJobsTest expects.
     */
    private int time;
    private float temperature;
    private long updateTime;

    public int getBatch() {
        return batch;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public int getScans() {
        return scans;
    }

    public void setScans(int scans) {
        this.scans = scans;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
