/*
 * Runs psje_install_fp with true as runCommand's second argument, but only when the os.name
 * bootstrap property contains "Windows". On other systems no memento is added, nothing runs, and
 * an empty Result is returned as if successful. Errors are logged at ERROR level, stored in the
 * memento and rethrown as a CommandException.
 */
package com.sydalia.javaperf.install.commands;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.install.AbstractCommand;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.Memento;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;

/**
 * Installs the Focal Point as a Windows service.
 */
public class InstallWinFPServiceCmd extends AbstractCommand {

    static final long serialVersionUID = 1L;
    private final static Trace trace = Trace.getInstance(InstallWinFPServiceCmd.class);
    
    /**
     * Default constructor.
     */
    public InstallWinFPServiceCmd()
		throws Exception {
        super();
    }


    /**
     * Recomputed at the start of each execute call.
     */
    private boolean isWindows;
    /**
     * @see com.sydalia.javaperf.install.AbstractCommand#createMemento()
     */
    protected Memento createMemento() {
        CommandMemento memento = new CommandMemento(commandName);
        memento.setDescription("Installing the Windows service for the Focal Point");

        return memento;
    }

	/**
	 * @see com.sydalia.javaperf.install.AbstractCommand#execute(com.sydalia.javaperf.install.CommandContext, com.sydalia.javaperf.install.AuditBean)
	 */
	public Command.CommandResult execute(CommandContext input, AuditBean auditBean)
			throws CommandException {
		Memento memento = createMemento();

		trace.log(TraceLevel.INFO,"method",new Object[] {"execute"});
		// indexOf is case-sensitive, so a value containing "Windows" matches but one spelled
		// "windows" does not.
		isWindows = (BootstrapProperties.getInstance().getProperty("os.name").indexOf("Windows") != -1);

		if (isWindows) {	// Only Windows platforms can do this.
			try {
				// The memento is added inside the Windows branch, so the audit bean records this
				// step only where it actually ran.
				auditBean.addMemento(memento);

				runCommand("psje_install_fp", true);

				memento.setTaskCompleted(true);
			} catch(Throwable t) {
				trace.log(TraceLevel.ERROR,"throwable",t);
				cause = t;
				memento.setCause(cause);
				memento.setTaskCompleted(false);
				throw new CommandException(t.getMessage());
			}
		}

		return new Result();
	}

    /**
     * Simple data-bean for our CommandResult
     */
    public class Result implements CommandResult, Serializable {

    	static final long serialVersionUID = 1L;

    	Result() {
    	}

    } // class Result

}
