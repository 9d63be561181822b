/*
 * Collects the complete responses to one request and tells a subclass when the expected number has
 * arrived or when waiting ends by timeout. The parser feeds each reassembled response into
 * addCommand, which appends it and reports progress until the count given to setNumberOfCommands
 * is reached; the timeout path enters through reportTimeout. Both paths go through reportDone,
 * which clears stillWaiting and runs the done listener before the subclass callback. After either
 * path, further responses are ignored and a later timeout is dropped.
 */
package com.jalvotec.android.scioconnection.protocol;

import com.jalvotec.android.common.utils.Logger;

import java.util.LinkedList;

public abstract class ResponseCommandHandler {

    private static final Logger log = Logger.getLogger(ResponseCommandHandler.class);

    // command data
    private int numberOfCommands = -1;
    private LinkedList<ResponseCommand> completedCommands = new LinkedList<ResponseCommand>();
    private Runnable onDoneListener;
    /**
     * Flips to false only in reportDone; reset sets it back for reuse.
     */
    private boolean stillWaiting = true;

    private byte requestedCommandId = -1;
    private byte[] requestedCommandData;

    private byte msgSequence = 0;
    private byte msgLength = 0;
    private int writeType = 2;
    private boolean isAllowTimeout = true;


    public LinkedList<ResponseCommand> getCompletedCommands() {
        return completedCommands;
    }

    public boolean isAllowTimeout() {
        return isAllowTimeout;
    }

    public void setIsAllowTimeout(boolean isAllowTimeout) {
        this.isAllowTimeout = isAllowTimeout;
    }

    public int getWriteType() {
        return writeType;
    }

    public void setWriteType(int writeType) {
        this.writeType = writeType;
    }

    /**
     * Leaves the expected count, requested command ID, done listener and timeout settings in
     * place, so only per-request data is cleared. The completed list is cleared in place, so a
     * subclass that kept the list from onCommandComplete sees it emptied.
     */
    protected void reset()
    {
        completedCommands.clear();
        stillWaiting = true;
        msgSequence = 0;
        msgLength = 0;
        requestedCommandData = null;
    }

    public void setMsgSequence(byte msgSequence) {
        this.msgSequence =msgSequence;
    }

    public byte getMsgSequence() {
        return msgSequence;
    }

    public void setRequestedCommandId(byte requestedCommandId) {
        this.requestedCommandId = requestedCommandId;
    }

    public byte getRequestedCommandId() {
        return requestedCommandId;
    }

    public void setRequestedCommandData(byte[] requestedCommandData) {
        this.requestedCommandData = requestedCommandData;
        // Keeps the payload length as a byte next to the data; a null argument throws here.
        msgLength = (byte)requestedCommandData.length;

    }

    public byte[] getRequestedCommandData() {
        return requestedCommandData;
    }

    /**
     * Must be called before the first addCommand, since the default of -1 makes addCommand throw.
     */
    public void setNumberOfCommands(int numberOfCommands) {
        this.numberOfCommands = numberOfCommands;
    }

    public ResponseCommandHandler() {
    }

    public void setOnDoneListener(Runnable runnable) {
        onDoneListener = runnable;
    }

    public final void addCommand(ResponseCommand rc) {

        if (!stillWaiting) {
            log.e("not waiting for more commands anymore - incoming command ignored");
            return;
        }

        if (numberOfCommands == -1) {
            log.e("number of commands not set");
            throw new RuntimeException("number of commands not set!");
        }

        this.completedCommands.add(rc);

        log.d("add command number: " + this.completedCommands.size());

        // With numberOfCommands 3, the first two responses call onCommandCompleted(1) and (2); the
        // third runs the done listener and then onCommandComplete(true, list).
        if (this.completedCommands.size() == this.numberOfCommands) {
            log.d("have entire set of commands");
            reportDone();
            onCommandComplete(true, this.completedCommands);
        } else {
            log.d("waiting for another command, total commands should be: " + this.numberOfCommands);
            onCommandCompleted(this.completedCommands.size());
        }
    }

    protected void onCommandCompleted(int commandNumber) {
        log.d("command " + commandNumber + "/" + this.numberOfCommands + " completed.");
    }

    /**
     * The parser passes the number of responses already completed, so the first start is reported
     * as 0 while the first completion is reported as 1.
     */
    protected void onCommandStarted(int commandNumber) {
        log.d("command " + commandNumber + "/" + this.numberOfCommands + " started.");
    }

    public abstract void onCommandComplete(boolean isComplete, LinkedList<ResponseCommand> responseCommands);

    public void onMessageWriteComplete(boolean isSuccess) {
    }


    public boolean isStillWaiting() {
        return this.stillWaiting;
    }

    public final void reportTimeout() {
        if (!stillWaiting) {
            return;
        }
        log.e("response command handler timeout. command:" +requestedCommandId);
        reportDone();
        onTimeout();
    }

    // timeout callback can be overriden by a subclass
    public void onTimeout() {
        // The default ends with a null list, so onCommandComplete implementations must accept null
        // when isComplete is false.
        log.w("on timeout - default");
        onCommandComplete(false, null);
    }

    // error callback can be overriden by a subclass
    public void onError() {
        log.w("on ERROR - default");
        onCommandComplete(false, null);
    }

    private void reportDone() {
        this.stillWaiting = false;
        if (this.onDoneListener != null) {
            this.onDoneListener.run();
        }
    }
}
