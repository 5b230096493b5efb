/*
 * Answers a status request with the status element produced by a JVM status manager that lives in
 * the "com.sydalia.javaperf.j2c" plugin's class loader. The constructor resolves the manager's
 * singleton and its no-argument getAllJVMStatuses method through reflection. If that fails, it
 * logs the error and leaves a field null. process checks both fields, invokes the method, and
 * wraps its result in a response document for the reply.
 */
package com.sydalia.javaperf.j2c.listener;

import com.sydalia.javaperf.plugin.PlugInHandle;
import com.sydalia.javaperf.plugin.PlugInID;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ServerClassDataInterface;

import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The class handles status command requests.
 *
 */
public class StatusCommandProcessor implements NotifierCommandProcessor {
    
    private static Trace trace = Trace.getInstance(StatusCommandProcessor.class);
    
    public static final String MSG_GET_STATUSES = "get-statuses";
    
    /**
     * Null in either field marks a failed constructor; the lookup is not retried later.
     */
    private Object instance = null;
    private Method getAllJVMStatuses = null;
    
    /**
     * Constructor, retrieves the required methods from the plugin to run.
     */
    public StatusCommandProcessor() {
        try {
            PlugInHandle j2cPlugIn = PlugInManager.getInstance().getPlugInHandle(new PlugInID("com.sydalia.javaperf.j2c"));
            ClassLoader cl = j2cPlugIn.getPlugInClassLoader();            
            Class jvmStatusManager = cl.loadClass("com.sydalia.javaperf.j2c.plugin.status.JvmStatusManager");
            // A null parameter-type array selects the no-argument static getInstance, invoked with
            // a null target.
            Method newInstance = jvmStatusManager.getMethod("getInstance", null);
            this.instance = newInstance.invoke(null, null);
            // Without an argument array, the varargs getMethod looks for a method that takes no
            // parameters.
            this.getAllJVMStatuses = jvmStatusManager.getMethod("getAllJVMStatuses");
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Error while creating status command processor", e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.javaperf.j2c.listener.NotifierCommandProcessor#process(java.lang.String, com.sydalia.shared.util.communication.ServerClassDataInterface, org.jdom.Document)
     */
    public void process(String requestId, ServerClassDataInterface data, Document input) throws Exception {
        // instance may be set while the method lookup failed, so both are checked.
        if (this.instance == null || this.getAllJVMStatuses == null) {
            throw new Exception("Status command processor not initialized");
        }
        // The result is cast to Element. If it is null, getResponse returns a response root with
        // no children.
        Element statuses = (Element)this.getAllJVMStatuses.invoke(instance);
        data.putXml(CollectorNotifier.getResponse(statuses));
    }

}
