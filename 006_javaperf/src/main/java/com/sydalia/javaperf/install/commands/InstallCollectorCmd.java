/*
 * Runs the psje_install_col command through the inherited runCommand, passing false as its second
 * argument. The memento is added to the audit bean before the run and marked complete only when
 * runCommand returns without throwing. A Throwable is stored as the cause, the memento is marked
 * incomplete, and a CommandException carrying only the message is thrown.
 */
package com.sydalia.javaperf.install.commands;

import com.sydalia.javaperf.install.AbstractCommand;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.Memento;

import java.io.Serializable;

/**
 * Install the Collector
 *
 */
public class InstallCollectorCmd extends AbstractCommand {

    /**
	 * @throws Exception
	 */
	public InstallCollectorCmd()
		throws Exception {
		super();
	}

	private static final long serialVersionUID = 1L;

	/**
     * @see com.sydalia.javaperf.install.AbstractCommand#createMemento()
     */
    protected Memento createMemento() {
        // The description is fixed and does not depend on the input.
        CommandMemento memento = new CommandMemento(commandName);
        memento.setDescription("Attempting to install focal point services");
        return memento;
    }

	/**
	 * @see com.sydalia.javaperf.install.AbstractCommand#execute(com.sydalia.javaperf.install.CommandContext, com.sydalia.javaperf.install.AuditBean)
	 */
	public Command.CommandResult execute(CommandContext input, AuditBean auditBean)
			throws CommandException {
		Memento memento = createMemento();

		try {
			auditBean.addMemento(memento);

			runCommand("psje_install_col", false);
			
			memento.setTaskCompleted(true);
		} catch(Throwable t) {
			cause = t;
			memento.setCause(cause);
			memento.setTaskCompleted(false);
			throw new CommandException(t.getMessage());
		}

		// The Result carries no data; success is signalled by returning at all.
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
