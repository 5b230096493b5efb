package com.sydalia.javaperf.j2c.management.plugin.command;

/**
 * CommandContexts aggregate all information related to the current command
 *   invocation; this includes the current command name, arguments, and response
 *   output stream.  The current PlugIn is also returned in the context.
 *
 */
public class CommandContext {

    protected String command;
    protected java.util.List arguments;
    protected CommandPlugIn plugin;
    /**
     * The stream is held as given; the handler and processors write replies to it, and some of
     * them close it.
     */
    protected java.io.OutputStream outputStream;

    /**
     * Creates a new CommandContext for the provided plug-in, command name, arguments, and
     *   output stream.
     */
    public CommandContext(CommandPlugIn plugin, String command, java.util.List arguments, java.io.OutputStream outputStream) {

        // No argument is checked, so getters may return null if the caller passed null.
        this.plugin = plugin;
        this.command = command;
        this.arguments = arguments;
        this.outputStream = outputStream;
    }

    /**
     * Returns the command for this context instance.
     */
    public String getCommand() {

        return this.command;
    }

    /**
     * Returns a list of argument values for this context instance.
     */
    public java.util.List getArguments() {

        // The same list passed in is returned, so changes by a processor are seen by later ones.
        return this.arguments;
    }

    /**
     * Returns the current plug-in for this context instance.
     */
    public CommandPlugIn getPlugin() {

        return this.plugin;
    }

    /**
     * This returns the output stream to use when sending the response.
     */
    public java.io.OutputStream getOutputStream() {

        return this.outputStream;
    }
}
