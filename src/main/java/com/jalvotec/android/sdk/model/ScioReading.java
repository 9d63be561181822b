package com.jalvotec.android.sdk.model;

import static com.jalvotec.android.sdk.model.ScioInternalReading.readString;
import static com.jalvotec.android.sdk.model.ScioInternalReading.writeString;

import com.jalvotec.android.ScioApi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Representation of a reading for uploading to the jalvotec cloud containing spectrums and
 * additional information
 */
@ScioApi
public class ScioReading implements Serializable {

    private int status;
    private String deviceId;
    private String i2s;
    private String sample;
    private String darkSample;
    private String sampleGradient;
    private long timestamp;
    private ScioReading whiteReference;


    /**
     * Status is copied. Device id, i2s and a converted white reference are
     * taken only when the source has a white reference; otherwise they stay null, which marks a
     * white reference reading.
     */
    public ScioReading(ScioInternalReading internalReading) {
        this.sample = internalReading.getSample();
        this.darkSample = internalReading.getDarkSample();
        this.timestamp = internalReading.getTimestamp();
        this.sampleGradient = internalReading.getSampleGradient();
        this.status = internalReading.getStatus();

        if (internalReading.getWhiteReference() != null) {
            this.i2s = internalReading.getI2s();
            this.deviceId = internalReading.getDeviceId();
            this.whiteReference = new ScioReading(internalReading.getWhiteReference());
        }
    }

    /**
     * @return The sample spectrum
     */
    public String getSample() {
        return sample;
    }

    /**
     * @return The dark sample spectrum
     */
    public String getDarkSample() {
        return darkSample;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSampleGradient() {
        return sampleGradient;
    }

    /**
     *
     * @return The id of the scio who took this reading. If this method returns null, this is a white
     * reference reading
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getI2s() {
        return i2s;
    }

    public ScioReading getWhiteReference() {
        return whiteReference;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Same layout as ScioInternalReading: own fields, then the white reference's sample, dark
     * sample, gradient and timestamp; the order must match readObject. Null strings and a missing
     * white reference are written as ScioInternalReading writes them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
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
     * The white reference is rebuilt through a device-less ScioInternalReading, so it holds only
     * spectra and timestamp. Arguments evaluate left to right, matching write order.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        status = in.readInt();
        deviceId = readString(in);
        i2s = readString(in);
        sample = readString(in);
        darkSample = readString(in);
        sampleGradient = readString(in);
        timestamp = in.readLong();
        whiteReference = new ScioReading(new ScioInternalReading(null, readString(in),
                readString(in), readString(in), in.readLong(), true));
        if (whiteReference.sample == null) {
            whiteReference = null;
        }
    }
}
