/*
 * Holds a spectrum as two arrays indexed alike; the constructor keeps the arrays it is given, with
 * no copy and no length check.
 */
package com.jalvotec.android.sdk.model;

/**
 * A reflectance spectrum and the wavelengths it was sampled at.
 */
public class ScioSpectrum {

    private final double[] wavelengths;
    private final double[] reflectance;

    public ScioSpectrum(double[] wavelengths, double[] reflectance) {
        this.wavelengths = wavelengths;
        this.reflectance = reflectance;
    }
}
