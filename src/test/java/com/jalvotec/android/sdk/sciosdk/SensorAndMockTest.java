/*
 * Checks three things: the built-in sensor path, with ScioSensor backed by a BuiltInSensor stub;
 * what ScioSensor does when no such service is installed; and ScioMockDevice. Every handler
 * outcome is written into one synchronized events list, and awaitEvent polls while draining the
 * main looper until the wanted entry exists. Calibrate and scan follow the same rule on each path:
 * a scan before calibration answers need calibrate, and after calibrating a reading carries its
 * sample, its dark spectrum and the white reference.
 */
package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.sciosdk.mock.ScioMockDevice;
import com.jalvotec.android.stubs.BuiltInSensor;
import com.jalvotec.android.stubs.ScioPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorAndMockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the sensor and the mock add entries from their own threads while the
     * test thread reads the list.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    private final ScioDeviceCalibrateHandler calibrateHandler = new ScioDeviceCalibrateHandler() {
        public void onSuccess() { events.add("calibrated"); }
        public void onError() { events.add("error"); }
        public void onTimeout() { events.add("timeout"); }
    };

    private final ScioDeviceScanHandler scanHandler = new ScioDeviceScanHandler() {
        // The reading object itself is stored, so tests cast the awaited entry back to
        // ScioReading.
        public void onSuccess(ScioReading reading) { events.add(reading); }
        public void onNeedCalibrate() { events.add("need calibrate"); }
        public void onError() { events.add("error"); }
        public void onTimeout() { events.add("timeout"); }
    };

    /** The sensor and the mock answer from threads of their own, some through the main looper. */
    private Object awaitEvent(int count) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about three seconds. If the count is never reached,
        // events.get throws IndexOutOfBoundsException and the test fails there.
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events.get(count - 1);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @Test
    public void theBuiltInSensorCalibratesAndScans() throws InterruptedException {
        // Installed before ScioSensor is built; without it both calls fail, as the next test
        // shows.
        BuiltInSensor service = new BuiltInSensor().install();
        ScioSensor sensor = new ScioSensor(app);
        // A fresh sensor has no white reference, so it needs calibration and its first scan
        // answers need calibrate.
        assertTrue(sensor.isCalibrationNeeded());

        sensor.scan(scanHandler);
        assertEquals("need calibrate", awaitEvent(1));

        sensor.calibrate(calibrateHandler);
        assertEquals("calibrated", awaitEvent(2));
        assertFalse(sensor.isCalibrationNeeded());

        sensor.scan(scanHandler);
        ScioReading reading = (ScioReading) awaitEvent(3);
        // Calibration is sampling 1 and this scan is sampling 2, the same numbering that the
        // ScioPeripheral spectra use.
        assertEquals(base64(ScioPeripheral.spectrumBytes(1, 2)), reading.getSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(0, 2)), reading.getDarkSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(1, 1)), reading.getWhiteReference().getSample());
        assertEquals(service.i2sTag, reading.getI2s());
        // The id reported by the sensor service is copied onto each reading.
        assertEquals("0AFF1020", sensor.getId());
        assertEquals("0AFF1020", reading.getDeviceId());
    }

    @Test
    public void withoutTheSensorServiceNothingIsThere() throws InterruptedException {
        ScioSensor sensor = new ScioSensor(app);
        sensor.scan(scanHandler);
        sensor.calibrate(calibrateHandler);

        // Without the service, both calls report onError at once, before any wait. The sensor then
        // claims no calibration is needed and has no id.
        assertEquals(Arrays.asList("error", "error"), events);
        assertFalse(sensor.isCalibrationNeeded());
        assertNull(sensor.getId());
    }

    @Test
    public void theMockDeviceConnectsCalibratesAndScans() throws InterruptedException {
        // Needs no stub installed; connecting, calibrating and scanning all answer from the mock
        // itself.
        ScioMockDevice mock = new ScioMockDevice(app, "any");
        mock.connect(new ScioDeviceConnectHandler() {
            public void onConnected() { events.add("connected"); }
            public void onConnectFailed() { events.add("connect failed"); }
            public void onTimeout() { events.add("timeout"); }
        });
        assertEquals("connected", awaitEvent(1));
        mock.calibrate(calibrateHandler);
        assertEquals("calibrated", awaitEvent(2));
        mock.scan(scanHandler);
        ScioReading reading = (ScioReading) awaitEvent(3);

        // The mock's readings carry a device id of its own and embed its last white reference.
        assertEquals("A037524B47DF738C", reading.getDeviceId());
        assertEquals(mock.getLastWhiteReference().getSample(), reading.getWhiteReference().getSample());
        assertNotNull(mock.getScioCalibrationReading().getReading());
        // ScioPhoneInternalDevice also provides a calibration reading as soon as it is built,
        // without connecting.
        assertNotNull(new ScioPhoneInternalDevice(app).getScioCalibrationReading().getReading());
    }
}
