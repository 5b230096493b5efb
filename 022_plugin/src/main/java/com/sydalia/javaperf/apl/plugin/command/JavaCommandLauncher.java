/*
 * Launches Java commands. launch picks the mode from the "apl.mode" plugin property, defaulting to
 * "apl", and passes it with the context and the command's argument list to the inherited launch.
 * createJava builds the Java object for a command: it copies the command under a parent rule
 * context, swaps the executable for a surrogate program found next to the original java
 * executable, and replaces the arguments.
 */
package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.APLException;
import com.sydalia.javaperf.apl.plugin.APLPlugIn;
import com.sydalia.javaperf.apl.plugin.java.Java;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;

import java.util.List;

/**
 * A direct launcher of Java commands.
 */
public class JavaCommandLauncher
    extends APLCommandLauncher {

    /** Constructor. */
    public JavaCommandLauncher() {
    }

    /** Launches the specified command. */
    public void launch(
        CommandLauncherContext commandLauncherContext)
        throws Exception {
        Trace trace =
            Trace.getInstance(getClass());
        Command command =
            commandLauncherContext.getCommand();
        ArgumentList argumentList =
            command.getArgumentList();
        Environment environment =
            command.getEnvironment();
        String mode =
            ((APLPlugIn) APLPlugIn.getInstance()).getProperty("apl.mode");
        if (mode == null) {
            mode = "apl";
        }
        launch(
            mode,
            commandLauncherContext,
            argumentList);
    }

    /** Creates and returns a Java command. */
    protected Java createJava(
        CommandLauncherContext commandLauncherContext,
        Command command,
        List arguments,
        RuleContext parentRuleContext)
        throws APLException {
        Command javaCommand =
            new Command(command, parentRuleContext);
        FileHandle java =
            new FileHandle(command.getExecutable());
        // The surrogate name comes from "apl.surrogate.java", with a built-in default when the
        // property is unset.
        String surrogate =
            ((APLPlugIn) APLPlugIn.getInstance()).getProperty("apl.surrogate.java");
        if (surrogate == null) {
            surrogate = "vrtsjava";
        }
        // The original executable's directory is passed as the extra search path; for
        // /opt/jdk/bin/java that is /opt/jdk/bin.
        Path path = new Path();
        path.add(java.getParentFileHandle());
        javaCommand.setExecutablePath(
            commandLauncherContext.resolveExecutablePath(
                surrogate,
                path));
        // Replaces the copied arguments in place through setArgumentList.
        javaCommand.setArgumentList(new ArgumentList(arguments));
        return new Java(javaCommand, parentRuleContext);
    }

}
