/*
 * Base record of one install task's outcome: a description, a completion flag and an optional
 * captured failure. toString renders these as lines separated by the bootstrap line separator.
 */
package com.sydalia.javaperf.install;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.io.Serializable;

public abstract class AbstractMemento implements Memento, Serializable
{
	static final long serialVersionUID = 1L;

	protected String description;
	protected boolean taskCompleted = false;

	public String getDescription()
	{ return description; }

	public void setDescription(String description)
	{ this.description = description; }

	/**
	 * Read from the bootstrap properties each time a memento is constructed.
	 */
	protected String NEWLINE = BootstrapProperties.getInstance().getProperty("line.separator");

	public void setTaskCompleted(boolean taskCompleted)
	{ this.taskCompleted = taskCompleted; }

	protected Cause cause;

	public Cause getCause()
	{ return cause; }

	public void setCause(Throwable t)
	{  cause = new Cause(t); }

	public String toString()
	{
        StringBuffer buf = new StringBuffer();
        buf.append("Description: " + description);
        buf.append(NEWLINE);
        buf.append("Task Completed: " + taskCompleted);
        buf.append(NEWLINE);

				// The failure lines appear only after setCause has been called.
				if (cause != null) {
        	buf.append("Throwable: " + cause.getMessage());
        	buf.append(NEWLINE);
        	buf.append(cause.getStackTrace());
        	buf.append(NEWLINE);
	      }
        return buf.toString();
	}

  /**
   * Holds a throwable's message and stack trace as plain strings, so the memento can be serialized
   * without the throwable itself.
   */
  public class Cause implements Serializable {
    static final long serialVersionUID = 1L;
    private String message;
    private String stackTrace;
    public Cause(Throwable cause) {
      this.message = cause.getMessage();
	  	StringBufferWriter sbf = new StringBufferWriter();
	  	// The PrintWriter writes the full trace into the buffer, and its text becomes the stored
	  	// stack trace.
	  	cause.printStackTrace(new PrintWriter(sbf));
	  	stackTrace = sbf.toString();
    }

    public String getMessage() {
      return message;
    }
    public String getStackTrace() {
      return stackTrace;
    }
  }
}
