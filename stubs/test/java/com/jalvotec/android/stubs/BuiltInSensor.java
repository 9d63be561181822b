/*
 * Stand-in for the SCiO sensor built into a phone, a device, behind the hidden system service
 * "SCiO_service". It answers from its own state: its id, its I2S tag, and spectra computed from
 * the count of samples taken, in the layout the stand-in spectrometer sends.
 */
package com.jalvotec.android.stubs;

import android.hardware.ISCiO;

import org.robolectric.shadows.ShadowServiceManager;

public class BuiltInSensor extends ISCiO.Stub {

    public final byte[] id = {0x0A, (byte) 0xFF, 0x10, 0x20};
    public String i2sTag = "20160101:PHONE";
    public int samples;

    /** Registers the sensor as the phone's "SCiO_service". */
    public BuiltInSensor install() {
        ShadowServiceManager.addBinderService("SCiO_service", ISCiO.class, this);
        return this;
    }

    @Override
    public int getMessageSize(byte message) {
        return ScioPeripheral.spectrumBytes(message - 1, 0).length;
    }

    @Override
    public void takeSample(byte[] dark, byte[] sample, byte[] gradient) {
        samples++;
        byte[][] messages = {dark, sample, gradient};
        for (int kind = 0; kind < 3; kind++) {
            System.arraycopy(ScioPeripheral.spectrumBytes(kind, samples), 0, messages[kind], 0, messages[kind].length);
        }
    }

    @Override
    public int getID(byte[] buffer) {
        System.arraycopy(id, 0, buffer, 0, id.length);
        return id.length;
    }

    @Override
    public String getI2STag() {
        return i2sTag;
    }
}
