/*
 * Memento for a single command identified by its name; its failure reports add that name only when
 * the task is not marked completed.
 */
package com.sydalia.javaperf.install;

import java.util.List;

public class CommandMemento extends AbstractMemento
{
  static final long serialVersionUID = 1L;
  private String command;

  public CommandMemento(String command)
  {
    this.command = command;
  }

  public boolean isTaskCompleted() {
    return this.taskCompleted;
  }

  public Command.CommandResult getResult() {
    return null;
  }

  public void reportFailure(List failedList) {
    if (!this.taskCompleted)
      failedList.add(this.command);
  }

  /**
   * A plain command has no sub-commands, so both kinds of report give the same result.
   */
  public void reportFailedCommandsOnly(List failedList) {
    reportFailure(failedList);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("Command Name: " + this.command);
    buf.append(this.NEWLINE);
    buf.append(super.toString());
    return buf.toString();
  }

  public String getCommand() {
    return this.command;
  }
}
