/*
 * Holds the charging flag and charge percentage shown to SDK users, either passed in directly or
 * derived from a ScioInternalBattery.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

/**
 * Battery Scio state
 */

@ScioApi
public class ScioBattery {

    private boolean isCharging;
    private int chargePercentage;

    public ScioBattery(boolean isCharging, int chargePercentage) {
        this.isCharging = isCharging;
        this.chargePercentage = chargePercentage;
    }

    public ScioBattery(int firmwareVersion, ScioInternalBattery battery) {
        // Only CHARGING counts as charging; BATTERY_FULL, NOT_CHARGING and the rest all give
        // false.
        isCharging = battery.getChargingStatus() == ScioInternalBattery.ChargingStatus.CHARGING;
        // Below firmware 149 the percentage is a fixed step chosen from voltage: 3.5 gives 15, 3.8
        // gives 50, 3.95 gives 85, and a negative voltage gives -1.
        if (firmwareVersion < 149) {
            if (battery.getVoltage() < 0) {
                chargePercentage = -1;
            } else if (battery.getVoltage() < 3.7f) {
                chargePercentage = 15;
            } else if (battery.getVoltage() <= 3.9f) {
                chargePercentage = 50;
            } else {
                chargePercentage = 85;
            }
        } else {
            // From firmware 149 on, the device's own percentage is passed through unchanged.
            chargePercentage = battery.getChargePercent();
        }
    }

    /**
     * @return Whether or not the scio is charging
     */
    @ScioApi
    public boolean isCharging() {
        return isCharging;
    }

    /**
     * @return An approximation of the scio's remaining battery percentage
     */
    @ScioApi
    public int getChargePercentage() {
        return chargePercentage;
    }
}
