/*
 * Starts the Collector by running the startCollector command through the inherited runCommand,
 * with a memento registered in the caller's audit beforehand and marked completed or failed
 * afterwards. Failures are rethrown as a CommandException.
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
public class StartCollectorCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    static final long serialVersionUID = 1L;

    public StartCollectorCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        final CommandMemento cm = new CommandMemento(this.commandName);
        cm.setDescription("Attempting to start the Collector");
        return cm;
    }

    /**
     * Attempts to start the Collector.
     */
    public Command.CommandResult execute(final CommandContext input, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();

        try {
            // Registering first keeps a record of the attempt even when startCollector throws.
            audit.addMemento(m);
            // The second argument is false here, while StopCollectorCmd passes true; what the flag
            // changes is decided inside runCommand.
            runCommand("startCollector", false);
            m.setTaskCompleted(true);
        } catch (Throwable t) {
            // Any Throwable ends here; cause and the memento hold the full throwable, the
            // CommandException only its possibly null message.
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
