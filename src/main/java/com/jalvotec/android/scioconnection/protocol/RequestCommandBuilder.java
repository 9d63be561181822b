/*
 * Splits one request into 20-byte packets, where each build() call produces the single packet
 * chosen by the current sequence number, so the caller sets the sequence and builds once per
 * packet. The first packet carries a five-byte header with the protocol constant, command ID and
 * total payload length, later packets only a packet number, and each payload offset follows from
 * the sequence alone.
 */
package com.jalvotec.android.scioconnection.protocol;

import java.util.ArrayList;

public class RequestCommandBuilder {

    /**
     * Payload room per packet: 20 bytes minus the 5-byte header in the first packet, minus the
     * 1-byte number in the others.
     */
    public final static int PAYLOAD_FIRST = 15;
    public final static int PAYLOAD_NEXT = 19;

    private byte command;
    private byte[] data;
    private byte sequence = 1;

    public byte[] getData() {
        return this.data;
    }

    /**
     * Stores the argument plus one, so setSequence(0) selects the first packet and setSequence(2)
     * the third.
     */
    public RequestCommandBuilder setSequence(byte sequence) {
        this.sequence = sequence;
        this.sequence++;
        return this;
    }

    public RequestCommandBuilder setData(byte[] data) {
        this.data = data;
        return this;
    }

    public byte getCommand() {
        return this.command;
    }

    public RequestCommandBuilder setCommand(byte command) {
        this.command = command;
        return this;
    }

    public Command build() {

        ArrayList<Byte> struct = new ArrayList<Byte>();

        // first command
        // | seq num | const | command ID | length(2) | PAYLOAD... |
        // next command
        // | seq num | PAYLOAD ... |

        int startOffset = 0;
        int length = PAYLOAD_NEXT;

        struct.add(sequence);

        if (this.sequence == 1) {
            length = PAYLOAD_FIRST;

            struct.add(CommandIDs.PROTOCOL_MESSAGE_CONST);
            struct.add(this.command);

            if (this.data == null) {
                length = 0;
            } else if (this.data.length < PAYLOAD_FIRST) {
                length = this.data.length;
            }

            int msgLength = this.data == null ? 0 : this.data.length;

            // Total length is written low byte first, matching how the parser reads it.
            struct.add((byte) (msgLength & 0xFF));
            struct.add((byte) ((msgLength>>8) & 0xFF));

        } else {
            // sequence is bigger than 1
            startOffset = PAYLOAD_FIRST + (sequence - 2) * PAYLOAD_NEXT;

            // startOffset is 15 + (sequence - 2) * 19; with a 40-byte payload, sequence 3 starts
            // at 34 and the check below trims its length to 6.
            if (this.data == null) {
                length = 0;
            } else if (startOffset + length > this.data.length) {
                length = this.data.length - startOffset;
            }
        }

        if (this.data != null) {
            for (int i = startOffset; i < startOffset + length; i++) {
                struct.add(this.data[i]);
            }
        }

        byte[] cmdData = new byte[struct.size()];
        for (int i = 0 ; i < struct.size() ; i++) {
            cmdData[i] = struct.get(i);
        }

        return new Command(cmdData);
    }
}
