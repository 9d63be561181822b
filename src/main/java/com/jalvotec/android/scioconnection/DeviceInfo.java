/*
 * Carries the SCiO's address, fixed at construction, plus a version and a gradient-sampling flag
 * that are set afterwards through setters.
 */
package com.jalvotec.android.scioconnection;

/**
 * What the BLE service needs to know of the connected SCiO.
 */
public class DeviceInfo {

    private final String address;
    private int version;
    /**
     * Read by performSpectrum: when true, the spectrum command expects two replies instead of
     * three.
     */
    private boolean disableGradientSampling;

    public DeviceInfo(String address) {
        this.address = address;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDisableGradientSampling(boolean disableGradientSampling) {
        this.disableGradientSampling = disableGradientSampling;
    }

    public boolean isDisableGradientSampling() {
        return disableGradientSampling;
    }
}
