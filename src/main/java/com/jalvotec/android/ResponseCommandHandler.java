/*
 * Collects the response commands for one sent command until the expected count arrives, then hands
 * them to the subclass through onCommandsReceived. setCommandCount must be called before the first
 * addCommand. Either a full set or handleTimeout ends the wait; after that, further commands are
 * dropped and further timeouts do nothing until reset. Both endings go through finish, which stops
 * waiting and runs the completion hook, if one is set, before the subclass callback.
 */
package com.jalvotec.android;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;

import java.util.LinkedList;

public abstract class ResponseCommandHandler {
    private static final Logger logger = Logger.forClass(ResponseCommandHandler.class);
    private LinkedList<ResponseCommand> commands;
    private boolean waiting = true;
    private byte commandId = -1;
    private byte[] data;
    private Runnable onComplete;
    private byte state = 0;
    private byte dataLength = 0;
    private int maxRetries = 2;
    private int commandCount = -1;
    private boolean enabled = true;

    public ResponseCommandHandler() {
        commands = new LinkedList<ResponseCommand>();
    }

    public LinkedList<ResponseCommand> getCommands() {
        return commands;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void reset() {
        commands.clear();
        waiting = true;
        state = 0;
        dataLength = 0;
        data = null;
    }

    public byte getState() {
        return state;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public void setData(byte[] data) {
        this.data = data;
        // The length is narrowed to a byte, so lengths above 127 wrap: 200 gives -56 and 300 gives
        // 44.
        dataLength = (byte) data.length;
    }

    public byte[] getData() {
        return data;
    }

    public void setCommandCount(int commandCount) {
        this.commandCount = commandCount;
    }

    public final void addCommand(ResponseCommand command) {
        if(!waiting) {
            logger.error("not waiting for more commands anymore - incoming command ignored");
            return;
        }

        // -1 is the unset marker taken from the field's initial value. reset does not clear the
        // count, so it carries over to the next round.
        if (commandCount == -1) {
            logger.error("number of commands not set");
            throw new RuntimeException("number of commands not set!");
        }

        commands.add(command);
        logger.debug("add command number: " + commands.size());

        // With a count of 3, the first two calls report progress 1 and 2 through
        // onCommandCompleted, and the third delivers all three commands.
        if (commands.size() == commandCount) {
            logger.debug("have entire set of commands");
            // Waiting ends before the callback, so a command arriving from inside
            // onCommandsReceived is ignored.
            finish();
            onCommandsReceived(true ,commands);
        } else {
            logger.debug("waiting for another command, total commands should be: " + commandCount);
            onCommandCompleted(commands.size());            
        }
    }

    public void onCommandCompleted(int commandIndex) {
        logger.debug("command " + commandIndex + "/" + commandCount + " completed.");
    }

    protected void onCommandStarted(int commandIndex) {
        logger.debug("command " + commandIndex + "/" + commandCount + " started.");
    }

    public abstract void onCommandsReceived(boolean success, LinkedList<ResponseCommand> commands);
    public void onFinished(boolean timeout) {}

    public boolean isWaiting() {
        return waiting;
    }

    public final void handleTimeout() {
        if(!waiting) {
            return;
        }
        logger.error("response command handler timeout. command:" + commandId);
        finish();
        onTimeout();
    }

    public void onTimeout() {
        logger.warn("on timeout - default");
        // Subclasses see this null list on timeout unless they override this method.
        onCommandsReceived(false, null);
    }

    private void finish() {
        waiting = false;
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
