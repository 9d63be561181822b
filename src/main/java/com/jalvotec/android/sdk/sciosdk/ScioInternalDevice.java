/*
 * Drives one SCiO spectrometer over Bluetooth LE through a bound service connection. Public
 * requests such as scan, calibrate, battery and file reads become Task entries in one shared FIFO
 * list. execScioTasks starts a loop in which execNextTask hands one task at a time to
 * nextCommandHandler on the main looper, where a per-command method issues the service call and,
 * from its response, posts the user callback and calls execNextTask again, while failures and
 * timeouts usually drop the queue through clearAllTasks. The tasks list, isTaskRunning and
 * lastExecutionTime are guarded by the reentrant executionLock, and a separate main-looper handler
 * fires 30 s timeouts keyed by message id. On a first connect, identification, optional
 * gradient-disable and file-list tasks run before setConnected reports the device connected, and
 * calibration data in ScioDevicePreferences decides whether a scan may go on.
 */
package com.jalvotec.android.sdk.sciosdk;

import static com.jalvotec.android.sdk.config.ScioCommands.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.logging.LogglyProvider;
import com.jalvotec.android.scioconnection.DeviceInfo;
import com.jalvotec.android.scioconnection.ScioServiceConnection;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.DeviceIdResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.scioconnection.utils.Utils;
import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceExternalLightScanHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileHeaderHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileListHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.config.ScioParameter;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ScioDevice instance represents a SCiO&trade; peripheral
 * that can be connected and disconnected from your host device.
 * To connect to a scio device you must obtain an Scio Address in order to initialise it.
 */
public class ScioInternalDevice implements ScioGattUpdateReceiver.GattUpdateReceiver {

    private static final Logger log = Logger.getLogger(ScioInternalDevice.class);
    /**
     * Delay in milliseconds for every timeout message posted by requestScioTimeout; a connect,
     * scan or calibration step whose timeout is not cleared within 30000 ms makes the timeout
     * handler drop the queue.
     */
    public static final long SCIO_COMMUNICATION_TIMEOUT = 30000;
    /**
     * Window of 10000 ms used twice: execScioTasks treats a loop whose current task started longer
     * ago than this as stuck, and both readBattery overloads answer from a cached reading no older
     * than this.
     */
    private static final int MAX_EXECUTION_TIME_MILLISEC = 10000;

    /*
    keys are used as message ids.
     */
    private static final int SCIO_CONNECT = 1000;
    /**
     * SCIO_CONNECT, SCIO_CALIBRATION and SCIO_SCAN are the what values of timeout messages;
     * clearScioTimout(int) removes by this value, so a scan step clearing SCIO_SCAN leaves a
     * pending SCIO_CONNECT untouched.
     */
    private static final int SCIO_CALIBRATION = 1001;
    private static final int SCIO_SCAN = 1002;

    /**
     * The state of the task execution
     */
    public enum State {
        /**
         * getState returns QUEUED when the task loop was already running at the time of the call
         * and EXECUTING when the call itself starts the loop; REJECTED is returned only by
         * renameDevice when the name fails its length check.
         */
        QUEUED,
        EXECUTING,
        REJECTED
    }

    /**
     * tasks list
     */
    private LinkedList<Task> tasks = new LinkedList<>();

    /**
     * flag to mark that we are executing tasks from the list
     */
    private boolean isTaskRunning = false;

    /**
     * context
     */
    private final Context context;
    /**
     * bluetooth address
     */
    private final String address;
    /**
     * scio preferences
     */
    private final ScioDevicePreferences preferences;
    /**
     * service connection
     */
    private ScioServiceConnection scioServiceConnection;


    /**
     * execution lock
     */
    private final Lock executionLock;
    /**
     * start time of the task the loop runs now
     */
    private long lastExecutionTime;

    /**
     * BLE device name and firmware version
     */
    private String deviceBleName;
    /**
     * Filled from each BLE id response in handleBleId; unlike the BLE id and I2Spec tag, these two
     * values are kept only in memory and are not written to preferences.
     */
    private int deviceBleFwVersion;

    /**
     * flag to disable gradient
     */
    private boolean isDisableGradient = false;
    /**
     * flag to check that gradient disabled
     */
    private boolean isGradientDisabled = false;
    /**
     * temp properties for calibration function
     */
    private String calibrationDark;
    /**
     * calibrationDark is written by the external-light dark calibration step and read by the later
     * sample step when it builds the white reference, so those two steps must run in that order;
     * calibrationSample holds response 1 of that sample step.
     */
    private String calibrationSample;
    /**
     * scanDark is written by the external-light dark scan and paired with both sample spectra of
     * the following sample scan; a sample scan without a dark scan before it uses whatever value
     * an earlier run left, or null.
     */
    private String scanDark;
    private String scanSample;

    /**
     * battery and calibration properties
     */
    private ScioInternalBattery scioInternalBattery;
    /**
     * Created on the first calibrate and then reused: calibrate_1 sets the before temperature, the
     * spectrum step sets the white reference, and calibrate_3 sets the after temperature and
     * persists it, so a failed run leaves partial values that the next run overwrites.
     */
    private ScioCalibrationReading scioCalibrationReading;

    /**
     * callbacks
     */
    private ScioDeviceConnectHandler scioServiceConnectedCallback;
    /**
     * scioDisconnectCallback runs from onScioDisconnected and from both branches of
     * disconnectDevice, so an explicit disconnect and a lost link both reach it.
     */
    private ScioDeviceCallback scioDisconnectCallback;
    private ScioDeviceCallback scioServicesDiscoveredCallback;
    private ScioDeviceCallback scioServicesDiscoveredFailed;
    private ScioDeviceCallback buttonPressedCallback;

    /**
     * By default we should auto reconnect on disconnect
     */
    private boolean hasAutoConnectOnDisconnect = true;

    /**
     * Is connected cache
     */
    private boolean isConnected;

    /**
     * Sets whether or not to disable gradient sampling when the scan command is requested (defaults to false).
     * @param disableGradient Flag to disable gradient sampling.
     */
    public void setDisableGradient(boolean disableGradient) {
        // The flag is read at services discovery: readId queues the gradient-disable task when it
        // is set, onScioServicesDiscovered queues it for a device whose ids are already stored,
        // and setConnected copies it into DeviceInfo, so a change after connecting takes effect
        // only on the next discovery.
        this.isDisableGradient = disableGradient;
    }

    /**
     * True only after the device acknowledged the disable-gradient parameter in
     * handleDisableGradient; it goes back to false when that command fails or times out and is not
     * cleared on disconnect, so a reconnect of a device with stored ids skips the disable step.
     */
    public boolean isGradientDisabled() {
        return isGradientDisabled;
    }

    /**
     * Returns the Bluetooth Low Energy address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Returns if the device is currently connected to the host
     */
    public boolean isConnected() {
        // Cached flag set to true only by setConnected, after ids and file versions are known, and
        // set to false by onScioDisconnected and disconnectDevice; a bound but unidentified device
        // reports false.
        return isConnected;
    }

    /**
     * Set the button pressed callback
     */
    public void setButtonPressedCallback(ScioDeviceCallback callback) {
        this.buttonPressedCallback = callback;
    }

    /**
     * Set the SCiO device disconnect callback
     */
    public void setScioDisconnectCallback(ScioDeviceCallback callback) {
        this.scioDisconnectCallback = callback;
    }

    /**
     * flag a boolean indicating if a calibration is needed, according to the calibration thresholds.
     * @return true if a calibration is needed
     */
    public boolean isNeedToCalibrate() {
        // Any status other than NO_NEED counts, so NEVER, TIME_THRESHOLD, EXCEED_SCANS_LIMIT and
        // TEMP_THRESHOLD all give true.
        return isCalibrationNeeded() != CalibrateStatus.NO_NEED;
    }

    /**
     * @return Return the device Aptina id
     */
    public String getId() {
        return preferences.getAptinaId();
    }

    /**
     * indicate that we should NOT auto reconnect on disconnect
     */
    public void disableAutoConnectOnDisconnect() {
        this.hasAutoConnectOnDisconnect = false;
    }

    /**
     * @return Return the device BLE id
     */
    public String getBleId() {
        return preferences.getDeviceBleId();
    }

    /**
     * @return Return the device DSP id
     */
    public String getDspId() {
        return preferences.getDspId();
    }

    /**
     * @return Return the device BLE I2Spec tag
     */
    public String getImage2SpecTag() {
        return preferences.getI2S();
    }

    /**
     * @return Return the device Battery & charging status
     */
    public ScioInternalBattery getScioInternalBattery() {
        // While disconnected, or before any reading, the cached battery is replaced by a
        // placeholder with every value at -1; its negative health makes readBattery ask the device
        // again, and a disconnect discards any earlier reading.
        if(scioInternalBattery == null || !isConnected()) {
            scioInternalBattery = new ScioInternalBattery(-1, -1, -1, -1, -1.0f);
        }
        return scioInternalBattery;
    }

    /**
     * @return return the device last calibration reading
     */
    public ScioCalibrationReading getScioCalibrationReading() {
        return scioCalibrationReading;
    }

    /**
     * internal callback
     */
    public void setScioServicesDiscoveredCallback(ScioDeviceCallback scioServicesDiscoveredCallback) {
        this.scioServicesDiscoveredCallback = scioServicesDiscoveredCallback;
    }

    /**
     * internal callback
     */
    public void setScioServicesDiscoveredFailedCallback(ScioDeviceCallback scioServicesDiscoveredFailed) {
        this.scioServicesDiscoveredFailed = scioServicesDiscoveredFailed;
    }

    /**
     * @return Return the device Scio firmware version
     */
    public int getFirmwareVersion() {
        return preferences.getFirmwareVersion();
    }

    /**
     * @return Return the stored file versions of the device
     */
    public String getFirmwareFileVersions() {
        return preferences.getScioFileVersions();
    }

    /**
     * @return Return the last stored device temperature
     */
    public TemperatureResponseCommandHandler.DeviceTemperature getLastTemperature() {
        // Holds the temperature stored by the last successful scan_1 or calibrate_3 read, which
        // isCalibrationNeeded compares with the white-reference temperature.
        return preferences.getLastTemperature();
    }

    /**
     * Creates a device for the given SCiO address.
     * @param context the context, its application context is kept.
     * @param scioAddress SCiO address.
     */
    public ScioInternalDevice(Context context, final String scioAddress) {
        this.address = scioAddress;
        // Only the application context is kept, so an activity passed in is not held by this
        // object.
        this.context = context.getApplicationContext();

        LogglyProvider.plantTree();

        // Preferences are built from the context as passed, and handleScioAddressChanged receives
        // the address before any getter reads stored device data.
        this.preferences = new ScioDevicePreferences(context);
        this.preferences.handleScioAddressChanged(address);

        this.executionLock = new ReentrantLock();

        this.isConnected = false;
    }


    /**
     * Delegates to the connection built in doConnect, so connect must have run first; the loop
     * from setupReconnect calls this every 2 s until a connect outcome stops it.
     */
    public void reconnect() {

        scioServiceConnection.reconnect();
    }

    public void connect(final ScioDeviceConnectHandler handler) {

        // Any reconnect loop from an earlier connect is stopped before a new one starts, so
        // repeated connect calls do not stack loops.
        reconnectHandler.removeCallbacksAndMessages(null);

        // An explicit connect turns auto-reconnect off for this object for good; nothing sets the
        // flag back to true, and doConnect passes it on to each new connection.
        disableAutoConnectOnDisconnect();

        // Interval in milliseconds between reconnect attempts while this connect is pending.
        final int delay = 2000;

        // Each outcome, connected, failed or timed out, first stops the reconnect loop and then
        // forwards to the caller's handler; handler must not be null, since the wrapper calls it
        // without a check.
        ScioDeviceConnectHandler handlerWrapper = new ScioDeviceConnectHandler() {

            @Override
            public void onConnected() {
                reconnectHandler.removeCallbacksAndMessages(null);
                handler.onConnected();
            }

            @Override
            public void onConnectFailed() {
                reconnectHandler.removeCallbacksAndMessages(null);
                handler.onConnectFailed();
            }

            @Override
            public void onTimeout() {
                reconnectHandler.removeCallbacksAndMessages(null);
                handler.onTimeout();
            }
        };

        // Started before doConnect, so a bind failure, which reports through handlerWrapper,
        // stops this loop too.
        setupReconnect(delay);
        doConnect(handlerWrapper);
    }


    /**
     * try to reconnect to device every 2 sec
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run attempts a reconnect and then posts the next run, so the loop repeats every delay
     * milliseconds until removeCallbacksAndMessages(null) is called on reconnectHandler, as the
     * connect wrapper, the three connection events and disconnectDevice do.
     */
    private void setupReconnect(final long delay) {
        reconnectHandler.postDelayed(new Runnable() {
            public void run() {
                reconnect();
                setupReconnect(delay);
            }
        } , delay);
    }


    /**
     * The handler is stored before binding because connection events, setConnected and the timeout
     * handler all report through scioServiceConnectedCallback rather than a parameter.
     */
    private void doConnect(final ScioDeviceConnectHandler handler) {
        this.scioServiceConnectedCallback = handler;

        final DeviceInfo deviceInfo = new DeviceInfo(address);
        // Each connect builds a new connection object. A previous one is let go first, so its
        // events no longer reach this device.
        if (scioServiceConnection != null) {
            scioServiceConnection.setGattUpdateReceiver(null);
            try {
                scioServiceConnection.unbind(context);
            } catch (Exception ignored) {
            }
        }
        scioServiceConnection = new ScioServiceConnection(this.address);
        scioServiceConnection.setGattUpdateReceiver(this);
        scioServiceConnection.setDeviceInfo(deviceInfo);

        // After any public connect the flag is false here, since connect disables it before
        // calling this method.
        if(!hasAutoConnectOnDisconnect) {
            scioServiceConnection.disableAutoConnectOnDisconnect();
        }

        // request a timeout. this is necessary in case we just stuck on some command with no response.
        // call take to some time to connect to the service so put it before the bind command.
        requestScioTimeout(SCIO_CONNECT);

        // A false result from bind is reported as a failed connect, and disconnect() then clears
        // the timeout, the queue and the reconnect loop; a thrown exception is logged and reported
        // through the handler, whose wrapper stops the reconnect loop.
        try {
            if(!scioServiceConnection.bind(context)) {
                if(handler != null) {
                    handler.onConnectFailed();
                }
                disconnect();
            }
        } catch (Exception e) {
            logException(e, "doConnect");
            if(handler != null) {
                handler.onConnectFailed();
            }
        }
    }


    /**
     * disconnect the SCiO device. You should call this method from your activity's onPause() or onStop().
     * You MUST call this method when you finish using SCiO Scanner so the SCiO reader won't be working for no reason and will discharge the battery.
     */
    public void disconnect() {
        // Keeps the background service alive; disconnect(true) also destroys it.
        disconnect(false);
    }

    /**
     * Disconnect the SCiO device. You can disconnect from the service.
     * @param isStopService flag if clients would like to stop the service or not
     *
     */
    public void disconnect(final boolean isStopService) {

        disconnectDevice(isStopService);
    }

    /**
     * Scan the target sample and returns the result.
     * @param handler callback when the operation is done. the scan result is sent to onSuccess in the callback.
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State scan(final ScioDeviceScanHandler handler) {
        // The lock is taken before getState so the returned state matches the isTaskRunning value
        // seen while these tasks are added.
        executionLock.lock();

        // Read before the new tasks are queued: QUEUED tells the caller that other work runs
        // first, EXECUTING that this call starts the loop.
        final State state = getState();

        try {
            final Task<ScioDeviceScanHandler> scanTask = new Task<>();
            scanTask.callback = handler;
            scanTask.taskId = SCAN_1;

            final Task<ScioDeviceScanHandler> scanTask2 = new Task<>();
            scanTask2.callback = handler;
            scanTask2.taskId = SCAN_2;

            // Both steps share one handler: scan_1 reads the temperature and checks calibration,
            // and scan_2 takes the spectrum only if scan_1 lets the queue advance. They are added
            // back to back under the lock, so no other request lands between them.
            this.tasks.add(scanTask);
            this.tasks.add(scanTask2);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * External Light scan the target sample and returns the result.
     * @param handler callback when the operation is done. the left and right scan result is sent to onSuccess in the callback.
     */
    public State externalLightScan(final ScioDeviceExternalLightScanHandler handler) {
        // Queues seven steps under one handler: temperature and calibration check, auto exposure 0
        // with LED current 600 for the dark spectrum, then auto exposure 1 with LED current 0 for
        // the sample spectra.
        executionLock.lock();

        final State state = getState();

        try {

            // SCAN_1 is the same first step as a normal scan, so a calibration-needed result
            // clears the queue before any parameter has been changed.
            final Task<ScioDeviceExternalLightScanHandler> taskTemperature = new Task<>();
            taskTemperature.callback = handler;
            taskTemperature.taskId = SCAN_1;
            tasks.add(taskTemperature);

            final Task<ScioDeviceExternalLightScanHandler> taskSetAutoExposure0 = new Task<>();
            taskSetAutoExposure0.callback = handler;
            taskSetAutoExposure0.taskId = SET_PARAMETER;
            taskSetAutoExposure0.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 0);
            this.tasks.add(taskSetAutoExposure0);

            // The 600 LED current holds only for the dark step; taskSetLedCurrent0 sets it to 0
            // before the sample step.
            final Task<ScioDeviceExternalLightScanHandler> taskSetLedCurrent600 = new Task<>();
            taskSetLedCurrent600.callback = handler;
            taskSetLedCurrent600.taskId = SET_PARAMETER;
            taskSetLedCurrent600.data = new ScioParameter(ScioParameter.LED_CURRENT, 600);
            this.tasks.add(taskSetLedCurrent600);

            // Dark spectrum taken with the settings queued just before it; its response 0 is kept
            // in scanDark for the sample step.
            final Task<ScioDeviceExternalLightScanHandler> taskExternalLightDark = new Task<>();
            taskExternalLightDark.callback = handler;
            taskExternalLightDark.taskId = SCAN_EXTERNAL_LIGHT_DARK;
            this.tasks.add(taskExternalLightDark);

            final Task<ScioDeviceExternalLightScanHandler> taskSetAutoExposure1 = new Task<>();
            taskSetAutoExposure1.callback = handler;
            taskSetAutoExposure1.taskId = SET_PARAMETER;
            taskSetAutoExposure1.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 1);
            this.tasks.add(taskSetAutoExposure1);

            final Task<ScioDeviceExternalLightScanHandler> taskSetLedCurrent0 = new Task<>();
            taskSetLedCurrent0.callback = handler;
            taskSetLedCurrent0.taskId = SET_PARAMETER;
            taskSetLedCurrent0.data = new ScioParameter(ScioParameter.LED_CURRENT, 0);
            this.tasks.add(taskSetLedCurrent0);


            // Sample spectrum taken after auto exposure is back on and LED current is 0; both of
            // its spectra are paired with scanDark from the earlier step.
            final Task<ScioDeviceExternalLightScanHandler> taskExternalLightSample = new Task<>();
            taskExternalLightSample.callback = handler;
            taskExternalLightSample.taskId = SCAN_EXTERNAL_LIGHT_SAMPLE;
            this.tasks.add(taskExternalLightSample);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * Sets the Firmware Thresholds.
     * @param sampleIntensityThreshold The sample intensity threshold.
     * @param ambientLightThreshold The ambient light threshold.
     */
    public State setFirmwareThresholds(final float sampleIntensityThreshold, final float ambientLightThreshold) {

        // Sensor scale for turning fractional thresholds into raw counts: the usable span above
        // the dark level is 4095 - 200 = 3895 counts.
        int SENSOR_MAX_VALUE = 4095;
        int SENSOR_DARK_LEVEL = 200;
        int SATURATION_THRESHOLD = 3700;

        final int exposureSaturationTh = SATURATION_THRESHOLD;
        // Example: sampleIntensityThreshold 0.5 gives (int)(0.5 * 3895) = 1947, and
        // ambientLightThreshold 0.1 gives (int)(200 + 389.5) = 589, the cast truncating both
        // fractions.
        final int exposureWeaknessTh = (int) (sampleIntensityThreshold * (SENSOR_MAX_VALUE - SENSOR_DARK_LEVEL));
        final int exposureSaturationDarkTh = (int) (SENSOR_DARK_LEVEL + ambientLightThreshold * (SENSOR_MAX_VALUE - SENSOR_DARK_LEVEL));

        // Parameters 2, 3 and 4 are sent straight to the service outside the task queue, each only
        // after the previous one reports success; a failed step ends the chain with no further
        // report, a timeout at any step calls reset(), and the method returns EXECUTING before any
        // of them completes.
        scioServiceConnection.getScioService().performSetParameter(2, exposureWeaknessTh, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                if(isSuccess) {
                    Toast.makeText(context, "Set exposureWeaknessTh to " + exposureWeaknessTh, Toast.LENGTH_SHORT).show();
                    // The next command is issued from a runnable posted to nextCommandHandler, so
                    // it starts on the main looper after the current response handler has
                    // returned; the new thread only does the posting.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            nextCommandHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Parameter 3 is the fixed 3700, independent of both
                                    // arguments.
                                    scioServiceConnection.getScioService().performSetParameter(3, SATURATION_THRESHOLD, new ResponseCommandHandler() {
                                        @Override
                                        public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                                            if(isSuccess) {
                                                Toast.makeText(context, "Set exposureSaturationTh to " + SATURATION_THRESHOLD, Toast.LENGTH_SHORT).show();
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        nextCommandHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                scioServiceConnection.getScioService().performSetParameter(4, exposureSaturationDarkTh, new ResponseCommandHandler() {
                                                                    @Override
                                                                    public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                                                                        if(isSuccess) {
                                                                            Toast.makeText(context, "Set exposureSaturationDarkTh to " + exposureSaturationDarkTh, Toast.LENGTH_SHORT).show();
                                                                            log.d("Firmware params set.");
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onTimeout() {
                                                                        reset();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                }).start();
                                            }
                                        }

                                        @Override
                                        public void onTimeout() {
                                            reset();
                                        }
                                    });
                                }
                            });
                        }
                    }).start();

                }
            }

            @Override
            public void onTimeout() {
                reset();
            }
        });

        return State.EXECUTING;
    }


    /**
     * Switch to External Light Mode param
     */
    public State toExternalLightMode(final ScioDeviceCallbackHandler handler, final int ledCurrent) {

        // Parameter ids 8 and 5 are literals here, and the commands go straight to the service
        // outside the task queue, so they can interleave with queued tasks.
        final int AUTO_EXPOSURE_PARAM = 8;
        final int AUTO_EXPOSURE_VALUE = 1;

        final int LED_CURRENT_PARAM = 5;
        final int LED_CURRENT_VALUE = ledCurrent;

        // LED current is set only after auto exposure is acknowledged; handler gets onSuccess or
        // onError from the LED step, onTimeout from either step, and no call when the first step
        // reports failure.
        scioServiceConnection.getScioService().performSetParameter(AUTO_EXPOSURE_PARAM, AUTO_EXPOSURE_VALUE, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(final boolean isSuccess, final LinkedList<ResponseCommand> responseCommands) {
                if(isSuccess) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            nextCommandHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scioServiceConnection.getScioService().performSetParameter(LED_CURRENT_PARAM, LED_CURRENT_VALUE, new ResponseCommandHandler() {
                                        @Override
                                        public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                                            if (isSuccess) {
                                                log.d("toExternalLightMode - Firmware params set.");
                                                if (handler != null) {
                                                    handler.onSuccess();
                                                }

                                            } else {
                                                if (handler != null) {
                                                    handler.onError();
                                                }

                                            }
                                        }

                                        @Override
                                        public void onTimeout() {
                                            reset();
                                            if (handler != null) {
                                                handler.onTimeout();
                                            }

                                        }
                                    });
                                }
                            });
                        }
                    }).start();

                }
            }

            @Override
            public void onTimeout() {
                reset();
                if (handler != null) {
                    handler.onTimeout();
                }
            }
        });
        // Returned without waiting; the outcome arrives only through handler.
        return State.EXECUTING;
    }

    /**
     * Switch to Auto Exposure Mode param
     */
    public State toAutoExposureMode(final ScioDeviceCallbackHandler handler) {

        // Same auto-exposure command as the first step of toExternalLightMode, leaving LED current
        // unchanged.
        final int AUTO_EXPOSURE_PARAM = 8;
        final int AUTO_EXPOSURE_VALUE = 1;

        scioServiceConnection.getScioService().performSetParameter(AUTO_EXPOSURE_PARAM, AUTO_EXPOSURE_VALUE, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(final boolean isSuccess, final LinkedList<ResponseCommand> responseCommands) {
                if (isSuccess) {
                    log.d("toAutoExposureMode - Firmware params set.");
                    if (handler != null) {
                        handler.onSuccess();
                    }
                } else {
                    if (handler != null) {
                        handler.onError();
                    }
                }
            }

            @Override
            public void onTimeout() {
                reset();
                if (handler != null) {
                    handler.onTimeout();
                }
            }
        });

        return State.EXECUTING;
    }

    /**
     * First read the temperature.
     * Then it will scan the reference white panel and read the temperature again
     * @param handler callback when the operation is done
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State calibrate(final ScioDeviceCalibrateHandler handler) {
        // Three queued steps share the handler: temperature before, white-panel spectrum,
        // temperature after; only the last step writes to preferences and calls onSuccess.
        executionLock.lock();

        final State state = getState();

        try {
            // The reading object is kept across calibrations and filled in place by the queued
            // steps.
            if (scioCalibrationReading == null) {
                scioCalibrationReading  = new ScioCalibrationReading();
            }

            final Task<ScioDeviceCalibrateHandler> task1 = new Task<>();
            task1.callback = handler;
            task1.taskId = CALIBRATE_1;

            final Task<ScioDeviceCalibrateHandler> task2 = new Task<>();
            task2.callback = handler;
            task2.taskId = CALIBRATE_2;

            final Task<ScioDeviceCalibrateHandler> task3 = new Task<>();
            task3.callback = handler;
            task3.taskId = CALIBRATE_3;

            this.tasks.add(task1);
            this.tasks.add(task2);
            this.tasks.add(task3);


            execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * Perform External Light Calibration - Dark scan, Sample scan and wr
     * @param handler callback when the operation is done, if the calibrate completed successfully, onSuccess is called, otherwise onError is called.
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State externalLightCalibrate(final ScioDeviceCalibrateHandler handler) {
        // Like calibrate, but the white reference is built from a dark spectrum taken with auto
        // exposure 0 and LED current 600 and a sample spectrum taken with auto exposure 1 and LED
        // current 0.
        executionLock.lock();

        final State state = getState();

        try {
            if (scioCalibrationReading == null) {
                scioCalibrationReading  = new ScioCalibrationReading();
            }

            final Task<ScioDeviceCalibrateHandler> taskTemperature = new Task<>();
            taskTemperature.callback = handler;
            taskTemperature.taskId = CALIBRATE_1;
            tasks.add(taskTemperature);

            final Task<ScioDeviceCalibrateHandler> taskSetAutoExposure0 = new Task<>();
            taskSetAutoExposure0.callback = handler;
            taskSetAutoExposure0.taskId = SET_PARAMETER;
            taskSetAutoExposure0.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 0);
            this.tasks.add(taskSetAutoExposure0);

            final Task<ScioDeviceCalibrateHandler> taskSetLedCurrent600 = new Task<>();
            taskSetLedCurrent600.callback = handler;
            taskSetLedCurrent600.taskId = SET_PARAMETER;
            taskSetLedCurrent600.data = new ScioParameter(ScioParameter.LED_CURRENT, 600);
            this.tasks.add(taskSetLedCurrent600);

            final Task<ScioDeviceCalibrateHandler> taskExternalLightDark = new Task<>();
            taskExternalLightDark.callback = handler;
            taskExternalLightDark.taskId = CALIBRATE_EXTERNAL_LIGHT_DARK;
            this.tasks.add(taskExternalLightDark);

            final Task<ScioDeviceCalibrateHandler> taskSetAutoExposure1 = new Task<>();
            taskSetAutoExposure1.callback = handler;
            taskSetAutoExposure1.taskId = SET_PARAMETER;
            taskSetAutoExposure1.data = new ScioParameter(ScioParameter.AUTO_EXPOSURE_PARAM, 1);
            this.tasks.add(taskSetAutoExposure1);

            final Task<ScioDeviceCalibrateHandler> taskSetLedCurrent0 = new Task<>();
            taskSetLedCurrent0.callback = handler;
            taskSetLedCurrent0.taskId = SET_PARAMETER;
            taskSetLedCurrent0.data = new ScioParameter(ScioParameter.LED_CURRENT, 0);
            this.tasks.add(taskSetLedCurrent0);


            final Task<ScioDeviceCalibrateHandler> taskExternalLightSample = new Task<>();
            taskExternalLightSample.callback = handler;
            taskExternalLightSample.taskId = CALIBRATE_EXTERNAL_LIGHT_SAMPLE;
            this.tasks.add(taskExternalLightSample);

            // CALIBRATE_3 is shared with calibrate, so the after-temperature read, persistence and
            // onSuccess work the same way for both sequences.
            final Task<ScioDeviceCalibrateHandler> task3 = new Task<>();
            task3.callback = handler;
            task3.taskId = CALIBRATE_3;
            this.tasks.add(task3);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * rename the device
     * @param newName the new given name
     * @param handler callback
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State renameDevice(final String newName, final ScioDeviceCallbackHandler handler) {

        // check name validity
        try {
            // Length is counted in US-ASCII bytes: "SCiO-Lab" gives 8 and is accepted, while ""
            // gives 0 and a 17-letter name gives 17, both rejected. Rejection calls
            // handler.onError on the calling thread and queues nothing.
            final byte[] tmp = newName.getBytes("US-ASCII");
            if(tmp.length <= 0 || tmp.length > 16) {
                handler.onError();
                return State.REJECTED;
            }
        } catch (UnsupportedEncodingException e) {
            logException(e, "renameDevice");
            handler.onError();
            return State.REJECTED;
        }

        // Validation runs before the lock is taken, since it touches no shared state.
        executionLock.lock();

        final State state = getState();

        try {
            final Task<ScioDeviceCallbackHandler> task1 = new Task<>();
            task1.callback = handler;
            task1.taskId = RENAME_DEVICE;
            task1.data = newName;

            this.tasks.add(task1);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * check if calibration is needed
     * @return  an enum value for determining the calibration status
     */
    public CalibrateStatus isCalibrationNeeded() {
        // Checks run in a fixed order and the first match wins: missing calibration data gives
        // NEVER, then elapsed time, then scan count, then temperature drift; a threshold of zero
        // or less turns its check off.
        synchronized (preferences) {

            float lastScanTemperature = preferences.getLastTemperature().getAptinaTemperature();

            log.d("ScioDevice::isCalibrationNeeded lastScanTemperature=" + lastScanTemperature);

            final Long lastWrTime = preferences.getWhiteReferenceTimestamp();
            final String lastWr = preferences.getWhiteReferenceSample();
            final String lastWrDark = preferences.getWhiteReferenceDarkSample();
            final CalibrationThresholds calibrationThresholds = preferences.getCalibrationThresholds();

            // Any missing piece counts as never calibrated, including the I2Spec tag and Aptina id
            // that readId fills in, so a device whose ids were never read always needs
            // calibration.
            if (lastWrTime < 0 || lastWr == null || lastWrDark == null || getImage2SpecTag() == null || getId() == null) {
                log.d("calibrate needed for - never calibrated");
                return CalibrateStatus.NEVER;
            }

            // Example: a time threshold of 3600000 ms with the last white reference taken 7200000
            // ms ago gives TIME_THRESHOLD, logged as 60 minutes.
            if(calibrationThresholds.getTime() > 0 && (System.currentTimeMillis() - lastWrTime) > calibrationThresholds.getTime()) {
                log.d("calibration needed for - " + calibrationThresholds.getTime() / 1000 / 60 + " minutes past since last wr");
                return CalibrateStatus.TIME_THRESHOLD;
            }

            final int numberOfScansSinceLastCalibrate = preferences.getNumberOfScansSinceLastCalibration();
            // The count is compared with >=, so with a limit of 10 the check returns
            // EXCEED_SCANS_LIMIT once the count reaches 10; handleScan2 and the external-light
            // sample scan raise the count.
            if(calibrationThresholds.getScans() > 0 && numberOfScansSinceLastCalibrate >= calibrationThresholds.getScans()) {
                log.d("calibration needed for - " + calibrationThresholds.getScans() + " passed without white reference");
                return CalibrateStatus.EXCEED_SCANS_LIMIT;
            }

            // Example: last scan at 35.0, white reference at 30.0 and a threshold of 3.0 give
            // |35.0 - 30.0| = 5.0 > 3.0, so TEMP_THRESHOLD; a drift of exactly 3.0 passes.
            final float wrTemperature = preferences.getWhiteReferenceTemperature();
            final float threshold = calibrationThresholds.getTemperature();

            log.d("ScioDevice::isCalibrateNeeded white reference lastScanTemperature=" + wrTemperature);
            log.d("ScioDevice::isCalibrateNeeded threshold=" + threshold);

            // calibration needed if a threshold has passed
            if(threshold > 0 && Math.abs(lastScanTemperature - wrTemperature) > threshold) {
                log.d("calibration needed for - threshold of " + threshold + " lastScanTemperature passed");
                return CalibrateStatus.TEMP_THRESHOLD;
            }

            // Reached only when every enabled threshold is within bounds.
            return CalibrateStatus.NO_NEED;
        }
    }


    /**
     * get last white reference calibration data
     * @return white reference data
     */
    public ScioInternalReading getLastWhiteReference() {
        // Synchronizes on preferences like isCalibrationNeeded, so neither method reads while the
        // other is reading; returns null when sample or dark sample is missing, while a null
        // gradient is passed on into the reading.
        synchronized (preferences) {
            final String sample = preferences.getWhiteReferenceSample();
            final String darkSample = preferences.getWhiteReferenceDarkSample();
            final String sampleGradient = preferences.getWhiteReferenceSampleGradient();
            final long timestamp = preferences.getWhiteReferenceTimestamp();
            if (sample == null || darkSample == null) {
                return null;
            }
            return new ScioInternalReading(this, sample, darkSample, sampleGradient, timestamp, true);
        }
    }


    @Override
    public void onScioConnected() {

        // in case we had call to connect() and we are in the middle of reconnect phase, let's stop it.
        reconnectHandler.removeCallbacksAndMessages(null);

        log.d("ScioDevice::onScioConnected entered");

        // A device whose I2Spec tag or Aptina id is not stored yet is not reported connected here;
        // onScioServicesDiscovered starts readId, whose file-list step later calls setConnected.
        if(preferences.getI2S() == null || getId() == null) {
            return;
        }

        // Stored versions of null or "[]" trigger a file-list read that ends in setConnected;
        // otherwise the device is reported connected at once.
        if(preferences.getScioFileVersions() == null || preferences.getScioFileVersions().equals("[]")) {
            readFileList();
        } else {
            setConnected();
        }
    }

    @Override
    public void onScioConnectFailed() {
        // in case we had call to connect() and we are in the middle of reconnect phase, let's stop it.
        reconnectHandler.removeCallbacksAndMessages(null);

        // Pending timeouts and queued tasks are dropped before the connect callback hears of the
        // failure, and queued handlers also receive onError through clearAllTasks.
        log.d("ScioDevice::onScioConnectFailed entered");

        // clear any pending message regarding connectivity (request timeouts)
        clearScioTimout();
        clearAllTasks();

        if(scioServiceConnectedCallback != null) {
            scioServiceConnectedCallback.onConnectFailed();
        }
    }

    @Override
    public void onScioDisconnected() {
        // in case we had call to connect() and we are in the middle of reconnect phase, let's stop it.
        reconnectHandler.removeCallbacksAndMessages(null);

        log.d("ScioDevice::onScioDisconnected entered");

        // The connected flag drops before the queue is cleared, so isConnected reports false from
        // this point on.
        isConnected = false;

        // clear any pending message regarding connectivity (request timeouts)
        clearScioTimout();

        // take away any existing task
        clearAllTasks();

        if(scioDisconnectCallback != null) {
            scioDisconnectCallback.execute();
        }
    }

    @Override
    public void onScioServicesDiscovered() {
        log.d("ScioDevice::onScioServicesDiscovered entered");
        if(scioServiceConnection != null && scioServiceConnection.getScioService() != null) {
            log.d("isScioConnected=" + scioServiceConnection.getScioService().isScioConnected());
            log.d("isScioBTOnlyConnected=" + scioServiceConnection.getScioService().isScioBTOnlyConnected());

            log.d("connecting to scio button callback...");
            // The button subscription is requested again on every discovery, before identification
            // starts.
            scioServiceConnection.getScioService().connectToScioButton(true);
        }

        // Missing ids start the full identification sequence in readId; known ids need only the
        // gradient disabled, and only if requested and not yet done on this object.
        if(preferences.getI2S() == null || getId() == null) {
            readId();
        } else {
            if (isDisableGradient && !isGradientDisabled) {
                // disable gradient only if it was not disabled yet
                disableGradient();
            }
        }

        // Called after the identification tasks are queued, not after they finish.
        if(scioServicesDiscoveredCallback != null) {
            scioServicesDiscoveredCallback.execute();
        }
    }

    @Override
    public void onScioServicesDiscoveredFailed() {
        // clear any pending message regarding connectivity (request timeouts)
        clearScioTimout();
        // take away any existing task
        clearAllTasks();

        // Timeouts and tasks are dropped before the callback so nothing queued runs on a link
        // whose services could not be found.
        if(scioServicesDiscoveredFailed != null) {
            scioServicesDiscoveredFailed.execute();
        }
    }

    @Override
    public void onScioButtonPressed() {
        log.d("ScioDevice::onScioButtonPressed entered");
        // Invoked directly, not posted through executeCallback as task results are.
        if(buttonPressedCallback != null) {
            buttonPressedCallback.execute();
        }
    }

    /**
     * reset the device's leds
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State resetLed(final ScioDeviceCallbackHandler handler) {
        executionLock.lock();

        final State state = getState();

        try {

            // handleResetLed calls onSuccess or onError and moves on to the next task; a timeout
            // clears the queue.
            final Task<ScioDeviceCallbackHandler> task = new Task<>();
            task.taskId = RESET_LED;
            task.callback = handler;

            this.tasks.add(task);

            execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * read the SCiO device battery
     * @param handler the battery handler
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State readBattery(final ScioDeviceBatteryHandler handler) {
        executionLock.lock();

        final State state = getState();

        try {

            // getScioInternalBattery returns the -1 placeholder while disconnected, which forces a
            // device read below.
            final ScioInternalBattery scioInternalBattery = getScioInternalBattery();
            // Example: health 80 read 4000 ms ago is inside the 10000 ms window and answered from
            // the cache; the same reading 12000 ms after it was taken queues READ_BATTERY instead.
            if (scioInternalBattery.getHealthPercent() >= 0 && (System.currentTimeMillis() - preferences.getLastBatteryRead()) <= MAX_EXECUTION_TIME_MILLISEC) {
                handler.onSuccess(new ScioBattery(getFirmwareVersion(), scioInternalBattery));
                // The cached answer calls handler.onSuccess synchronously on the calling thread
                // and returns EXECUTING regardless of getState; the finally block still releases
                // the lock.
                return State.EXECUTING;
            } else {
                final Task<ScioDeviceBatteryHandler> task = new Task<>();
                task.taskId = READ_BATTERY;
                task.callback = handler;

                this.tasks.add(task);

                this.execScioTasks();

            }

        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * Get the file list and file version on Scio device
     * @param handler methods invoke after Scio Device file versions have been received.
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State readFileList(final ScioInternalFileListHandler handler) {
        executionLock.lock();

        final State state = getState();

        try {
            // Public file-list read: the result goes to handler and setConnected is not called,
            // unlike the private overload.
            final Task<ScioInternalFileListHandler> task = new Task<>();
            task.taskId = READ_FILE_LIST_INTERNAL;
            task.callback = handler;

            this.tasks.add(task);

            this.execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }

    private State readFileList() {
        executionLock.lock();

        final State state = getState();

        try {
            // Used while connecting: READ_FIRMWARE_FILELIST carries no callback, and its handler
            // calls setConnected after storing the versions.
            final Task<ScioInternalFileListHandler> task = new Task<>();
            task.taskId = READ_FIRMWARE_FILELIST;

            this.tasks.add(task);

            this.execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }


    /**
     * Get the file header on Scio device
     * @param fileType type of file
     * @param handler methods invoke after Scio Device file header have been received.
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State readFileHeader(int fileType, final ScioInternalFileHeaderHandler handler) {
        executionLock.lock();

        final State state = getState();

        try {
            // fileType travels in task.data as a boxed Integer and is unboxed by
            // performReadFileHeader; the handler receives only the checksum.
            final Task<ScioInternalFileHeaderHandler> task = new Task<>();
            task.taskId = READ_FILE_HEADER_INTERNAL;
            task.data = fileType;
            task.callback = handler;

            this.tasks.add(task);

            this.execScioTasks();
        } finally {
            executionLock.unlock();
        }

        return state;
    }


    /**
     * read the SCiO device battery
     * @param handler the battery handler
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State readBattery(final ScioInternalDeviceBatteryHandler handler) {
        executionLock.lock();

        final State state = getState();

        try {

            // Same cache rule as the other overload, but the internal handler receives the
            // ScioInternalBattery itself instead of a ScioBattery with the firmware version.
            final ScioInternalBattery scioInternalBattery = getScioInternalBattery();
            if (scioInternalBattery.getHealthPercent() >= 0 && (System.currentTimeMillis() - preferences.getLastBatteryRead()) <= MAX_EXECUTION_TIME_MILLISEC) {
                handler.onSuccess(scioInternalBattery);
                return State.EXECUTING;
            } else {
                final Task<ScioInternalDeviceBatteryHandler> task = new Task<>();
                task.taskId = READ_BATTERY_INTERNAL;
                task.callback = handler;

                this.tasks.add(task);

                this.execScioTasks();

            }

        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * requests an update of the remote RSSI
     */
    public void readRemoteRssi() {
        // Requests a new reading without waiting; getRemoteRssi returns the service's cached
        // value, which may still be the previous one.
        if(scioServiceConnection.getScioService() != null) {
            scioServiceConnection.getScioService().readRemoteRssi();
        }
    }

    /**
     * connect or disconnect from the SCiO button
     */
    public void connectToScioButton(final boolean isConnect) {
        if(scioServiceConnection.getScioService() != null) {
            scioServiceConnection.getScioService().connectToScioButton(isConnect);
        }
    }

    public boolean isWaitingForConnection() {
        // Delegates to the current connection, so connect must have run first.
        return scioServiceConnection.isWaitingForConnection();
    }

    /**
     * notify scio device that ready for white reference
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State readyForWR() {
        executionLock.lock();

        final State state = getState();

        try {

            // No callback: handleReadyForWR advances the queue on any completion and clears it on
            // timeout.
            final Task task = new Task();
            task.taskId = READY_FOR_WHITE_REFERENCE;

            this.tasks.add(task);

            this.execScioTasks();

        } finally {
            executionLock.unlock();
        }

        return state;
    }

    public State clearReadyForWR() {
        executionLock.lock();

        final State state = getState();

        try {

            // Same pattern as readyForWR with the clearing command.
            final Task task = new Task();
            task.taskId = CLEAR_READY_FOR_WHITE_REFERENCE;

            this.tasks.add(task);

            this.execScioTasks();

        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * Returns the current RSSI value
     */
    public int getRemoteRssi() {
        // Read from a static field of the service class, so the value is shared by every device
        // object in the process.
        return SCiOBLeService.remoteRssiCache;
    }

    /**
     * compete a reset command of the sceio device. can not execute more commands in the queue
     * @param response result of the method
     * @return Enum representing the operation status- EXECUTING QUEUED REJECTED
     */
    public State resetDevice(final ResponseCommandHandler response) {
        executionLock.lock();

        final State state = getState();

        try {

            // handleResetDevice forwards completion to response but does not call execNextTask
            // then, so the loop stays marked running and later tasks wait for the stuck-loop check
            // in execScioTasks or a clear.
            final Task task = new Task();
            task.taskId = RESET_DEVICE;
            task.callback = response;

            this.tasks.add(task);

            this.execScioTasks();

        } finally {
            executionLock.unlock();
        }

        return state;
    }


    /**
     * Reads the ble data of the device
     * @param response result of the method
     */
    public State readBle(final ResponseCommandHandler response) {
        executionLock.lock();

        final State state = getState();

        try {
            // The callback receives the success flag and response list exactly as delivered by the
            // service.
            final Task<ResponseCommandHandler> task = new Task<>();
            task.taskId = READ_BLE;
            task.callback = response;

            this.tasks.add(task);

            this.execScioTasks();

        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * Reads the ble id of the device and stores it locally.
     * @param handle receives the ble id, firmware version, name and I2Spec tag
     */
    public State readBleId(final BleIDResponseCommandHandler handle) {
        log.d("readBleId start");
        log.d("readBleId: BEFORE lock");
        executionLock.lock();
        log.d("readBleId: AFTER lock");

        final State state = getState();

        try {
            // handleBleId calls this callback directly on the thread that delivers the response,
            // not through executeCallback.
            final Task task = new Task();
            task.taskId = BLE_ID;
            task.callback = handle;

            this.tasks.add(task);

            this.execScioTasks();

        } finally {
            log.d("readBleId: BEFORE UNlock");
            executionLock.unlock();
            log.d("readBleId: AFTER UNlock");
        }

        return state;
    }

    /**
     * Writes the ble of the device
     * @param seconds seconds passed to the write command
     * @param response result of the method
     * @return the operation result state
     */
    public State writeBle(final int seconds, final ResponseCommandHandler response) {
        executionLock.lock();

        final State state = getState();

        try {
            // seconds is boxed into task.data and unboxed in handleWriteBle.
            final Task<ResponseCommandHandler> task = new Task<>();
            task.taskId = WRITE_BLE;
            task.callback = response;
            task.data = seconds;

            this.tasks.add(task);

            this.execScioTasks();

        } finally {
            executionLock.unlock();
        }

        return state;
    }

    /**
     * marks the device as connected and notifies the connect callback
     */
    private void setConnected() {

        // clear any pending message regarding connectivity (request timeouts)
        clearScioTimout();
        // take away any existing task
        clearAllTasks();

        try {

            // Only logs when gradient disabling was requested but not confirmed; the connect still
            // goes ahead.
            if(isDisableGradient && !isGradientDisabled) {
                log.e("FATAL! requested to disable gradient BUT gradient not disabled via param!");
            }

            // Save device info to ScioBLEService
            scioServiceConnection.getDeviceInfo().setVersion(preferences.getFirmwareVersion());
            // The firmware version and gradient flag reach DeviceInfo here, once ids and file
            // versions are known.
            scioServiceConnection.getDeviceInfo().setDisableGradientSampling(isDisableGradient);

            // The one place the cached connected flag becomes true.
            isConnected = true;

            if(scioServiceConnectedCallback != null) {
                scioServiceConnectedCallback.onConnected();
            }

        } catch(Exception e) {
            // An exception while writing DeviceInfo or inside the caller's onConnected turns into
            // onConnectFailed and a disconnect that also destroys the service.
            log.d("Error connecting to scio device");
            logException(e, "setConnected");
            if(scioServiceConnectedCallback != null) {
                scioServiceConnectedCallback.onConnectFailed();
            }

            // disconnect
            disconnect(true);
        }
    }

    /**
     * download the information for the latest calibration limits
     * @param token A valid cloud access token
     */
    public void updateCalibrationLimits(final String token) {
        // A new cloud helper is built per call and gets the token before the update starts; no
        // result is reported back to the caller here.
        final ScioInternalCloud scioCloud = new ScioInternalCloud(context);
        scioCloud.setAccessToken(token);
        scioCloud.handleUpdateCalibrationThresholds();
    }

    ///////////////////////////////////////////// PRIVATE /////////////////////////////////////////////////////


    /**
     * requests a scio timeout for this message id.
     * @param requestId
     */
    private boolean requestScioTimeout(final int requestId) {
        log.d("request scio timeout for requestid: " + requestId);
        // Returns the result of Handler.sendEmptyMessageDelayed, false when the message could not
        // be queued; requesting the same id twice queues two messages, and each one that fires
        // runs the timeout handler.
        return handlerScioTimeout.sendEmptyMessageDelayed(requestId, SCIO_COMMUNICATION_TIMEOUT);
    }

    /**
     * clears scio timeout for this message id
     * @param requestId
     */
    private void clearScioTimout(final int requestId) {
        log.d("clear scio timeout for requestid: " + requestId);
        // Removes every pending message with this id, so one clear cancels duplicate requests for
        // it.
        handlerScioTimeout.removeMessages(requestId);
    }

    private void clearScioTimout() {
        log.d("clear all scio timeouts");
        // Removes all timeout messages, SCIO_CONNECT included, so this call from clearAllTasks or
        // from execNextTask on an empty queue also cancels a pending connect timeout.
        handlerScioTimeout.removeCallbacksAndMessages(null);
    }

    /**
     * handler that is responsible for timing out the requested message.
     */
    private Handler handlerScioTimeout = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            // Every timeout drops the whole queue, whichever id fired.
            log.d("Scio timeout: " + message);
            clearAllTasks();

            // Only SCIO_CONNECT reaches a callback here; scan and calibration timeouts only clear
            // the queue, so the handler of the step that was running gets nothing from this path.
            switch (message.what) {
                case SCIO_CONNECT:
                    if (scioServiceConnectedCallback != null) {
                        scioServiceConnectedCallback.onTimeout();
                    }
                    break;
            }

            // Returning false lets Handler go on to its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }
    });


    /**
     * callback execution handler
     */
    private Handler nextCommandHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // Runs on the main looper, one message per task, sent by execNextTask with what set to
            // the task id and obj to the task.
            if(isScioServiceAvailable(scioServiceConnection)) {
                // Each case starts one service command whose response handler either calls
                // execNextTask to continue or clears the queue, so the loop normally has one
                // command in flight.
                final Task task = (Task) msg.obj;
                log.d("handle message: " + task.taskId);
                switch (task.taskId) {
                    case CALIBRATE_1:
                        handleCalibrate1(task);
                        break;
                    case CALIBRATE_2:
                        handleCalibrate2(task);
                        break;
                    case CALIBRATE_3:
                        handleCalibrate3(task);
                        break;
                    case CALIBRATE_EXTERNAL_LIGHT_DARK:
                        handleCalibrateExternalLightDark(task);
                        break;
                    case CALIBRATE_EXTERNAL_LIGHT_SAMPLE:
                        handleCalibrateExternalLightSample(task);
                        break;
                    case SCAN_1:
                        handleScan1(task);
                        break;
                    case SCAN_2:
                        handleScan2(task);
                        break;
                    case SCAN_EXTERNAL_LIGHT_DARK:
                        handleExternalLightDarkScan(task);
                        break;
                    case SCAN_EXTERNAL_LIGHT_SAMPLE:
                        handleExternalLightSampleScan(task);
                        break;
                    case BLE_ID:
                        handleBleId(task);
                        break;
                    case DSP_ID:
                        handleDspId();
                        break;
                    case DISABLE_GRADIENT:
                        handleDisableGradient();
                        break;
                    case CLEAR_READY_FOR_WHITE_REFERENCE:
                        handleClearReadyForWR();
                        break;
                    case READY_FOR_WHITE_REFERENCE:
                        handleReadyForWR();
                        break;
                    case READ_BATTERY:
                        handleReadBattery(task);
                        break;
                    case READ_BATTERY_INTERNAL:
                        handleReadBatteryInternal(task);
                        break;
                    case RESET_LED:
                        handleResetLed(task);
                        break;
                    case RENAME_DEVICE:
                        handleRenameDevice(task);
                        break;
                    case RESET_DEVICE:
                        handleResetDevice(task);
                        break;
                    case READ_BLE:
                        handleReadBle(task);
                        break;
                    case WRITE_BLE:
                        handleWriteBle(task);
                        break;
                    // task.data must hold a ScioParameter for this id, or the cast throws.
                    case SET_PARAMETER:
                        handleSetParameter((ScioParameter)task.data);
                        break;
                    case READ_FILE_LIST_INTERNAL:
                        performReadFileList(task, false);
                        break;
                    case READ_FILE_HEADER_INTERNAL:
                        performReadFileHeader(task);
                        break;
                    // Same method as READ_FILE_LIST_INTERNAL, but with setConnected after the
                    // versions are stored.
                    case READ_FIRMWARE_FILELIST:
                        performReadFileList(task, true);
                        break;

                }
            } else {
                //we don't except the call to get here but just as a safety we want to make sure that we won't get stuck
                // in the execScioTaskLoop so we clear all tasks
                log.e("can't execute scio command. scio service NOT ACTIVE");
                clearAllTasks();
                // removeCallbacksAndMessages(null) on this handler also drops callbacks posted by
                // executeCallback, since they share its queue.
                nextCommandHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * handles new scan command
     * @param task the task object
     */
    private void handleScan2(final Task task) {
        log.d("======= scan_2 ============");

        // The SCIO_SCAN timeout is armed before the spectrum command and cleared in each outcome,
        // so a device that never answers ends in the 30 s timeout.
        requestScioTimeout(SCIO_SCAN);
        scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

            @Override
            protected void onCommandCompleted(int commandNumber) {
                super.onCommandCompleted(commandNumber);
                // When the service reports sub-command 1 done, onLightOff and onStart are posted
                // ahead of the final result.
                if(commandNumber == 1) {
                    final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                    if (handler != null) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLightOff();
                                handler.onStart();
                            }
                        });
                    }
                }
            }


            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {

                clearScioTimout(SCIO_SCAN);

                log.d("Perform scan spectrum done");

                // Response 0 is the dark spectrum and response 1 the sample, whose first 32-bit
                // value is the status; a third response, when present, is the gradient.
                final String sampleDark = responseCommands.get(0).getDataAsBase64();
                final String sample = responseCommands.get(1).getDataAsBase64();
                final int status = (int) responseCommands.get(1).getU32(0);
                String sampleGradient = null;
                if (responseCommands.size() > 2) {
                    sampleGradient = responseCommands.get(2).getDataAsBase64();
                }

                // Raises the scan count used by the EXCEED_SCANS_LIMIT check.
                preferences.increaseNumberOfScans();

                final ScioInternalReading reading = new ScioInternalReading(ScioInternalDevice.this, sample, sampleDark, sampleGradient, false);
                reading.setStatus(status);
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if (handler != null) {
                    // onSuccess is posted before execNextTask sends the next task message, and
                    // both go through nextCommandHandler, so the caller sees the result before the
                    // next task starts.
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(new ScioReading(reading));
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onTimeout() {
                // The queue is cleared first, then onTimeout is posted like the other results.
                clearScioTimout(SCIO_SCAN);
                log.d("scan_2: Timeout");
                clearAllTasks();
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_SCAN);
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                // An error reports onError and continues with any task queued behind the scan.
                execNextTask();
            }
        });
    }

    /**
     * Handles the exterenal light dark scan command
     * @param task
     */
    private void handleExternalLightDarkScan(final Task task) {
        log.d("======= scan External Light Dark ============");

        // Dark step of an external-light scan; only response 0 is kept, in scanDark.
        requestScioTimeout(SCIO_SCAN);
        scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {

                clearScioTimout(SCIO_SCAN);

                log.d("Perform scan External Light Dark spectrum done");

                // Assigned before execNextTask, so the sample step queued later reads this value.
                scanDark = responseCommands.get(0).getDataAsBase64();

                final ScioDeviceExternalLightScanHandler handler = (ScioDeviceExternalLightScanHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onDarkCompleted();
                        }
                    });
                }

                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.d("scan External Light Dark: Timeout");
                // The timeout path does not clear SCIO_SCAN itself, but clearAllTasks removes
                // every timeout message anyway.
                clearAllTasks();
                final ScioDeviceExternalLightScanHandler handler = (ScioDeviceExternalLightScanHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_SCAN);
                final ScioDeviceExternalLightScanHandler handler = (ScioDeviceExternalLightScanHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                // Unlike scan_2, an error here clears the rest of the sequence, so the sample step
                // is not run; clearAllTasks also marks the loop idle.
                clearAllTasks();
            }
        });
    }

    /**
     * Handles the exterenal light sample scan command
     * @param task
     */
    private void handleExternalLightSampleScan(final Task task) {
        log.d("======= scan External Light Sample ============");

        requestScioTimeout(SCIO_SCAN);
        scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

            @Override
            protected void onCommandCompleted(int commandNumber) {
                super.onCommandCompleted(commandNumber);
                if(commandNumber == 1) {
                    final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                    if (handler != null) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                handler.onLightOff();
                                handler.onStart();
                            }
                        });
                    }
                }
            }

            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {

                clearScioTimout(SCIO_SCAN);

                log.d("=== Perform scan external light sample done ===");

                // Responses 0 and 1 become two separate readings, both paired with the same
                // scanDark and optional gradient and given the status from response 1.
                String sample1 = responseCommands.get(0).getDataAsBase64();
                String sample2 = responseCommands.get(1).getDataAsBase64();
                final int status = (int)responseCommands.get(1).getU32(0);
                String sampleGradient = null;
                if (responseCommands.size() > 2) {
                    sampleGradient = responseCommands.get(2).getDataAsBase64();
                }

                preferences.increaseNumberOfScans();
                // The scan count is raised once for the pair.
                final ScioInternalReading reading1 = new ScioInternalReading(ScioInternalDevice.this, sample1, scanDark, sampleGradient, false);
                final ScioInternalReading reading2 = new ScioInternalReading(ScioInternalDevice.this, sample2, scanDark, sampleGradient, false);
                reading1.setStatus(status);
                reading2.setStatus(status);
                final ScioDeviceExternalLightScanHandler handler = (ScioDeviceExternalLightScanHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(new ScioReading(reading1), new ScioReading(reading2));
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onTimeout() {
                clearScioTimout(SCIO_SCAN);
                log.d("scan external light sample: Timeout");
                clearAllTasks();
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_SCAN);
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }
        });
    }

    /**
     * handles a read device id command
     */
    private void handleDspId() {
        log.d("======= read dsp id ============");

        // Part of readId's sequence: stores the DSP and Aptina ids that onScioConnected and
        // isCalibrationNeeded require, then advances.
        scioServiceConnection.getScioService().performReadDeviceId(new DeviceIdResponseCommandHandler() {

            @Override
            public void onDeviceId(final String deviceDspId, final String aptinaId) {

                preferences.storeDspId(deviceDspId);
                preferences.storeAptinaId(aptinaId);

                log.d("DSP ID=" + deviceDspId);
                log.d("Aptina ID=" + aptinaId);

                preferences.storeFirmwareVersion(getFirmwareVersion());
                log.d("Firmware Version=" + getFirmwareVersion());

                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.e("Timeout while reading DSP ID");
                // This task carries no callback, so a timeout only logs and clears the queue.
                clearAllTasks();
            }
        });
    }

    /**
     * handles dissable gradient command
     */
    private void handleDisableGradient() {
        log.d("======= disable gradient ============");

        // Parameter 0x9 set to 1; the task carries no callback, so the outcome shows only in
        // isGradientDisabled.
        scioServiceConnection.getScioService().performSetParameter(0x9, 1, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                if(isSuccess) {
                    // Records the flag and moves on, so a first connect reaches task 92.
                    isGradientDisabled = true;
                    execNextTask();
                } else {
                    onError();
                }
            }

            @Override
            public void onError() {
                // Either failure clears the rest of the queue; during a first connect that
                // includes the file-list step that would call setConnected.
                isGradientDisabled = false;
                log.e("error setting parameter");
                clearAllTasks();
            }

            @Override
            public void onTimeout() {
                isGradientDisabled = false;
                log.e("timeout setting parameter");
                clearAllTasks();
            }
        });
    }

    /**
     * Handles a set parameter command
     * @param parameterData
     */
    private void handleSetParameter(final ScioParameter parameterData) {

        log.d("======= set parameter (" + parameterData.key + "," + parameterData.value + ") ============");

        // A parameter step succeeds by advancing the queue and fails by clearing it; the task's
        // own callback is not passed here, so it hears of a failure only if it is still queued
        // when clearAllTasks runs.
        scioServiceConnection.getScioService().performSetParameter(parameterData.key, parameterData.value, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                if(!isSuccess) {
                    onError();
                } else {
                    execNextTask();
                }
            }

            @Override
            public void onError() {
                log.e("error setting parameter");
                clearAllTasks();
            }

            @Override
            public void onTimeout() {
                log.e("timeout setting parameter");
                clearAllTasks();
            }
        });


    }

    /**
     * handles a rename command
     */
    private void handleRenameDevice(final Task task) {
        final String name = (String)task.data;
        // Completion maps to onSuccess and an error to onError, each followed by the next task; a
        // timeout calls reset() and clears the queue.
        scioServiceConnection.getScioService().performWriteUserDeviceName(name, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                final ScioDeviceCallbackHandler handler = (ScioDeviceCallbackHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess();
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onError() {
                final ScioDeviceCallbackHandler handler = (ScioDeviceCallbackHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onTimeout() {
                // reset() runs before the queue is cleared and the timeout callback is posted.
                reset();
                clearAllTasks();
                final ScioDeviceCallbackHandler handler = (ScioDeviceCallbackHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }

            }
        });
    }

    /**
     * handles a reset leds command
     */
    private void handleResetLed(final Task task) {
        // Same outcome mapping as the rename step, with the result posted before the next task
        // starts.
        scioServiceConnection.getScioService().performResetLed(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                final ScioDeviceCallbackHandler handler = (ScioDeviceCallbackHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess();
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onError() {
                final ScioDeviceCallbackHandler handler = (ScioDeviceCallbackHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onTimeout() {
                reset();
                clearAllTasks();
                final ScioDeviceCallbackHandler handler = (ScioDeviceCallbackHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }

            }
        });

    }

    /**
     * handles a reset device command
     */
    private void handleResetDevice(final Task task) {
        // Completion is forwarded raw to the caller's handler; an error forwards onError and
        // advances the queue.
        scioServiceConnection.getScioService().performResetDevice(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCommandComplete(isSuccess, responseCommands);
                        }
                    });
                }
            }

            @Override
            public void onTimeout() {
                // A timeout clears the queue before the timeout is posted to the caller.
                clearAllTasks();
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }

        });
    }

    /**
     * handles a scan command - scan_1
     * @param task
     */
    private void handleScan1(final Task task) {
        log.d("======= scan_1 ============");

        requestScioTimeout(SCIO_SCAN);
        // Reads the temperature under the SCIO_SCAN timeout; when calibration is not needed the
        // read itself produces no callback and only advances to scan_2.
        scioServiceConnection.getScioService().performReadTemperature(new TemperatureResponseCommandHandler() {
            @Override
            public void onTemperature(boolean success, DeviceTemperature deviceTemperature) {
                clearScioTimout(SCIO_SCAN);

                log.d("Scan temperature read - done");

                if (success) {
                    // Stored before isCalibrationNeeded runs, so the TEMP_THRESHOLD comparison
                    // uses the reading just taken.
                    preferences.storeLastTemperature(deviceTemperature);

                    // check if we need to calibrate..
                    if (isCalibrationNeeded() != CalibrateStatus.NO_NEED) {

                        log.d("Can not scan. Calibration is needed");

                        // The scan's own queued scan_2 is removed first, so that clearAllTasks
                        // does not send it onError in addition to the onNeedCalibrate posted
                        // below.
                        clearScanTasks();
                        clearAllTasks();
                        final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                        if (handler != null) {
                            executeCallback(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onNeedCalibrate();
                                }
                            });
                        }
                    }
                } else {
                    // A failed read posts onError and removes the queued scan_2, then execNextTask
                    // moves on to anything queued after the scan.
                    final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                    if(handler != null) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                handler.onError();
                            }
                        });
                    }
                    clearScanTasks();
                }
                // Reached on every outcome of the read; when calibration is not needed nothing
                // else ran, so this starts scan_2.
                execNextTask();
            }

            @Override
            public void onTimeout() {

                clearScioTimout(SCIO_SCAN);

                log.d("scan_1: Timeout");
                clearAllTasks();
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if (handler != null) {
                    // Unlike the other results, onTimeout here is called directly on the thread
                    // delivering the response rather than posted.
                    handler.onTimeout();
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_SCAN);
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                clearScanTasks();
                execNextTask();
            }
        });
    }

    /**
     * handles a calibrate command - calibrate_3
     */
    private void handleCalibrate3(final Task task) {
        log.d("======= calibrate_3 ============");

        // Reads the after temperature under the SCIO_CALIBRATION timeout.
        requestScioTimeout(SCIO_CALIBRATION);
        scioServiceConnection.getScioService().performReadTemperature(new TemperatureResponseCommandHandler() {

            @Override
            public void onTemperature(boolean success, DeviceTemperature deviceTemperature) {

                clearScioTimout(SCIO_CALIBRATION);

                log.d("Calibration second temperature read - done");

                if (success) {
                    // Only a successful read persists the last temperature and the calibration
                    // data; a failed read posts onError and persists nothing.
                    scioCalibrationReading.setAfterTemperature(deviceTemperature.getAptinaTemperature());

                    // finally store the last temperature and the calibration data only when we've received all the data
                    preferences.storeLastTemperature(deviceTemperature);
                    // Persisted only here, after all steps, so an aborted calibration leaves the
                    // previously stored calibration in place.
                    preferences.storeCalibrationData(scioCalibrationReading);

                    final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                    if (handler != null) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess();
                            }
                        });
                    }
                } else {
                    final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                    if(handler != null) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                handler.onError();
                            }
                        });
                    }
                }
                // Advances on both outcomes, so tasks queued behind the calibration still run.
                execNextTask();

            }

            @Override
            public void onTimeout() {
                log.d("calibrate_3: Timeout");
                clearAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_CALIBRATION);
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }
        });
    }

    /**
     * handles calibrate command - calibrate_2
     */
    private void handleCalibrate2(final Task task) {
        log.d("======= calibrate_2 ============");
        // The white-panel spectrum fills the white reference of scioCalibrationReading, to be
        // persisted by calibrate_3.
        requestScioTimeout(SCIO_CALIBRATION);
        scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {
                clearScioTimout(SCIO_CALIBRATION);
                log.d("Perform calibration spectrum done");
                final String sampleDark = responseCommands.get(0).getDataAsBase64();
                final String sample = responseCommands.get(1).getDataAsBase64();
                String sampleGradient = null;
                if (responseCommands.size() > 2) {
                    sampleGradient = responseCommands.get(2).getDataAsBase64();
                }

                // Response layout as in scan_2: dark, sample and optional gradient; the reading is
                // flagged as a white reference.
                scioCalibrationReading.setWhiteReference(new ScioInternalReading(ScioInternalDevice.this, sample, sampleDark, sampleGradient, true));
                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.d("calibrate_2: Timeout");
                clearAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_CALIBRATION);
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                // An error removes queued entries matching the three calibrate ids before
                // continuing, so the later calibrate step is not run for this calibration.
                clearCalibrationTasks();
                execNextTask();
            }
        });

    }

    /**
     * Dark step of external-light calibration; only response 0 is kept, in calibrationDark.
     */
    private void handleCalibrateExternalLightDark(final Task task) {
        log.d("======= calibrate External Light Dark ============");
        requestScioTimeout(SCIO_CALIBRATION);

        scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {
                clearScioTimout(SCIO_CALIBRATION);
                log.d("Perform calibration External Light Dark spectrum done");
                // Assigned before execNextTask, so the sample step reads this value when it builds
                // the white reference.
                calibrationDark = responseCommands.get(0).getDataAsBase64();
                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.d("calibrate External Light Dark: Timeout");
                clearAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_CALIBRATION);
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                // clearAllTasks leaves the list empty, so the execNextTask after it only marks the
                // loop idle and clears timeouts.
                clearAllTasks();
                execNextTask();
            }
        });
    }

    /**
     * Sample step: response 1 becomes calibrationSample and is paired with calibrationDark from
     * the dark step into the white reference.
     */
    private void handleCalibrateExternalLightSample(final Task task) {
        log.d("======= calibrate extenral light sample ============");
        requestScioTimeout(SCIO_CALIBRATION);
        scioServiceConnection.getScioService().performSpectrum(new ResponseCommandHandler() {

            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {
                clearScioTimout(SCIO_CALIBRATION);
                log.d("Perform extenrla light sample calibration spectrum done");
                // read two samples and take the second one for the white ref

                calibrationSample = responseCommands.get(1).getDataAsBase64();
                String sampleGradient = null;
                if (responseCommands.size() > 2) {
                    sampleGradient = responseCommands.get(2).getDataAsBase64();
                }

                // The white reference combines spectra from two separate commands, taken with
                // different exposure and LED settings.
                scioCalibrationReading.setWhiteReference(new ScioInternalReading(ScioInternalDevice.this, calibrationSample, calibrationDark, sampleGradient, true));
                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.d("calibrate_2: Timeout");
                clearAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_CALIBRATION);
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                clearAllTasks();
                execNextTask();
            }
        });
    }


    /**
     * handles calibrate command - calibrate_1
     * @param task
     */
    private void handleCalibrate1(final Task task) {
        // Reads the before temperature under the SCIO_CALIBRATION timeout.
        log.d("======= calibrate_1 ============");
        requestScioTimeout(SCIO_CALIBRATION);
        scioServiceConnection.getScioService().performReadTemperature(new TemperatureResponseCommandHandler() {

            @Override
            public void onTemperature(boolean success, DeviceTemperature deviceTemperature) {

                clearScioTimout(SCIO_CALIBRATION);

                log.d("Calibration first temperature read - done");

                // Only the Aptina temperature of the reading is kept.
                scioCalibrationReading.setBeforeTemperature(deviceTemperature.getAptinaTemperature());

                execNextTask();
            }

            @Override
            public void onTimeout() {
                clearAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                clearScioTimout(SCIO_CALIBRATION);
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                // An error posts onError, removes entries matching the three calibrate ids and
                // continues with whatever else is queued.
                clearCalibrationTasks();
                execNextTask();
            }
        });
    }

    /**
     * handles a read ble id command
     * @param task the task object
     */
    private void handleBleId(final Task task) {
        log.d("======= read ble id ============");

        // Used both by readId, whose task has no callback, and by readBleId, whose task carries
        // one.
        scioServiceConnection.getScioService().performReadDeviceBleId(new BleIDResponseCommandHandler() {
            @Override
            public void onBleId(String bleId, int bleFWVersion, String deviceName, String i2sTag) {

                deviceBleFwVersion = bleFWVersion;
                deviceBleName = deviceName;
                preferences.storeBleId(bleId);

                // NUL padding is removed and surrounding whitespace trimmed before the tag is
                // stored and passed on.
                i2sTag = i2sTag.replaceAll("\0", "").trim();

                preferences.storeI2S(i2sTag);

                log.d("BLE ID=" + bleId);
                log.d("BLE Firmware Version=" + deviceBleFwVersion);
                log.d("BLE Name=" + deviceBleName);
                log.d("BLE I2Spec Tag=" + i2sTag);

                if(task != null && task.callback != null) {
                    BleIDResponseCommandHandler callback = (BleIDResponseCommandHandler) task.callback;
                    // Called directly, not through executeCallback, with the cleaned tag.
                    callback.onBleId(bleId, bleFWVersion, deviceName, i2sTag);
                }

                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.e("Timeout while reading BLE ID");
                clearAllTasks();

                if(task != null && task.callback != null) {
                    BleIDResponseCommandHandler callback = (BleIDResponseCommandHandler) task.callback;
                    callback.onTimeout();
                }
            }
        });
    }



    private void handleReadyForWR() {
        log.d("======= READY_FOR_WHITE_REFERENCE ============");

        // The response's success flag is not consulted; any completion advances the queue.
        scioServiceConnection.getScioService().performReadyForWR(new ResponseCommandHandler() {

            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.e("Timeout while ready for wr");
                clearAllTasks();
            }
        });
    }


    private void handleClearReadyForWR() {
        log.d("======= CLEAR_READY_FOR_WHITE_REFERENCE ============");

        scioServiceConnection.getScioService().performClearReadyForWR(new ResponseCommandHandler() {

            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                execNextTask();
            }

            @Override
            public void onTimeout() {
                log.e("Timeout while clear ready for wr");
                clearAllTasks();
            }
        });
    }

    /**
     * handles a read battery command
     * @param task the task object
     */
    private void handleReadBatteryInternal(final Task task) {
        log.d("ScioDevice::readBattery entered");

        // Battery response layout: bytes 0-1 charge percent, byte 2 health percent, byte 3 health
        // status, bytes 4-5 charging status, bytes 6-7 voltage in millivolts.
        scioServiceConnection.getScioService().performReadBattery(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {

                final ScioInternalDeviceBatteryHandler handler = (ScioInternalDeviceBatteryHandler) task.callback;

                ResponseCommand rc = responseCommands.get(0);

                final int chargePercentCache = rc.getU16(0);
                final int healthPercentCache = rc.getU8(2);
                final int healthStatusCache = rc.getU8(3);
                final int chargingStatusCache = rc.getU16(4);
                // Example: a raw 3850 becomes 3.85f volts.
                final float voltage = rc.getU16(6) / 1000.0f;

                // The new reading replaces the cached one before the callback is posted, and the
                // read time stored after it is what the 10000 ms cache check in readBattery
                // compares against.
                scioInternalBattery = new ScioInternalBattery(chargePercentCache, healthPercentCache, healthStatusCache, chargingStatusCache, voltage);
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(scioInternalBattery);
                        }
                    });
                }

                preferences.setLastBatteryRead(System.currentTimeMillis());

                execNextTask();
            }

            @Override
            public void onTimeout() {
                clearAllTasks();
                final ScioInternalDeviceBatteryHandler handler = (ScioInternalDeviceBatteryHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                final ScioInternalDeviceBatteryHandler handler = (ScioInternalDeviceBatteryHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }
        });
    }

    /**
     * Sent straight to the service outside the task queue, so it is not serialized with queued
     * commands.
     */
    public void performFileDownload(byte[] data, int msgSeq, final ResponseCommandHandler responseCommandHandler) {
        log.d("ScioDevice::performReadFileList entered");

        scioServiceConnection.getScioService().performFileDownload(data, msgSeq, responseCommandHandler);
    }

    /**
     * Shared by the public and connect-time file-list reads; isSetConnected selects whether
     * setConnected runs after the versions are stored.
     */
    private void performReadFileList(final Task task, final boolean isSetConnected) {
        log.d("perform read file list");

        scioServiceConnection.getScioService().performReadFileList(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {

                final ScioInternalFileListHandler handler = (ScioInternalFileListHandler) task.callback;

                try {

                    // getFirst throws NoSuchElementException on an empty list, which the catch
                    // below turns into onError.
                    final ResponseCommand rc = responseCommands.getFirst();
                    final int length = rc.getData().length;

                    final JSONArray fileVersions = new JSONArray();

                    log.d("file list length: " + length);

                    // each entry is 8 bytes: file type followed by file version
                    for (int i = 0; i < length / 8; i++) {

                        JSONObject fileVersion = new JSONObject();

                        log.d("file: " + i);

                        // Example: 40 bytes give 5 entries, and entry 2 reads its type at offset
                        // 16 and its version at offset 20; 44 bytes still give 5 entries, the last
                        // 4 bytes being skipped.
                        final long fType = rc.getU32(i * 8);
                        log.d("file type: " + fType);
                        final long fVersion = rc.getU32(i * 8 + 4);
                        log.d("file version: " + fVersion);

                        // Only types 87 through 95 inclusive are kept, each as a key/value pair of
                        // hex strings; other entries are logged and dropped.
                        if (fType >= 87 && fType <= 95) {
                            fileVersion.put("key", Utils.asHexString(fType, true));
                            fileVersion.put("value", Utils.asHexString(fVersion, true));

                            fileVersions.put(fileVersion);

                        } else {
                            log.d("ignore file");
                        }
                    }

                    // An empty result is stored as "[]", which onScioConnected treats like a
                    // missing list and reads again on the next connect.
                    preferences.setScioFileVersions(fileVersions.toString());

                    // setConnected clears the queue, so during connect the execNextTask below
                    // finds it empty and ends the loop.
                    if(isSetConnected) {
                        setConnected();
                    }

                    if (handler != null) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess(fileVersions.toString());
                            }
                        });
                    }

                    execNextTask();

                } catch (Exception e) {
                    log.e("failed to read file versions", e);
                    logException(e, "performReadFileList");

                    // The error path calls onError directly, whereas the success result is posted.
                    if (handler != null) {
                        handler.onError();
                    }

                    execNextTask();
                }

            }
        });

    }

    private void performReadFileHeader(final Task task) {
        log.d("perform read file header");

        final int fileType = (Integer)task.data;

        scioServiceConnection.getScioService().performReadFileHeader(fileType, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responseCommands) {

                final ScioInternalFileHeaderHandler handler = (ScioInternalFileHeaderHandler) task.callback;

                final ResponseCommand rc = responseCommands.get(0);
                rc.getU32(0);
                rc.getU32(4);
                rc.getU32(8);
                // Four 32-bit fields at offsets 0, 4, 8 and 12 are read, and only the last is
                // passed on as the checksum.
                final long checksum = rc.getU32(12);

                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(checksum);
                        }
                    });
                }

                execNextTask();

            }
        });

    }


    /**
     * handles a read battery command
     * @param task the task object
     */
    private void handleReadBattery(final Task task) {
        // Same response layout as handleReadBatteryInternal; the result is wrapped with the stored
        // firmware version into a ScioBattery.
        log.d("ScioDevice::readBattery entered");

        scioServiceConnection.getScioService().performReadBattery(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {

                final ScioDeviceBatteryHandler handler = (ScioDeviceBatteryHandler) task.callback;

                ResponseCommand rc = responseCommands.get(0);

                final int chargePercentCache = rc.getU16(0);
                final int healthPercentCache = rc.getU8(2);
                final int healthStatusCache = rc.getU8(3);
                final int chargingStatusCache = rc.getU16(4);
                final float voltage = rc.getU16(6)/1000.0f;

                scioInternalBattery = new ScioInternalBattery(chargePercentCache, healthPercentCache, healthStatusCache, chargingStatusCache, voltage);
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            // The posted runnable reads the scioInternalBattery field when it
                            // runs, not a copy taken when it was posted.
                            handler.onSuccess(new ScioBattery(getFirmwareVersion(), scioInternalBattery));
                        }
                    });
                }

                preferences.setLastBatteryRead(System.currentTimeMillis());

                execNextTask();
            }

            @Override
            public void onTimeout() {
                clearAllTasks();
                final ScioDeviceBatteryHandler handler = (ScioDeviceBatteryHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                final ScioDeviceBatteryHandler handler = (ScioDeviceBatteryHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }
        });
    }

    /**
     * handles read ble command
     * @param task the task object
     */
    private void handleReadBle(final Task task) {
        // Completion and error both advance the queue; only a timeout clears it.
        scioServiceConnection.getScioService().performReadBle(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCommandComplete(isSuccess, responseCommands);
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onTimeout() {
                clearAllTasks();
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }
        });
    }

    /**
     * handles write ble command
     * @param task the task object
     */
    private void handleWriteBle(final Task task) {
        // The seconds value queued by writeBle is passed to the service unchanged.
        final int seconds = (Integer)task.data;
        scioServiceConnection.getScioService().performWriteBle(seconds, new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responseCommands) {
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCommandComplete(isSuccess, responseCommands);
                        }
                    });
                }
                execNextTask();
            }

            @Override
            public void onTimeout() {
                clearAllTasks();
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if (handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                final ResponseCommandHandler handler = (ResponseCommandHandler) task.callback;
                if(handler != null) {
                    executeCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError();
                        }
                    });
                }
                execNextTask();
            }
        });
    }


    /**
     * check that the service is active before execute commands
     * @param scioServiceConnection the service connection object
     */
    private boolean isScioServiceAvailable(final ScioServiceConnection scioServiceConnection) {
        // Both the connection and its service must exist, since every handle method calls
        // getScioService without its own check.
        return scioServiceConnection != null && scioServiceConnection.getScioService() != null;
    }


    /**
     * executes the top list task
     */
    private void execNextTask() {
        // Takes the reentrant lock even when called from execScioTasks, which already holds it.
        executionLock.lock();

        try {
            // An empty list ends the loop and clears every timeout; the next request restarts it
            // through execScioTasks.
            if (tasks.isEmpty()) {
                log.d("Task list is empty");

                isTaskRunning = false;
                clearScioTimout(); // clear all scio timeouts
                return;
            }

            // The task leaves the list before it runs, so clearAllTasks, clearScanTasks and
            // clearCalibrationTasks never see the task currently running.
            final Task task = tasks.removeFirst();
            // Reset per task, so the stuck check in execScioTasks measures the current task rather
            // than the whole loop.
            lastExecutionTime = System.currentTimeMillis();
            final Message message = Message.obtain();
            message.obj = task;
            message.what = task.taskId;

            // Only queues the message; the command starts when the main looper handles it, after
            // anything already posted there.
            nextCommandHandler.sendMessage(message);

        } finally {
            executionLock.unlock();
        }
    }

    /**
     * runs the top list task
     */
    private void execScioTasks() {
        // Each queuing method ends here after adding its tasks.
        executionLock.lock();

        try {
            if (isTaskRunning) {
                // A running loop counts as alive for 10000 ms from the start of its current task.
                // A task that has been running longer than that counts as stuck on the next
                // request, and a second execNextTask is fired alongside it. A lastExecutionTime of
                // zero or less always counts as alive.
                if (lastExecutionTime <= 0 || (System.currentTimeMillis() - lastExecutionTime) <= MAX_EXECUTION_TIME_MILLISEC) {
                    log.d("Task loop is already running. last execution started " + (System.currentTimeMillis() - lastExecutionTime) + "ms");
                    return;
                } else {
                    log.d("Task loop is stuck! trying to execute again...");
                }
            }

            // The start time is recorded here, when a loop starts, and again by execNextTask for
            // each task.
            this.lastExecutionTime = System.currentTimeMillis();
            // Marked running before the first task is sent, so requests arriving meanwhile get
            // QUEUED and only append.
            isTaskRunning = true;

            execNextTask();

        } finally {
            executionLock.unlock();
        }
    }

    /**
     * sends an errors for each of the task callbacks and clear them
     */
    private void clearAllTasks() {
        // Queued tasks whose callback implements IError get onError once per task, each on its own
        // new thread, so a handler with three queued steps receives three calls in no fixed order.
        executionLock.lock();

        try {
            for (final Task task : tasks) {
                if (task.callback instanceof IError) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((IError) task.callback).onError();
                        }
                    }).start();
                }
            }

            // The list, all timeouts and the running flag are reset together under the lock.
            tasks.clear();
            clearScioTimout();
            isTaskRunning = false;
        } finally {
            executionLock.unlock();
        }
    }

    private void disableGradient() {
        // Queues task 23 alone; its success moves on to whatever is queued next.
        executionLock.lock();

        try {
            final Task task2 = new Task();
            task2.taskId = DISABLE_GRADIENT;

            this.tasks.add(task2);

            this.execScioTasks();
        } finally {
            executionLock.unlock();
        }
    }

    /**
     * Read the BLE and firmware Ids
     */
    private void readId() {
        // Identification order: BLE id, DSP and Aptina ids, the optional gradient disable, then
        // the file list, whose handler calls setConnected; none of these tasks carries a callback.
        executionLock.lock();

        try {
            final Task task1 = new Task();
            task1.taskId = BLE_ID;

            final Task task2 = new Task();
            task2.taskId = DSP_ID;

            final Task task3 = new Task();
            task3.taskId = DISABLE_GRADIENT;

            final Task task4 = new Task();
            task4.taskId = READ_FIRMWARE_FILELIST;

            this.tasks.add(task1);
            this.tasks.add(task2);
            // Added only when requested; otherwise the file-list step directly follows the ids.
            if(isDisableGradient) {
                this.tasks.add(task3);
            }

            this.tasks.add(task4);

            this.execScioTasks();
        } finally {
            executionLock.unlock();
        }
    }

    /**
     * Stops the reconnect loop and drops the queue before anything is unbound.
     */
    private void disconnectDevice(final boolean isStopService) {
        // clear reconnect handler
        reconnectHandler.removeCallbacksAndMessages(null);

        // take away any existing task
        clearAllTasks();

        if (scioServiceConnection != null) {
            // The receiver is detached before unbind so events raised during unbinding do not
            // reach this object.
            scioServiceConnection.setGattUpdateReceiver(null);
            try {

                scioServiceConnection.unbind(context);

                isConnected = false;

                // clear any pending message.
                clearScioTimout();

                // take away any existing task
                clearAllTasks();

                // Destroys the service only when requested and only if unbind did not throw.
                if(isStopService) {
                    SCiOBLeService.destroy(context);
                }

                if(scioDisconnectCallback != null) {
                    scioDisconnectCallback.execute();
                }

            } catch (Exception ignored) {
                // A failing unbind still leaves the device disconnected locally and runs the
                // disconnect callback; with no connection object, only the reconnect loop and the
                // queue are touched.
                isConnected = false;
                logException(ignored, "disconnectDevice");
                // clear any pending message.
                clearScioTimout();

                // take away any existing task
                clearAllTasks();

                if(scioDisconnectCallback != null) {
                    scioDisconnectCallback.execute();
                }
            }
        }
    }

    /**
     * Each queuing method calls this with executionLock held, so the state matches the moment its
     * tasks are added.
     */
    @NonNull
    private State getState() {
        final State state;

        if (isTaskRunning) {
            state = State.QUEUED;
        } else {
            state = State.EXECUTING;
        }
        return state;
    }

    private void executeCallback(final Runnable runnable) {
        // Posts to the same main-looper handler that runs tasks, so callbacks and task messages
        // are handled in the order they were enqueued.
        nextCommandHandler.post(runnable);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// START CALIBRATION CLEAR ///////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * clear scan tasks
     */
    private void clearScanTasks() {
        executionLock.lock();

        try {
            // The probe tasks carry only an id; LinkedList.remove matches with equals, so removal
            // depends on how Task defines equality, and each call removes at most the first match.
            final Task task = new Task();
            task.taskId = SCAN_1;

            final Task task2 = new Task();
            task2.taskId = SCAN_2;

            tasks.remove(task);
            tasks.remove(task2);
        } finally {
            executionLock.unlock();
        }
    }

    /**
     * clear calibration tasks
     */
    private void clearCalibrationTasks() {
        executionLock.lock();

        try {
            // Same removal rule as clearScanTasks, applied to the three calibrate ids.
            final Task task = new Task();
            task.taskId = CALIBRATE_1;

            final Task task2 = new Task();
            task2.taskId = CALIBRATE_2;

            final Task task3 = new Task();
            task3.taskId = CALIBRATE_3;

            tasks.remove(task);
            tasks.remove(task2);
            tasks.remove(task3);
        } finally {
            executionLock.unlock();
        }
    }

    public void logException(Exception e, String api){
        // Adds the host app's package name and the API name to the exception report.
        Map<String, Object> info = new HashMap<>();
        info.put("package_name", context.getApplicationContext().getPackageName());
        info.put("api_call", api);
        LogglyProvider.logException(e, info);
    }

}
