/*
 * Process-wide registry that maps lower-case command names to factories. getCommand builds a fresh
 * command on every call, so each execution gets its own status.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class CommandRepository {
  private final Map<String, Supplier<Command>> factories = new HashMap<>();
  private static CommandRepository instance = new CommandRepository();

  private CommandRepository() {
    factories.put("delete", DeleteCommand::new);
    factories.put("deldir", DirectoryDeleteCommand::new);
    factories.put("mkdir", DirectoryMakeCommand::new);
    factories.put("list", ListCommand::new);
    factories.put("receive", ReceiveCommand::new);
    factories.put("send", SendCommand::new);
    factories.put("append", () -> new AppendCommandWrapper());
    factories.put("rename", RenameCommand::new);
  }

  public static CommandRepository getInstance() {
    return instance;
  }

  public Command getCommand(String name) {
    // The name is lower-cased, so "DELETE" finds the delete factory; an unknown name returns null.
    Supplier<Command> commandFactory = factories.get(name.toLowerCase());
    return commandFactory == null ? null : commandFactory.get();
  }

  @Copyright("Copyright by Example Corp. All rights reserved.")
  private class AppendCommandWrapper extends SendCommand {
    @Override
    public X4Document execute(Map<String, Object> parameters) {
      // putIfAbsent keeps an append value the caller already set, and it writes into the caller's
      // map, which therefore must be mutable.
      parameters.putIfAbsent("append", "true");
      return super.execute(parameters);
    }
  }
}
