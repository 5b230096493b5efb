package com.sydalia.javaperf.j2c.listener;

import com.sydalia.javaperf.plugin.PlugInHandle;
import com.sydalia.javaperf.plugin.PlugInID;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ServerClassDataInterface;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class handles for j2c adapter management api processes.
 *
 */
public class J2cManagementProcessor implements NotifierCommandProcessor {
    
    public static final String MSG_REQUEST_ID = "j2c-management";
    
    private static Trace trace = Trace.getInstance(J2cManagementProcessor.class);
    
    protected Object managementPlugin;
    protected Method processCommandMethod;
    
    /**
     * Constructor, retrieves the required methods from the plugin to run.
     */
    public J2cManagementProcessor() {
        // Any failure here is only logged and leaves managementPlugin and processCommandMethod
        // null.
        try {
            PlugInHandle j2cPlugIn = PlugInManager.getInstance().getPlugInHandle(new PlugInID("com.sydalia.javaperf.j2c.management"));
            ClassLoader cl = j2cPlugIn.getPlugInClassLoader();
            // The plugin object itself is the reflective target, and its method is looked up on
            // the class from the plugin's own class loader.
            this.managementPlugin = j2cPlugIn.getPlugIn();
            Class managementPlugInClass = cl.loadClass("com.sydalia.javaperf.j2c.management.plugin.ManagementPlugIn");
            // Signature must match processCommand(String, List, OutputStream).
            this.processCommandMethod = managementPlugInClass.getMethod("processCommand", new Class[] {String.class, List.class, OutputStream.class});            
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Error while creating j2c management command processor", e);
        }
    }
    
    /**
     * Process a management command from an incomming request. The method employs reflection on the ManagementPlugIn.
     * @param command - the command to process.
     * @param args - a list of arguments for the command (String)
     * @param outputStream - the stream to send the result
     * @return true if process passed, false otherwise.
     */
    protected boolean processCommand(String command, List args, OutputStream outputStream) {
        // Any exception, including one from an uninitialized processor, is logged and reported as
        // false instead of being thrown.
        try {
            this.processCommandMethod.invoke(this.managementPlugin, new Object[] { command, args, outputStream });
            return true;
        }
        catch (Exception e) {
            trace.log(TraceLevel.ERROR, "An error occured while processing command " + command + " with args " + args, e);
            return false;
        }
    }    
    
    /* (non-Javadoc)
     * @see com.sydalia.javaperf.j2c.listener.NotifierCommandProcessor#process(java.lang.String, com.sydalia.shared.util.communication.ServerClassDataInterface, org.jdom.Document)
     */
    public void process(String requestId, ServerClassDataInterface data, Document input) throws Exception {        
        Element inputRoot = input.getRootElement();
        // Null when the request has no <command> child.
        String command = inputRoot.getChildText("command");
        
        // Each <param> child's text becomes one String argument, in document order. With no params
        // the list is empty.
        List paramElements = inputRoot.getChildren("param");
        List params = new ArrayList();
        for (int i = 0; i < paramElements.size(); i++) {
            params.add(((Element)paramElements.get(i)).getText());
        }
              
        // The plugin writes its result straight to the data's output stream, and no XML reply is
        // put here.
        this.processCommand(command, params, data.getOutputStream());        
    }
}
