package com.jalvotec.android.sdk.model;

/**
 * The BLE status of a SCiO, as a status read reports it.
 */
public class ScioBleStatus {
}
