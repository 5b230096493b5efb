package com.sydalia.javaperf.apl.plugin.command;

/**
 * A direct launcher of commands.
 */
public abstract class CommandLauncher {

    /** Constructor. */
    protected CommandLauncher() {
    }

    /** Launches the command specified by the specified context. */
    abstract public void launch(
        CommandLauncherContext commandLauncherContext)
        throws Exception;

}
