package com.jalvotec.android.sdk.model;

import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Representation of a reading for uploading to the jalvotec cloud containing spectrums and
 * additional information
 *
 * @see ScioInternalDevice
 */
public class ScioInternalReading implements Serializable {

    private int status;
    private String deviceId;
    private String i2s;
    private String sample;
    private String darkSample;
    private String sampleGradient;
    private long timestamp;
    private ScioInternalReading whiteReference;


    /**
     * Timestamp is the current time and the gradient is null.
     */
    public ScioInternalReading(ScioInternalDevice device, String sample, String darkSample, boolean isWhiteReference) {
        this(device, sample, darkSample, null, new Date().getTime(), isWhiteReference);
    }

    public ScioInternalReading(ScioInternalDevice device, String sample, String darkSample, String sampleGradient, boolean isWhiteReference) {
        this(device, sample, darkSample, sampleGradient, new Date().getTime(), isWhiteReference);
    }

    /**
     * For a white reference the device is not read and may be null; deviceId, i2s and
     * whiteReference then stay null. Otherwise the reading links to the device's last white
     * reference as it is at construction time.
     */
    public ScioInternalReading(ScioInternalDevice device, String sample, String darkSample, String sampleGradient,
                               long timestamp, boolean isWhiteReference) {
        this.sample = sample;
        this.darkSample = darkSample;
        this.timestamp = timestamp;
        this.sampleGradient = sampleGradient;

        if (!isWhiteReference) {
            this.i2s = device.getImage2SpecTag();
            this.deviceId = device.getId();
            this.whiteReference = device.getLastWhiteReference();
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

    public String getI2s() {
        return i2s;
    }

    public ScioInternalReading getWhiteReference() {
        return whiteReference;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Fixed stream layout: own fields, then the white reference's sample, dark sample, gradient
     * and timestamp. readObject reads the same order. Every string written and the white reference
     * must be non-null here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException{
        out.writeInt(status);
        out.writeUTF(deviceId);
        out.writeUTF(i2s);
        out.writeUTF(sample);
        out.writeUTF(darkSample);
        out.writeUTF(sampleGradient);
        out.writeLong(timestamp);
        out.writeUTF(getWhiteReference().sample);
        out.writeUTF(getWhiteReference().darkSample);
        out.writeUTF(getWhiteReference().sampleGradient);
        out.writeLong(getWhiteReference().timestamp);
    }

    /**
     * The white reference is rebuilt with a null device, so its own deviceId, i2s and white
     * reference are null and its status 0.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        status = in.readInt();
        deviceId = in.readUTF();
        i2s = in.readUTF();
        sample = in.readUTF();
        darkSample = in.readUTF();
        sampleGradient = in.readUTF();
        timestamp = in.readLong();
        // Arguments evaluate left to right, which keeps these reads in write order.
        whiteReference = new ScioInternalReading(null, in.readUTF(), in.readUTF(), in.readUTF(),
                in.readLong(), true);
    }
}
