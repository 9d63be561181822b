/*
 * Upgrades ScioDevicePreferences from version 1 to version 2 by moving per-device entries under a
 * prefix built from the stored aptina id. migrate runs only the version-1 step, so a store at any
 * other version is left untouched. The new version is written only after the renamed entries are
 * committed.
 */
package com.jalvotec.android.sdk.config;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreferencesMigration {
    public static void migrate(ScioDevicePreferences prefs) {
        handleV1(prefs);
    }

    private static void handleV1(ScioDevicePreferences prefs) {
        if (prefs.getVersion() == 1) {
            migrateFromSingleDeviceToMultiDevice(prefs);
        }
    }

    private static void migrateFromSingleDeviceToMultiDevice(ScioDevicePreferences prefs) {
        String aptinaId = prefs.getAptinaId();
        // Without an id no prefix can be built, so the store stays at version 1 and the migration
        // is attempted again on the next call.
        if (aptinaId == null)
            return;

        List<String> keysToKeep = new ArrayList<>();
        keysToKeep.add("ScioAptinaId");
        keysToKeep.add("ScioBleId");
        keysToKeep.add("ScioDspId");
        keysToKeep.add("ScioFirmwareVersion");
        keysToKeep.add("ScioFirmwareFiles");
        keysToKeep.add("ScioI2S");
        keysToKeep.add("scio_address");
        keysToKeep.add("prefs.version");

        SharedPreferences.Editor editor = prefs.getSp().edit();
        // Keys in keysToKeep stay where they are, and so do keys already carrying the "***."
        // prefix, so a rerun skips entries that were already moved. For example, with aptina id A1
        // the key "gain" becomes "***.A1.gain".
        for (Map.Entry<String, ?> entry : prefs.getSp().getAll().entrySet()) {
            // rename all entries and add aptinaId prefix to their name.
            if (keysToKeep.contains(entry.getKey()))
                continue;

            if (entry.getKey().startsWith("***."))
                continue;

            String oldKey = entry.getKey();
            String newKey = "***." + aptinaId + "." + oldKey;
            Object value = entry.getValue();
            if (value instanceof Boolean)
                editor.putBoolean(newKey, (Boolean) value);
            else if (value instanceof Float)
                editor.putFloat(newKey, (Float) value);
            else if (value instanceof Long)
                editor.putLong(newKey, (Long) value);
            else if (value instanceof Integer)
                editor.putInt(newKey, (Integer) value);
            else if (value instanceof String)
                editor.putString(newKey, (String) value);

            // Each put and remove goes into one editor and is applied together by the single
            // commit after the loop.
            editor.remove(oldKey);
        }
       editor.commit();

        // Bumping the version after the commit keeps handleV1 from running the rename again on a
        // later migrate.
        prefs.setVersion(2);
    }
}
