package com.sydalia.javaperf.j2c.management.plugin.command;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;

/**
 * This class is used by the Command PlugIns to process commands submitted via the
 *   command channel.
 *
 * Subclasses provide a reference to the plug-in type that was responsible for
 *   instantiating this class, as well as a list of command processors that are used
 *   to provide implementations for the commands.
 *
 */
public class CommandChannelHandler implements CommandChannelProcessor {

    /**
     * One logger shared by all handlers; processors log under their own class instead.
     */
    private final static Trace trace = Trace.getInstance(CommandChannelHandler.class);

    protected CommandPlugIn plugin;
    /**
     * Order matters: processCommand stops at the first processor that accepts the command, so
     * earlier entries take precedence.
     */
    protected java.util.List processors;

    /**
     * Creates a new CommandChannelHandler for the provided command PlugIn type, with a
     *   list of command processors.
     */
    public CommandChannelHandler(CommandPlugIn plugin, java.util.List processors) {

        this.plugin = plugin;
        this.processors = processors;
    }

    /**
     * Returns the list of command processors specified when this CommandChannelHandler was
     *   created.
     */
    protected java.util.List getProcessors() {

        return this.processors;
    }

    /**
     * Returns the command PlugIn type that is responsible for this processor/handler.
     */
    protected CommandPlugIn getPlugIn() {

        return this.plugin;
    }

    /**
     * Sends a text response to the provided output stream.
     */
    private void sendStringResponse(java.io.OutputStream os, String response) {

        try {
            // The writer is closed here, which also closes the caller's stream, so nothing more
            // can be sent on it after an unknown-command reply.
            java.io.BufferedWriter bw = new java.io.BufferedWriter(
                new java.io.OutputStreamWriter(os));
            bw.write(response);
            bw.flush();
            bw.close();
        } catch (java.io.IOException e) {
            // A failed write is only printed; the caller still gets false and no exception.
            e.printStackTrace();
        }
    }

    /**
     * Creates a CommandContext based on the provided parameters.  Subclasses may override
     *   this method to create a customized CommandContext instance.  The PlugIn instance,
     *   command, argument list and output stream are all passed into the CommandContext
     *   constructor.
     */
    public CommandContext createCommandContext(String command, java.util.List args, java.io.OutputStream os) {

        return new CommandContext(getPlugIn(), command, args, os);
    }

    /**
     * Called when a command is submitted.  The subclass is provided
     *   with a CommandContext instance representing the command that was submitted.
     *
     * This method iterates over the list of command processors, invoking the <b>processCommand</b>
     *   method on each one.  If a processor successfully handles the specified command name
     *   (<i>e.g.</i>, it declares a matching method), then command processing stops and that
     *   processor will have invoked the invocation method and will have produced the result
     *   to send in the response (via the <b>sendResponse</b> or <b>sendErrorResponse</b> methods).
     *
     * If no command could be found, a default error message will be sent in the result buffer.
     *
     * @returns true if a command was found that handled the provided command; false if no such
     *   command was found.
     */
    public boolean processCommand(CommandContext ctx) {

        // An empty processor list makes every command unknown. A processor that returns false
        // after sending its own error reply does not stop the loop, so later processors are still
        // tried.
        Iterator i = getProcessors().iterator();
        boolean commandFound = false;

        while (i.hasNext()) {

            CommandProcessor cp = (CommandProcessor)i.next();

            if (cp.processCommand(ctx)) {
                trace.log(TraceLevel.DEBUG,"command processor found for " + ctx.getCommand());
                commandFound = true;
                break;
            }
        }

        // Only reached when no processor accepted the command; the fixed ERROR reply is sent and
        // the stream closed.
        if (!commandFound) {
            trace.log(TraceLevel.ERROR,"Unknown command: " + ctx.getCommand());
            sendStringResponse(ctx.getOutputStream(),"<result type=\"ERROR\" description=\"Unknown command\"/>");
            return false;
        }

        return true;
    }
}
