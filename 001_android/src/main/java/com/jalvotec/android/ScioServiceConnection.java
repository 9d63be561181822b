package com.jalvotec.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;

/**
 * Binds to SCiOBLeService, connects it to the configured address, and relays GATT receiver events
 * to a single listener.
 */
public class ScioServiceConnection implements ServiceConnection {
    private static int instanceCount = 0;
    /**
     * The static counter prefixes each instance's log tag, so the first instance logs as
     * "0:ScioServiceConnection".
     */
    private Logger log = Logger.forTag(instanceCount++ + ":ScioServiceConnection");
    private SCiOBLeService service;
    private String address;
    private ScioGattUpdateReceiver.Listener listener;
    private boolean passiveMode = false;
    private boolean autoReconnect = true;
    private ScioListener deviceListener;

    public ScioServiceConnection() {

    }

    /**
     * If the service is already bound, the listener is pushed to it now; otherwise
     * onServiceConnected applies it.
     */
    public void setDeviceListener(ScioListener listener) {
        deviceListener = listener;

        if (service != null) {
            service.setScioListener(deviceListener);
        }
    }

    public ScioListener getDeviceListener() {
        return deviceListener;
    }

    public ScioServiceConnection(String address) {
        this.address = address;
    }

    public void disableAutoReconnect() {
        this.autoReconnect = false;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        log.debug("connected to scio service");
        // The cast holds only for the local binder returned by SCiOBLeService in this process.
        this.service = ((SCiOBLeService.LocalBinder) service).getService();
        this.service.setScioListener(deviceListener);
        // In passive mode the listener is attached, but no connection is attempted.
        if (isPassiveMode()) {
            log.debug("on service connected - passive mode - will not connect");
            return;
        }
        // If the service is already connected, no new connect is made. The listener gets
        // onConnected and then onReady directly.
        if (this.service.isConnected()) {
            log.debug("on service connected - scio connected");
                if (listener != null) {
                    listener.onConnected();
                }
            if (listener != null) {
                listener.onReady();
            }
        }
        else {
            // If initialize fails, only an error is logged; no listener callback fires.
            if (!this.service.initialize()) {
                log.error("on service connected - Unable to initialize Bluetooth");
                return;
            }
            try {
                // Exceptions from connect reach the listener as onConnectionFailed.
                this.service.connect(address, this.autoReconnect);
            } catch (Exception e1) {
                if (listener != null) {
                    listener.onConnectionFailed();
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log.debug("disconnected from scio service");
        // With service cleared, the next bind goes through bindService again instead of
        // reconnecting directly.
        service = null;
    }

    public SCiOBLeService getService() {
        return service;
    }

    /**
     * The address must be set first. Every call registers the receiver. If a service is already
     * held, this reconnects at once; otherwise the service is started and bound, and the connect
     * happens in onServiceConnected.
     */
    public boolean bind(Context context) {
        log.debug("bind request, is passive mode: " + isPassiveMode());
        if (address == null) {
            throw new RuntimeException("scio device address must be set!");
        }
        ScioGattUpdateReceiver.register(context, receiver);
        if (this.service != null) {
            log.debug("bind will not connect to service - service bounded");
            try {
                return this.service.connect(address, autoReconnect);
            } catch(Exception ex) {
                if (this.listener != null) {
                    this.listener.onConnectionFailed();
                }
                return false;
            }
        }
        else {
            Intent intent = new Intent(context, SCiOBLeService.class);
            // Starting the service before binding keeps it running after unbindService until it is
            // stopped.
            context.startService(intent);
            return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind(Context context) throws Exception {
        log.debug("unbind request");
        // The receiver is unregistered before unbinding. unbindService throws if this connection
        // is not bound.
        ScioGattUpdateReceiver.unregister(context, receiver);
        context.unbindService(this);
        this.service = null;
    }

    public void setListener(ScioGattUpdateReceiver.Listener listener) {
        this.listener = listener;
    }

    /**
     * Each event is forwarded to whatever listener is current at that moment, so the listener can
     * be replaced or cleared at any time.
     */
    private ScioGattUpdateReceiver receiver = new ScioGattUpdateReceiver(
            new ScioGattUpdateReceiver.Listener() {

                @Override
                public void onConnected() {
                    if (listener != null) {
                        listener.onConnected();
                    }
                }

                @Override
                public void onConnectionFailed() {
                    if (listener != null) {
                        listener.onConnectionFailed();
                    }
                }

                @Override
                public void onDisconnected() {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }

                @Override
                public void onReady() {
                    if (listener != null) {
                        listener.onReady();
                    }
                }

                @Override
                public void onDataAvailable() {
                    if (listener != null) {
                        listener.onDataAvailable();
                    }
                }

                @Override
                public void onButtonPressed() {
                    log.debug("on scio button pressed");
                    if (listener != null) {
                        listener.onButtonPressed();
                    }
                }
            });
}
