package com.sydalia.javaperf.runtime;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A command that a {@link RuntimeAgent} executes: in this JVM, or in the JVM of a remote agent,
 * whose handler loads the command's class with the class loader of the named plug-in.
 */
public abstract class RuntimeAgentCommand implements Serializable
{
  /**
   * Fixed, so a command written by one JVM reads back in the other while this class's fields stay
   * the same.
   */
  private static final long serialVersionUID = 1L;

  protected RuntimeAgentCommand(String plugInName)
  {
    this.plugInName = plugInName;
  }

  /**
   * The name of the plug-in whose class loader loads the command in the remote JVM.
   */
  public String getPlugInName()
  {
    return plugInName;
  }

  /**
   * Executes the command in this JVM.
   */
  public abstract void execute() throws Exception;

  /**
   * The client's side of a remote execution, after the command has been sent.
   */
  public abstract void execute(ObjectInputStream in, ObjectOutputStream out) throws Exception;

  /**
   * The remote JVM's side of a remote execution.
   */
  public abstract void processRequest(ObjectInputStream in, ObjectOutputStream out) throws Exception;

  /**
   * Serialized with the command, so the remote handler knows which plug-in's class loader to use.
   */
  private final String plugInName;
}
