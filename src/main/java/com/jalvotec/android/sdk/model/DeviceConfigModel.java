/*
 * Gathers a preference file's entries into five maps, one per value type, so a backup can be
 * written into another file with the matching typed puts. PreferencesTest fills one with
 * getAllData and restores it with setAllData.
 */
package com.jalvotec.android.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A backup of a device's preferences: each stored value in the map of its type, under its key.
 */
public class DeviceConfigModel {

    /**
     * Each map is created once and its getter returns that same map, so callers fill and read a
     * model through the returned references.
     */
    private final Map<String, String> stringVals = new HashMap<>();
    private final Map<String, Boolean> booleanVals = new HashMap<>();
    private final Map<String, Float> floatVals = new HashMap<>();
    private final Map<String, Long> longVals = new HashMap<>();
    private final Map<String, Integer> intVals = new HashMap<>();

    public Map<String, String> getStringVals() {
        return stringVals;
    }

    public Map<String, Boolean> getBooleanVals() {
        return booleanVals;
    }

    public Map<String, Float> getFloatVals() {
        return floatVals;
    }

    public Map<String, Long> getLongVals() {
        return longVals;
    }

    public Map<String, Integer> getIntVals() {
        return intVals;
    }
}
