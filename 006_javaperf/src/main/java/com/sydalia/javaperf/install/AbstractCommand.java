/*
 * Base class for install commands. The constructor reads indepth.j2ee.home, derives its bin
 * directory and records whether the OS is Windows. runCommand then uses those fields to build a
 * shell command line, locate the script in bin and start it with bin as the working directory,
 * either waiting for it or detaching. Each command also carries its input parameters and a command
 * name. The name defaults to the concrete class name, and CompositeCommand's binding overwrites
 * it.
 */
package com.sydalia.javaperf.install;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.runtime.CommandHandle;
import com.sydalia.javaperf.util.runtime.LogCommandContext;
import com.sydalia.javaperf.util.runtime.OsOperations;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCommand implements Command, Serializable
{
	static final long serialVersionUID = 1L;

	public AbstractCommand() throws Exception{

	    String j2eeHome = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");

	    // Without this property there is no base directory to resolve scripts from, so
	    // construction fails outright.
	    if (j2eeHome == null)
	    {
	   	  throw new Exception("The indepth.j2ee.home System Property is invalid, check the I3_HOME/products/j2ee/install/psje_uninstall script for errors setting this property");
	    }

		    this.j2eeHome = new File(j2eeHome);
		    this.binDir = new File(this.j2eeHome, "bin");
		    String osname = BootstrapProperties.getInstance().getProperty("os.name");
		    // On Windows, extensions stays null, so runCommand takes the findCommand overload
		    // without suffixes; elsewhere the suffixes "" and ".sh" are passed.
		    if (osname.indexOf("Win") != -1)
					this.windowsOS = true;
		    else {
	    		this.windowsOS = false;
		      this.extensions = new String[] { "", ".sh" };
		    }

		// The default name is the concrete subclass, e.g.
		// com.sydalia.javaperf.install.CompositeCommand.
		commandName = getClass().getName();
	}

    protected void runCommand(String command, boolean waitForExit)
        throws IOException
    {
    	List sCmd = new ArrayList();

		// For example, a Windows call without waiting builds cmd /C start <script>, while a
		// non-Windows call always builds /bin/sh -x <script>, whatever waitForExit is.
		if (windowsOS)
		{
	    	sCmd.add("cmd");
	    	sCmd.add("/C");
	    	if (!waitForExit)
	      		sCmd.add("start");
		}
		else
		{
	    	sCmd.add("/bin/sh");
	    	sCmd.add("-x");
		}
		OsOperations osOps = OsOperations.getInstance();
        if (extensions != null && extensions.length > 0) {
	 		sCmd.add(osOps.findCommand(binDir, command, extensions).getAbsolutePath());
        } else {
	   		sCmd.add(osOps.findCommand(binDir, command).getAbsolutePath());
        }

		com.sydalia.javaperf.util.runtime.Command cmd = new com.sydalia.javaperf.util.runtime.Command((String[])sCmd.toArray(new String[sCmd.size()]));
		cmd.setWorkingDir(binDir);

		CommandHandle handle = cmd.start(new LogCommandContext("J2EE Uninstaller", null));

	    // waitForExit blocks until the process ends; otherwise the handle is detached and the call
	    // returns at once.
	    if (waitForExit)
	    {
	       handle.waitForExit();
	    }
	    else
	    {
	       handle.detach();
	    }
	  }
  	public boolean isWindowsOS() {
   		return this.windowsOS;
	}

		protected abstract Memento createMemento();
	  public abstract Command.CommandResult execute(CommandContext paramCommandContext, AuditBean auditBean)
          throws CommandException;

  	public void setInput(I3InputParams input) {
    	this.input = input;
  	}

  	public I3InputParams getInput() {
    	return this.input;
	}

    protected String commandName;

    public String getCommandName() {
		return commandName;
    }

    public void setCommandName(String commandName) {
		this.commandName = commandName;
    }

	protected Throwable cause;

	private String[] extensions;
    private File binDir;
	private File j2eeHome;
	private boolean windowsOS;

	protected I3InputParams input;
}
