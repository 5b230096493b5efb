/*
 * Starts the I4J2EE processes by running the startIndepth command through the inherited
 * runCommand. A memento is registered in the caller's audit before the run and then marked
 * completed, or failed with its cause, in which case a CommandException is thrown.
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

@SuppressWarnings("nls")
public class StartIndepthCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    static final long serialVersionUID = 1L;

    public StartIndepthCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        final CommandMemento cm = new CommandMemento(this.commandName);
        cm.setDescription("Attempting to start I4J2EE Processes");
        return cm;
    }

    /**
     * Performs the execution and returns a result object.
     */
    public Command.CommandResult execute(final CommandContext input, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();

        try {
            // Done before runCommand so the attempt is audited whether or not startIndepth
            // succeeds.
            audit.addMemento(m);
            runCommand("startIndepth", false);
            m.setTaskCompleted(true);
        } catch (Throwable t) {
            // Catches all Throwables, Errors too; only the message, which may be null, travels on
            // in the CommandException, while the throwable itself stays in cause and on the
            // memento.
            cause = t;
            m.setCause(cause);
            m.setTaskCompleted(false);
            throw new CommandException(t.getMessage());
        }

        // Result holds no data; returning it only signals that the start command finished without
        // throwing.
        final Result r = new Result();
        return r;
    }

    /**
     * This command produces no results.
     */
    public class Result implements Command.CommandResult, Serializable {
        /**
         * Prevents backward compatibility problems during serialization.
         */
        static final long serialVersionUID = 1L;

        Result() {}
    }
}
