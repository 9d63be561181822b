/*
 * Holds one reassembled response, its command ID and payload, and reads typed fields out of the
 * payload at byte offsets: unsigned little-endian integers, zero-terminated strings, hex and
 * Base64 text.
 */
package com.jalvotec.android.scioconnection.protocol;

import android.util.Base64;

import java.util.Arrays;

public class ResponseCommand {

    private byte command;
    private byte[] data;

    public byte getCommand() {
        return this.command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * Returns the raw signed byte; mask with 0xFF for values above 127.
     */
    public byte getU8(int index) {
        return this.data[index];
    }

    /**
     * Little-endian, low byte first, unsigned: bytes 34 12 give 0x1234, bytes 00 FF give 0xFF00.
     */
    public int getU16(int index) {
        byte lb = getU8(index);
        byte hb = getU8(index + 1);

        return ((hb & 0xFF) << 8) | (lb & 0xFF);
    }

    /**
     * Assembles four bytes low byte first into a long so values above 0x7FFFFFFF stay positive,
     * e.g. bytes 01 00 00 80 give 0x80000001. Arrays.copyOfRange pads with zeros past the end of
     * the data, so a field cut short reads its missing high bytes as 0.
     */
    public long getU32(int index) {

        byte[] bytes = Arrays.copyOfRange(this.data, index, index + 4);

        long value;

        value = bytes[0] & 0xFFL;
        value += (bytes[1] & 0xFFL) << 8;
        value += (bytes[2] & 0xFFL) << 16;
        value += (bytes[3] & 0xFFL) << 24;

        return value;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getDataAsBase64() {
        return Base64.encodeToString(this.data, Base64.DEFAULT);
    }

    /**
     * Cuts a fixed-width field at its first zero byte, so a field that starts with a zero byte gives
     * "". Decodes with the platform default charset.
     */
    public String getDataAsString(int start, int length) {

        // Past the end of the data copyOfRange pads with zero bytes, which the scan below then
        // cuts off.
        byte[] d = Arrays.copyOfRange(this.data, start, start + length);

        int zeroFinder = -1;

        for (int i = 0; i < d.length; i++) {
            if (d[i] == 0) {
                zeroFinder = i;
                break;
            }
        }

        if (zeroFinder >= 0) {
            d = Arrays.copyOfRange(d, 0, zeroFinder);
        }

        return new String(d);
    }

    /**
     * Each byte becomes two upper-case hex digits followed by a space, so the result ends with a
     * space: bytes 0A FF give "0A FF ".
     */
    public String getDataAsHex() {
        final StringBuilder stringBuilder = new StringBuilder(this.data.length);
        for (byte byteChar : this.data)
            stringBuilder.append(String.format("%02X ", byteChar));

        return stringBuilder.toString();
    }

    /**
     * Same digits without separators, over data from fromIndex up to fromIndex + length.
     */
    public String getDataAsHex(int fromIndex, int length) {
        final StringBuilder stringBuilder = new StringBuilder(this.data.length);
        for (int i = fromIndex ; i < fromIndex + length; i++) {
            byte byteChar = this.data[i];
            stringBuilder.append(String.format("%02X", byteChar));
        }

        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return "command: " + String.format("%02X", this.command) + ", data: " + getDataAsHex();
    }
}
