package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvotec.android.CalibrationStatus;
import com.jalvotec.android.CommandResponseHandler;
import com.jalvotec.android.DeviceIdCallback;
import com.jalvotec.android.DevicePreferences;
import com.jalvotec.android.ScioApi;
import com.jalvotec.android.Calibration;
import com.jalvotec.android.Logger;
import com.jalvotec.android.ScioListener;
import com.jalvotec.android.ScioServiceConnection;
import com.jalvotec.android.ScioCommand;
import com.jalvotec.android.ResponseCommandHandler;
import com.jalvotec.android.ScioSensorData;
import com.jalvotec.android.WhiteReference;
import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioReading;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a scio device with a specific address
 */
@ScioApi
public class ScioDevice implements ScioGattUpdateReceiver.ScioGattListener {

    private static final Logger logger = Logger.forClass(ScioDevice.class);

    // service
    private ScioServiceConnection connection;

    private final String address;
    private final Context context;

    private String bleName;
    private int firmwareVersion;
    private final DevicePreferences deviceStore;
    private boolean connected;

    // scio task callback
    private ScioDeviceConnectHandler connectHandler;
    private ScioDeviceCallback disconnectCallback;
    private ScioDeviceCallback servicesDiscoveredCallback;
    private ScioDeviceCallback errorCallback;
    private ScioDeviceCallback buttonPressedCallback;
    private ScioDeviceScanHandler scanHandler;
    private ScioDeviceCalibrateHandler calibrateHandler;
    private WhiteReference calibrationData;
    private boolean discoverServices = true;

    @ScioApi
    public String getAddress() {
        return address;
    }

    @ScioApi
    public ScioDevice(Context context, String address) {
        this.address = address;
        this.context = context;
        deviceStore = new DevicePreferences(context);
        // Every construction stores this address in device preferences.
        deviceStore.saveScioAddress(address);

        lock = new ReentrantLock();

        connected = false;
    }

    @ScioApi
    public void connect(ScioDeviceConnectHandler handler) {

        final ScioListener scioListener = new ScioListener(address);

        connectHandler = handler;

        connection = new ScioServiceConnection(address);
        connection.setListener(this);
        connection.setDeviceListener(scioListener);

        if (!discoverServices) {
            connection.disableAutoReconnect();
        }

        // The connect timer is started before binding. It is cancelled by finishConnect, a connect
        // failure, an error or a disconnect.
        startTimeout(HANDLE_CONNECT_TIMEOUT);

        try {
            // A bind that returns false reports failure and then tears down. A thrown exception
            // reports failure without tearing down.
            if(!connection.bind(context)) {
                if(handler != null) {
                    handler.onConnectFailed();
                }
                disconnect();
            }
        }
        catch(Exception exception) {
            if(handler != null) {
                handler.onConnectFailed();
            }
        }
    }

    /**
     * @return true if connected
     */
    @ScioApi
    public boolean isConnected() {
        return connected;
    }

    @ScioApi
    public void disconnect() {
        disconnect(false);
    }


    @ScioApi
    public void disconnect(boolean isStopService) {
        closeConnection(isStopService);
    }

    @ScioApi
    public void setButtonPressedCallback(ScioDeviceCallback callback) {
        buttonPressedCallback = callback;
    }

    @ScioApi
    public void setScioDisconnectCallback(ScioDeviceCallback callback) {
        disconnectCallback = callback;
    }

    @ScioApi
    public void scan(final ScioDeviceScanHandler handler) {
        lock.lock();
        try {
            // Only one command sequence may run at a time. A second scan or calibrate while any
            // task is queued or running is rejected at once with onError and leaves the running
            // sequence untouched.
            if (taskRunning) {
                logger.error("Already executing a command");
                if (handler != null) {
                    handler.onError();
                }
                return;
            }

            scanHandler = handler;
            // Order matters: the temperature read must come first, because it stores the
            // temperature that the calibration check in the scan step compares against.
            taskQueue.add(HANDLE_SCAN_1);
            taskQueue.add(HANDLE_SCAN_2);
            startTaskLoop();
        } finally {
            lock.unlock();
        }

    }


    @ScioApi
    public void calibrate(final ScioDeviceCalibrateHandler handler) {
        lock.lock();
        try {
            if (taskRunning) {
                logger.error("Already executing a command");
                if (handler != null) {
                    handler.onError();
                }
                return;
            }
            calibrateHandler = handler;

            // The same WhiteReference object is reused across calibrations and filled in step by
            // step. It is saved only after the third step succeeds.
            if (calibrationData == null) {
                calibrationData = new WhiteReference();
            }
            taskQueue.add(HANDLE_CALIBRATE_1);
            taskQueue.add(HANDLE_CALIBRATE_2);
            taskQueue.add(HANDLE_CALIBRATE_3);
            startTaskLoop();
        } finally {
            lock.unlock();
        }
    }


    @ScioApi
    public void renameDevice(String name, final ScioDeviceCallbackHandler handler) {

        // check that name is valid

        try {
            byte[] bytes = name.getBytes("US-ASCII");
            // The limit counts encoded bytes: an empty name or one over 16 bytes is rejected
            // before any call to the device.
            if(bytes.length <= 0 || bytes.length > 16) {
                handler.onError();
                return;
            }
        }
        catch(UnsupportedEncodingException exception) {
            handler.onError();
            return;
        }

        connection.getService().renameDevice(name, new ResponseCommandHandler() {

            @Override
            public void onCommandsReceived(boolean parsedSuccessfully, LinkedList<ScioCommand> commands) {
                if(parsedSuccessfully) {
                    handler.onSuccess();
                }
                else {
                    handler.onError();
                }
            }

            @Override
            public void onTimeout() {
                onComplete();
                handler.onTimeout();
            }

        });

    }

    /**
     * @return CalibrationStatus
     */
    public CalibrationStatus getCalibrationNeededStatus() {
        // Holding the store's monitor keeps these reads a consistent snapshot against
        // getStoredReading, which locks the same object.
        synchronized (deviceStore) {

        	// Temperature of scan we are going to do
        	float lastScanTemperature = deviceStore.getTemperatures().getTemperature();
        	
            logger.debug("ScioDevice::isCalibrationNeeded lastScanTemperature=" + lastScanTemperature);
            Long wrTime = deviceStore.getWhiteReferenceTimestamp();
            String wrScan = deviceStore.getWhiteReferenceSample();
            String wrSampleDark = deviceStore.getWhiteReferenceDarkSample();
            
            // Check current time - last wr > min time

            Calibration rules = deviceStore.getCalibration();

            // Any missing white reference sample, dark sample, DSP id or BLE id, or a negative
            // timestamp, counts as never calibrated and wins over every other rule.
            if (wrTime < 0 || 
                wrScan == null || wrSampleDark == null || 
                deviceStore.getDspId() == null ||
                getBleId() == null) {

                logger.debug("calibrate needed for - never calibrated");
                return CalibrationStatus.NEVER;
            }

            // Each rule is skipped when its limit is zero or negative. Time is in milliseconds: a
            // limit of 600000 means a white reference older than 10 minutes, logged as "10
            // minutes".
            if (rules.getTime() > 0 && ((System.currentTimeMillis() - wrTime) > rules.getTime())) {
                logger.debug("calibration needed for - " + (rules.getTime() / 1000 / 60) + " minutes past since last wr");
                return CalibrationStatus.TIME_THRESHOLD;
            }
            
            // Check # scan counter >= #scans
            int scansSinceWR = deviceStore.getNumberOfScans();
            // The count is raised after every successful scan. With a limit of 20, the 20th scan
            // since the white reference makes the next check fail.
            if (rules.getScans() > 0 && scansSinceWR >= rules.getScans()) {
                logger.debug("calibration needed for - " + rules.getScans() + " passed without white reference");
                return CalibrationStatus.EXCEED_SCANS_LIMIT;
            }

            // Check temperature is in threshold
            float lastWRTemperature = deviceStore.getWhiteReferenceTemperature();
            float threshold = rules.getTemperature();
            logger.debug("ScioDevice::isCalibrateNeeded white reference lastScanTemperature=" + lastWRTemperature);
            logger.debug("ScioDevice::isCalibrateNeeded threshold=" + threshold);
            // Compares the latest stored scan temperature with the one saved at calibration. For
            // example, 31.0 against 28.5 with a threshold of 2 differs by 2.5 and requires
            // calibration.
            if (threshold > 0 && Math.abs(lastScanTemperature - lastWRTemperature) > threshold) {
                logger.debug("calibration needed for - threshold of " + threshold + " lastScanTemperature passed");
                return CalibrationStatus.TEMP_THRESHOLD;
            }

            return CalibrationStatus.NO_NEED;
        }
    }

    public String getDspId() {
        return deviceStore.getDspId();
    }

    public String getBleId() {
        return deviceStore.getBleId();
    }


    public ScioReading getStoredReading() {
        synchronized (deviceStore) {

            String readingString = deviceStore.getWhiteReferenceSample();
            String darkStateString = deviceStore.getWhiteReferenceDarkSample();
            String readingGradient = deviceStore.getWhiteReferenceSampleGradient();
            long timestamp = deviceStore.getWhiteReferenceTimestamp();

            // Both samples are required to build a reading. The gradient may be null.
            if (readingString == null || darkStateString == null) {
                return null;
            }

            return new ScioReading(this, readingString, darkStateString, readingGradient, timestamp, true);
        }

    }

    // SCIO LISTENER IMPLEMENTATION

    @Override
    public void onScioConnected() {
        logger.debug("ScioDevice::onScioConnected entered");

        // With both ids already stored, connecting completes here. Otherwise completion waits for
        // service discovery to read them.
        if (deviceStore.getDspId() != null && getBleId() != null) {
            finishConnect();
        }

    }

    @Override
    public void onScioConnectFailed() {
        logger.debug("ScioDevice::onScioConnectFailed entered");
        clearAllTimeouts();
        clearTasks();
        if (connectHandler != null)
            connectHandler.onConnectFailed();
    }

    @Override
    public void onScioDisconnected() {
        logger.debug("ScioDevice::onScioDisconnected entered");
        connected = false;
        clearAllTimeouts();
        clearTasks();
        if (disconnectCallback != null) {
            disconnectCallback.execute();
        }
    }

    @Override
    public void onScioServicesDiscovered() {
        logger.debug("ScioDevice::onScioServicesDiscovered entered");
        if(connection != null && connection.getService() != null) {
            logger.debug("isScioConnected=" + connection.getService().isScioConnected());
            logger.debug("isScioBTOnlyConnected=" + connection.getService().isScioBTOnlyConnected());
        }

        if(deviceStore.getDspId() != null && getBleId() != null) {
            finishConnect();
        }
        else {
            // Ids not cached yet: the BLE ID is read before the DSP ID, because the BLE step
            // stores the I2S id that finishConnect passes to the device listener, and the DSP step
            // calls finishConnect.
            queueDeviceInfoReads();
        }

        if(servicesDiscoveredCallback != null) {
            servicesDiscoveredCallback.execute();
        }

    }

    @Override
    public void onScioError() {
        clearAllTimeouts();
        clearTasks();
        if(errorCallback != null) {
            errorCallback.execute();
        }
    }

    @Override
    public void onScioButtonPressed() {
        logger.debug("ScioDevice::onScioButtonPressed entered");
        if(buttonPressedCallback != null) {
            buttonPressedCallback.execute();
        }
    }


    // Finish Connect
    private void finishConnect() {
        // Clears the queue and the connect timeout. When reached from the DSP ID read, this leaves
        // the queue empty, so the following runNextTask only resets the loop. It also cancels any
        // scan or calibration still queued.
        clearAllTimeouts();
        clearTasks();

        try {

            connection.getService().setScioConnected(true);
            connection.getDeviceListener().setI2sId(deviceStore.getI2sId());

            connected = true;

            if(connectHandler != null) {
                connectHandler.onConnected();
            }
        }
        catch(Exception exception) {
            logger.debug("Error connecting to scio device");

            if(connectHandler != null) {
                connectHandler.onConnectFailed();
            }
            // Also stops the BLE service, unlike the plain disconnect used when binding fails.
            disconnect(true);
        }
    }

    // TIMEOUT SUPPORT

    // timeout ids
    private static final int HANDLE_CONNECT_TIMEOUT = 1000;
    private static final int HANDLE_CALIBRATE_TIMEOUT = 1001;
    private static final int HANDLE_SCAN_TIMEOUT = 1002;

    private boolean startTimeout(int requestId) {
        logger.debug("request scio timeout for requestid: " + requestId);
        // A fixed 20000 ms per step. Every step restarts its timer, so a full scan may take up to
        // 40 s and a calibration up to 60 s.
        return timeoutHandler.sendEmptyMessageDelayed(requestId, 20000);
    }

    private void clearTimeout(int requestId) {
        logger.debug("clear scio timeout for requestid: " + requestId);
        timeoutHandler.removeMessages(requestId);
    }

    private void clearAllTimeouts() {
        logger.debug("clear all scio timeouts");
        // A null token removes every pending timeout message on this handler, not just one id.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    private Handler timeoutHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {

                    logger.debug("Scio timeout: " + message);
                    // The queue is cleared before notifying, so a handler can start a new command
                    // from inside onTimeout.
                    clearTasks();
                    switch (message.what) {

                        case HANDLE_CONNECT_TIMEOUT:
                            if (connectHandler != null) {
                                connectHandler.onTimeout();
                            }
                            break;
                        case HANDLE_CALIBRATE_TIMEOUT:
                            if (calibrateHandler != null) {
                                calibrateHandler.onTimeout();
                            }
                            break;
                        case HANDLE_SCAN_TIMEOUT:
                            if (scanHandler != null) {
                                scanHandler.onTimeout();
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

    // TASK PROCESSING SUPPORT


    // task ids
    private static final int HANDLE_CALIBRATE_1 = 1;
    private static final int HANDLE_CALIBRATE_2 = 2;
    private static final int HANDLE_CALIBRATE_3 = 3;

    private static final int HANDLE_SCAN_1 = 11;
    private static final int HANDLE_SCAN_2 = 12;

    private static final int HANDLE_READ_BLE_ID = 21;
    private static final int HANDLE_READ_DSP_ID = 22;

    private static final int HANDLE_CLEAR_READY_FOR_WHITE_REFERENCE = 31;
    private static final int HANDLE_READY_FOR_WHITE_REFERENCE = 32;

    private boolean taskRunning = false;
    private LinkedList<Integer> taskQueue = new LinkedList<Integer>();
    private final Lock lock;
    /**
     * Runs one queued step per message on the main looper. Each step issues one async device call,
     * and only its success callback calls runNextTask, so steps never overlap. A timeout or
     * failure clears the queue instead.
     */
    private Handler taskHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(final Message msg) {

            // When the service is gone, the whole queue is dropped and both the calibrate and scan
            // handlers last set are told of the error, whichever command was actually running.
            if (isLinkReady(connection)) {

                logger.debug("handle message: " + msg.what);

                switch (msg.what) {

                    case HANDLE_CALIBRATE_1:
                        logger.debug("======= calibrate_1 ============");

                        startTimeout(HANDLE_CALIBRATE_TIMEOUT);

                        // first read temperature
                        connection.getService().readTemperature(new ScioSensorData() {

                            @Override
                            public void onTemperatureRead(boolean parsedSuccessfully, ScioSensorData.Temperatures temperatures) {
                                clearTimeout(HANDLE_CALIBRATE_TIMEOUT);
                                logger.debug("Calibration first temperature read - done");
                                calibrationData.setStartTemperature(temperatures.getTemperature());
                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                clearTimeout(HANDLE_CALIBRATE_TIMEOUT);
                                clearTasks();
                                calibrateHandler.onTimeout();
                            }
                        });
                        break;

                    case HANDLE_CALIBRATE_2:
                        logger.debug("======= calibrate_2 ============");

                        startTimeout(HANDLE_CALIBRATE_TIMEOUT);

                        connection.getService().performScan(new ResponseCommandHandler() {

                            @Override
                            public void onCommandsReceived(boolean parsedSuccessfully, LinkedList<ScioCommand> commands) {
                                clearTimeout(HANDLE_CALIBRATE_TIMEOUT);
                                logger.debug("Perform calibration spectrum done");
                                // The response lists the dark sample first and the white reference
                                // sample second. A third entry, when present, is the gradient.
                                String darkSample = commands.get(0).getData();
                                String wrSample = commands.get(1).getData();
                                String wrSampleGradient = null;
                                if (commands.size() > 2) {
                                    wrSampleGradient = commands.get(2).getData();
                                }

                                // The reading is only kept in calibrationData here. Nothing is
                                // persisted until step three.
                                calibrationData.setReading(new ScioReading(ScioDevice.this, wrSample, darkSample, wrSampleGradient, true));

                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                clearTimeout(HANDLE_CALIBRATE_TIMEOUT);
                                logger.debug("calibrate_2: Timeout");
                                clearTasks();
                                calibrateHandler.onTimeout();
                            }
                        });
                        break;

                    case HANDLE_CALIBRATE_3:
                        logger.debug("======= calibrate_3 ============");

                        startTimeout(HANDLE_CALIBRATE_TIMEOUT);

                        // second read temperature
                        connection.getService().readTemperature(new ScioSensorData() {

                            @Override
                            public void onTemperatureRead(boolean parsedSuccessfully, Temperatures temperatures) {
                                clearTimeout(HANDLE_CALIBRATE_TIMEOUT);
                                logger.debug("Calibration second temperature read - done");

                                calibrationData.setEndTemperature(temperatures.getTemperature());
                                // Temperatures and calibration are saved only on this last step,
                                // so a timeout in an earlier step leaves the stored white
                                // reference unchanged.
                                deviceStore.saveTemperatures(temperatures);

                                deviceStore.saveCalibration(calibrationData);
                                // Success is reported before runNextTask, which then finds the
                                // queue empty and resets the loop.
                                calibrateHandler.onSuccess();
                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                clearTimeout(HANDLE_CALIBRATE_TIMEOUT);
                                logger.debug("calibrate_3: Timeout");
                                clearTasks();
                                calibrateHandler.onTimeout();
                            }
                        });
                        break;

                    case HANDLE_SCAN_1:
                        logger.debug("======= scan_1 ============");
                        startTimeout(HANDLE_SCAN_TIMEOUT);

                        // read temperature
                        connection.getService().readTemperature(new ScioSensorData() {

                            @Override
                            public void onTemperatureRead(boolean parsedSuccessfully, ScioSensorData.Temperatures temperatures) {
                                clearTimeout(HANDLE_SCAN_TIMEOUT);
                                logger.debug("Scan temperature read - done");

                                deviceStore.saveTemperatures(temperatures);
                                // Temperatures are saved before this check, so the temperature
                                // rule in getCalibrationNeededStatus compares against the reading
                                // just taken, not an older one. Any status other than NO_NEED ends
                                // the sequence before the scan step runs.
                                if (getCalibrationNeededStatus() != CalibrationStatus.NO_NEED) {
                                    logger.debug("Can not scan. Calibration is needed");
                                    clearTasks();
                                    scanHandler.onNeedCalibrate();
                                    return;
                                }
                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                clearTimeout(HANDLE_SCAN_TIMEOUT);
                                logger.debug("scan_1: Timeout");
                                clearTasks();
                                scanHandler.onTimeout();
                            }
                        });
                        break;

                    case HANDLE_SCAN_2:
                        logger.debug("======= scan_2 ============");
                        startTimeout(HANDLE_SCAN_TIMEOUT);

                        connection.getService().performScan(new ResponseCommandHandler() {

                            @Override
                            protected void onCommandCompleted(int commandType) {
                                super.onCommandCompleted(commandType);
                                // Only command type 1 triggers onStart. Every other completed
                                // command is passed through to the base class only.
                                if (commandType == 1) {
                                    scanHandler.onStart();
                                }
                            }

                            @Override
                            public void onCommandsReceived(boolean
                                                                   parsedSuccessfully, LinkedList<ScioCommand> commands) {

                                clearTimeout(HANDLE_SCAN_TIMEOUT);
                                logger.debug("Perform scan spectrum done");
                                String darkSample = commands.get(0).getData();
                                String wrSample = commands.get(1).getData();
                                // The value is truncated to an int before being stored as the scan
                                // index.
                                int snrScan = (int) commands.get(1).getValue(0);
                                String wrSampleGradient = null;
                                if (commands.size() > 2) {
                                    wrSampleGradient = commands.get(2).getData();
                                }

                                // Update counter after each reading
                                deviceStore.incrementScanCount();
                                ScioReading reading = new ScioReading(ScioDevice.this, wrSample, darkSample, wrSampleGradient, false);
                                reading.setScanIndex(snrScan);
                                scanHandler.onSuccess(reading);

                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                clearTimeout(HANDLE_SCAN_TIMEOUT);
                                logger.debug("scan_2: Timeout");
                                clearTasks();
                                scanHandler.onTimeout();
                            }
                        });
                        break;

                    case HANDLE_READ_BLE_ID:
                        logger.debug("======= read ble id ============");

                        // Id reads start no timer of their own. A timeout here only clears the
                        // queue, and no handler is notified.
                        connection.getService().readBleId(new CommandResponseHandler() {

                            @Override
                            public void onResponse(String bleIdValue,
                                                   int firmwareVersionValue, String bleNameValue, String dspIdValue) {
                                firmwareVersion = firmwareVersionValue;
                                bleName = bleNameValue;
                                deviceStore.setBleId(bleIdValue);
                                // NUL characters are stripped before trimming, so "AB12\0\0 " is
                                // stored as "AB12".
                                deviceStore.setI2sId(dspIdValue.replaceAll("\0", "").trim());

                                logger.debug("BLE ID=" + bleIdValue);
                                logger.debug("BLE Firmware Version=" + firmwareVersion);
                                logger.debug("BLE Name=" + bleName);
                                logger.debug("BLE I2Spec Tag=" + dspIdValue);

                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                logger.error("Timeout while reading BLE ID");
                                clearTasks();
                            }
                        });
                        break;

                    case HANDLE_READ_DSP_ID:
                        logger.debug("======= read dsp id ============");

                        connection.getService().readDspId(new DeviceIdCallback() {

                            @Override
                            public void onIdsRead(String dspId, String aptinaId) {
                                deviceStore.setDspId(dspId);
                                deviceStore.setAptinaId(aptinaId);

                                logger.debug("DSP ID=" + dspId);
                                logger.debug("Aptina ID=" + aptinaId);

                                deviceStore.setFirmwareVersion(getFirmwareVersion());
                                logger.debug("Firmware Version=" + getFirmwareVersion());

                                finishConnect();

                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                logger.error("Timeout while reading DSP ID");
                                clearTasks();
                            }
                        });
                        break;

                    case HANDLE_CLEAR_READY_FOR_WHITE_REFERENCE:
                        logger.debug("======= CLEAR_READY_FOR_WHITE_REFERENCE ============");

                        connection.getService().clearReadyForWhiteReference(new ResponseCommandHandler() {

                            @Override
                            public void onCommandsReceived(boolean parsedSuccessfully, LinkedList<ScioCommand> commands) {
                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                logger.error("Timeout while ready for wr");
                                clearTasks();
                            }
                        });
                        break;

                    case HANDLE_READY_FOR_WHITE_REFERENCE:
                        logger.debug("======= READY_FOR_WHITE_REFERENCE ============");

                        connection.getService().readyForWhiteReference(new ResponseCommandHandler() {

                            @Override
                            public void onCommandsReceived(boolean parsedSuccessfully, LinkedList<ScioCommand> commands) {
                                runNextTask();
                            }

                            @Override
                            public void onTimeout() {
                                logger.error("Timeout while ready for wr");
                                clearTasks();
                            }
                        });
                        break;

                    default:
                        break;

                }

            } else {

                clearTasks();
                notifyError();
            }

        }

        private void notifyError() {
            if (calibrateHandler != null) {
                calibrateHandler.onError();
            }
            if (scanHandler != null) {
                scanHandler.onError();
            }
        }
    };

    private boolean isLinkReady(ScioServiceConnection connection) {

        return connection != null && connection.getService() != null;
    }

    private void runNextTask() {
        // The lock is reentrant because startTaskLoop and queueDeviceInfoReads call this while
        // already holding it.
        lock.lock();
        try {
            // An empty queue ends the loop: taskRunning goes false so new commands are accepted,
            // and any pending timeout is cancelled.
            if (taskQueue.isEmpty()) {
                logger.debug("Task list is empty");
                taskRunning = false;
                clearAllTimeouts();
                return;
            }
            Integer nextTask = taskQueue.removeFirst();
            // The task runs later on the main looper, not inline, so callers holding the lock do
            // not execute device calls under it.
            taskHandler.sendEmptyMessage(nextTask);
        } finally {
            lock.unlock();
        }
    }

    private void startTaskLoop() {
        lock.lock();
        try {
            if (taskRunning) {
                logger.debug("Task loop is already running");
                return;
            }
            taskRunning = true;
            runNextTask();
        } finally {
            lock.unlock();
        }

    }

    private void clearTasks() {
        lock.lock();
        try {
            taskQueue.clear();
            clearAllTimeouts();
            taskRunning = false;
        } finally {
            lock.unlock();
        }
    }

    private void queueDeviceInfoReads() {
        lock.lock();
        try {
            taskQueue.add(HANDLE_READ_BLE_ID);

            taskQueue.add(HANDLE_READ_DSP_ID);

            startTaskLoop();
        } finally {
            lock.unlock();
        }
    }

    private void closeConnection(boolean isStopService) {

        clearTasks();

        if (connection != null) {
            // The listener is detached first so that no GATT callbacks reach this object while
            // unbinding or after it.
            connection.setListener((ScioGattUpdateReceiver.ScioGattListener) null);

            try {

                connection.unbind(context);
                connected = false;
                clearAllTimeouts();
                clearTasks();
                if (disconnectCallback != null) {
                    disconnectCallback.execute();
                }

            }
            catch (Exception exception) {
                connected = false;
                clearAllTimeouts();
                clearTasks();
                if (disconnectCallback != null) {
                    disconnectCallback.execute();
                }
            }
            finally {
                // The service is stopped whether or not unbinding succeeded. Only disconnect(true)
                // and a failed finishConnect request this.
                if(isStopService) {
                    Intent intent = new Intent(context, SCiOBLeService.class);
                    context.stopService(intent);
                }
            }
        }
    }

}
