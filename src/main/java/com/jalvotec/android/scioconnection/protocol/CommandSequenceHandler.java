/*
 * Walks a fixed array of request commands in order in a for-each loop, keeping the cursor in the
 * outer object rather than in the iterator.
 */
package com.jalvotec.android.scioconnection.protocol;

import java.util.Iterator;

public class CommandSequenceHandler implements Iterable<Command> {

	private Command[] commands;
	private int currentCommand = 0;

	public CommandSequenceHandler(Command... commands) {
		this.commands = commands;
	}

	private Command getNextCommand() {
		return commands[currentCommand++];
	}

	private boolean hasNextCommand() {
		return currentCommand < commands.length;
	}

	public int size() {

		if (this.commands == null) {
			return 0;
		}

		return this.commands.length;
	}

	@Override
	public Iterator<Command> iterator() {
		if (this.commands == null) {
			throw new NullPointerException("commands is null");
		}

		// Rewinds the shared cursor, so starting a new iteration also restarts any iterator handed
		// out earlier; only one pass can run at a time.
		currentCommand = 0;

		return new Iterator<Command>() {

			@Override
			public boolean hasNext() {
				return CommandSequenceHandler.this.hasNextCommand();
			}

			@Override
			public Command next() {
				return CommandSequenceHandler.this.getNextCommand();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove not supported");
			}
		};
	}
}
