/*
 * Exercises ScioDevice and ScioInternalDevice against a ScioPeripheral stub that sits behind a
 * real SCiOBLeService bound through Robolectric. Each test makes SDK calls and then idles the main
 * looper so that queued callbacks run. Every handler outcome becomes one plain entry in the shared
 * events list, and scan results go to readings. Tests can therefore assert on the exact order of
 * callbacks and on the command ids the stub logged in scio.requests. Most tests start from
 * connectedDevice or connectedInternalDevice, which connect and then empty both lists, so only the
 * commands under test are seen. Where the SDK moves work to a thread of its own, idleUntil polls
 * instead of idling once.
 */
package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import com.jalvotec.android.scioconnection.protocol.CommandIDs;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceExternalLightScanHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileHeaderHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileListHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.stubs.ScioPeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric supplies the Application, the paused main looper and the service binding that setUp
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private Application app;
    private ScioPeripheral scio;
    /**
     * Synchronized because idleUntil lets SDK threads work while the test thread sleeps. Entries
     * are strings for plain callbacks, the file-list JSON string, a Long checksum or a battery
     * summary, so a whole sequence compares with one assertEquals.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled only by the scan handlers, which keep the ScioReading objects themselves so tests can
     * inspect their spectra.
     */
    private final List<ScioReading> readings = new ArrayList<>();
    /**
     * One instance serves wherever a connect, callback, calibrate, battery, file-list or
     * file-header handler is required.
     */
    private final Recorder recorder = new Recorder();

    /** Records what each kind of device handler hears. */
    private class Recorder implements ScioDeviceConnectHandler, ScioDeviceCallbackHandler, ScioDeviceCalibrateHandler,
            ScioDeviceBatteryHandler, ScioInternalFileListHandler, ScioInternalFileHeaderHandler {
        public void onConnected() { events.add("connected"); }
        public void onConnectFailed() { events.add("connect failed"); }
        public void onSuccess() { events.add("success"); }
        /**
         * A battery is recorded as its charge percentage, then the charging flag, for example "80%
         * true".
         */
        public void onSuccess(ScioBattery battery) { events.add(battery.getChargePercentage() + "% " + battery.isCharging()); }
        public void onSuccess(String files) { events.add(files); }
        /**
         * The checksum is boxed to Long, so it equals a long literal such as 0xCAFE01L in the
         * assertions.
         */
        public void onSuccess(long checksum) { events.add(checksum); }
        public void onError() { events.add("error"); }
        public void onTimeout() { events.add("timeout"); }
    }

    /**
     * Readings and other outcomes are split, so a scan refused for lack of calibration shows as
     * "need calibrate" while readings stays empty.
     */
    private final ScioDeviceScanHandler scanHandler = new ScioDeviceScanHandler() {
        public void onSuccess(ScioReading reading) { readings.add(reading); }
        public void onNeedCalibrate() { events.add("need calibrate"); }
        public void onError() { events.add("error"); }
        public void onTimeout() { events.add("timeout"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any device exists, so every test runs as if the host
        // app held it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The real service is created and registered as the binder returned for its component, so
        // the SDK's bindService reaches this instance once the looper idles.
        SCiOBLeService service = Robolectric.setupService(SCiOBLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SCiOBLeService.class), service.onBind(null));
        // Installed after the service exists. Tests tune the stub's fields (range, refusals,
        // temperature, battery) and read back what it received (requests, parameters, names,
        // blocks).
        scio = new ScioPeripheral().install();
    }

    private void idle() {
        // Runs every task already due on the paused main looper without moving the clock, so
        // timeout tasks never fire from here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Some SDK steps hand work to a thread of their own before they post to the main looper. */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 10 ms, about one second, and idles after each sleep so that
        // work posted back from another thread runs. When the limit is reached it returns quietly
        // and leaves the following assertion to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Connects a fresh ScioDevice and then clears events and scio.requests, so a test sees only
     * its own callbacks and commands. The first connect also stores the ids, which
     * aLaterConnectUsesTheStoredIds relies on.
     */
    private ScioDevice connectedDevice() {
        ScioDevice device = new ScioDevice(app, ScioPeripheral.ADDRESS);
        device.connect(recorder);
        idle();
        events.clear();
        scio.requests.clear();
        return device;
    }

    /**
     * Same as connectedDevice, but for the internal variant that exposes the lower-level commands.
     */
    private ScioInternalDevice connectedInternalDevice() {
        ScioInternalDevice device = new ScioInternalDevice(app, ScioPeripheral.ADDRESS);
        device.connect(recorder);
        idle();
        events.clear();
        scio.requests.clear();
        return device;
    }

    private static String base64(byte[] bytes) {
        // Base64.DEFAULT adds line breaks, and the assertions compare these strings directly with
        // the readings' sample strings, so the same flags are needed.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /** A reading as a host app that keeps it, in a bundle or a file, gets it back. */
    @SuppressWarnings("unchecked")
    private static <T> T serializedAndBack(T reading) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(reading);
        }
        // The unchecked cast holds because readObject rebuilds the same class that was written; a
        // field that cannot be serialized fails at writeObject instead.
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void firstConnectReadsTheIdsAndTheFileList() {
        ScioDevice device = new ScioDevice(app, ScioPeripheral.ADDRESS);
        device.connect(recorder);
        idle();

        // Connect reports exactly once, and only after the ids and the file list have been read.
        assertEquals(Arrays.asList("connected"), events);
        assertTrue(device.isConnected());
        // A first connect sends three commands in this order: BLE id, device id, file list.
        assertEquals(Arrays.asList(CommandIDs.READ_BLE_ID, CommandIDs.READ_DEVICE_ID, CommandIDs.READ_FILE_LIST), scio.requests);
        assertEquals("34127856BC9AF0DE", device.getId());
        assertEquals("1020304050607080", device.getBleId());
        assertEquals("0102030405060708", device.getDspId());
    }

    @Test
    public void aRefusedConnectionIsReported() {
        // With the stub refusing, connect ends in onConnectFailed rather than in a timeout.
        scio.refusesConnection = true;
        new ScioDevice(app, ScioPeripheral.ADDRESS).connect(recorder);
        idle();

        assertEquals(Arrays.asList("connect failed"), events);
    }

    @Test
    public void aLaterConnectUsesTheStoredIds() {
        connectedDevice().disconnect();
        events.clear();

        ScioDevice again = new ScioDevice(app, ScioPeripheral.ADDRESS);
        again.connect(recorder);
        idle();

        assertEquals(Arrays.asList("connected"), events);
        // No command reaches the stub, because the ids saved by the first connect are reused and
        // connect reports without reading them again.
        assertTrue(scio.requests.isEmpty());
        assertEquals("34127856BC9AF0DE", again.getId());
    }

    @Test
    public void aScioThatNeverAnswersTimesOut() {
        scio.inRange = false;
        ScioDevice device = new ScioDevice(app, ScioPeripheral.ADDRESS);
        device.connect(recorder);
        // Nothing answers while the stub is out of range. Moving the clock past
        // SCIO_COMMUNICATION_TIMEOUT plus one second lets the SDK's delayed timeout task run,
        // which plain idle() would never do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScioInternalDevice.SCIO_COMMUNICATION_TIMEOUT + 1000));

        assertEquals(Arrays.asList("timeout"), events);
        assertFalse(device.isConnected());
    }

    @Test
    public void aDroppedLinkIsReportedAndReconnectBringsItBack() {
        ScioDevice device = connectedDevice();
        device.setScioDisconnectCallback(() -> events.add("disconnected"));

        // The drop is reported only after the looper runs, and it leaves the device disconnected
        // until reconnect.
        scio.dropLink();
        idle();
        assertEquals(Arrays.asList("disconnected"), events);
        assertFalse(device.isConnected());

        device.reconnect();
        idle();
        assertEquals(Arrays.asList("disconnected", "connected"), events);
        assertTrue(device.isConnected());

        device.disconnect();
        // An explicit disconnect also fires the disconnect callback, and does so at once, with no
        // idle between.
        assertEquals(Arrays.asList("disconnected", "connected", "disconnected"), events);
        assertFalse(device.isConnected());
    }

    @Test
    public void theButtonPressReachesTheCallback() {
        ScioDevice device = connectedDevice();
        device.setButtonPressedCallback(() -> events.add("pressed"));

        // An unsolicited notification from the stub, delivered through the main looper.
        scio.pressButton();
        idle();

        assertEquals(Arrays.asList("pressed"), events);
    }

    @Test
    public void calibrateStoresTheWhiteReference() throws Exception {
        ScioDevice device = connectedDevice();
        assertNull(device.getStoredReading());

        device.calibrate(recorder);
        idle();

        assertEquals(Arrays.asList("success"), events);
        // Calibration reads the temperature both before and after the spectrum sample, three
        // commands in all.
        assertEquals(Arrays.asList(CommandIDs.READ_TEMPERATURE, CommandIDs.SAMPLE_SPECTRUM, CommandIDs.READ_TEMPERATURE), scio.requests);
        // Calibration is the stub's first sampling on this connection, so its sample and dark
        // spectra both carry 1 as the second argument; later scans carry 2 and 3.
        assertEquals(base64(ScioPeripheral.spectrumBytes(1, 1)), device.getStoredReading().getSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(0, 1)), device.getStoredReading().getDarkSample());
        assertFalse(device.isCalibrationNeeded());

        // a white reference has no device id, tag or white reference of its own
        ScioReading stored = serializedAndBack(device.getStoredReading());
        // Sample and timestamp come through Java serialization unchanged.
        assertEquals(device.getStoredReading().getSample(), stored.getSample());
        assertEquals(device.getStoredReading().getTimestamp(), stored.getTimestamp());
        assertNull(stored.getDeviceId());
        assertNull(stored.getWhiteReference());
    }

    @Test
    public void calibrationStatusFollowsTheThresholds() {
        ScioDevice device = connectedDevice();
        assertEquals(CalibrateStatus.NEVER, device.getCalibrationNeededStatus());

        // Rules for this test: recalibrate after 2 scans, at a temperature gap above 3, or once a
        // time of 1 has passed. They are stored before calibrate so they apply to the white
        // reference it makes.
        CalibrationThresholds thresholds = new CalibrationThresholds();
        thresholds.setScans(2);
        thresholds.setTemperature(3);
        thresholds.setTime(1);
        new ScioDevicePreferences(app).storeCalibrationThresholds(thresholds);
        device.calibrate(recorder);
        idle();
        assertEquals(CalibrateStatus.NO_NEED, device.getCalibrationNeededStatus());

        // Both scans still return readings, but the second one reaches the limit of 2, so the
        // status then reads EXCEED_SCANS_LIMIT.
        device.scan(scanHandler);
        device.scan(scanHandler);
        idle();
        assertEquals(2, readings.size());
        assertEquals(CalibrateStatus.EXCEED_SCANS_LIMIT, device.getCalibrationNeededStatus());

        device.calibrate(recorder);
        idle();
        // Raised only after calibrating, so the gap to the calibration temperature exceeds 3. This
        // scan answers onNeedCalibrate instead of a reading, and the status becomes
        // TEMP_THRESHOLD.
        scio.temperature = 29;
        device.scan(scanHandler);
        idle();
        assertEquals(CalibrateStatus.TEMP_THRESHOLD, device.getCalibrationNeededStatus());

        scio.temperature = 25;
        device.calibrate(recorder);
        idle();
        assertEquals(CalibrateStatus.NO_NEED, device.getCalibrationNeededStatus());
        // Moves the stored white-reference timestamp 61 s into the past instead of waiting. The
        // key must match the one the SDK writes for this device id, or the status will not change.
        new ScioDevicePreferences(app).getSp().edit().putLong("***." + device.getId() + ".WhiteReferenceTimestamp",
                System.currentTimeMillis() - 61000).commit();
        assertEquals(CalibrateStatus.TIME_THRESHOLD, device.getCalibrationNeededStatus());
        assertTrue(device.isCalibrationNeeded());
        // The "need calibrate" entry comes from the scan at 29; the two scans before it were
        // delivered as readings and left no event.
        assertEquals(Arrays.asList("success", "success", "need calibrate", "success"), events);
    }

    @Test
    public void aScanCarriesTheScioSpectraAndTheStoredWhiteReference() {
        ScioDevice device = connectedDevice();
        // A scan before any calibration yields onNeedCalibrate and no reading.
        device.scan(scanHandler);
        idle();
        assertTrue(readings.isEmpty());

        // Calibrate and scan are queued back to back before one idle. They run in order, so the
        // scan already uses the new white reference.
        device.calibrate(recorder);
        device.scan(scanHandler);
        idle();
        assertEquals(Arrays.asList("need calibrate", "success"), events);

        ScioReading reading = readings.get(0);
        // The scan is the stub's second sampling, so its sample, dark and gradient spectra all
        // carry 2.
        assertEquals(base64(ScioPeripheral.spectrumBytes(1, 2)), reading.getSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(0, 2)), reading.getDarkSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(2, 2)), reading.getSampleGradient());
        assertEquals(2, reading.getStatus());
        assertEquals("34127856BC9AF0DE", reading.getDeviceId());
        // Copied from the stub's i2sTag field.
        assertEquals(scio.i2sTag, reading.getI2s());
        // The reading embeds the white reference that calibrate stored on the device.
        assertEquals(device.getStoredReading().getSample(), reading.getWhiteReference().getSample());
    }

    @Test
    public void renameReachesTheScioAndBadNamesAreRejected() {
        ScioDevice device = connectedDevice();

        // The first two names each end in onError without reaching the stub. Only the third is
        // sent, and the stub then holds it as its name.
        device.renameDevice("", recorder);
        device.renameDevice("SCiO-0123456789AB", recorder);
        device.renameDevice("Kitchen SCiO", recorder);
        idle();
        assertEquals(Arrays.asList("error", "error", "success"), events);
        assertEquals("Kitchen SCiO", scio.name);
    }

    @Test
    public void aFailedBleIdReadIsATimeoutAndTheNextReadRuns() {
        ScioInternalDevice device = connectedInternalDevice();
        BleIDResponseCommandHandler handler = new BleIDResponseCommandHandler() {
            @Override
            public void onBleId(String bleId, int bleFWVersion, String deviceName, String i2sTag) {
                events.add(deviceName + " " + bleFWVersion + " " + i2sTag);
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }
        };

        // The stub refuses only this command id, and the SDK reports the refusal to the handler as
        // onTimeout. Clearing it and reading again shows that the failed read did not block the
        // next command.
        scio.refusedCommand = CommandIDs.READ_BLE_ID;
        device.readBleId(handler);
        idle();
        scio.refusedCommand = null;
        device.readBleId(handler);
        idle();

        // The name, firmware version 7 and tag all come from the stub's BLE id answer.
        assertEquals(Arrays.asList("timeout", "SCiO 7 " + scio.i2sTag), events);
    }

    @Test
    public void aFileBlockIsDownloadedWhole() {
        ScioInternalDevice device = connectedInternalDevice();
        byte[] block = new byte[40];
        // 40 bytes of i * 3 (0, 3, 6 up to 117) make any shift, loss or truncation in the transfer
        // visible.
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (i * 3);
        }

        device.performFileDownload(block, 0, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> responseCommands) {
                events.add("downloaded " + isComplete);
            }
        });
        idle();

        assertEquals(Arrays.asList("downloaded true"), events);
        // The stub received the whole block as a single entry, byte for byte.
        assertArrayEquals(block, scio.downloadedBlocks.get(0));
    }

    @Test
    public void readBatteryGivesTheScioCharge() {
        // Set before connecting, since connectedDevice clears requests but leaves the stub's
        // fields as they are. Status 1 is reported as charging.
        scio.chargingStatus = 1;
        ScioDevice device = connectedDevice();

        device.readBattery(recorder);
        idle();

        assertEquals(Arrays.asList("80% true"), events);
        assertEquals(Arrays.asList(CommandIDs.READ_BATTERY_STATE), scio.requests);

        // before firmware 149 the charge comes in steps from the voltage; a full battery (4) and a
        // battery error (6) are not charging
        device.disconnect();
        ScioDevicePreferences preferences = new ScioDevicePreferences(app);
        // Stored preferences are wiped so the second connect does not reuse what the first one
        // saved.
        preferences.getSp().edit().clear().commit();
        scio.firmwareVersion = 148;
        device = connectedDevice();
        for (int[] state : new int[][]{{3600, 3}, {3900, 4}, {4000, 6}}) {
            scio.millivolts = state[0];
            scio.chargingStatus = state[1];
            // The last-read time is reset on each pass so that each of the three reads queries the
            // stub and adds its own event.
            preferences.setLastBatteryRead(0);
            device.readBattery(recorder);
            idle();
        }
        // Traced: 3600 mV with status 3 gives "15% true", 3900 mV with status 4 gives "50% false",
        // and 4000 mV with status 6 gives "85% false".
        assertEquals(Arrays.asList("15% true", "50% false", "85% false"), events);
    }

    @Test
    public void externalLightScanGivesTwoReadingsOverTheDarkScan() {
        ScioInternalDevice device = connectedInternalDevice();
        // Calibrate is queued just before externalLightScan, so its "success" comes first in
        // events.
        device.calibrate(recorder);
        device.externalLightScan(new ScioDeviceExternalLightScanHandler() {
            public void onSuccess(ScioReading first, ScioReading second) {
                readings.add(first);
                readings.add(second);
            }
            public void onDarkCompleted() { events.add("dark"); }
            public void onNeedCalibrate() { events.add("need calibrate"); }
            public void onError() { events.add("error"); }
            public void onTimeout() { events.add("timeout"); }
        });
        idle();

        // onDarkCompleted fires once the dark scan is done; the two readings arrive through
        // onSuccess and add no event.
        assertEquals(Arrays.asList("success", "dark"), events);
        // Traced: the first reading's sample is a dark spectrum from sampling 3, the second's
        // sample is a sample spectrum from sampling 3, and the second's dark spectrum is from
        // sampling 2.
        assertEquals(base64(ScioPeripheral.spectrumBytes(0, 3)), readings.get(0).getSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(1, 3)), readings.get(1).getSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(0, 2)), readings.get(1).getDarkSample());
        // After the scan, parameter 8 is 1 and parameter 5 is 0. The threshold test below shows
        // toAutoExposureMode setting 8 to 1 and toExternalLightMode writing its value into 5.
        assertEquals(Integer.valueOf(1), scio.parameters.get(8));
        assertEquals(Integer.valueOf(0), scio.parameters.get(5));
    }

    @Test
    public void aFailedExternalLightDarkScanReportsAnError() {
        ScioInternalDevice device = connectedInternalDevice();
        device.calibrate(recorder);
        idle();
        // The refusal is set only after calibration has finished, so calibrate still succeeds and
        // the external light scan's sampling is what gets refused.
        scio.refusedCommand = CommandIDs.SAMPLE_SPECTRUM;
        device.externalLightScan(new ScioDeviceExternalLightScanHandler() {
            public void onSuccess(ScioReading first, ScioReading second) { readings.add(first); }
            public void onDarkCompleted() { events.add("dark"); }
            public void onNeedCalibrate() { events.add("need calibrate"); }
            public void onError() { events.add("error"); }
            public void onTimeout() { events.add("timeout"); }
        });
        idle();

        // Entry 0 is the calibration success. The refused sampling here comes back as onError,
        // whereas the refused BLE id read above came back as onTimeout.
        assertEquals("error", events.get(1));
        assertTrue(readings.isEmpty());
    }

    @Test
    public void externalLightCalibratePairsTheSampleWithTheDarkScan() {
        ScioInternalDevice device = connectedInternalDevice();
        device.externalLightCalibrate(recorder);
        idle();

        assertEquals(Arrays.asList("success"), events);
        // The white reference takes its sample from sampling 2 and its dark from sampling 1, so
        // the dark scan runs first.
        assertEquals(base64(ScioPeripheral.spectrumBytes(1, 2)), device.getLastWhiteReference().getSample());
        assertEquals(base64(ScioPeripheral.spectrumBytes(0, 1)), device.getLastWhiteReference().getDarkSample());
    }

    @Test
    public void firmwareThresholdsAndLightModesAreWrittenAsParameters() throws InterruptedException {
        ScioInternalDevice device = connectedInternalDevice();
        // The two floats are written as three integer parameters, 2, 3 and 4. The writes start
        // from an SDK thread, which is why idleUntil is used rather than a single idle.
        device.setFirmwareThresholds(0.1f, 0.05f);
        idleUntil(() -> scio.parameters.size() >= 3);
        assertEquals(Integer.valueOf(389), scio.parameters.get(2));
        assertEquals(Integer.valueOf(3700), scio.parameters.get(3));
        assertEquals(Integer.valueOf(394), scio.parameters.get(4));

        // Writes 300 into parameter 5 and then reports success, again off the main thread.
        device.toExternalLightMode(recorder, 300);
        idleUntil(() -> events.size() >= 1);
        assertEquals(Arrays.asList("success"), events);
        assertEquals(Integer.valueOf(300), scio.parameters.get(5));

        // Parameter 8 is forced to 0 in the stub so that the next assertion shows
        // toAutoExposureMode writing 1.
        scio.parameters.put(8, 0);
        device.toAutoExposureMode(recorder);
        idle();
        assertEquals(Integer.valueOf(1), scio.parameters.get(8));
        // With PARAMETER_SET refused, the second toAutoExposureMode call reports onError.
        scio.refusedCommand = CommandIDs.PARAMETER_SET;
        device.toAutoExposureMode(recorder);
        idle();
        assertEquals(Arrays.asList("success", "success", "error"), events);
    }

    @Test
    public void resetLedAndResetDeviceReachTheScio() {
        ScioInternalDevice device = connectedInternalDevice();
        device.resetLed(recorder);
        idle();
        device.resetDevice(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> responseCommands) {
                events.add("reset " + isComplete);
            }
        });
        idle();

        assertEquals(Arrays.asList("success", "reset true"), events);
        // Each call reached the stub exactly once.
        assertEquals(1, scio.ledResets);
        assertEquals(1, scio.deviceResets);
    }

    @Test
    public void fileListKeepsTheFirmwareFilesAndTheHeaderGivesTheChecksum() {
        ScioInternalDevice device = connectedInternalDevice();
        // Both requests are queued before one idle, and their answers keep that order: the list
        // first, then the header.
        device.readFileList(recorder);
        device.readFileHeader(0x57, recorder);
        idle();

        // The list arrives as one JSON array of key/value pairs written as hex strings.
        assertEquals("[{\"key\":\"0x57\",\"value\":\"0x10002\"},{\"key\":\"0x5A\",\"value\":\"0x3\"}]", events.get(0));
        assertEquals(0xCAFE01L, events.get(1));
    }

    @Test
    public void writeBleIsReadBack() {
        ScioInternalDevice device = connectedInternalDevice();
        device.writeBle(42, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> responseCommands) {
                events.add("written");
            }
        });
        device.readBle(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> responseCommands) {
                // getU32(0) returns the first field of the read answer as a long, hence 42L in the
                // expected list.
                events.add(responseCommands.getFirst().getU32(0));
            }
        });
        idle();

        assertEquals(Arrays.asList("written", 42L), events);
    }

    @Test
    public void rssiAndReadyForWhiteReference() {
        ScioInternalDevice device = connectedInternalDevice();
        scio.rssi(-61);
        // No idle runs between the read and the check, so getRemoteRssi already holds the stub's
        // value.
        device.readRemoteRssi();
        assertEquals(-61, device.getRemoteRssi());

        // Each call reaches the stub and flips its flag only after the looper runs.
        device.readyForWR();
        idle();
        assertTrue(scio.readyForWhiteReference);
        device.clearReadyForWR();
        idle();
        assertFalse(scio.readyForWhiteReference);
    }

    @Test
    public void aFirstConnectWithGradientDisabledWritesTheParameterAndConnects() throws Exception {
        ScioInternalDevice device = new ScioInternalDevice(app, ScioPeripheral.ADDRESS);
        // Set before connect, so a first connect sends PARAMETER_SET between the device id read
        // and the file list read.
        device.setDisableGradient(true);
        device.connect(recorder);
        idle();

        assertEquals(Arrays.asList("connected"), events);
        assertTrue(device.isGradientDisabled());
        assertEquals(Arrays.asList(CommandIDs.READ_BLE_ID, CommandIDs.READ_DEVICE_ID, CommandIDs.PARAMETER_SET,
                CommandIDs.READ_FILE_LIST), scio.requests);

        device.calibrate(recorder);
        device.scan(scanHandler);
        idle();
        // With the gradient disabled, the scan's reading has no gradient spectrum.
        assertNull(readings.get(0).getSampleGradient());
        assertArrayEquals(new Object[]{"connected", "success"}, events.toArray());

        // After serialization the reading keeps its device id and its nested white reference.
        ScioReading kept = serializedAndBack(readings.get(0));
        assertEquals(readings.get(0).getSample(), kept.getSample());
        assertEquals("34127856BC9AF0DE", kept.getDeviceId());
        assertNull(kept.getSampleGradient());
        assertEquals(readings.get(0).getWhiteReference().getSample(), kept.getWhiteReference().getSample());
        // The internal white reference also survives serialization, still with no gradient and no
        // white reference of its own.
        ScioInternalReading white = serializedAndBack(device.getLastWhiteReference());
        assertEquals(device.getLastWhiteReference().getDarkSample(), white.getDarkSample());
        assertNull(white.getSampleGradient());
        assertNull(white.getWhiteReference());
    }
}
