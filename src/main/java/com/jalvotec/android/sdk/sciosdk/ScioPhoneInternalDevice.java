/*
 * Gives a phone's built-in spectral sensor the same device interface as a connected one, reaching
 * the sensor's system service through reflection instead of a radio link. initService looks up the
 * interface class and its Stub, gets the binder from ServiceManager and keeps both in fields;
 * calibrate, scan, getId and getImage2SpecTag call it before invoking service methods by name.
 * Calibrate and scan run on new threads: they ask for three buffer sizes, have takeSample fill the
 * three buffers, and Base64-encode them into a reading, which calibrate stores in preferences. The
 * id and image tag are cached in preferences after the first successful read, and most connection,
 * BLE and callback methods do nothing or return fixed values.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;

import java.lang.reflect.Method;

public class ScioPhoneInternalDevice extends ScioInternalDevice {

    /**
     * Class and member names looked up at run time; if any is absent, initService catches the
     * exception and returns false.
     */
    private static final String ANDROID_OS_SERVICE_MANAGER = "android.os.ServiceManager";
    private static final String ANDROID_HARDWARE_ISCIO = "android.hardware.ISCiO";

    private static final String SENSOR          = "sensor";
    private static final String STUB            = "Stub";
    private static final String AS_INTERFACE    = "asInterface";
    private static final String GET_SERVICE     = "getService";
    private static final String SCIO_SERVICE    = "SCiO_service";

    /**
     * Passed to the superclass constructor as the device address.
     */
    private static final String ADDRESS = "SCiOSensor";

    /**
     * Holds the white reference, the sensor id and the image tag; getLastWhiteReference locks on
     * this object while reading.
     */
    private final ScioDevicePreferences preferences;

    /**
     * Proxy returned by Stub.asInterface; stays null until a lookup succeeds, and the sample and
     * id calls invoke their methods on it.
     */
    private Object service;

    /**
     * Interface class whose methods are looked up by name and invoked on service.
     */
    private Class<?> iSCiOClass;

    public ScioPhoneInternalDevice(Context context) {
        super(context, ADDRESS);
        preferences = new ScioDevicePreferences(context);
    }

    /**
     * Each call retries the lookup until it succeeds; after that the cached fields make it return
     * true at once.
     */
    public boolean isExists() {
        return initService();
    }

    // Binds to the hidden ISCiO system service through reflection.
    private boolean initService() {

        if (iSCiOClass != null && service != null) {
            return true;
        }

        try {

            // On a phone without this interface Class.forName throws, which the catch below turns
            // into false.
            iSCiOClass = Class.forName(ANDROID_HARDWARE_ISCIO);
            Class<?> serviceManagerClass = Class.forName(ANDROID_OS_SERVICE_MANAGER);

            // The nested Stub class is found by its simple name among the interface's declared
            // classes.
            Class<?>[] classes = iSCiOClass.getDeclaredClasses();
            Class<?> stubClass = null;
            for (Class aClass : classes) {
                 if (aClass.getSimpleName().equals(STUB)) {
                     stubClass = aClass;
                     break;
                 }
            }

            if (stubClass == null) {
                throw new RuntimeException("SCiO Service unavailable.");
            }

            Method asInterfaceMethod = stubClass.getMethod(AS_INTERFACE, IBinder.class);
            Method getServiceMethod = serviceManagerClass.getMethod(GET_SERVICE, String.class);

            // Both methods are static, so invoke gets a null target; getService yields the binder
            // registered under the name and asInterface wraps it.
            service = asInterfaceMethod.invoke(null, getServiceMethod.invoke(null, SCIO_SERVICE));

        } catch (Exception ignored) {
            // iSCiOClass may already be set while service is still null, so the next call repeats
            // the whole lookup.
            return false;
        }

        // asInterface gives null when no service is registered under the name
        return service != null;
    }

    /**
     * No link is opened; the worker thread only posts onConnected to the main looper, so the
     * handler runs later on the UI thread.
     */
    @Override
    public void connect(final ScioDeviceConnectHandler handler) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onConnected();
                    }
                });
            }
        });
        thread.start();

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void disableAutoConnectOnDisconnect() {

    }

    @Override
    public void disconnect(boolean isStopService) {

    }

    /**
     * Always reports connected and never waiting, matching the absence of a link.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void reconnect() {

    }

    @Override
    public boolean isWaitingForConnection() {
        return false;
    }

    /**
     * Returns EXECUTING at once; onSuccess or onError is later called on the worker thread, not
     * the main thread.
     */
    @Override
    public State calibrate(final ScioDeviceCalibrateHandler handler){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is ignored; if the lookup failed, iSCiOClass or service is null
                    // and the next lines throw, which ends in onError.
                    initService();

                    Method getMessageSizeMethod = iSCiOClass.getMethod("getMessageSize", byte.class);

                    // Sizes are asked for message types 1, 2 and 3 so each buffer matches what
                    // takeSample writes into it.
                    int msg1Size = (int) getMessageSizeMethod.invoke(service, (byte) 1);
                    int msg2Size = (int) getMessageSizeMethod.invoke(service, (byte) 2);
                    int msg3Size = (int) getMessageSizeMethod.invoke(service, (byte) 3);


                    byte[] msg1 = new byte[msg1Size];
                    byte[] msg2 = new byte[msg2Size];
                    byte[] msg3 = new byte[msg3Size];

                    Method getMessageMethod = iSCiOClass.getMethod("takeSample", byte[].class, byte[].class, byte[].class);
                    // takeSample fills the three arrays in place; its return value is not used.
                    getMessageMethod.invoke(service, msg1, msg2, msg3);

                    // Buffers come in the order dark, sample, gradient, while the reading
                    // constructor takes sample first, then dark, then gradient.
                    String dark = Base64.encodeToString(msg1, Base64.DEFAULT);
                    String sample = Base64.encodeToString(msg2, Base64.DEFAULT);
                    String grad = Base64.encodeToString(msg3, Base64.DEFAULT);

                    ScioInternalReading scioReading = new ScioInternalReading(ScioPhoneInternalDevice.this, sample, dark, grad, true);

                    ScioCalibrationReading scioCalibrationReading = new ScioCalibrationReading();
                    scioCalibrationReading.setWhiteReference(scioReading);
                    // Both temperatures are fixed at 20.0 rather than measured.
                    scioCalibrationReading.setAfterTemperature(20.0F);
                    scioCalibrationReading.setBeforeTemperature(20.0F);

                    // The calibration is stored under the sensor's id, so the id is read first.
                    getId();
                    preferences.storeCalibrationData(scioCalibrationReading);

                    handler.onSuccess();

                } catch (Exception ignored) {
                    // Any failure, from reflection, storage or onSuccess itself, lands here, so a
                    // handler that throws in onSuccess also receives onError.
                    handler.onError();
                }
            }
        });
        thread.start();

        return State.EXECUTING;
    }

    /**
     * Any calibration status other than NO_NEED calls onNeedCalibrate and takes no sample.
     */
    @Override
    public State scan(final ScioDeviceScanHandler scioDeviceScanHandler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (isCalibrationNeeded() != CalibrateStatus.NO_NEED) {
                    scioDeviceScanHandler.onNeedCalibrate();
                    return;
                }

                try {
                    // Same sampling steps as calibrate; the reading is built with false instead of
                    // true and handed to the handler, not stored.
                    initService();

                    Method getMessageSizeMethod = iSCiOClass.getMethod("getMessageSize", byte.class);

                    int msg1Size = (int) getMessageSizeMethod.invoke(service, (byte) 1);
                    int msg2Size = (int) getMessageSizeMethod.invoke(service, (byte) 2);
                    int msg3Size = (int) getMessageSizeMethod.invoke(service, (byte) 3);


                    byte[] msg1 = new byte[msg1Size];
                    byte[] msg2 = new byte[msg2Size];
                    byte[] msg3 = new byte[msg3Size];

                    Method getMessageMethod = iSCiOClass.getMethod("takeSample", byte[].class, byte[].class, byte[].class);
                    getMessageMethod.invoke(service, msg1, msg2, msg3);

                    String dark = Base64.encodeToString(msg1, Base64.DEFAULT);
                    String sample = Base64.encodeToString(msg2, Base64.DEFAULT);
                    String grad = Base64.encodeToString(msg3, Base64.DEFAULT);

                    ScioInternalReading scioReading = new ScioInternalReading(ScioPhoneInternalDevice.this, sample, dark, grad, false);

                    scioDeviceScanHandler.onSuccess(new ScioReading(scioReading));

                } catch (Exception ignored) {
                    scioDeviceScanHandler.onError();
                }
            }
        });
        thread.start();

        return State.EXECUTING;
    }

    /**
     * The four values are read under the preferences lock; null is returned when sample or dark is
     * missing, while a missing gradient is passed through.
     */
    @Override
    public ScioInternalReading getLastWhiteReference() {

        synchronized (preferences) {
            String sample = preferences.getWhiteReferenceSample();
            String darkSample = preferences.getWhiteReferenceDarkSample();
            String sampleGradient = preferences.getWhiteReferenceSampleGradient();
            long timestamp = preferences.getWhiteReferenceTimestamp();

            if (sample == null || darkSample == null) {
                return null;
            }

            return new ScioInternalReading(this, sample, darkSample, sampleGradient, timestamp,true);
        }

    }

    /**
     * Fixed values; none of these getters reaches the service.
     */
    @Override
    public TemperatureResponseCommandHandler.DeviceTemperature getLastTemperature() {
        return new TemperatureResponseCommandHandler.DeviceTemperature(25.0F, 25.0F, 25.0F);
    }

    @Override
    public int getFirmwareVersion() {
        return 0x80;
    }

    @Override
    public int getRemoteRssi() {
        return -31;
    }

    /**
     * Same fixed battery values that readBattery reports.
     */
    @Override
    public ScioInternalBattery getScioInternalBattery() {
        return new ScioInternalBattery(100, 100, 100, 100, 37.0f);
    }

    /**
     * Built from empty strings and 25.0 temperatures; neither the stored calibration nor the
     * service is read.
     */
    @Override
    public ScioCalibrationReading getScioCalibrationReading() {

        String sample = "";
        String dark = "";
        String sampleGradient = "";

        ScioInternalReading scioReading = new ScioInternalReading(this, sample, dark, sampleGradient, true);

        ScioCalibrationReading scioCalibrationReading = new ScioCalibrationReading();
        scioCalibrationReading.setAfterTemperature(25.0F);
        scioCalibrationReading.setBeforeTemperature(25.0F);
        scioCalibrationReading.setWhiteReference(scioReading);

        return scioCalibrationReading;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getBleId() {
        return null;
    }

    /**
     * A stored id is returned without touching the service; an empty string counts as missing.
     */
    @Override
    public String getId() {

        String fuseId = preferences.getAptinaId();
        if (fuseId != null && !fuseId.equals("")) {
            return fuseId;
        }

        String newFuseId;

        try {

            initService();
            Method getSCiOIdMethod = iSCiOClass.getMethod("getID", byte[].class);

            // getID fills up to 16 bytes and returns the count; a count above 16 throws, which
            // returns null.
            byte[] msg1 = new byte[16];
            int msgSize = (int) getSCiOIdMethod.invoke(service, new Object[]{msg1});

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < msgSize; i++) {
                // Each byte becomes two hex digits, negative ones too: bytes 0x0A and 0xFF with
                // count 2 give "0aff", then "0AFF".
                sb.append(String.format("%02x", msg1[i]));
            }

            newFuseId = sb.toString().toUpperCase();
            // Stored so later calls skip the service; calibrate calls getId before storing
            // calibration data.
            preferences.storeAptinaId(newFuseId);

        } catch (Exception e) {
            // Nothing is stored on failure, so the next call tries the service again.
            return null;
        }

        return newFuseId;
    }

    @Override
    public String getImage2SpecTag() {

        // Same cache-first pattern as getId: a non-empty stored tag skips the service.
        String i2s = preferences.getI2S();
        if (i2s != null && !i2s.equals("")) {
            return i2s;
        }

        try {
            initService();
            Method getI2STagMethod = iSCiOClass.getMethod("getI2STag");

            String i2sTag = (String) getI2STagMethod.invoke(service);
            preferences.storeI2S(i2sTag);

            return i2sTag;
        } catch (Exception ignored) {
        }

        // Reached only when the lookup or the invoke throws.
        return null;
    }

    /**
     * These lifecycle hooks and callback setters do nothing.
     */
    @Override
    public void onScioServicesDiscovered() {

    }

    @Override
    public void onScioConnected() {

    }

    @Override
    public void onScioServicesDiscoveredFailed() {

    }

    @Override
    public void onScioButtonPressed() {

    }

    @Override
    public void onScioDisconnected() {

    }

    @Override
    public void setButtonPressedCallback(ScioDeviceCallback scioDeviceCallback) {

    }

    @Override
    public void setScioDisconnectCallback(ScioDeviceCallback scioDeviceCallback) {

    }

    @Override
    public void setScioServicesDiscoveredCallback(ScioDeviceCallback scioServicesDiscoveredCallback) {

    }

    @Override
    public void setScioServicesDiscoveredFailedCallback(ScioDeviceCallback scioServicesDiscoveredFailed) {

    }

    @Override
    public void onScioConnectFailed() {

    }

    /**
     * Resetting, renaming and the BLE and readyForWR operations are rejected without any work.
     */
    @Override
    public State resetDevice(ResponseCommandHandler resetHandler) {
        return State.REJECTED;
    }

    @Override
    public State renameDevice(String name, ScioDeviceCallbackHandler scioDeviceCallbackHandler) {
        return State.REJECTED;
    }

    /**
     * Reports success on a new thread without contacting the sensor.
     */
    @Override
    public State resetLed(final ScioDeviceCallbackHandler scioDeviceCallbackHandler) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                scioDeviceCallbackHandler.onSuccess();
            }
        });
        thread.start();

        return State.EXECUTING;
    }

    /**
     * The handler runs synchronously on the caller's thread before EXECUTING is returned.
     */
    @Override
    public State readBattery(final ScioInternalDeviceBatteryHandler handler) {
        handler.onSuccess(new ScioInternalBattery(100, 100, 100, 100, 37.0f));
        return State.EXECUTING;
    }

    @Override
    public State readBle(ResponseCommandHandler readBleHandler) {
        return State.REJECTED;
    }

    /**
     * Like updateCalibrationLimits and connectToScioButton below, this does nothing.
     */
    @Override
    public void readRemoteRssi() {

    }

    @Override
    public State readyForWR() {
        return State.REJECTED;
    }

    @Override
    public State writeBle(int seconds, ResponseCommandHandler writeBleHandle) {
        return State.REJECTED;
    }

    @Override
    public void updateCalibrationLimits(String url) {

    }

    @Override
    public void connectToScioButton(boolean isConnect) {

    }
}
