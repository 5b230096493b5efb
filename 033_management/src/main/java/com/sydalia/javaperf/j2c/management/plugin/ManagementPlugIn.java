package com.sydalia.javaperf.j2c.management.plugin;

import com.sydalia.javaperf.j2c.management.plugin.command.CommandChannelHandler;
import com.sydalia.javaperf.j2c.management.plugin.command.CommandContext;
import com.sydalia.javaperf.j2c.management.plugin.command.CommandPlugIn;
import com.sydalia.javaperf.plugin.PlugInContext;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Command plug-in serving the j2c-management command channel.
 * The command processors are loaded from the class names listed
 * in the "processors" setting of the plug-in context.
 */
public class ManagementPlugIn extends CommandPlugIn {

    protected static final String CHANNEL_NAME = "j2c-management";
    
    private PlugInContext plugInContext;

    /**
     * Initializes the plug-in.
     * 
     * @param plugInContext The context in which the plug-in is executing.
     */
    protected void initialize(PlugInContext plugInContext) {

        super.initialize();
        
        this.plugInContext = plugInContext;
    
    }
    
    /**
     * Retrieves the specific name of the command channel
     * used for the plug-in.
     * 
     * @return The name of the command channel.
     */
    protected String getChannelName() {
        return CHANNEL_NAME;
    }
    
    /**
     * Retrieves a list of processors.
     * 
     * @return A list of CommandProcessor objects.
     */
    protected List getCommandProcessor() {

        // The setting is read on every call, so a changed "processors" list takes effect on the
        // next call; a missing setting makes the tokenizer constructor fail.
        String processorString = plugInContext.getString("processors");
        StringTokenizer tok = new StringTokenizer(processorString, ",");
        List list = new ArrayList();
        
        while (tok.hasMoreElements()) {
            // Entries are comma separated and trimmed, so "a.B, c.D" yields two class names; empty
            // entries between commas are skipped by the tokenizer.
            String className = tok.nextToken().trim();
            try {
                // Classes are loaded through the plug-in's own class loader and need a public
                // no-argument constructor.
                Class c = this.getClass().getClassLoader().loadClass(className);
                list.add(c.newInstance());
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded or created is reported and skipped, so the
                // returned list may be shorter than the setting, or empty.
                System.err.println("Unable to load class: " + className);
            } catch (IllegalAccessException e) {
                System.err.println("Illegal access instantiating class: " + className);
            } catch (InstantiationException e) {
                System.err.println("Unable to instantiate class: " + className);
            }
        }
        
        return list;
        
    }
    
    public boolean processCommand(String command, List args, OutputStream outputStream) {

        // A new handler is created for each command, so no state is kept between commands.
        CommandChannelHandler handler = createCommandChannelHandler();
        CommandContext commandContext = handler.createCommandContext(command, args, outputStream);
        return handler.processCommand(commandContext);

    }
    
}
