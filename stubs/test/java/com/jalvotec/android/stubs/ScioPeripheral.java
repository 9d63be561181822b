/*
 * Stand-in for the SCiO spectrometer, a device, under Robolectric's Bluetooth shadows. It offers
 * the SCiO GATT service, sees the SDK's control writes through the callback's
 * onCharacteristicWrite, reassembles each request with the project's own ResponseCommandParser and
 * answers on the reporter characteristic with packets built by RequestCommandBuilder. Every answer
 * comes from its own state: temperature, battery, ids, a name that a rename changes, the file list,
 * parameters, downloaded file blocks, and spectra computed from its scan counter. It can press its
 * button and drop the link.
 */
package com.jalvotec.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.jalvotec.android.scioconnection.protocol.CommandIDs;
import com.jalvotec.android.scioconnection.protocol.RequestCommandBuilder;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandParser;
import com.jalvotec.android.scioconnection.utils.GattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScioPeripheral {

    public static final String ADDRESS = "5C:31:3E:00:A1:B2";
    public static final int PIXELS = 32;
    private static final int PARAMETER_DISABLE_GRADIENT = 9;

    /** When false the SCiO is out of range: a connection never comes up. */
    public boolean inRange = true;
    /** When true the SCiO turns every connection down. */
    public boolean refusesConnection;
    /** A command the SCiO refuses: it answers it with a malformed reply. */
    public Byte refusedCommand;

    public int temperature = 25;
    public int chargePercent = 80;
    public int healthPercent = 95;
    public int healthStatus = 1;
    public int chargingStatus = 0;
    public int millivolts = 3950;
    public int firmwareVersion = 150;
    public int bleFirmwareVersion = 7;
    public String name = "SCiO";
    public String i2sTag = "20150812:PRODUCTION";
    public final byte[] bleId = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80};
    public final byte[] dspId = {1, 2, 3, 4, 5, 6, 7, 8};
    public final byte[] aptinaId = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
    /** File type to {version, checksum}. */
    public final Map<Integer, long[]> files = new LinkedHashMap<>();
    public final Map<Integer, Integer> parameters = new HashMap<>();
    public int scans;
    public int bleSeconds;
    public int ledResets;
    public int deviceResets;
    public boolean readyForWhiteReference;
    public final List<Byte> requests = new ArrayList<>();
    /** The data of each FILE_DOWNLOAD block, in the order received. */
    public final List<byte[]> downloadedBlocks = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic reporter;
    private BluetoothGattCharacteristic button;
    private ResponseCommandParser requestParser;

    public ScioPeripheral() {
        files.put(0x57, new long[]{0x10002, 0xCAFE01});
        files.put(0x10, new long[]{1, 0xCAFE02});
        files.put(0x5A, new long[]{3, 0xCAFE03});
    }

    /** Makes the SCiO reachable at ADDRESS. */
    public ScioPeripheral install() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** The spectrum a scan with this index sends: 0 dark, 1 sample, 2 gradient. */
    public static int[] spectrum(int kind, int scan) {
        int[] values = new int[PIXELS];
        for (int i = 0; i < PIXELS; i++) {
            values[i] = kind == 0 ? 200 + i % 5 : kind == 1 ? 1000 + 20 * i + scan : 3 * i + scan;
        }
        return values;
    }

    /** The bytes a spectrum reply carries: the scan index as status, then each value as U16. */
    public static byte[] spectrumBytes(int kind, int scan) {
        ByteBuffer buffer = littleEndian(4 + 2 * PIXELS).putInt(scan);
        for (int value : spectrum(kind, scan)) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    public void pressButton() {
        notify(button, new byte[]{1});
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    public int rssi(int rssi) {
        shadowOf(gatt).setRssi(rssi);
        return rssi;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        sdk = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.SCIO_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        reporter = characteristic(service, GattAttributes.CHARACTERISTIC_REPORTER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        button = characteristic(service, GattAttributes.CHARACTERISTIC_BUTTON_PRESSED, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final BluetoothGattCharacteristic control = characteristic(service, GattAttributes.CHARACTERISTIC_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(reporter);
        shadow.allowCharacteristicNotification(button);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                sdk.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                sdk.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                if (written == control) {
                    receive(written.getValue());
                }
                sdk.onCharacteristicWrite(g, written, status);
            }
        });
        if (refusesConnection) {
            // what Android reports for a connection the peer turned down: GATT_ERROR (133)
            main.post(() -> sdk.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        } else if (inRange) {
            main.post(() -> shadowOf(newGatt).notifyConnection(ADDRESS));
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), property, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void receive(byte[] packet) {
        if (requestParser == null || requestParser.isDone()) {
            requestParser = new ResponseCommandParser();
            ResponseCommandHandler request = new ResponseCommandHandler() {
                @Override
                public void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> commands) {
                    final ResponseCommand command = commands.getFirst();
                    requests.add(command.getCommand());
                    main.post(() -> answer(command));
                }
            };
            request.setNumberOfCommands(1);
            requestParser.setResponseCommandHandler(request);
        }
        requestParser.add(packet);
    }

    private void answer(ResponseCommand request) {
        byte id = request.getCommand();
        if (refusedCommand != null && refusedCommand == id) {
            notify(reporter, new byte[]{1, 0, id, 0, 0});
            return;
        }
        switch (id) {
            case CommandIDs.READ_TEMPERATURE:
                // the SDK takes (raw - 375.22) / 1.4092 for the sensor, hundredths for the others
                reply(id, littleEndian(12).putInt(376 + (int) Math.ceil(temperature * 1.4092))
                        .putInt(temperature * 100).putInt(temperature * 100).array());
                break;
            case CommandIDs.READ_BATTERY_STATE:
                reply(id, littleEndian(8).putShort((short) chargePercent).put((byte) healthPercent)
                        .put((byte) healthStatus).putShort((short) chargingStatus).putShort((short) millivolts).array());
                break;
            case CommandIDs.READ_BLE_ID:
                reply(id, littleEndian(130).put(bleId).putShort((short) bleFirmwareVersion)
                        .put(50, field(name, 16), 0, 16).put(66, field(i2sTag, 64), 0, 64).array());
                break;
            case CommandIDs.READ_DEVICE_ID:
                reply(id, littleEndian(26).put(dspId).put(16, aptinaId, 0, 8).putShort(24, (short) firmwareVersion).array());
                break;
            case CommandIDs.SAMPLE_SPECTRUM:
                int scan = ++scans;
                reply(id, spectrumBytes(0, scan));
                reply(id, spectrumBytes(1, scan));
                if (parameters.getOrDefault(PARAMETER_DISABLE_GRADIENT, 0) != 1) {
                    reply(id, spectrumBytes(2, scan));
                }
                break;
            case CommandIDs.PARAMETER_SET:
                parameters.put((int) request.getU8(0), (int) request.getU32(1));
                reply(id, new byte[0]);
                break;
            case CommandIDs.WRITE_USER_DEVICE_NAME:
                name = new String(request.getData(), StandardCharsets.US_ASCII);
                reply(id, new byte[0]);
                break;
            case CommandIDs.SET_INDICATION_LED:
                ledResets++;
                reply(id, new byte[0]);
                break;
            case CommandIDs.RESET_DEVICE:
                deviceResets++;
                reply(id, new byte[0]);
                break;
            case CommandIDs.READY_FOR_WR:
            case CommandIDs.CLEAR_READY_FOR_WR:
                readyForWhiteReference = id == CommandIDs.READY_FOR_WR;
                reply(id, new byte[0]);
                break;
            case CommandIDs.READ_FILE_LIST:
                ByteBuffer list = littleEndian(8 * files.size());
                for (Map.Entry<Integer, long[]> file : files.entrySet()) {
                    list.putInt(file.getKey()).putInt((int) file.getValue()[0]);
                }
                reply(id, list.array());
                break;
            case CommandIDs.READ_FILE_HEADER:
                long[] file = files.get((int) request.getU32(0));
                reply(id, littleEndian(16).putInt(12, (int) file[1]).array());
                break;
            case CommandIDs.READ_BLE:
                reply(id, littleEndian(4).putInt(bleSeconds).array());
                break;
            case CommandIDs.WRITE_BLE:
                bleSeconds = (int) request.getU32(0);
                reply(id, new byte[0]);
                break;
            case CommandIDs.FILE_DOWNLOAD:
                downloadedBlocks.add(request.getData());
                reply(id, new byte[0]);
                break;
            default:
                break;
        }
    }

    private static byte[] field(String value, int length) {
        byte[] bytes = new byte[length];
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, bytes, 0, Math.min(length, text.length));
        return bytes;
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Sends one reply message, in as many packets as it takes. */
    private void reply(byte command, byte[] payload) {
        RequestCommandBuilder builder = new RequestCommandBuilder().setCommand(command).setData(payload);
        byte sequence = 0;
        do {
            notify(reporter, builder.setSequence(sequence).build().getData());
        } while (RequestCommandBuilder.PAYLOAD_FIRST + RequestCommandBuilder.PAYLOAD_NEXT * sequence++ < payload.length);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        sdk.onCharacteristicChanged(gatt, characteristic, value);
    }
}
