/*
 * Persists one scanner's identifiers, firmware version, last temperatures, calibration thresholds,
 * white reference and scan count as key-value pairs in one shared preferences file. Every accessor
 * takes the instance lock around its reads and writes, and each write commits synchronously before
 * the method returns. Two save methods reset related state: a new white reference sets the scan
 * count back to 0, clearing the white reference also removes the calibration, and switching to
 * another address wipes every key. Getters fall back to fixed defaults (0, null, or -1 for the
 * white-reference timestamp) when a key was never written.
 */
package com.jalvotec.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler.DeviceTemperature;
import com.jalvotec.android.sdk.model.CalibrationThresholds;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-device state in the private "ScioDevicePrefs" file. The lock belongs to each instance, so it
 * orders calls within one instance only.
 */
public class DevicePreferences {
    /**
     * Every instance that opens this file name in the same process shares the stored data, but
     * each instance has its own lock.
     */
    private final SharedPreferences prefs;
    /**
     * Guards read-then-write sequences, such as incrementScanCount and saveScioAddress, against
     * other threads that use this same instance.
     */
    private final Lock lock;

    public DevicePreferences(Context context) {
        // Opening the file through the application context means the caller's Activity or Service
        // is not referenced by this object.
        prefs = context.getApplicationContext().getSharedPreferences("ScioDevicePrefs", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
    }

    /**
     * Each call returns a new editor. Changes chained on one editor are written in one commit,
     * while separate getEditor() calls commit independently.
     */
    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    /**
     * Reads the count with a default of 0, so the first call on an empty file stores 1.
     */
    public void incrementScanCount() {
        lock.lock();

        try {
            // The read and write happen under one lock hold, so concurrent increments through this
            // instance are not lost.
            int count = prefs.getInt("NumberOfScans", 0);
            count++;
            getEditor().putInt("NumberOfScans", count).commit();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The argument must be non-null, because its three getters are called without a check.
     */
    public void saveTemperatures(DeviceTemperature temperatures) {
        lock.lock();

        try {
            // Each temperature commits separately.
            getEditor().putFloat("LastTemperatureAptina", temperatures.getAptinaTemperature()).commit();
            getEditor().putFloat("LastTemperatureChip", temperatures.getChipTemperature()).commit();
            getEditor().putFloat("LastTemperatureObject", temperatures.getObjectTemperature()).commit();
        }
        finally {
            lock.unlock();
        }
    }

    public DeviceTemperature getTemperatures() {
        lock.lock();

        try {
            // An unsaved temperature reads as 0, which cannot be told apart from a stored 0.
            float aptinaTemp = prefs.getFloat("LastTemperatureAptina", 0);
            float chipTemp = prefs.getFloat("LastTemperatureChip", 0);
            float objectTemp = prefs.getFloat("LastTemperatureObject", 0);
            return new DeviceTemperature(aptinaTemp, chipTemp, objectTemp);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Under Android's SharedPreferences rules, a null id removes the key, after which getI2sId
     * returns null again.
     */
    public void setI2sId(String id) {
        lock.lock();

        try {
            getEditor().putString("ScioI2S", id).commit();
        }
        finally {
            lock.unlock();
        }
    }

    public String getI2sId() {
        lock.lock();

        try {
            return prefs.getString("ScioI2S", null);
        }
        finally {
            lock.unlock();
        }
    }

    public void setAptinaId(String id) {
        lock.lock();

        try {
            getEditor().putString("ScioAptinaId", id).commit();
        }
        finally {
            lock.unlock();
        }
    }

    public String getAptinaId() {
        lock.lock();

        try {
            return prefs.getString("ScioAptinaId", null);
        }
        finally {
            lock.unlock();
        }
    }

    public void setDspId(String id) {
        lock.lock();

        try {
            getEditor().putString("ScioDspId", id).commit();
        }
        finally {
            lock.unlock();
        }
    }

    public void setBleId(String id) {
        lock.lock();

        try {
            getEditor().putString("ScioBleId", id).commit();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Until a version is saved, getFirmwareVersion returns 0.
     */
    public void setFirmwareVersion(int version) {
        lock.lock();

        try {
            getEditor().putInt("ScioFirmwareVersion", version).commit();
        }
        finally {
            lock.unlock();
        }
    }

    public int getFirmwareVersion() {
        lock.lock();

        try {
            return prefs.getInt("ScioFirmwareVersion", 0);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Each threshold is written with its own editor and commit, so the lock is what keeps other
     * callers of this instance from reading between the five writes.
     */
    public void saveCalibration(CalibrationThresholds calibration) {
        lock.lock();

        try {
            // A null calibration removes all five calibration keys.
            if (calibration == null) {
                getEditor()
                        .remove("CalibrationScans")
                        .remove("CalibrationBatchScans")
                        .remove("CalibrationTime")
                        .remove("CalibrationTemp")
                        .remove("Calibration.Update")
                        .commit();
                return;
            }

            getEditor().putInt("CalibrationScans", calibration.getScans()).commit();
            getEditor().putInt("CalibrationBatchScans", calibration.getBatch()).commit();
            // Stored in milliseconds: a getTime() of 5 stores 300000. getCalibration hands back
            // that stored value. Values above 35791 overflow int.
            getEditor().putInt("CalibrationTime", calibration.getTime() * 60 * 1000).commit();
            getEditor().putFloat("CalibrationTemp", calibration.getTemperature()).commit();
            // The update stamp is the save time, not a value taken from calibration.
            getEditor().putLong("Calibration.Update", System.currentTimeMillis()).commit();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * With nothing saved, every field of the returned object is 0, including the update time. The
     * object is never null.
     */
    public CalibrationThresholds getCalibration() {
        lock.lock();

        try {
            CalibrationThresholds calibration = new CalibrationThresholds();
            calibration.setScans(prefs.getInt("CalibrationScans", 0));
            calibration.setBatch(prefs.getInt("CalibrationBatchScans", 0));
            calibration.setTime(prefs.getInt("CalibrationTime", 0));
            calibration.setTemperature(prefs.getFloat("CalibrationTemp", 0));
            calibration.setUpdateTime(prefs.getLong("Calibration.Update", 0));
            return calibration;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * A successful save starts the scan count again from 0, so getNumberOfScans then counts the
     * scans made after this reference.
     */
    public void saveWhiteReference(WhiteReference reference) {
        lock.lock();

        try {
            // A missing reference or reading clears the white reference, the scan counter and the
            // calibration.
            if (reference == null || reference.getReading() == null) {
                getEditor()
                        .remove("WhiteReferenceTemperature")
                        .remove("WhiteReferenceSample")
                        .remove("WhiteReferenceSampleGradient")
                        .remove("WhiteReferenceDarkSample")
                        .remove("WhiteReferenceTimestamp")
                        .remove("NumberOfScans")
                        .commit();

                // saveCalibration takes the same lock again. This works because ReentrantLock
                // allows the holding thread to re-enter.
                saveCalibration(null);
                return;
            }

            // A single commit writes all white-reference fields and the reset scan count together.
            getEditor()
                    .putFloat("WhiteReferenceTemperature", reference.getAverageTemperature())
                    .putString("WhiteReferenceSample", reference.getReading().getSample())
                    .putString("WhiteReferenceSampleGradient", reference.getReading().getSampleGradient())
                    .putString("WhiteReferenceDarkSample", reference.getReading().getDarkSample())
                    .putLong("WhiteReferenceTimestamp", reference.getTimestamp())
                    .putInt("NumberOfScans", 0)
                    .commit();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns 0 when no reference is stored, for example after saveWhiteReference(null) or an
     * address change.
     */
    public float getWhiteReferenceTemperature() {
        lock.lock();

        try {
            return prefs.getFloat("WhiteReferenceTemperature", 0);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Raised by incrementScanCount, set to 0 by a successful saveWhiteReference, and removed
     * (reading as 0) when the white reference is cleared.
     */
    public int getNumberOfScans() {
        lock.lock();

        try {
            return prefs.getInt("NumberOfScans", 0);
        }
        finally {
            lock.unlock();
        }
    }

    public long getWhiteReferenceTimestamp() {
        lock.lock();

        try {
            // -1 means no white reference has been saved.
            return prefs.getLong("WhiteReferenceTimestamp", -1);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * This getter and the two that follow return null before the first save and after any reset.
     */
    public String getWhiteReferenceSample() {
        lock.lock();

        try {
            return prefs.getString("WhiteReferenceSample", null);
        }
        finally {
            lock.unlock();
        }
    }

    public String getWhiteReferenceSampleGradient() {
        lock.lock();

        try {
            return prefs.getString("WhiteReferenceSampleGradient", null);
        }
        finally {
            lock.unlock();
        }
    }


    public String getWhiteReferenceDarkSample() {
        lock.lock();

        try {
            return prefs.getString("WhiteReferenceDarkSample", null);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The stored address is compared and the file cleared under a single lock hold, so another
     * thread using this instance cannot write between the read of the old address and the write of
     * the new one.
     */
    public void saveScioAddress(String address) {
        lock.lock();

        try {
            String currentAddress = prefs.getString("scio_address", null);
            // Changing to a different address wipes the whole file, including calibration, white
            // reference and scan count. The first save and a repeat of the same address clear
            // nothing.
            if (currentAddress != null && !currentAddress.equals(address)) {
                getEditor().clear().commit();
            }
            // The address is written after the clear, so it survives the wipe. Example: the stored
            // address is "A" and "B" is saved; the file is cleared and then "scio_address" is "B".
            getEditor().putString("scio_address", address).commit();
        }
        finally {
            lock.unlock();
        }
    }
}
