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
     * and timestamp. readObject reads the same order. A null string, such as the gradient of a
     * scan without one, is written as "", and a white reference reading, which has no white
     * reference of its own, writes empty fields in its place.
     */
    private void writeObject(ObjectOutputStream out) throws IOException{
        out.writeInt(status);
        writeString(out, deviceId);
        writeString(out, i2s);
        writeString(out, sample);
        writeString(out, darkSample);
        writeString(out, sampleGradient);
        out.writeLong(timestamp);
        writeString(out, whiteReference == null ? null : whiteReference.sample);
        writeString(out, whiteReference == null ? null : whiteReference.darkSample);
        writeString(out, whiteReference == null ? null : whiteReference.sampleGradient);
        out.writeLong(whiteReference == null ? 0 : whiteReference.timestamp);
    }

    /**
     * The white reference is rebuilt with a null device, so its own deviceId, i2s and white
     * reference are null and its status 0. An empty string reads back as null, and empty white
     * reference fields as no white reference.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        status = in.readInt();
        deviceId = readString(in);
        i2s = readString(in);
        sample = readString(in);
        darkSample = readString(in);
        sampleGradient = readString(in);
        timestamp = in.readLong();
        // Arguments evaluate left to right, which keeps these reads in write order.
        whiteReference = new ScioInternalReading(null, readString(in), readString(in), readString(in),
                in.readLong(), true);
        if (whiteReference.sample == null) {
            whiteReference = null;
        }
    }

    // writeUTF takes no null: a null string goes out as "", and "" comes back as null
    static void writeString(ObjectOutputStream out, String value) throws IOException {
        out.writeUTF(value == null ? "" : value);
    }

    static String readString(ObjectInputStream in) throws IOException {
        String value = in.readUTF();
        return value.isEmpty() ? null : value;
    }
}
