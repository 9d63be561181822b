/*
 * Wraps one packet's bytes; getData returns the very array passed in, not a copy.
 */
package com.jalvotec.android.scioconnection.protocol;

/**
 * One request packet, as RequestCommandBuilder built it, ready to be written to the SCiO.
 */
public class Command {

    private final byte[] data;

    public Command(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
