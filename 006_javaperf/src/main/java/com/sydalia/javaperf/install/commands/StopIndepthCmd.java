/*
 * Shuts down all I4J2EE processes by running the stopIndepth script through the inherited
 * runCommand. A memento describing that script is registered in the caller's audit first, then
 * marked completed, or failed with its cause before a CommandException is thrown.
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
public class StopIndepthCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    static final long serialVersionUID = 1L;

    public StopIndepthCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        final CommandMemento cm = new CommandMemento(this.commandName);
        cm.setDescription("execute the stopIndepth script to shut down all I4J2EE Processes");
        return cm;
    }

    /**
     * Attempts to stop the I4J2EE processes.
     */
    public Command.CommandResult execute(final CommandContext input, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();

        try {
            // Registering first keeps an audit entry for the attempt even when stopIndepth throws.
            audit.addMemento(m);
            // Runs with the flag set to true, matching StopCollectorCmd and differing from the
            // false used by the start commands.
            runCommand("stopIndepth", true);
            m.setTaskCompleted(true);
        } catch (Throwable t) {
            // Every Throwable is caught here, Errors included; only its message, possibly null,
            // reaches the CommandException, while the full throwable stays on the memento.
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
