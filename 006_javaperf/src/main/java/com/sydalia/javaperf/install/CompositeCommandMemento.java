/*
 * Composite memento whose completion, failure reports and memento list all come from its own
 * nested AuditBean, which collects the sub-commands' mementos.
 */
package com.sydalia.javaperf.install;

import java.util.List;

public class CompositeCommandMemento extends AbstractMemento
{
  private String compositeCommandName;
  private AuditBean commandAuditor = new AuditBean();
  static final long serialVersionUID = 1L;

  public CompositeCommandMemento(String commandName)
  {
    this.compositeCommandName = commandName;
  }

  public AuditBean getCommandAuditor() {
    return this.commandAuditor;
  }

  /**
   * The inherited taskCompleted flag is ignored here; completion is derived from the nested
   * mementos.
   */
  public boolean isTaskCompleted() {
    if (this.commandAuditor != null) {
      return this.commandAuditor.isTaskComplete();
    }
    return false;
  }

  public void reportFailure(List failedList) {
    if (this.commandAuditor != null)
      this.commandAuditor.reportFailure(failedList);
  }

  public void reportFailedCommandsOnly(List failedList)
  {
    if (this.commandAuditor != null)
      this.commandAuditor.reportFailedCommandsOnly(failedList);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(super.toString());
    if (this.commandAuditor != null) {
      buf.append(this.commandAuditor.toString());
    }
    return buf.toString();
  }

  public List getCommandNames() {
    // Returns a copy of the names held by the nested auditor.
    return this.commandAuditor.getCommandNameList();
  }

  public void setCommandNames(List list) {
    this.commandAuditor.setCommandNames(list);
  }

  public List getMementos() {
    List mementos = null;
    if (this.commandAuditor != null) {
      // This is the nested auditor's own list, not a copy.
      mementos = this.commandAuditor.getMementos();
    }
    return mementos;
  }
}
