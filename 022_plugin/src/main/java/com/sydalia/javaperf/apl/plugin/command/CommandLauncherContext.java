package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.command.rules.CommandRule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;

/**
 * A command launcher context.
 */
public interface CommandLauncherContext {

    /** Returns the IndepthJ2EE home. */
    public FileHandle getIndepthJ2EEHome();

    /** Returns the I3 home. */
    public FileHandle getI3Home();

    /** Returns the specified property. */
    public String getProperty(String key);

    /** Returns the command. */
    public Command getCommand();

    /** Returns the command rule. */
    public CommandRule getCommandRule();

    /** Returns the command launcher descriptor. */
    public CommandLauncherDescriptor getCommandLauncherDescriptor();

    /** Returns the rule context. */
    public RuleContext getRuleContext();

    /** Resolves the specified executable. */
    public String resolveExecutablePath(String executable);

    /** Resolves the specified executable, also searching the specified path. */
    public String resolveExecutablePath(String executable, Path path);

    /** Launches the specified command. */
    public void launch(Command command)
        throws Exception;

}
