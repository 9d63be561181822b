/*
 * Reassembles responses from incoming packets of at most 20 bytes and hands each finished message
 * to a ResponseCommandHandler. add drives a three-state machine: the first packet yields command
 * ID and total length, later packets must carry consecutive packet numbers and append payload
 * until the length is used up, and reaching the end builds a ResponseCommand for the handler. A
 * Handler-based timer runs alongside; initTimeoutTimer arms it, and a finished message or a write
 * report cancels it, so a timeout fires only if the exchange stalls. A response handler must be
 * set before the first packet arrives.
 */
package com.jalvotec.android.scioconnection.protocol;

import android.os.Handler;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.utils.Utils;

import java.util.ArrayList;

/**
 * first packet: | pkt num | const | command | len(2bytes) | PAYLOAD |
 * next packets: | pkt num | PAYLOAD |
 */

public class ResponseCommandParser {

    private static final Logger log = Logger.getLogger(ResponseCommandParser.class);
    private ResponseCommandHandler handler;
    /**
     * Created with the no-argument constructor, so it binds to the looper of the constructing
     * thread and timeout callbacks run there.
     */
    private Handler timeoutHandler = new Handler();

    private enum State {
        WAIT_FOR_FIRST,
        WAIT_FOR_NEXT,
        EOD,  // EOD = end of data
    }


    private ArrayList<Byte> data = new ArrayList<Byte>();
    private State state = State.WAIT_FOR_FIRST;
    private byte command;
    private int overallLength;
    private int restLength;
    /**
     * Expected number of the next packet; every message starts at 1.
     */
    private byte nextPacketNumber = 1;

    /**
     * Leaves command untouched; the next first packet overwrites it.
     */
    private void reset()
    {
        log.d("reset data - will wait for first packet");
        nextPacketNumber = 1;
        data = new ArrayList<Byte>();
        overallLength = 0;
        restLength = 0;
        state = State.WAIT_FOR_FIRST;
    }

    public void setResponseCommandHandler(ResponseCommandHandler handler) {
        this.handler = handler;
    }

    public void initTimeoutTimer(long timeout)
    {
        log.d("init timeout timer");
        // Clearing first keeps at most one timeout pending per parser.
        clearTimeoutTimer();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(handler.isStillWaiting())
                {
                    handler.reportTimeout();
                }
            }
        }, timeout);
    }
    public void clearTimeoutTimer()
    {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    public void add(byte[] bytes)
    {
        // A finished message is kept until the next packet arrives, so getResponseCommand still
        // sees it; that packet then starts a fresh message.
        if (this.state == State.EOD) {
            reset();
        }

        log.d("bytes: " + Utils.asHexString(bytes));

        if (bytes.length > 20) {
            throw new ParseResponseCommandException("packet too long, length: " + bytes.length);
        }

        // A thrown exception leaves the state as it was, so after a wrong packet number the parser
        // still waits for the same number.
        switch (state) {
            case WAIT_FOR_FIRST:
                parseFirst(bytes);
                break;

            case WAIT_FOR_NEXT:
                parseNext(bytes);
                break;

            case EOD:
                throw new ParseResponseCommandException("not waiting for another packet");

            default:
                break;
        }
    }

    private void parseFirst(byte[] bytes)
    {
        // Reports the start before validating, so a rejected first packet still reports one.
        this.handler.onCommandStarted(this.handler.getCompletedCommands().size());
        log.d("parse first");

        if (bytes[0] != nextPacketNumber) {
            log.d("expected first package - received packet number: " + bytes[0]);
            throw new ParseResponseCommandException("expect first package, received: " + bytes[0]);
        }

        if (bytes[1] != CommandIDs.PROTOCOL_MESSAGE_CONST) {
            log.d("missing protocol message const");
            throw new ParseResponseCommandException("wrong protocol message const");
        }

        this.command = bytes[2];

        log.d("received command: " + this.command);

        // get length

        this.overallLength = (bytes[3] & 0xFF) | ((bytes[4] & 0xFF) << 8);

        log.d("overall length: " + overallLength);

        this.restLength = this.overallLength;

        // Payload 8 gives rest 13, copying bytes 5 to 12 and finishing; payload 40 gives rest 20,
        // copying 15 bytes and leaving 25 for packet 2.
        int rest = Math.min(20, this.overallLength + 5);  // 20 bytes, or the message is shorter

        // 5 bytes are for the header: pkt num : const : COMMAND ID : len(2)
        for (int i = 5; i < rest; i++) {
            data.add(bytes[i]);
            this.restLength--;
        }

        log.d("still waiting for bytes: " + restLength);

        if (this.restLength <= 0) {
            this.state = State.EOD;
            haveFullCommand();
        } else {
            this.state = State.WAIT_FOR_NEXT;
            nextPacketNumber++;
        }
    }

    private void parseNext(byte[] bytes)
    {
        log.d("parse next");

        if (bytes[0] != nextPacketNumber) {
            log.d("waiting for packet number: " + nextPacketNumber + ", got packet number: " + bytes[0]);
            throw new ParseResponseCommandException("waiting for packet number: " + nextPacketNumber + ", got packet: " + bytes[0]);
        }

        // just 1 byte (seq number) in the header
        int rest = Math.min(20, this.restLength + 1);

        // Continuing the 40-byte case: packet 2 copies 19 bytes leaving 6, then packet 3 gets rest
        // 7 and copies bytes 1 to 6, ending the message.
        for (int i=1; i < rest; i++) {
            data.add(bytes[i]);
            this.restLength--;
        }

        log.d("still waiting for bytes: " + restLength);

        if (this.restLength <= 0) {
            this.state = State.EOD;
            haveFullCommand();
        } else {
            nextPacketNumber++;
        }
    }

    private void haveFullCommand() {
        // Cancels every pending callback on this Handler before delivery, so a late timeout cannot
        // follow a complete response.
        this.timeoutHandler.removeCallbacksAndMessages(null);
        log.d("have full command");
        if (this.handler != null) {
            this.handler.addCommand(getResponseCommand());
        } else {
            log.w("have full command - handler is null");
        }

    }

    /**
     * Copies the collected payload into a new array; called before EOD it returns a partial
     * message.
     */
    public ResponseCommand getResponseCommand() {
        ResponseCommand rc = new ResponseCommand();
        rc.setCommand(this.command);
        byte[] cmdData = new byte[data.size()];
        for (int i = 0 ; i < data.size() ; i++) {
            cmdData[i] = data.get(i);
        }
        rc.setData(cmdData);
        return rc;
    }

    public boolean isDone() {
        return this.state == State.EOD;
    }

    /**
     * Stops the timer on any write result, success or not, before telling the handler.
     */
    public void reportCharacteristicWrite(boolean success)
    {
        clearTimeoutTimer();
        this.handler.onMessageWriteComplete(success);
    }
}
