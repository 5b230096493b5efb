/*
 * Collects the mementos of executed commands in execution order, alongside the list of command
 * names expected to run. Names and mementos are paired by index, so a completion check or failure
 * report can also account for commands that left no memento.
 */
package com.sydalia.javaperf.install;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuditBean
  implements Serializable
{
  private List commandNameList = new ArrayList();
  private List mementos;
  static final long serialVersionUID = 1L;
  private String NEWLINE = BootstrapProperties.getInstance().getProperty("line.separator");

  public AuditBean()
  {
    this.mementos = new ArrayList(10);
  }

  public void addMemento(Memento memento) {
    this.mementos.add(memento);
  }public List getMementos() {
    return this.mementos;
  }

  /**
   * Returns true only when there is at least one memento and every memento reports completion; an
   * empty list counts as not complete.
   */
  public boolean isTaskComplete() {
    boolean taskComplete = true;
    int size;
    if ((this.mementos != null) && (this.mementos.size() != 0)) {
      size = this.mementos.size();
      for (int i = 0; i < size; i++) {
        Memento memento = (Memento)this.mementos.get(i);
        if (!memento.isTaskCompleted())
        {
          taskComplete = false;
          break;
        }
      }
    } else
    {
      taskComplete = false;
    }
    return taskComplete;
  }

  /**
   * Pairs name i with memento i. For names [a, b, c] with two mementos, the mementos for a and b
   * report themselves and "c" is added by name; mementos beyond the name count are ignored.
   */
  public void reportFailure(List failedList) {
    int commandSize = this.commandNameList.size();
    int mementoSize = this.mementos.size();

    for (int i = 0; i < commandSize; i++) {
      String cmdName = (String)this.commandNameList.get(i);

      if (i < mementoSize) {
        Memento memento = (Memento)this.mementos.get(i);
        memento.reportFailure(failedList);
      } else {
        failedList.add(cmdName);
      }
    }
  }

  /**
   * Unlike reportFailure, names without a matching memento are not reported.
   */
  public void reportFailedCommandsOnly(List failedList) {
    int mementoSize = this.mementos.size();

    for (int i = 0; i < mementoSize; i++) {
      Memento memento = (Memento)this.mementos.get(i);
      memento.reportFailedCommandsOnly(failedList);
    }
  }

  /**
   * Replaces the current names with a copy of the given list; null just clears them.
   */
  public void setCommandNames(List commandNameList) {
    this.commandNameList.clear();
    if (commandNameList != null)
      this.commandNameList.addAll(commandNameList);
  }

  public List getCommandNameList()
  {
    // A copy, so callers cannot change the stored names.
    return new ArrayList(this.commandNameList);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(this.NEWLINE);

    buf.append("[Audtior]");
    buf.append(this.NEWLINE);
    if ((this.commandNameList != null) && (this.commandNameList.size() > 0)) {
      for (int i = 0; i < this.commandNameList.size(); i++) {
        buf.append("CommandName: " + (String)this.commandNameList.get(i));
        buf.append(this.NEWLINE);
      }
    }
    if ((this.mementos != null) && (this.mementos.size() > 0)) {
      buf.append(this.NEWLINE);
      buf.append("[Mementos]");
      buf.append(this.NEWLINE);
      for (int i = 0; i < this.mementos.size(); i++) {
        Memento mem = (Memento)this.mementos.get(i);
        buf.append(mem.toString());
        buf.append(this.NEWLINE);
      }
    }
    return buf.toString();
  }
}
