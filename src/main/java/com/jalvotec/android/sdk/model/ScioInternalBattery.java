/*
 * Holds the raw battery values a device reports. The constructor turns the integer charging code
 * into a ChargingStatus, and the other values are stored as given and only read back.
 */
package com.jalvotec.android.sdk.model;

/**
 * Internal representation of a battery scio object
 */
public class ScioInternalBattery {

    public enum ChargingStatus {
        UNKNOWN,
        NOT_CHARGING,
        BATTERY_FULL,
        BATTERY_ERROR,
        CHARGING
    }

    private float voltage;
    private int chargePercent;
    private int healthPercent;
    private int healthStatus;
    /**
     * The constructor's switch always assigns a status, so an instance built here never keeps
     * UNKNOWN.
     */
    private ChargingStatus chargingStatus = ChargingStatus.UNKNOWN;

    public float getVoltage() {
        return voltage;
    }

    public int getChargePercent() {
        return chargePercent;
    }

    public int getHealthPercent() {
        return healthPercent;
    }

    public int getHealthStatus() {
        return healthStatus;
    }

    public ChargingStatus getChargingStatus() {
        return chargingStatus;
    }

    public ScioInternalBattery(int chargePercent, int healthPercent, int healthStatus, int chargingStatus, float voltage) {
        this.chargePercent = chargePercent;
        this.healthPercent = healthPercent;
        this.healthStatus = healthStatus;
        this.voltage = voltage;

        // Only the low three bits are checked, so 12 (binary 1100) masks to 4 and gives
        // BATTERY_FULL. Results 0, 4 and 6 have their own states, and any other result, such as 1,
        // 5 or 7, counts as CHARGING.
        switch (chargingStatus & 0x07) {
            case 0:
                this.chargingStatus = ChargingStatus.NOT_CHARGING;
                break;

            case 4:
                this.chargingStatus = ChargingStatus.BATTERY_FULL;
                break;

            case 6:
                this.chargingStatus = ChargingStatus.BATTERY_ERROR;
                break;

            default:
                this.chargingStatus = ChargingStatus.CHARGING;
                break;
        }
    }
}
