/*
 * Binds to the BLE service and connects it to one device address, relaying connection events from
 * a broadcast receiver to a single optional listener. bind registers the receiver and either
 * starts and binds the service or, if it is already bound, reconnects. Android then calls
 * onServiceConnected, which stores the service and pushes the device info. Unless in passive mode,
 * it then reports an existing connection or initializes Bluetooth and connects. unbind undoes the
 * receiver registration and the binding and drops the service reference. The listener may be set
 * or replaced at any time, since every relay checks it for null at call time.
 */
package com.jalvotec.android.scioconnection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalvotec.android.Logger;
import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;

public class ScioServiceConnection implements ServiceConnection {
    private static int instanceCount = 0;
    /**
     * Each instance takes the next number for its tag. The logger cuts tags to 20 characters, so
     * the first instance's tag becomes 0:ScioServiceConnect.
     */
    private Logger log = Logger.forTag(instanceCount++ + ":ScioServiceConnection");
    private SCiOBLeService service;
    private String address;
    private ScioGattUpdateReceiver.GattUpdateReceiver listener;
    private boolean passiveMode = false;
    /**
     * Passed to every connect call; disableAutoConnectOnDisconnect turns it off for later
     * connects.
     */
    private boolean autoReconnect = true;
    private DeviceInfo deviceInfo;
    private boolean waitingForConnection = false;

    /**
     * Leaves address null, so bind throws on an instance built this way.
     */
    public ScioServiceConnection() {

    }

    /**
     * If the service is already bound, the device info is pushed to it now; otherwise
     * onServiceConnected applies it.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        if (service != null) {
            service.setDeviceInfo(deviceInfo);
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ScioServiceConnection(String address) {
        this.address = address;
    }

    public void disableAutoConnectOnDisconnect() {
        this.autoReconnect = false;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        log.debug("connected to scio service");
        this.service = ((SCiOBLeService.LocalBinder) service).getService();
        // Device info set before binding is applied here, and it may still be null.
        this.service.setDeviceInfo(deviceInfo);
        waitingForConnection = false;
        if (isPassiveMode()) {
            log.debug("on service connected - passive mode - will not connect");
            return;
        }
        // When the device is already connected, the listener hears both the connected and the
        // services-discovered events, as if both had just arrived.
        if (this.service.isConnected()) {
            log.debug("on service connected - scio connected");
                if (listener != null) {
                    listener.onScioConnected();
                }
            if (listener != null) {
                listener.onScioServicesDiscovered();
            }
        }
        else {
            // If initialize fails, the method returns without telling the listener.
            if (!this.service.initialize()) {
                log.error("on service connected - Unable to initialize Bluetooth");
                return;
            }
            try {
                // A throw from connect becomes onScioConnectFailed; a false return is not reported
                // here.
                this.service.connect(address, this.autoReconnect);
            } catch (Exception e) {
                if (listener != null) {
                    listener.onScioConnectFailed();
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log.debug("disconnected from scio service");
        // Called when the connection to the service is lost; the next bind then starts and binds
        // again instead of reconnecting.
        service = null;
    }

    public SCiOBLeService getScioService() {
        return service;
    }

    public boolean bind(Context context) {
        log.debug("bind request, is passive mode: " + isPassiveMode());
        if (address == null) {
            throw new RuntimeException("scio device address must be set!");
        }
        // The receiver is registered on every bind, including the reconnect path.
        ScioGattUpdateReceiver.registerReceiver(context, receiver);
        if (this.service != null) {
            log.debug("bind will not connect to service - service bounded");
            // The result of reconnect is returned in place of the result of bindService.
            return reconnect();
        }
        else {
            Intent intent = new Intent(context, SCiOBLeService.class);
            // Starting the service as well as binding it keeps the service running after unbind.
            context.startService(intent);
            waitingForConnection = true;
            return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Connects the bound service to the address again. Without a bound service the connect
     * throws, and the failure is reported like any other.
     */
    public boolean reconnect() {
        try {
            return this.service.connect(address, autoReconnect);
        } catch(Exception ex) {
            if (this.listener != null) {
                this.listener.onScioConnectFailed();
            }
            return false;
        }
    }

    /**
     * True from a bind that starts the service until the service is connected or unbound.
     */
    public boolean isWaitingForConnection() {
        return waitingForConnection;
    }

    public void unbind(Context context) throws Exception {
        log.debug("unbind request");
        ScioGattUpdateReceiver.unregisterReceiver(context, receiver);
        waitingForConnection = false;
        // The service field is cleared here because onServiceDisconnected is not called for a
        // deliberate unbind.
        context.unbindService(this);
        this.service = null;
    }

    public void setGattUpdateReceiver(ScioGattUpdateReceiver.GattUpdateReceiver listener) {
        this.listener = listener;
    }

    /**
     * Forwards each broadcast event to whatever listener is set at that moment; the button event
     * is also logged.
     */
    private ScioGattUpdateReceiver receiver = new ScioGattUpdateReceiver(
            new ScioGattUpdateReceiver.GattUpdateReceiver() {

                @Override
                public void onScioConnected() {
                    if (listener != null) {
                        listener.onScioConnected();
                    }
                }

                @Override
                public void onScioConnectFailed() {
                    if (listener != null) {
                        listener.onScioConnectFailed();
                    }
                }

                @Override
                public void onScioDisconnected() {
                    if (listener != null) {
                        listener.onScioDisconnected();
                    }
                }

                @Override
                public void onScioServicesDiscovered() {
                    if (listener != null) {
                        listener.onScioServicesDiscovered();
                    }
                }

                @Override
                public void onScioServicesDiscoveredFailed() {
                    if (listener != null) {
                        listener.onScioServicesDiscoveredFailed();
                    }
                }

                @Override
                public void onScioButtonPressed() {
                    log.debug("on scio button pressed");
                    if (listener != null) {
                        listener.onScioButtonPressed();
                    }
                }
            });
}
