/*
 * A bound Android service that owns the GATT link to one SCiO. connect opens the link, and the
 * callback then discovers services and enables reporter and button notifications one descriptor
 * write at a time. Only after that does it mark the service ready and broadcast it. Each perform
 * call makes its handler current with a fresh parser, builds all request packets and writes the
 * first; each completed write sends the next, and the last write arms the reply timeout. Only one
 * command is current: a new perform replaces the handler, parser and packet iterator of the
 * previous one.
 */
package com.jalvotec.android.scioconnection.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.DeviceInfo;
import com.jalvotec.android.scioconnection.protocol.Command;
import com.jalvotec.android.scioconnection.protocol.CommandIDs;
import com.jalvotec.android.scioconnection.protocol.CommandSequenceHandler;
import com.jalvotec.android.scioconnection.protocol.ParseResponseCommandException;
import com.jalvotec.android.scioconnection.protocol.RequestCommandBuilder;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandParser;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.GattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds the GATT connection to one SCiO and runs its commands, one at a time: each request goes
 * out in the packets RequestCommandBuilder builds, and the replies come back as reporter
 * notifications that a ResponseCommandParser turns into the handler's ResponseCommands. Connection
 * events reach the SDK as the local broadcasts ScioGattUpdateReceiver listens for.
 */
public class SCiOBLeService extends Service {

    private static final Logger log = Logger.getLogger(SCiOBLeService.class);

    /**
     * Sent on link-up, before discovery, while isConnected is still false.
     */
    public static final String ACTION_GATT_CONNECTED = "com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED";
    /**
     * DISCONNECTED is sent when a link that had come up drops; CONNECT_FAILED is sent when the
     * link drops before ever reaching STATE_CONNECTED.
     */
    public static final String ACTION_GATT_DISCONNECTED = "com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECT_FAILED = "com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED";
    /**
     * Sent only once every queued notification is enabled, the same moment isConnected turns true.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Sent when discovery reports a non-success status or the SCiO service is absent.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED_FAILED = "com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED";
    /**
     * Sent for every characteristic change, reporter or not, with the characteristic's UUID string
     * under EXTRA_UUID.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_UUID = "com.jalvotec.android.scioconnection.EXTRA_UUID";

    /**
     * Milliseconds a command may wait for its replies once its last packet is written.
     */
    public static final long COMMAND_TIMEOUT = 10000;

    /**
     * The descriptor written with ENABLE_NOTIFICATION_VALUE in enableNextNotification; a
     * characteristic without it skips that write.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The last RSSI any connection read.
     */
    public static int remoteRssiCache;

    /**
     * One binder for every bind; its getService hands back this instance.
     */
    private final IBinder binder = new LocalBinder();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private DeviceInfo deviceInfo;
    /**
     * Set on STATE_CONNECTED and cleared on disconnect, on a new connect and on destroy.
     */
    private boolean isGattConnected;
    /**
     * True only after discovery and every notification write have finished, and cleared together
     * with the link.
     */
    private boolean isReady;

    /**
     * Characteristics whose notifications are still to be enabled after discovery.
     */
    private final LinkedList<BluetoothGattCharacteristic> notificationsToEnable = new LinkedList<>();

    /**
     * The current command's handler and parser, replaced as a pair by perform.
     */
    private ResponseCommandHandler commandHandler;
    private ResponseCommandParser commandParser;
    /**
     * Consumed one packet per successful write; perform always fills it with at least one packet.
     */
    private Iterator<Command> packets;

    /**
     * Lets a client in the same process call the service object directly.
     */
    public class LocalBinder extends Binder {
        public SCiOBLeService getService() {
            return SCiOBLeService.this;
        }
    }

    /**
     * Stops the service, which closes its connection.
     */
    public static void destroy(Context context) {
        // By Android's service rules, onDestroy, which closes the link, runs only once the service
        // is also unbound.
        context.stopService(new Intent(context, SCiOBLeService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // disconnect comes before close, and nulling the field makes getCharacteristic return null
        // from then on.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // A closed GATT delivers no further callbacks, so the flags have to be cleared here.
        isGattConnected = false;
        isReady = false;
        super.onDestroy();
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * @return true when the SCiO is connected and its commands can be sent
     */
    public boolean isConnected() {
        // Reports readiness rather than the raw link, so it stays false from link-up until
        // notifications are enabled.
        return isReady;
    }

    public boolean isScioConnected() {
        return isGattConnected;
    }

    /**
     * @return true while the link is up but the SCiO service is not ready yet
     */
    public boolean isScioBTOnlyConnected() {
        // True in the window between STATE_CONNECTED and the end of notification setup.
        return isGattConnected && !isReady;
    }

    /**
     * connect dereferences the adapter set here, so this must have returned true before connect is
     * called.
     */
    public boolean initialize() {
        bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
        return bluetoothAdapter != null;
    }

    /**
     * Opens a new GATT connection to the address, closing any earlier one.
     */
    public boolean connect(String address, boolean autoReconnect) {
        // Closing the old GATT stops its callbacks, so its disconnect event never arrives; that is
        // why the flags are reset by hand just below.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        isGattConnected = false;
        isReady = false;
        // autoReconnect becomes connectGatt's autoConnect, and a null GATT makes this method
        // return false.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, autoReconnect, gattCallback);
        return bluetoothGatt != null;
    }

    public void readRemoteRssi() {
        if (bluetoothGatt != null) {
            // The result arrives in onReadRemoteRssi and is cached only on success.
            bluetoothGatt.readRemoteRssi();
        }
    }

    public void connectToScioButton(boolean isConnect) {
        // Returns null while the link is down, so the call does nothing then; only the local
        // notification flag is switched, since the descriptor was written during discovery.
        BluetoothGattCharacteristic button = getCharacteristic(GattAttributes.CHARACTERISTIC_BUTTON_PRESSED);
        if (button != null) {
            bluetoothGatt.setCharacteristicNotification(button, isConnect);
        }
    }

    public void performSpectrum(ResponseCommandHandler handler) {
        // dark, sample and gradient; the gradient is left out when the device samples none
        int replies = deviceInfo != null && deviceInfo.isDisableGradientSampling() ? 2 : 3;
        // A null deviceInfo counts as gradient sampling on, so three replies are expected; with
        // sampling disabled, two.
        perform(CommandIDs.SAMPLE_SPECTRUM, null, replies, handler);
    }

    public void performReadTemperature(ResponseCommandHandler handler) {
        perform(CommandIDs.READ_TEMPERATURE, null, 1, handler);
    }

    public void performReadBattery(ResponseCommandHandler handler) {
        perform(CommandIDs.READ_BATTERY_STATE, null, 1, handler);
    }

    public void performReadDeviceId(ResponseCommandHandler handler) {
        perform(CommandIDs.READ_DEVICE_ID, null, 1, handler);
    }

    public void performReadDeviceBleId(ResponseCommandHandler handler) {
        perform(CommandIDs.READ_BLE_ID, null, 1, handler);
    }

    /**
     * The payload is the key as one byte and the value as a little-endian U32.
     */
    public void performSetParameter(int key, int value, ResponseCommandHandler handler) {
        // Example: key 7 and value 300 give the payload 07 2C 01 00 00, because 300 is 0x12C and
        // the U32 is written low byte first.
        perform(CommandIDs.PARAMETER_SET, littleEndian(5).put((byte) key).putInt(value).array(), 1, handler);
    }

    public void performWriteUserDeviceName(String name, ResponseCommandHandler handler) {
        // US-ASCII encoding turns each non-ASCII character into '?', one byte per character.
        perform(CommandIDs.WRITE_USER_DEVICE_NAME, name.getBytes(StandardCharsets.US_ASCII), 1, handler);
    }

    public void performResetLed(ResponseCommandHandler handler) {
        perform(CommandIDs.SET_INDICATION_LED, null, 1, handler);
    }

    public void performResetDevice(ResponseCommandHandler handler) {
        perform(CommandIDs.RESET_DEVICE, null, 1, handler);
    }

    public void performReadyForWR(ResponseCommandHandler handler) {
        perform(CommandIDs.READY_FOR_WR, null, 1, handler);
    }

    public void performClearReadyForWR(ResponseCommandHandler handler) {
        perform(CommandIDs.CLEAR_READY_FOR_WR, null, 1, handler);
    }

    public void performReadFileList(ResponseCommandHandler handler) {
        perform(CommandIDs.READ_FILE_LIST, null, 1, handler);
    }

    public void performReadFileHeader(int fileType, ResponseCommandHandler handler) {
        perform(CommandIDs.READ_FILE_HEADER, littleEndian(4).putInt(fileType).array(), 1, handler);
    }

    public void performReadBle(ResponseCommandHandler handler) {
        perform(CommandIDs.READ_BLE, null, 1, handler);
    }

    public void performWriteBle(int seconds, ResponseCommandHandler handler) {
        // Example: 60 seconds is sent as 3C 00 00 00.
        perform(CommandIDs.WRITE_BLE, littleEndian(4).putInt(seconds).array(), 1, handler);
    }

    /**
     * Sends one block of a file; msgSeq numbers the block within the file.
     */
    public void performFileDownload(byte[] data, int msgSeq, ResponseCommandHandler handler) {
        // Only the low byte of msgSeq survives the cast, so 256 becomes 0 and 300 becomes 44.
        handler.setMsgSequence((byte) msgSeq);
        perform(CommandIDs.FILE_DOWNLOAD, data, 1, handler);
    }

    private static ByteBuffer littleEndian(int size) {
        // A fresh zero-filled buffer; array() later returns all of it, whatever was written.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Makes this command the current one and writes its first packet; the next packet follows
     * each completed write.
     */
    private void perform(byte commandId, byte[] data, int replies, ResponseCommandHandler handler) {
        // A null payload becomes empty, so the packet arithmetic and the builder always get an
        // array.
        final byte[] payload = data == null ? new byte[0] : data;
        // The handler learns what was asked and how many replies to expect before any packet goes
        // out.
        handler.setRequestedCommandId(commandId);
        handler.setRequestedCommandData(payload);
        handler.setNumberOfCommands(replies);

        // Stops the previous command's timer so its timeout cannot fire after that command has
        // been replaced.
        if (commandParser != null) {
            commandParser.clearTimeoutTimer();
        }
        commandHandler = handler;
        // A fresh parser per command, so bytes from an earlier command's replies are not carried
        // over.
        commandParser = new ResponseCommandParser();
        commandParser.setResponseCommandHandler(handler);

        // The first packet carries up to PAYLOAD_FIRST bytes and each later one up to
        // PAYLOAD_NEXT, rounded up. PAYLOAD_FIRST bytes or fewer need 1 packet, PAYLOAD_FIRST+1 up
        // to PAYLOAD_FIRST+PAYLOAD_NEXT bytes need 2, and one byte more needs 3.
        int extra = Math.max(0, payload.length - RequestCommandBuilder.PAYLOAD_FIRST);
        Command[] commands = new Command[1 + (extra + RequestCommandBuilder.PAYLOAD_NEXT - 1) / RequestCommandBuilder.PAYLOAD_NEXT];
        RequestCommandBuilder builder = new RequestCommandBuilder().setCommand(commandId).setData(payload);
        for (int i = 0; i < commands.length; i++) {
            // One builder serves all packets; they differ only by the sequence number, counted
            // from 0.
            commands[i] = builder.setSequence((byte) i).build();
        }
        packets = new CommandSequenceHandler(commands).iterator();
        // Only the first packet is written here; onCharacteristicWrite sends the rest, one per
        // completed write.
        writeNextPacket();
    }

    private void writeNextPacket() {
        BluetoothGattCharacteristic control = getCharacteristic(GattAttributes.CHARACTERISTIC_CONTROL);
        // With the link down or the characteristic absent, the command fails at once, with nothing
        // written and no timer armed.
        if (control == null) {
            commandHandler.onError();
            return;
        }
        control.setValue(packets.next().getData());
        control.setWriteType(commandHandler.getWriteType());
        // A false return means the write was not queued, so no onCharacteristicWrite will follow
        // and the error must be reported here.
        if (!bluetoothGatt.writeCharacteristic(control)) {
            commandHandler.onError();
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(String uuid) {
        // A GATT object may outlive its link, so the connected flag is checked as well.
        if (bluetoothGatt == null || !isGattConnected) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(GattAttributes.SCIO_SERVICE));
        // Null when the SCiO service or the asked characteristic is missing.
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private void broadcast(String action) {
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Enables the next notification of the discovered SCiO service; when none is left, the SCiO
     * is ready and the SDK is told so.
     */
    private void enableNextNotification(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = notificationsToEnable.poll();
        // An empty queue ends setup: readiness is set before the broadcast, so receivers already
        // see isConnected true.
        if (characteristic == null) {
            isReady = true;
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            return;
        }
        // The local registration comes first; the remote side still needs the descriptor write
        // below.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // With no configuration descriptor there is nothing to wait for, so the chain moves
        // straight to the next characteristic.
        if (config == null) {
            enableNextNotification(gatt);
        } else {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Only one write is started; onDescriptorWrite continues the chain, since GATT runs
            // one pending operation at a time.
            gatt.writeDescriptor(config);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                log.d("GATT connected");
                isGattConnected = true;
                broadcast(ACTION_GATT_CONNECTED);
                // Discovery starts right after link-up; onServicesDiscovered continues the setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log.d("GATT disconnected, status " + status);
                // Distinguishes a drop of a working link from a connect attempt that never
                // succeeded.
                boolean wasConnected = isGattConnected;
                isGattConnected = false;
                isReady = false;
                broadcast(wasConnected ? ACTION_GATT_DISCONNECTED : ACTION_GATT_CONNECT_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID.fromString(GattAttributes.SCIO_SERVICE));
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED_FAILED);
                return;
            }
            // Cleared so a repeated discovery starts a fresh queue.
            notificationsToEnable.clear();
            // The reporter is enabled first, then the button.
            notificationsToEnable.add(service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTERISTIC_REPORTER)));
            notificationsToEnable.add(service.getCharacteristic(UUID.fromString(GattAttributes.CHARACTERISTIC_BUTTON_PRESSED)));
            enableNextNotification(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each completed descriptor write starts the next one; the last leads to the ready
            // broadcast.
            enableNextNotification(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes to other characteristics, or writes made while no command has been sent, are
            // ignored.
            if (!GattAttributes.CHARACTERISTIC_CONTROL.equals(characteristic.getUuid().toString()) || commandHandler == null) {
                return;
            }
            // A failed write ends the command: the parser learns of it and the handler gets
            // onError.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                commandParser.reportCharacteristicWrite(false);
                commandHandler.onError();
            } else if (packets.hasNext()) {
                writeNextPacket();
            } else {
                // Every packet is out; from here the command waits for its replies.
                commandParser.reportCharacteristicWrite(true);
                // The timer is armed only for handlers that allow a timeout, so other commands can
                // wait indefinitely.
                if (commandHandler.isAllowTimeout()) {
                    commandParser.initTimeoutTimer(COMMAND_TIMEOUT);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            // Only reporter notifications go to the parser, and only once some command has created
            // one.
            if (GattAttributes.CHARACTERISTIC_REPORTER.equals(uuid) && commandParser != null) {
                try {
                    commandParser.add(characteristic.getValue());
                } catch (ParseResponseCommandException e) {
                    log.e("failed to parse a reply", e);
                    commandParser.clearTimeoutTimer();
                    commandHandler.onError();
                }
            }
            // Every change is broadcast, the button included, whatever the parser did.
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_UUID, uuid);
            LocalBroadcastManager.getInstance(SCiOBLeService.this).sendBroadcast(intent);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed reads leave the cached value as it was; the field is static, so every
            // instance shares it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                remoteRssiCache = rssi;
            }
        }
    };
}
