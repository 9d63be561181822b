/*
 * Static helpers that check and toggle Bluetooth LE support on the device. isSupported checks in a
 * fixed order, and it returns the first problem it finds, or ALL_GOOD.
 */
package com.jalvotec.android.scioconnection.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalvotec.android.ScioApi;

@ScioApi
public class BLEUtils {
    /**
     * Values follow the order of the checks in isSupported. For example, a device without BLE
     * reports NO_BLE even when Bluetooth is off.
     */
    public enum SupportStatus {
        ALL_GOOD,
        NO_BLE,
        NO_BLUETOOTH,
        BLUETOOTH_DISABLED,
    }

    /**
     * return true if devices supports bluetooth LE
     */
    @ScioApi
    public static boolean hasBLE(Context context) {
        return  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @ScioApi
    public static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }


    @ScioApi
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager bluetoothManager = getBluetoothManager(context);
        return  bluetoothManager.getAdapter();
    }

    /**
     * check if bluetooth scio is supported
     */
    @ScioApi
    public static SupportStatus isSupported(Context context) {
        if(!hasBLE(context)) {
            return SupportStatus.NO_BLE;
        }

        // Uses the default adapter rather than getBluetoothAdapter. A null result means the device
        // has no Bluetooth radio.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return SupportStatus.NO_BLUETOOTH;
        }

        if(!mBluetoothAdapter.isEnabled())
        {
            return SupportStatus.BLUETOOTH_DISABLED;
        }

        return  SupportStatus.ALL_GOOD;
    }

    /**
     * enable or disable bluetooth
     */
    @ScioApi
    public static boolean setBluetooth(boolean enable) {
        // Returns true without acting when the adapter is already in the requested state.
        // Otherwise it returns what enable() or disable() report, which is whether the change was
        // started, not whether it finished.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        return true;
    }
}
