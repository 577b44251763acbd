/*
 * Maps action names to factories so a caller can get a fresh Command for a named remote action.
 * The single shared instance is built eagerly and registers seven factories in its constructor.
 * getCommand lowercases the requested name, looks it up and asks the factory for a new command
 * object.
 */
package de.lanritro.integration.adapter.sftp.commands;

import de.lanritro.Copyright;

import java.util.Hashtable;
import java.util.Map;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class CommandRepository {

	/**
	 * Keys are stored in lower case, which getCommand relies on; Hashtable also rejects null keys
	 * and values.
	 */
	private final Map<String, CommandFactory> factories = new Hashtable<String, CommandFactory>();

	/**
	 * Created when the class is initialised, so every getInstance call sees the same filled map.
	 */
	private static CommandRepository instance = new CommandRepository();

	private CommandRepository() {
		factories.put("delete", new DeleteCommandFactory());
		factories.put("rmdir", new DirectoryDeleteCommandFactory());
		factories.put("mkdir", new DirectoryMakeCommandFactory());
		factories.put("list", new ListCommandFactory());
		factories.put("receive", new ReceiveCommandFactory());
		factories.put("send", new SendCommandFactory());
		factories.put("rename", new RenameCommandFactory());
	}

	public static CommandRepository getInstance() {
		return instance;
	}

	/**
	 * An action with no registered factory gives null; a null action fails on toLowerCase.
	 */
	public Command getCommand(String action) {
		// Lowercasing makes lookups case-insensitive: SEND and Send both reach the send factory.
		CommandFactory factory = factories.get(action.toLowerCase());
		// Each call yields a new command, so the status held by one command is not shared with
		// another lookup.
		return factory == null ? null : factory.createCommand();
	}

	/**
	 * The inner factories are non-static, and each one only constructs its command; one factory is
	 * registered per action name.
	 */
	@Copyright("Copyright by Example Vendor. All rights reserved.")
	protected class DeleteCommandFactory implements CommandFactory {

		public Command createCommand() {
			return new DeleteCommand();
		}
	}

	@Copyright("Copyright by Example Vendor. All rights reserved.")
	protected class DirectoryDeleteCommandFactory implements CommandFactory {

		public Command createCommand() {
			return new DirectoryDeleteCommand();
		}
	}

	@Copyright("Copyright by Example Vendor. All rights reserved.")
	protected class DirectoryMakeCommandFactory implements CommandFactory {

		public Command createCommand() {
			return new DirectoryMakeCommand();
		}
	}

	@Copyright("Copyright by Example Vendor. All rights reserved.")
	protected class ListCommandFactory implements CommandFactory {

		public Command createCommand() {
			return new ListCommand();
		}
	}

	@Copyright("Copyright by Example Vendor. All rights reserved.")
	protected class ReceiveCommandFactory implements CommandFactory {

		public Command createCommand() {
			return new ReceiveCommand();
		}
	}

	@Copyright("Copyright by Example Vendor. All rights reserved.")
	protected class RenameCommandFactory implements CommandFactory {

		public Command createCommand() {
			return new RenameCommand();
		}
	}

	@Copyright("Copyright by Example Vendor. All rights reserved.")
	protected class SendCommandFactory implements CommandFactory {

		public Command createCommand() {
			return new SendCommand();
		}
	}
}
