/*
 * Package-private holder for one record to upload: scan id, collection id, device, the reading,
 * its white reference and an optional location. Each field is written by its setter and read back
 * unchanged.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.sdk.sciosdk.ScioDevice;

/**
 * Representation of a record to upload to the jalvotec cloud
 *
 * @see ScioReading
 */
class ScioRecord {

    private String scanId;

    private String collectionId;

    private double longitude;

    /**
     * Both coordinates start at 0, which hasLocation treats as no location.
     */
    private double latitude = 0f;

    private ScioReading reading;

    private ScioReading whiteReference;

    private ScioDevice scioDevice;

    public ScioRecord() {
        longitude = 0f;
    }

    /**
     * Returns the id stored by setScanId.
     */
    public String getBatchId() {
        return scanId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public ScioDevice getScioDevice() {
        return scioDevice;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public ScioReading getReading() {
        return reading;
    }

    public ScioReading getWhiteReferenceReading() {
        return whiteReference;
    }

    /**
     * A location counts as present when either coordinate is nonzero. Latitude 0 with longitude 10
     * is present, but a real point at exactly 0,0 reads as absent.
     */
    public boolean hasLocation() {
        return longitude != 0 || latitude != 0;
    }

    public void setScanId(String id) {
        this.scanId = id;
    }

    public void setCollectionId(String id) {
        this.collectionId = id;
    }

    public void setScioDevice(ScioDevice scio) {
        this.scioDevice = scio;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setReading(ScioReading reading) {
        this.reading = reading;
    }

    public void setWhiteReferenceReading(ScioReading reading) {
        this.whiteReference = reading;
    }
}
