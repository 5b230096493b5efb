/*
 * Removes the Collector Windows service by running psje_remove_col, but only when the os.name
 * bootstrap property contains Windows. The memento goes into the audit right after that check and
 * before the branch, so a non-Windows run is recorded as completed without work, while on Windows
 * it ends completed after the run or failed with its cause just before a CommandException is
 * thrown.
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

@SuppressWarnings("nls")
public class RemoveWinJECOLServiceCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    static final long serialVersionUID = 1L;

    /**
     * Trace object, registered under the DeleteJ2EEDirCmd class
     */
    private static final Trace trace = Trace.getInstance(DeleteJ2EEDirCmd.class);

    /**
     * Overwritten by each execute call from the current os.name value; it is read only within that
     * same call.
     */
    private boolean isWindows;

    public RemoveWinJECOLServiceCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        final CommandMemento cm = new CommandMemento(this.commandName);
        cm.setDescription("Removing the Windows Service for the Collector");
        return cm;
    }

    /**
     * Attempts to remove the Collector windows service.
     */
    public Command.CommandResult execute(final CommandContext input, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();
        trace.log(TraceLevel.INFO, "method", new Object[] { "execute" });
        // If its not Windows there is nothing to remove
        isWindows = BootstrapProperties.getInstance().getProperty("os.name").indexOf("Windows") != -1;
        audit.addMemento(m);
        // The test is case-sensitive: Windows Server gives index 0 and runs the removal, while Mac
        // OS X gives -1 and goes to the else branch.
        if (isWindows) {
            try {
                runCommand("psje_remove_col", true);
                m.setTaskCompleted(true);
            } catch (Throwable t) {
                // Logged at ERROR before the throwable is kept in cause and on the memento; the
                // CommandException keeps only the message.
                trace.log(TraceLevel.ERROR, "throwable", t);
                cause = t;
                m.setCause(cause);
                m.setTaskCompleted(false);
                throw new CommandException(t.getMessage());
            }
        } else {
            // Treated as success because outside Windows there is no Collector service to remove.
            m.setTaskCompleted(true);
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
