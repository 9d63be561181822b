/*
 * Checks how BLEUtils.isSupported ranks its statuses under Robolectric: the BLE system feature,
 * the presence of an adapter and whether it is on. setBluetooth returns true both when it changes
 * the state and when the adapter is already in it. When BLE is missing and no adapter exists,
 * NO_BLE is returned, so the feature check wins over the adapter check.
 */
package com.jalvotec.android.scioconnection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BLEUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void supportFollowsTheFeatureTheAdapterAndItsState() {
        // The connect permission is granted so turning the adapter on and off is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        assertTrue(BLEUtils.setBluetooth(false));
        assertEquals(BLEUtils.SupportStatus.BLUETOOTH_DISABLED, BLEUtils.isSupported(app));
        assertTrue(BLEUtils.setBluetooth(true));
        assertEquals(BLEUtils.SupportStatus.ALL_GOOD, BLEUtils.isSupported(app));
        assertTrue(BLEUtils.setBluetooth(true));

        // With the BLE feature still present, a missing adapter gives NO_BLUETOOTH.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(BLEUtils.SupportStatus.NO_BLUETOOTH, BLEUtils.isSupported(app));

        // Removing the feature gives NO_BLE even though the adapter is still absent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BLEUtils.SupportStatus.NO_BLE, BLEUtils.isSupported(app));
    }
}
