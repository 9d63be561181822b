/*
 * Checks the BLE command protocol: RequestCommandBuilder emits one packet of at most 20 bytes per
 * sequence number, and ResponseCommandParser reassembles the packets into ResponseCommands for a
 * ResponseCommandHandler once the expected count arrives. Other tests feed hand-built
 * little-endian replies straight to the temperature, BLE id and device id handlers. They also
 * check the unsigned and zero-cut field readers, the parser's ordering checks and the shared
 * cursor of CommandSequenceHandler.
 */
package com.jalvotec.android.scioconnection.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.DeviceIdResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void aMessageLongerThanOnePacketIsBuiltAndReassembled() {
        // Each byte is i × 7 (wrapping), so a byte reassembled out of place would show up in the
        // comparison.
        byte[] payload = new byte[40];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        RequestCommandBuilder builder = new RequestCommandBuilder().setCommand(CommandIDs.READ_BLE_ID).setData(payload);
        final LinkedList<ResponseCommand> received = new LinkedList<>();
        ResponseCommandHandler handler = new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> responseCommands) {
                received.addAll(responseCommands);
            }
        };
        // The handler waits for one complete command; the parser reports done once that count is
        // met.
        handler.setNumberOfCommands(1);
        ResponseCommandParser parser = new ResponseCommandParser();
        parser.setResponseCommandHandler(handler);
        // A 40-byte payload does not fit one 20-byte packet, so sequences 0 to 2 are built from
        // the same builder and fed in order.
        for (byte sequence = 0; sequence < 3; sequence++) {
            byte[] packet = builder.setSequence(sequence).build().getData();
            assertTrue(packet.length <= 20);
            parser.add(packet);
        }
        assertTrue(parser.isDone());
        assertEquals(CommandIDs.READ_BLE_ID, received.getFirst().getCommand());
        // The reassembled data must equal the payload byte for byte, with headers stripped.
        assertArrayEquals(payload, received.getFirst().getData());
    }

    /**
     * Wraps raw bytes in a single ResponseCommand, as a handler would receive them from the
     * parser.
     */
    private static LinkedList<ResponseCommand> reply(byte[] data) {
        ResponseCommand command = new ResponseCommand();
        command.setData(data);
        LinkedList<ResponseCommand> replies = new LinkedList<>();
        replies.add(command);
        return replies;
    }

    /**
     * Replies are built little-endian, matching how the handlers decode multi-byte fields.
     */
    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void theHandlersReadTheirReplies() {
        final List<Object> read = new ArrayList<>();
        // Three ints in order aptina, chip and object (1000, 2537, 3101) must read back as 442, 25
        // and 31.
        new TemperatureResponseCommandHandler() {
            @Override
            public void onTemperature(boolean success, DeviceTemperature temperature) {
                read.add(temperature.getAptinaTemperature());
                read.add(temperature.getChipTemperature());
                read.add(temperature.getObjectTemperature());
            }
        }.onCommandComplete(true, reply(littleEndian(12).putInt(1000).putInt(2537).putInt(3101).array()));

        // Layout in a 130-byte reply: 8 id bytes printed in order as uppercase hex, a 16-bit
        // firmware version (0x0102 written little-endian reads 258), a name at offset 50 and a tag
        // at 66 whose trailing zero bytes are cut.
        byte[] bleId = littleEndian(130).put(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) 0xFF}).putShort((short) 0x0102)
                .put(50, "SCiO".getBytes(), 0, 4).put(66, "TAG\0\0".getBytes(), 0, 5).array();
        new BleIDResponseCommandHandler() {
            @Override
            public void onBleId(String deviceBleId, int bleFWVersion, String deviceName, String i2sTag) {
                read.add(deviceBleId + " " + bleFWVersion + " " + deviceName + " " + i2sTag);
            }
        }.onCommandComplete(true, reply(bleId));

        // DSP id bytes at 0 print in order as "AB00000000000001"; the aptina bytes at 16 print
        // with each byte pair swapped (12 34 56 78 becomes 34127856); the short 150 at 24 is the
        // firmware version.
        byte[] deviceId = littleEndian(26).put(new byte[]{(byte) 0xAB, 0, 0, 0, 0, 0, 0, 1})
                .put(16, new byte[]{0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0}, 0, 8).putShort(24, (short) 150).array();
        DeviceIdResponseCommandHandler ids = new DeviceIdResponseCommandHandler() {
            @Override
            public void onDeviceId(String deviceDspId, String aptinaId) {
                read.add(deviceDspId + " " + aptinaId);
            }
        };
        ids.onCommandComplete(true, reply(deviceId));

        assertEquals(java.util.Arrays.asList(442f, 25f, 31f, "01020304050607FF 258 SCiO TAG",
                "AB00000000000001 3412785600000000"), read);
        // The handler keeps the firmware version it parsed, readable after the callback.
        assertEquals(150, ids.getFirmwareVersion());
    }

    @Test
    public void aFailedBleIdCommandAndAnUnreadableReplyAreTimeouts() {
        final List<String> heard = new ArrayList<>();
        BleIDResponseCommandHandler handler = new BleIDResponseCommandHandler() {
            @Override
            public void onBleId(String deviceBleId, int bleFWVersion, String deviceName, String i2sTag) {
                heard.add("id");
            }

            @Override
            public void onTimeout() {
                heard.add("timeout");
            }
        };
        // A failed completion with no replies reports nothing here, not even a timeout.
        handler.onCommandComplete(false, null);
        assertTrue(heard.isEmpty());
        // onError reports a timeout, and so does a reply of 8 bytes, too short for the fields read
        // above.
        handler.onError();
        handler.onCommandComplete(true, reply(new byte[8]));
        assertEquals(java.util.Arrays.asList("timeout", "timeout"), heard);

        // the default timeout completes with failure, which must not report a timeout again
        new BleIDResponseCommandHandler() {
            @Override
            public void onBleId(String deviceBleId, int bleFWVersion, String deviceName, String i2sTag) {
                heard.add("id");
            }
        }.onError();
        // The handler above overrides only onBleId, so its onError adds nothing to the list.
        assertEquals(2, heard.size());
    }

    @Test
    public void fieldsAreUnsignedAndCutAtTheirFirstZero() {
        ResponseCommand command = new ResponseCommand();
        // Bytes chosen so that the 16-bit reads need unsigned handling and the strings contain
        // zero bytes.
        command.setData(new byte[]{0x00, (byte) 0xFF, 0x34, 0x12, 0, 'A', 'B', 'C', 0, 'D'});

        // Little-endian and unsigned: 00 FF reads 0xFF00 = 65280, not a negative value.
        assertEquals(0xFF00, command.getU16(0));
        assertEquals(0x1234, command.getU16(2));
        // The field starts with a zero byte, so it is cut to the empty string.
        assertEquals("", command.getDataAsString(4, 3));
        // "ABC", a zero byte, then "D": reading stops at the zero, so D is dropped.
        assertEquals("ABC", command.getDataAsString(5, 5));
    }

    @Test
    public void theParserRejectsPacketsOutOfOrder() {
        ResponseCommandHandler handler = new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> responseCommands) {
            }
        };
        handler.setNumberOfCommands(1);
        ResponseCommandParser parser = new ResponseCommandParser();
        parser.setResponseCommandHandler(handler);
        // 30 data bytes need two packets, sequences 0 and 1.
        RequestCommandBuilder builder = new RequestCommandBuilder().setCommand(CommandIDs.READ_DEVICE_ID).setData(new byte[30]);
        // Sequence 1 before any sequence 0 is rejected.
        try {
            parser.add(builder.setSequence((byte) 1).build().getData());
            fail();
        } catch (ParseResponseCommandException expected) {
        }
        // After the rejection the parser still accepts the proper first packet.
        parser.add(builder.setSequence((byte) 0).build().getData());
        try {
            // 21 bytes is over the 20-byte packet limit and is rejected without losing the packet
            // already held.
            parser.add(new byte[21]);
            fail();
        } catch (ParseResponseCommandException expected) {
        }
        // The second packet completes the command and the handler stops waiting.
        parser.add(builder.setSequence((byte) 1).build().getData());
        assertTrue(parser.isDone());
        assertFalse(handler.isStillWaiting());
    }

    @Test
    public void iteratorsOfACommandSequenceShareOneCursor() {
        Command first = new Command(new byte[]{1});
        Command second = new Command(new byte[]{2});
        CommandSequenceHandler sequence = new CommandSequenceHandler(first, second);
        // Each call to iterator() starts the shared cursor over, and all iterators advance that
        // one cursor.
        Iterator<Command> one = sequence.iterator();
        assertEquals(first, one.next());
        // A new iterator resets the cursor, so it yields first again; the next call on one then
        // gets second, leaving two nothing.
        Iterator<Command> two = sequence.iterator();
        assertEquals(first, two.next());
        assertEquals(second, one.next());
        assertFalse(two.hasNext());
        // Iterating never removes commands; size stays 2.
        assertEquals(2, sequence.size());
    }
}
