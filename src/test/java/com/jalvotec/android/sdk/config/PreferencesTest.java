/*
 * Tests ScioDevicePreferences: version-one keys are rewritten under the stored aptina id when the
 * preferences are opened, exactly once, and getAllData and setAllData copy every entry into
 * another named file. Robolectric provides the SharedPreferences files, so each test starts from
 * empty files.
 */
package com.jalvotec.android.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler.DeviceTemperature;
import com.jalvotec.android.sdk.model.DeviceConfigModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneKeysMoveUnderTheAptinaIdOnce() {
        // Writes the version-one layout straight into the file the constructor migrates.
        SharedPreferences v1 = app.getSharedPreferences("ScioDevicePrefs", Context.MODE_PRIVATE);
        v1.edit().putString("ScioAptinaId", "A1").putString("scio_address", "AA:BB").putInt("NumberOfScans", 3)
                .putFloat("WhiteReferenceTemperature", 24.5f).commit();

        // Opening the preferences runs the migration and marks the file as version 2.
        ScioDevicePreferences prefs = new ScioDevicePreferences(app);
        Map<String, ?> migrated = new HashMap<>(v1.getAll());

        assertEquals(2, prefs.getVersion());
        assertEquals(3, prefs.getNumberOfScansSinceLastCalibration());
        assertEquals(24.5f, prefs.getWhiteReferenceTemperature(), 0);
        assertEquals("AA:BB", migrated.get("scio_address"));
        // Per-device keys move under a name that includes the aptina id A1, while scio_address
        // stays at the top level and the old key is removed.
        assertEquals(3, migrated.get("***.A1.NumberOfScans"));
        assertFalse(migrated.containsKey("NumberOfScans"));

        // Opening again must leave the migrated file unchanged.
        new ScioDevicePreferences(app);
        assertEquals(migrated, v1.getAll());
    }

    @Test
    public void aBackupRestoresIntoAnotherFile() {
        ScioDevicePreferences prefs = new ScioDevicePreferences(app);
        prefs.storeAptinaId("A1");
        // The chip value 31 is checked after restore.
        prefs.storeLastTemperature(new DeviceTemperature(30f, 31f, 32f));
        prefs.increaseNumberOfScans();
        prefs.setLastBatteryRead(1234L);
        // An entry written outside the typed setters, to show the backup copies every key.
        prefs.getSp().edit().putBoolean("flag", true).commit();

        DeviceConfigModel backup = prefs.getAllData();
        // The second argument names a different preference file, so the restore writes into fresh
        // storage.
        ScioDevicePreferences restored = new ScioDevicePreferences(app, "restored");
        restored.setAllData(backup);

        assertEquals("A1", restored.getAptinaId());
        assertEquals(31f, restored.getLastTemperature().getChipTemperature(), 0);
        assertEquals(1, restored.getNumberOfScansSinceLastCalibration());
        assertEquals(1234L, restored.getLastBatteryRead());
        // Both files must end with identical contents, including the raw boolean.
        assertEquals(prefs.getSp().getAll(), restored.getSp().getAll());
    }
}
