package com.sydalia.javaperf.metrics.plugin.connector;

import bsh.BshMethod;
import bsh.Interpreter;
import bsh.TargetError;

import com.sydalia.javaperf.lib.io.InputStreamUtilities;
import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceContext;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * The BSHConnector is an AbstractConnector that allows methods in
 * a BeanShell script to be called when Connector life-cycle events occur.
 * The following methods may be declared in script:
 *
 * <pre>
 * /** 
 *  * Called after BSHConnector is initialized.
 *  *
 *  * @param connector the BSHConnector instance.
 *  * @param connectorContext the ConnectorContext instance.
 *  * @throws CollectorException if error occurs during initialization.
 *  *&#47;
 * initialize(connector, ConnectorContext)
 *
 * /** 
 *  * Called during fetch processing.
 *  *
 *  * @param connector the BSHConnector instance.
 *  * @param connectorContext the ConnectorContext instance.
 *  * @param parameters the Parameters of the ConnectorContext.
 *  * @param measurements the List of updated measurements.
 *  * @param database the Database.
 *  * @throws CollectorException if error occurs during fetch processing.
 *  *&#47;
 * fetch(connector, ConnectorContext, parameters, measurements, database)
 * 
 * /** 
 *  * Called before BSHConnector is destroyed.
 *  *
 *  * @param connector the BSHConnector instance.
 *  * @param connectorContext the ConnectorContext instance.
 *  * @throws CollectorException if error occurs during destroy processing.
 *  *&#47;
 * void destroy(connector, ConnectorContext)
 *
 * /** 
 *  * Called to evaluate a string.
 *  *
 *  * @param evalString the string to evaluate.
 *  * @param listener the QueryMBeanServerListener.
 *  *&#47;
 * evaluate(evalString, listener)
 * </pre>
 */
public class BSHConnector 
extends AbstractConnector
implements TraceContext {
    /**
     * Static and private, so this class logs under BSHConnector rather than through the
     * per-instance field of the superclass.
     */
    private final static Trace trace =
        Trace.getInstance(BSHConnector.class);
    private Interpreter interpreter;
    private BshMethod fetch;
    private BshMethod destroy;
    private BshMethod evaluate;
    
    /**
     * Initializes the BSHConnector.
     * @param connectorContext the ConnectorContext.
     * @throws CollectorException if unexpected error occurs during initialization.
     */
    protected void initialize(ConnectorContext connectorContext)
    throws CollectorException {
        // initialize interpreter and import commonly used classes
        try {
            interpreter = new Interpreter();
            // Both the class manager and the interpreter get the connector class loader, so
            // classes named in the script resolve against the connector rather than this class's
            // loader.
            interpreter.getClassManager().setClassLoader(
                connectorContext.getClassLoader());
            interpreter.setClassLoader(connectorContext.getClassLoader());
            interpreter.set("trace", trace);
            // The script sees no "session" variable when no session was set before initialize.
            if (metricsSession!=null)
            	interpreter.set("session", metricsSession);
            interpreter.getNameSpace().importClass(TraceLevel.class.getName());
        } catch (Throwable cause) {
            throw new CollectorException("initialize", cause);
        }

        // get script location and parse/eval
        String scriptLocation = connectorContext.
            getConnectorDescriptor().getProperties().getString("scriptLocation");
        // scriptLocation takes precedence; the inline "script" property is read only when no
        // location is configured, and an error is thrown only when neither is set.
        if (scriptLocation != null) {
            trace.log(
                TraceLevel.DIAGNOSTIC, this, "script", new Object [] {"location", scriptLocation});
            URL url = null;
            try {
                // A value that is not a valid URL is treated as a file path, so both "file:/x.bsh"
                // and "x.bsh" are accepted.
                url = new URL(scriptLocation);
            } catch (MalformedURLException ignored) {
                try {
                    url = new File(scriptLocation).toURL();
                } catch (MalformedURLException cause) {
                    throw new CollectorException("initialize.script.not.found", cause);
                }
            }

            // eval the script but change context class loader first
            Thread currentThread = Thread.currentThread();
            ClassLoader contextClassLoader = currentThread.getContextClassLoader();
            InputStream is = null;
            try {
                // The context class loader is switched only for the evaluation and restored in
                // finally, so the calling thread is left as it was even if the script fails.
                currentThread.setContextClassLoader(connectorContext.getClassLoader());
                is = url.openStream();
                interpreter.eval(new InputStreamReader(is));
            } catch (Throwable unexpected) {
                throw new CollectorException("initialize", unexpected);
            } finally {
                // make sure to restore the context class loader
                currentThread.setContextClassLoader(contextClassLoader);

                // close the input stream.
                InputStreamUtilities.close(is);
            }

            // find and run the initialize method, if present, (same context class loader)
            BshMethod initialize = findBshMethod("initialize");
            // Lookups run after evaluation because methods exist in the namespace only once the
            // script has defined them; a missing method is logged as a warning and stays null.
            fetch = findBshMethod("fetch");
            destroy = findBshMethod("destroy");
            evaluate = findBshMethod("evaluate");
            // initialize is optional; without it the connector is ready once the script has been
            // evaluated.
            if (initialize != null) {
                try {
                    currentThread.setContextClassLoader(connectorContext.getClassLoader());
                    initialize.invoke(
                        new Object [] {this, connectorContext}, interpreter);
                } catch (TargetError targetError) {
                    // A CollectorException thrown inside the script is rethrown as is, so its own
                    // message reaches the caller; other script errors are wrapped.
                    Throwable cause = targetError.getTarget();
                    if (cause instanceof CollectorException) {
                        throw (CollectorException)cause;
                    } else {
                        throw new CollectorException("unexpected", cause);
                    }
                } catch (Throwable unexpected) {
                    throw new CollectorException("unexpected", unexpected);
                } finally {
                    // make sure to restore the context class loader
                    currentThread.setContextClassLoader(contextClassLoader);
                }
            }
            // Returns here so a configured scriptLocation keeps the inline script from also being
            // evaluated.
            return;
        }

        String script = connectorContext.getConnectorDescriptor().
            getProperties().getString("script"); 
        if (script != null) {
            trace.log(
                TraceLevel.DIAGNOSTIC, this, "script",
                    new Object [] {
                        "location",
                        connectorContext.getConnectorDescriptor().getConnectorHome()});
            Thread currentThread = Thread.currentThread();
            ClassLoader contextClassLoader = currentThread.getContextClassLoader();
            try {
                currentThread.setContextClassLoader(connectorContext.getClassLoader());
                // Evaluated with the same class loader switch as a script loaded from a URL.
                interpreter.eval(script);
            } catch (Throwable unexpected) {
                trace.log(TraceLevel.ERROR, "unexpected Exception", unexpected);
                throw new CollectorException("initialize", unexpected);
            } finally {
                // make sure to restore the context class loader
                currentThread.setContextClassLoader(contextClassLoader);
            }

            // find and run the initialize method, if present, (same context class loader)
            BshMethod initialize = findBshMethod("initialize");
            fetch = findBshMethod("fetch");
            destroy = findBshMethod("destroy");
            evaluate = findBshMethod("evaluate");
            if (initialize != null) {
                try {
                    currentThread.setContextClassLoader(connectorContext.getClassLoader());
                    initialize.invoke(
                        new Object [] {this, connectorContext}, interpreter);
                } catch (TargetError targetError) {
                    Throwable cause = targetError.getTarget();
                    if (cause instanceof CollectorException) {
                        throw (CollectorException)cause;
                    } else {
                        throw new CollectorException("unexpected", cause);
                    }
                } catch (Throwable unexpected) {
                    throw new CollectorException("unexpected", unexpected);
                } finally {
                    // make sure to restore the context class loader
                    currentThread.setContextClassLoader(contextClassLoader);
                }
            }
            return;
        }

        // Reached only when neither scriptLocation nor script is configured.
        throw new CollectorException("initialize.script.not.found");
    }
    /**
     * Finds a method in the global interpreter.
     * @param name the method name.
     * @return the BshMethod if found, otherwise null.
     * @throws CollectorException Bean shell errors.
     */
     private BshMethod findBshMethod(String name)
     throws CollectorException {
         BshMethod method = null;
         try {
             // match by name only, taking the first method found
             BshMethod methods [] = interpreter.getNameSpace().getMethods();
             int length = methods == null ? 0 : methods.length;
             // Matches by name only and stops at the first match, so if the script defines several
             // overloads the one returned depends on namespace order.
             for (int imethod = 0; method == null && imethod < length; imethod++) {
                 BshMethod aBshMethod = methods [imethod];
                 if (aBshMethod != null && aBshMethod.getName().equals(name)) {
                     method = aBshMethod;
                 }
             }
             // getConnectorDescriptor needs the context to be set, which holds while initialize
             // runs.
             if (method == null)
                 trace.log(TraceLevel.WARNING, this, "method.not.found",
                     new Object [] {getConnectorDescriptor().getConnectorName(), name});
         } catch (Throwable unexpected) {
             trace.log(TraceLevel.ERROR, "unexpected Exception", unexpected);
             throw new CollectorException("initialize", unexpected);
         }
         return method;
     }
 
    /**
     * Fetches connector data and updated measurement tables.
     * @param updatedMeasurements the List of updated measurements.
     * @param database the Database.
     * @throws CollectorException if error occurs during fetch.
     */
    public void fetch(List updatedMeasurements, Database database)
    throws CollectorException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object [] {"fetch(measurments, database)"});
        // With no fetch method in the script, a fetch silently does nothing.
        if (fetch != null) {
            // run the method
            Thread currentThread = Thread.currentThread();
            ClassLoader contextClassLoader = currentThread.getContextClassLoader();
            try {
                currentThread.setContextClassLoader(getConnectorContext().getClassLoader());
                // Arguments are passed in the order the script's fetch method expects: connector,
                // context, parameters, measurements, database.
                interpreter.getNameSpace().invokeMethod(
                    "fetch",
                    new Object [] {
                        this,
                        getConnectorContext(),
                        getConnectorContext().getParameters(),
                        updatedMeasurements,
                        database},
                    interpreter);
            } catch (Throwable unexpected) {
                // Every failure, including CollectorException subclasses such as the unavailable
                // exceptions, is wrapped here, so callers receive only the generic "fetch" error.
                throw new CollectorException("fetch", unexpected);
            } finally {
                // make sure to restore the context class loader
                currentThread.setContextClassLoader(contextClassLoader);
            }
        }
    }

    /**
     * Destroys the BSHConnector.
     * @param connectorContext the ConnectorContext.
     * @throws CollectorException if unexpected error occurs during destroy processing.
     */
    protected void destroy(ConnectorContext connectorContext)
    throws CollectorException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object [] {"destroy(connectorContext)"});
        if (destroy != null) {
            Thread currentThread = Thread.currentThread();
            ClassLoader contextClassLoader = currentThread.getContextClassLoader();
            try {
                // Uses the context passed in, because the superclass clears its own field only
                // after this method returns.
                currentThread.setContextClassLoader(connectorContext.getClassLoader());
                interpreter.getNameSpace().invokeMethod(
                    "destroy",
                    new Object [] {this, connectorContext},
                    interpreter);
            } catch (Throwable unexpected) {
                trace.log(TraceLevel.ERROR, "unexpected Exception", unexpected);
                // Destroy failures are reported with the "fetch" key.
                throw new CollectorException("fetch", unexpected);
            } finally {
                // make sure to restore the context class loader
                currentThread.setContextClassLoader(contextClassLoader);
            }
        }
    }

    /**
     * Returns the context data associate with the TraceContext. In this case, the
     * Connector name.
     * @return the context data, which may be null.
     * @throws Exception if data cannot be retrieved.
     */
    public Object getTraceContextData()
    throws Exception {
        return getConnectorContext().getConnectorDescriptor().getConnectorName();
    }
    /**
     * Evaluates the given string by calling the script's evaluate method.
     * Errors are logged, not thrown.
     * @param evalString the string to evaluate.
     * @param listener the listener receiving the result.
     */
    @Override
	public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
 
         Thread currentThread = Thread.currentThread();
         ClassLoader contextClassLoader = currentThread.getContextClassLoader();
        
         try {
        	 // Never throws; a missing evaluate method, a missing interpreter or a script error is
        	 // logged and the listener is left uncalled.
        	 if (evaluate != null) {
                 // The interpreter is null when initialize has not run, or threw before creating
                 // it.
                 if (interpreter != null) {
                     currentThread.setContextClassLoader(getConnectorContext().getClassLoader());
                     evaluate.invoke(new Object [] {evalString, listener}, interpreter);
                 } else
                     trace.log(TraceLevel.ERROR, "interpreter", new Object [] {interpreter});
             } else 
            	 trace.log(TraceLevel.ERROR, "bsh.method.evaluate", new Object [] {evaluate});
         }
             

         catch (Throwable unexpected) {
             trace.log(TraceLevel.ERROR, "evaluate.unexpected" , unexpected);
         } finally {
             // make sure to restore the context class loader
             currentThread.setContextClassLoader(contextClassLoader);
         }
         
	}

	
	
	
	}
