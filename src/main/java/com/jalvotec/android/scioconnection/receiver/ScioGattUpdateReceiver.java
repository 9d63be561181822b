/*
 * Forwards connection events from the local broadcast bus to one GattUpdateReceiver listener.
 * registerReceiver subscribes an instance with getIntentFilter's six actions, and onReceive maps
 * each action string to the matching listener method. unregisterReceiver must be called on the
 * same instance and context-derived manager to stop delivery. Data broadcasts reach the listener
 * only for the button characteristic.
 */
package com.jalvotec.android.scioconnection.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvotec.android.scioconnection.utils.GattAttributes;

public class ScioGattUpdateReceiver extends BroadcastReceiver {


    /**
     * The single listener that receives every event; it is set once in the constructor.
     */
    private GattUpdateReceiver receiver;


    public ScioGattUpdateReceiver(GattUpdateReceiver receiver) {
        this.receiver = receiver;
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
    public static IntentFilter getIntentFilter() {
        // These are the same six strings that onReceive compares against. An action added here
        // needs a branch there, or it is received and then ignored. The filter also covers the two
        // failure actions, which reach onScioConnectFailed and onScioServicesDiscoveredFailed.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED".equals(action)) {
            receiver.onScioConnected();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED".equals(action)) {
            receiver.onScioDisconnected();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED".equals(action)) {
            receiver.onScioConnectFailed();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            receiver.onScioServicesDiscovered();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED".equals(action)) {
            receiver.onScioServicesDiscoveredFailed();
        } else if ("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE".equals(action)) {
            // Only the button-pressed characteristic produces a callback. Data from any other
            // UUID, or with no UUID extra, is dropped silently.
            String uuid = intent.getStringExtra("com.jalvotec.android.scioconnection.EXTRA_UUID");
            if (GattAttributes.CHARACTERISTIC_BUTTON_PRESSED.equals(uuid)) {
                receiver.onScioButtonPressed();
            }
        }
    }


    public static void registerReceiver(Context context, ScioGattUpdateReceiver scioGattUpdateReceiver) {
        // LocalBroadcastManager delivers only intents sent through it inside this app process, not
        // system-wide broadcasts.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(scioGattUpdateReceiver, getIntentFilter());
    }

    /**
     * Pass the same instance that was registered, because the manager matches receivers by
     * identity.
     */
    public static void unregisterReceiver(Context context, ScioGattUpdateReceiver scioGattUpdateReceiver) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver(scioGattUpdateReceiver);
    }

    /**
     * Implemented by the owner of a ScioGattUpdateReceiver. Each method matches one action in
     * onReceive.
     */
    public interface GattUpdateReceiver {
        void onScioConnected();

        void onScioConnectFailed();

        void onScioDisconnected();

        void onScioServicesDiscovered();

        void onScioServicesDiscoveredFailed();

        void onScioButtonPressed();
    }


}
