package com.sydalia.javaperf.j2c.management.plugin.command;

import com.sydalia.javaperf.j2c.rmi.J2CRMIPlugIn;
import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

/**
 * The <b>CommandProcessor</b> abstract class is used to listen for, and process,
 *   a command sent to the plug-in for processing.
 *
 * All commands are executed by default by converting the command name to a 
 *   method name by prefixing "run" to the command name.
 *
 * All command implementation methods must take a single <tt>CommandContext</tt>
 *   instance.  
 *
 * As a result, an equivalent command/action pairing can be created generically
 *   by subclassing <b>CommandProcessor</b> and declaring the <b>runXxx</b> method 
 *   that corresponds to the command <i>Xxx</i>.  When implementing the
 *   method, you can get a reference to the <b>CommandContext</b> for the 
 *   current command instance.
 *
 */
public abstract class CommandProcessor implements CommandChannelProcessor {

    public boolean processCommand(CommandContext ctx) {

        try {
            // Example: command "Status" maps to method runStatus(CommandContext). The name is case
            // sensitive and used as sent.
            String name = "run" + ctx.getCommand();
            // getDeclaredMethod finds only methods declared on the concrete class, including
            // private ones but not inherited ones; a runXxx in a superclass is not found, and the
            // command falls through to the next processor.
            Method commandMethod = getClass().getDeclaredMethod(
                name,new Class[] {com.sydalia.javaperf.j2c.management.plugin.command.CommandContext.class});
            commandMethod.invoke(this,new Object[] {ctx});
            return true;
        } catch (java.lang.NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            sendErrorResponse(ctx,
                "Invocation failed for command '" + ctx.getCommand() + "': " + e,null);
            Trace.getInstance(getClass()).log(TraceLevel.ERROR,"Command invocation failed: " + e);
            return false;
        }
    }


    protected String buildResponseString(String desc, String xml) {
        
        try {
            XMLResultWrapper wrapper = J2CRMIPlugIn.getInstance().createXMLResultWrapper(xml);
            return wrapper.wrap("SUCCESS",desc);
        } catch (Throwable e) {
            return "<result type=\"ERROR\" description=\"" + e.toString() + "\"/>";
        }
    }

    protected String buildErrorString(String desc, String xml) {
        
        try {
            XMLResultWrapper wrapper = J2CRMIPlugIn.getInstance().createXMLResultWrapper(xml);
            return wrapper.wrap("ERROR",desc);
        } catch (Throwable e) {
            return "<result type=\"ERROR\" description=\"" + e.toString() + "\"/>";
        }
    }

    /**
     * Sends a success response to the command specified in the provided command
     *   context.
     */
    protected void sendResponse(CommandContext ctx, String desc, String response) {

        sendStringResponse(ctx,buildResponseString(desc,response));
    }

    /**
     * Sends an error response to the command specified in the provided command
     *   context.
     */
    protected void sendErrorResponse(CommandContext ctx, String desc, String response) {

        sendStringResponse(ctx,buildErrorString(desc,response));
    }

    private void sendStringResponse(CommandContext ctx, String response) {

        Trace.getInstance(getClass()).log(TraceLevel.DEBUG,response);

        try {
            // The writer is flushed but not closed, so the stream stays open for more writes. The
            // platform default charset is used.
            OutputStreamWriter osw = new OutputStreamWriter(ctx.getOutputStream());
            osw.write(response);
            osw.flush();
        } catch (IOException e) {
            Trace.getInstance(getClass()).log(TraceLevel.ERROR,e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unlike sendStringResponse, this closes the caller's stream after writing. A null array
     * throws NullPointerException.
     */
    protected void sendByteArrayResponse(CommandContext ctx, byte[] bytes) {

        try {
            DataOutputStream dos = new DataOutputStream(ctx.getOutputStream());
            dos.write(bytes,0,bytes.length);
            dos.flush();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
