package com.sydalia.javaperf.j2c.management.plugin.command;

/**
 * All CommandChannelHandler subclasses must implement this interface, which
 *   is used by the command channel to pass commands to the underlying PlugIn.
 *
 */
public interface CommandChannelProcessor {

    /**
     * Returns true when the command was handled and a reply was written.
     */
    public boolean processCommand(CommandContext ctx);
}
