/*
 * Removes the focal point by passing psje_remove_fp to the inherited runCommand and records the
 * outcome in the caller's audit. The memento is built and registered before the command runs, then
 * flagged completed or failed; failures surface as a CommandException.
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
public class RemoveFPCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    private static final long serialVersionUID = 1L;

    public RemoveFPCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        final CommandMemento cm = new CommandMemento(this.commandName);
        cm.setDescription("Attempting to install focal point services");
        return cm;
    }

    /**
     * Attempts to remove the focal point.
     */
    public Command.CommandResult execute(final CommandContext input, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();

        try {
            // Adding the memento first means a failed run still leaves a record, which the catch
            // block fills in with the cause.
            audit.addMemento(m);
            runCommand("psje_remove_fp", false);
            m.setTaskCompleted(true);
        } catch (Throwable t) {
            // Every Throwable is caught; the full throwable goes to cause and the memento, but
            // only its message, possibly null, reaches the CommandException, so the stack trace is
            // found on the memento rather than on the exception.
            cause = t;
            m.setCause(cause);
            m.setTaskCompleted(false);
            throw new CommandException(t.getMessage());
        }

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
