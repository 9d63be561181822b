package com.jalvotec.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.model.GenericModelParser;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioInternalBattery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void theParserFollowsTypesAliasesAndErrors() throws Exception {
        GenericModelParser parser = new GenericModelParser();
        parser.addParser("firmware", (u, json) -> {
            FirmwareUpgradeModel model = new FirmwareUpgradeModel();
            model.put(FirmwareFiles.ble, json.getString("ble"));
            return model;
        }).addAlias("fw");

        FirmwareUpgradeModel model = parser.parse(new JSONObject("{\"_type\":\"fw\",\"ble\":\"AQIDBAUG\"}"));
        assertTrue(model.isBLEUpgrade());
        assertTrue(parser.parse(new JSONObject("{\"error_type\":\"bad\",\"message\":\"m\"}")) instanceof BaseErrorModel);
        assertNull(parser.parse(new JSONObject("{\"_type\":\"unknown\"}")));
        assertNull(parser.parse(new JSONObject("{}")));
    }

    @Test
    public void aFirmwareFileSplitsIntoChecksumAndData() {
        FirmwareUpgradeModel model = new FirmwareUpgradeModel();
        assertFalse(model.isNeedUpgrade());
        model.put(FirmwareFiles.ble, Base64.encodeToString(new byte[]{9, 8, 7, 6, 1, 2, 3}, Base64.NO_WRAP));

        assertTrue(model.isNeedUpgrade());
        assertArrayEquals(new byte[]{9, 8, 7, 6}, model.getChecksumData(FirmwareFiles.ble));
        assertArrayEquals(new byte[]{1, 2, 3}, model.getByteData(FirmwareFiles.ble));
    }

    @Test
    public void theLogLevelIsTheOneSet() {
        Logger log = Logger.getLogger("levels");
        assertTrue(log.isDebug());
        log.setLogLevel(Logger.LOG_LEVEL_ERROR);
        assertFalse(log.isDebug());
        assertTrue(log.isLog(Logger.LOG_LEVEL_ERROR));
        assertFalse(log.isLog(Logger.LOG_LEVEL_WARNING));
    }

    @Test
    public void theBatteryStatusAndTheOldFirmwareChargeSteps() {
        assertEquals(ScioInternalBattery.ChargingStatus.NOT_CHARGING, new ScioInternalBattery(1, 1, 1, 0, 4f).getChargingStatus());
        assertEquals(ScioInternalBattery.ChargingStatus.BATTERY_FULL, new ScioInternalBattery(1, 1, 1, 4, 4f).getChargingStatus());
        assertEquals(ScioInternalBattery.ChargingStatus.BATTERY_ERROR, new ScioInternalBattery(1, 1, 1, 6, 4f).getChargingStatus());
        assertEquals(ScioInternalBattery.ChargingStatus.CHARGING, new ScioInternalBattery(1, 1, 1, 3, 4f).getChargingStatus());

        assertEquals(-1, new ScioBattery(148, new ScioInternalBattery(70, 1, 1, 0, -1f)).getChargePercentage());
        assertEquals(15, new ScioBattery(148, new ScioInternalBattery(70, 1, 1, 0, 3.6f)).getChargePercentage());
        assertEquals(50, new ScioBattery(148, new ScioInternalBattery(70, 1, 1, 0, 3.9f)).getChargePercentage());
        assertEquals(85, new ScioBattery(148, new ScioInternalBattery(70, 1, 1, 0, 4.0f)).getChargePercentage());
        assertFalse(new ScioBattery(149, new ScioInternalBattery(70, 1, 1, 4, 4.0f)).isCharging());
    }
}
