/*
 * Relays a dynamic-types update request to a manager object that lives in the
 * "com.sydalia.javaperf.j2c" plugin's class loader and is reached only through reflection. The
 * constructor resolves the manager's singleton and its asyncRefreshTypes(boolean) method once. If
 * any step fails, it logs the error and leaves a field null. process checks both fields on each
 * request, invokes the method with true, and then replies with the shared success document.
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

/**
 * The class handles dynamic types update requests.
 *
 */
public class DynamicTypesCommandProcessor implements NotifierCommandProcessor {
    
    private static Trace trace = Trace.getInstance(StatusCommandProcessor.class);
    
    public static final String MSG_DYNAMIC_TYPES_UPDATE = "dynamic-types-update";
    
    /**
     * Null in either field marks a failed constructor; process relies on this instead of retrying
     * the lookup.
     */
    private Object instance = null;
    private Method asyncRefreshTypes = null;
    
    /**
     * Constructor, retrieves the required methods from the plugin to run.
     */
    public DynamicTypesCommandProcessor() {
        try {
            PlugInHandle j2cPlugIn = PlugInManager.getInstance().getPlugInHandle(new PlugInID("com.sydalia.javaperf.j2c"));
            ClassLoader cl = j2cPlugIn.getPlugInClassLoader();            
            Class dynamicTypesManager = cl.loadClass("com.sydalia.javaperf.j2c.plugin.types.DynamicTypesManager");
            // A null parameter-type array selects the no-argument getInstance, and the null target
            // on invoke makes it a static call.
            Method newInstance = dynamicTypesManager.getMethod("getInstance", null);
            this.instance = newInstance.invoke(null, null);
            this.asyncRefreshTypes = dynamicTypesManager.getMethod("asyncRefreshTypes", new Class[] {boolean.class});
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Error while creating dynamic types command processor", e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.javaperf.j2c.listener.NotifierCommandProcessor#process(java.lang.String, com.sydalia.shared.util.communication.ServerClassDataInterface, org.jdom.Document)
     */
    public void process(final String requestId, final ServerClassDataInterface data, final Document input) throws Exception {
        // Both fields are checked because the constructor can set instance and then fail on the
        // second getMethod, leaving asyncRefreshTypes null.
        if (this.instance == null || this.asyncRefreshTypes == null) {
            throw new Exception("Dynamic types command processor not initialized");
        }
        // The argument is boxed into an Object array as Method.invoke requires; anything the
        // invoked method throws propagates, so no success reply is sent then.
        this.asyncRefreshTypes.invoke(this.instance, new Object[] {new Boolean(true)});
        data.putXml(CollectorNotifier.getSuccessResponse());
    }
}
