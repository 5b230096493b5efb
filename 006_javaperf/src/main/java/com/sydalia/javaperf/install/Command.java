/*
 * Contract for an install step that runs against a shared context and records its outcome in an
 * AuditBean.
 */
package com.sydalia.javaperf.install;

public abstract interface Command
{
  public abstract CommandResult execute(CommandContext paramCommandContext, AuditBean auditBean)
    throws CommandException;

  public static abstract interface CommandResult
  {
  }
}
