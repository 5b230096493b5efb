/*
 * Connects to a WebLogic server through JNDI, keeps the resulting MBean home, naming context and a
 * loaded class in static fields, and answers MBean queries from them. getMBeanHome must succeed
 * first, because getTXManager, getMBeans, getAllMBeans, getBeansByType and isWebLogicObjectName
 * all read that static state. Every caller in the JVM shares these fields, and each getMBeanHome
 * call replaces them. getMBeans and getAllMBeans keep an MBean only when its ObjectName has no
 * ServerRuntime key, or when that key matches the requested runtime name.
 */
package com.sydalia.javaperf.metrics.plugin.extension.bea.wls;

import com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

public class MBeanHelper
{
    private static final Trace trace = Trace.getInstance(MBeanHelper.class);
    /**
     * Set by getMBeanHome; getMBeans, getAllMBeans and getBeansByType use it without a null check,
     * so they need a prior successful getMBeanHome.
     */
    private static MBeanHome mbeanHome = null;
    /**
     * Kept so getTXManager can do further lookups on the same connection that found the MBean
     * home.
     */
    private static InitialContext ctx = null;
    /**
     * Loaded through the connector context's class loader, so isWebLogicObjectName tests against
     * the class as that loader sees it.
     */
    private static Class webLogicObjectNameClass = null;
    
    /**
     * Get the MBeanHome
     */
    public static MBeanHome getMBeanHome(ConnectorContext context)
        throws Exception
    {
        // get the parameters as defined in the Engine Configuration
        Parameters params = context.getParameters();

        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes", leaves authentication off, and a missing parameter skips parsing entirely.
        String authenticate = params.getString("passwordRequired");

        boolean authenticateFlag = false;
        if (authenticate != null)
        {
            try
            {
                authenticateFlag = Boolean.valueOf(authenticate).booleanValue();
            }
            catch (Throwable nfe)
            {
                // use no Auth
                authenticateFlag = false;
                trace.log(TraceLevel.INFO,
                                "Authenticate flag is invalid, App Server Metrics will not " + "use authentication.");
            }
        }

        // With authentication on, username, password, host, port and context_factory are each
        // required, and the first one missing throws an exception naming it; every value is
        // trimmed before use.
        if (authenticateFlag)
        {
            String user = params.getString("username");
            if (user == null)
            {
                throw new Exception("ASM Authentication Error: username parameter is null");
            }
            user = user.trim();

            String password = params.getString("password");
            if (password == null)
            {
                throw new Exception("ASM Authentication Error: password parameter is null");
            }
            password = password.trim();

            String host = params.getString("host");
            if (host == null)
            {
                throw new Exception("ASM Authentication Error: host parameter is null");
            }
            host = host.trim();

            String port = params.getString("port");
            if (port == null)
            {
                throw new Exception("ASM Authentication Error: port parameter is null");
            }
            port = port.trim();

            try
            {
                // The parsed number is discarded; this only rejects a non-numeric port, and the
                // trimmed string itself goes into the URL.
                Integer.parseInt(port);
            }
            catch (NumberFormatException nfe)
            {
                throw new Exception("ASM Authentication Error: port parameter is not valid");
            }

            String contextFactory = params.getString("context_factory");
            if (contextFactory == null)
            {
                throw new Exception("ASM Authentication Error: context_factory parameter is null");
            }
            contextFactory = contextFactory.trim();

            String url = new StringBuffer().append("t3://").append(host).append(":").append(port).toString();

            // The password is replaced by asterisks so it never reaches the trace output.
            trace.log(TraceLevel.VERBOSE, "parameters", new Object[]{user, "*******", host, port,
                                                                         contextFactory, url});

            // These four entries form the JNDI environment that selects the server and credentials
            // for the new context.
            Hashtable props = new Hashtable();
            props.put(Context.PROVIDER_URL, url);
            props.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
            props.put(Context.SECURITY_PRINCIPAL, user);
            props.put(Context.SECURITY_CREDENTIALS, password);

            trace.log(TraceLevel.VERBOSE, "creating InitialContext with authentication");

            /*
            * Connect to the WebLogic server at the configured host and port
            */
            ctx = new InitialContext(props);
        } // authenticate
        else
        {
            trace.log(TraceLevel.VERBOSE, "creating InitialContext");
            // A no-argument InitialContext takes its environment from system properties and
            // jndi.properties, so the server reached here depends on the running JVM's setup.
            ctx = new InitialContext();
        }

        trace.log(TraceLevel.VERBOSE, "ctx.lookup(MBeanHome.LOCAL_JNDI_NAME)");
        // Connect to the MBeanHome
        mbeanHome = (MBeanHome) ctx.lookup(MBeanHome.LOCAL_JNDI_NAME);

        // Runs after mbeanHome and ctx are already assigned, so a ClassNotFoundException here
        // leaves them set while webLogicObjectNameClass stays as before.
        webLogicObjectNameClass = context.getClassLoader().loadClass("weblogic.management.WebLogicObjectName");

        return mbeanHome;
    }

    /**
     *  Gets the Transaction Manager
     */
    public static Object getTXManager()
        throws Exception
    {
        // Precondition: getMBeanHome must have created a context first.
        if (ctx == null)
        {
            throw new NullPointerException("No InitialContext available");
        }

        Object tx = ctx.lookup("weblogic.transaction.TransactionManager");

        return tx;
    }

    /**
     * Get a collection of mbeans for a particular weblogic type
     * @param name WebLogic MBean name
     * @param runtimeMBeanName Runtime MBean Name
     * @param localRuntimeMBeanName Local Runtime MBeanName
     * @return Set collection of mbeans
     */
    public static Set getMBeans(String name, String runtimeMBeanName, String localRuntimeMBeanName)
    {
        trace.log(TraceLevel.VERBOSE, "enter", new Object[]{"getMBeans(name)", name});

        Set wlMBeans = new HashSet();
        // Restricts the type query to the MBean home's own domain.
        Set allMBeans = mbeanHome.getMBeansByType(name, mbeanHome.getDomainName());
        if (allMBeans != null && allMBeans.isEmpty() == false)
        {
            trace.log(TraceLevel.DIAGNOSTIC, "Found MBeans");
            Iterator beansIter = allMBeans.iterator();
            while ((beansIter != null) && (beansIter.hasNext() == true))
            {
                try
                {
                    WebLogicObjectName objectName = null;
                    WebLogicMBean mbean = (WebLogicMBean) beansIter.next();

                    objectName = mbean.getObjectName();

                    // The ServerRuntime key property decides which server a runtime MBean belongs
                    // to.
                    String serverRuntime = objectName.getKeyProperty("ServerRuntime");

                    // MBeans without a ServerRuntime key are always kept. Otherwise
                    // localRuntimeMBeanName wins when non-null, e.g. with "server1" a bean keyed
                    // server1 is kept, one keyed server2 is dropped, and runtimeMBeanName is
                    // ignored.
                    if (serverRuntime == null)
                    {
                        wlMBeans.add(mbean);
                    }
                    else if (localRuntimeMBeanName != null)
                    {
                        if (serverRuntime.equals(localRuntimeMBeanName))
                        {
                            wlMBeans.add(mbean);
                            trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[]{"objectName",
                                                                                              objectName,
                                                                                              "ServerRuntime",
                                                                                              serverRuntime});
                        }
                    }
                    else
                    {
                        if (serverRuntime.equals(runtimeMBeanName))
                        {
                            wlMBeans.add(mbean);
                            trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[]{"objectName",
                                                                                              objectName,
                                                                                              "ServerRuntime",
                                                                                              serverRuntime});
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure on one element, such as an element that is not a WebLogicMBean, is
                    // logged and the loop moves to the next one, so one bad bean cannot empty the
                    // result.
                    trace.log(TraceLevel.ERROR, "unexpected, continuing...", e);
                }
            }

        }

        // Returns an empty set, never null, when nothing matches or the query found nothing.
        return wlMBeans;
    }

    /**
     * Applies the same ServerRuntime filtering as getMBeans, but to every MBean the home returns,
     * with no type or domain restriction.
     */
    public static Set getAllMBeans(String runtimeMBeanName, String localRuntimeMBeanName)
    {
        trace.log(TraceLevel.VERBOSE, "getAllMBeans()");

        Set wlMBeans = new HashSet();
        // Unlike getMBeans, no domain name is passed here, so the home's full MBean set is
        // filtered.
        Set allMBeans = mbeanHome.getAllMBeans();

        if (allMBeans != null && allMBeans.isEmpty() == false)
        {
            trace.log(TraceLevel.DIAGNOSTIC, "Found MBeans");
            Iterator beansIter = allMBeans.iterator();
            while ((beansIter != null) && (beansIter.hasNext() == true))
            {
                try
                {
                    WebLogicObjectName objectName = null;
                    WebLogicMBean mbean = (WebLogicMBean) beansIter.next();

                    objectName = mbean.getObjectName();

                    String serverRuntime = objectName.getKeyProperty("ServerRuntime");

                    if (serverRuntime == null)
                    {
                        wlMBeans.add(mbean);
                    }
                    else if (localRuntimeMBeanName != null)
                    {
                        if (serverRuntime != null && serverRuntime.equals(localRuntimeMBeanName))
                        {
                            wlMBeans.add(mbean);
                            trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[]{"objectName",
                                                                                              objectName,
                                                                                              "ServerRuntime",
                                                                                              serverRuntime});
                        }
                    }
                    else
                    {
                        if (serverRuntime != null && serverRuntime.equals(runtimeMBeanName))
                        {
                            wlMBeans.add(mbean);
                            trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[]{"objectName",
                                                                                              objectName,
                                                                                              "ServerRuntime",
                                                                                              serverRuntime});
                        }
                    }

                }
                catch (Exception e)
                {
                    trace.log(TraceLevel.ERROR, "unexpected, continuing...", e);
                }
            }

        }

        return wlMBeans;
    }

    /**
     *  Get the attribute Value
     * @param attribute  MBean attribute name
     * @return Value, or null if it could not be read
     */
    public static Object getAttribute(WebLogicMBean mbean, String attribute)
    {
        trace.log(TraceLevel.VERBOSE, "enter", new Object[]{"getAttribute(mbean, attribute)", mbean,
                                                                attribute});

        Object value = null;

        try
        {
            // Any exception is logged and yields null, so callers cannot tell a failed read from
            // an attribute whose value is null.
            value = mbean.getAttribute(attribute);
        }
        catch (Exception e)
        {
            trace.log(TraceLevel.ERROR, "unexpected", e);
        }

        return value;
    }

    /**
     * Get all MBeans of the given type
     */
    public static Set getBeansByType(String type)
    {
        // Passes no domain and applies no ServerRuntime filtering, so it can return MBeans that
        // getMBeans would drop; the result comes straight from the MBean home and may be null.
        return mbeanHome.getMBeansByType(type);
    }

    /**
     * Checks to see if the current object is a WebLogicObjectName
     * 
     * @param objectName the object to check
     * @return true if the class is a WeblogicObjectName, otherwise false
     */
    public static boolean isWebLogicObjectName(Object objectName)
    {
        // isInstance returns false for a null argument; the class field must already be loaded by
        // getMBeanHome.
        if (!webLogicObjectNameClass.isInstance(objectName))
        {
            return false;
        }

        return true;
    }
}
