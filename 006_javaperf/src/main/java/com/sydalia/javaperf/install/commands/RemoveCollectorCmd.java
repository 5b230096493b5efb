/*
 * Removes the Collector by passing psje_remove_col to the inherited runCommand and records the
 * outcome in the caller's audit. A memento is registered first, then marked completed or failed,
 * and any failure is rethrown as a CommandException.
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
public class RemoveCollectorCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    private static final long serialVersionUID = 1L;

    public RemoveCollectorCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        final CommandMemento cm = new CommandMemento(this.commandName);
        cm.setDescription("Attempting to install focal point services");
        return cm;
    }

    /**
     * Attempts to remove the Collector.
     */
    public Command.CommandResult execute(final CommandContext input, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();

        try {
            // Registered before runCommand so the audit keeps an entry for this step even when the
            // command throws; the catch block then completes that same memento.
            audit.addMemento(m);
            runCommand("psje_remove_col", false);
            m.setTaskCompleted(true);
        } catch (Throwable t) {
            // Catches every Throwable, Errors included; the throwable itself stays in cause and on
            // the memento, while the CommandException gets only its message, which may be null.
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
