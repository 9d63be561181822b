/*
 * Exposes a SCiO device to SDK users by building one ScioInternalDevice from a context and address
 * and forwarding most calls to it, passing caller handlers through unchanged for connect, scan,
 * calibrate, rename and battery reads. The wrapped instance is the only state, so every method
 * acts on the same device. Two methods add their own logic: one turns the calibration status into
 * a boolean, and one wraps the stored white reference in the public reading type.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;

/**
 * The ScioDevice class is the proxy for all SCiO actions
 * @see ScioDeviceScanHandler
 * @see ScioDeviceCallback
 */
@ScioApi
public class ScioDevice {



    /**
     * Assigned once in the constructor and never replaced, so the getters and actions below all
     * address the device at the address given there.
     */
    private ScioInternalDevice scioInternalDevice;

    /**
     * @param context
     * @param address
     */
    @ScioApi
    public ScioDevice(Context context, String address) {
        scioInternalDevice = new ScioInternalDevice(context, address);
    }

    /**
     * @return the address of the SCiO
     */
    @ScioApi
    public String getAddress() {
        return scioInternalDevice.getAddress();
    }

    /**
     * method to reconnect to a disconnected SCiO
     */
    @ScioApi
    public void reconnect() {
        scioInternalDevice.reconnect();
    }

    /**
     * method connect with SCiO
     * @param connectHandler
     */
    @ScioApi
    public void connect(ScioDeviceConnectHandler connectHandler) {
        scioInternalDevice.connect(connectHandler);
    }

    /**
     * method check if SCiO is connected
     * @return boolean flag of connection status
     */
    @ScioApi
    public boolean isConnected() {
        return scioInternalDevice.isConnected();
    }



    /**
     * method to disconnect SDK from SCiO
     */
    @ScioApi
    public void disconnect() {

        // Same as calling disconnect(false).
        scioInternalDevice.disconnect(false);
    }



    /**
     * method to disconnect SDK from SCiO
     */
    @ScioApi
    public void disconnect(boolean isStopService) {

        // The flag is passed to the internal device unchanged.
        scioInternalDevice.disconnect(isStopService);
    }

    @ScioApi
    public void setButtonPressedCallback(ScioDeviceCallback buttonPressedCallback) {
        scioInternalDevice.setButtonPressedCallback(buttonPressedCallback);
    }

    @ScioApi
    public void setScioDisconnectCallback(ScioDeviceCallback scioDisconnectCallback) {
        scioInternalDevice.setScioDisconnectCallback(scioDisconnectCallback);
    }

    /**
     * method to scan a sample
     * @param handler
     */
    @ScioApi
    public void scan(ScioDeviceScanHandler handler) {
        scioInternalDevice.scan(handler);
    }

    @ScioApi
    public void calibrate(ScioDeviceCalibrateHandler handler) {
        scioInternalDevice.calibrate(handler);
    }

    @ScioApi
    public void renameDevice(String newName, ScioDeviceCallbackHandler handler) {
        scioInternalDevice.renameDevice(newName, handler);
    }


    @ScioApi
    public boolean isCalibrationNeeded() {
        CalibrateStatus calibrationStatus = scioInternalDevice.isCalibrationNeeded();
        // Any status other than NO_NEED counts as needing calibration, so NO_NEED gives false and
        // every other CalibrateStatus value gives true.
        return calibrationStatus != CalibrateStatus.NO_NEED;
    }


    /**
     * @return CalibrateStatus
     */
    public CalibrateStatus getCalibrationNeededStatus() {
        // Returns the full status without reducing it to a boolean, so callers can tell apart the
        // non-NO_NEED cases that isCalibrationNeeded merges.
        return scioInternalDevice.isCalibrationNeeded();
    }

    // GETTERS

    @ScioApi
    public String getId() {
        return scioInternalDevice.getId();
    }

    public String getBleId() {
        return scioInternalDevice.getBleId();
    }

    public String getDspId() {
        return scioInternalDevice.getDspId();
    }

    public ScioReading getStoredReading() {
        // The stored reading exposed here is the device's last white reference.
        ScioInternalReading reading = scioInternalDevice.getLastWhiteReference();
        // With no white reference stored, callers get null instead of a wrapped empty reading.
        if (reading == null) {
            return null;
        }

        // Converts the internal reading into the public ScioReading model.
        return new ScioReading(reading);
    }

    @ScioApi
    public void readBattery(ScioDeviceBatteryHandler handler) {
        scioInternalDevice.readBattery(handler);
    }
}
