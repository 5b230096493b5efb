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
 * The memento is built before the OS check, but on non-Windows hosts it is never added to the
 * audit, so that run leaves no audit entry at all.
 */
@SuppressWarnings({"nls", "boxing"})
public class InstallWinJECOLServiceCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    static final long serialVersionUID = 1L;

    /**
     * Using the Trace API, we first need to get our Trace object based on the
     * current class
     */
    private static final Trace trace = Trace.getInstance(InstallWinJECOLServiceCmd.class);

    // Set on every execute call from the os.name property; it is a substring match, so any name
    // containing "Windows" counts.
    private boolean isWindows;

    public InstallWinJECOLServiceCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        final CommandMemento cm = new CommandMemento(this.commandName);
        cm.setDescription("Installing the Windows Service for the Collector");
        return cm;
    }

    /**
     * Attempts to install the Collector windows service.
     */
    public Command.CommandResult execute(final CommandContext input, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();
        trace.log(TraceLevel.INFO, "method", new Object[] { "execute" });
        // If its not Windows... get out of here
        isWindows = BootstrapProperties.getInstance().getProperty("os.name").indexOf("Windows") != -1;
        // Skipping here returns an empty Result without touching the audit, unlike the remove
        // commands, which still record a completed memento off Windows.
        if (!isWindows)
            return new Result();
        try {
            audit.addMemento(m);
            // The memento is already in the audit before the script runs, so a failure is recorded
            // against it rather than lost.
            runCommand("psje_install_col", true);
            m.setTaskCompleted(true);
        } catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "throwable", t);
            // Any Throwable, including errors, is kept in cause and on the memento; only its
            // message goes into the CommandException.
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
