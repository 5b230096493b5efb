/*
 * Runs its added commands in insertion order against a child context. Each result is stored under
 * the command's name so later commands can read earlier results. Each command audits into the
 * nested auditor of this composite's memento. The first failure stops the run and is rethrown as a
 * CommandException. On success, the local context values are returned in a Result.
 */
package com.sydalia.javaperf.install;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompositeCommand extends AbstractCommand
{
  private ArrayList commands = new ArrayList(2);
  private ArrayList commandNames = new ArrayList(2);

  private static final long serialVersionUID = 1L;

  public CompositeCommand()
    throws Exception
  {
  }

  protected Memento createMemento()
  {
    CompositeCommandMemento memento = new CompositeCommandMemento(getClass().getName());
    memento.setDescription("executing commands");
    return memento;
  }

  public Command.CommandResult execute(CommandContext context, AuditBean auditor)
    throws CommandException
  {
    CompositeCommandMemento memento = (CompositeCommandMemento)createMemento();
    DefaultCommandContext commandContext = null;
    try
    {
      // The memento is registered before any sub-command runs, so a failure part-way still leaves
      // a record in the caller's auditor.
      auditor.addMemento(memento);

      // Giving the nested auditor every name lets its failure report list commands that never
      // added a memento.
      memento.setCommandNames(this.commandNames);

      // Writes go to this child context, while reads fall back to the caller's context.
      commandContext = new DefaultCommandContext(context);

      for (Iterator icommand = this.commands.iterator(); icommand.hasNext(); ) {
        CommandBinding command = (CommandBinding)icommand.next();

        Command.CommandResult commandResult = command.execute(commandContext, memento.getCommandAuditor());

        String id = command.getResultID();
        // A command that returns null, or has no name, leaves no entry in the context.
        if ((commandResult != null) && (id != null)) {
          commandContext.setValue(id, commandResult);
        }
      }
      memento.setTaskCompleted(true);
    } catch (CommandException ce) {
      memento.setTaskCompleted(false);
      throw ce;
    } catch (Throwable t) {
      this.cause = t;
      memento.setCause(this.cause);
      memento.setTaskCompleted(false);
      // The wrapping exception carries only the message; the throwable itself is kept in the
      // memento's cause.
      throw new CommandException(this.cause.getMessage());
    }
    CompositeCommand.Result compositeResult = new Result(commandContext.getValues());

    // The memento computes completion from its nested auditor, so this is true only if every
    // sub-command added a completed memento. With none added, it is false.
    compositeResult.setTaskCompleted(memento.isTaskCompleted());
    return compositeResult;
  }

  public void addCommand(String name, Command command)
  {
    // Bindings and names are appended in parallel, so index i in both lists refers to the same
    // command.
    this.commands.add(new CommandBinding(name, command));

    this.commandNames.add(name);
  }

  public class Result
    implements Command.CommandResult, Serializable
  {
    private final Map values;
    static final long serialVersionUID = 1L;
    private boolean taskCompleted = false;

    Result(Map values)
    {
      // The values are copied at construction, and getValues returns another copy, so the result
      // is unaffected by later changes on either side.
      this.values = new HashMap(values);
    }

    public boolean isTaskCompleted() {
      return this.taskCompleted;
    }

    public void setTaskCompleted(boolean taskCompleted) {
      this.taskCompleted = taskCompleted;
    }

    public Map getValues()
    {
      return new HashMap(this.values);
    }

    public String toString() {
      return "COMPOSITE-COMMAND(" + this.values + ")";
    }
  }

  private static class CommandBinding
    implements Command, Serializable
  {
    private String name;
    private Command command;
    static final long serialVersionUID = 1L;

    CommandBinding(String name, Command command)
    {
      this.name = name;
      this.command = command;

      ((AbstractCommand)this.command).setCommandName(name);
    }

    public String getResultID()
    {
      return this.name;
    }

    public Command.CommandResult execute(CommandContext context, AuditBean auditor)
      throws CommandException
    {
      return this.command.execute(context, auditor);
    }
  }
}
