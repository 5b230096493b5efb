/*
 * Logs the start and end of instrumented CORBA client calls, keeping per-thread state on a static
 * CorbaDataStack. When an instrumented call begins, preinvoke resolves its class and method names
 * and skips ignored ones. When the first argument is an ObjectImpl with at least one repository
 * id, preinvoke sends a start message and pushes the class and method names. Otherwise it pushes
 * an empty array. Both postinvoke overloads, one for a normal return and one for a thrown
 * exception, pop an entry and send an end message only when it is non-empty. The pops pair up with
 * nested calls only if each postinvoke runs on the thread of its own preinvoke, after any inner
 * call's pair.
 */
package com.sydalia.javaperf.aop.wls.corba;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * CorbaClientAspect implemented for obtaining statistics from CORBA client
 * calls
 */
public class WlsCorbaClientAspect extends AbstractMethodAspect
{
    
    /**
     * Class names starting with any of these prefixes are not logged.
     */
    private static String[] ignoredClassesPrefixes = { "weblogic.iiop.IIOPReplacer" };
    /**
     * Method names starting with these are skipped, e.g. "<init>" or "_ids".
     */
    private static String[] ignoredMethodPrefixes = { "<", "_" };
    /**
     * One static instance is shared by all aspects, but each thread reads and writes its own stack
     * through it.
     */
    private static CorbaDataStack CDstack = new CorbaDataStack();
    /**
     * The class object is looked up by name once and cached in wlsCorbaClientAspectClass before
     * the Trace is created.
     */
    private static final Trace trace = Trace.getInstance(
            (WlsCorbaClientAspect.wlsCorbaClientAspectClass == null
                    ? (WlsCorbaClientAspect.wlsCorbaClientAspectClass = WlsCorbaClientAspect.classForName(
                            "com.sydalia.javaperf.aop.wls.corba.WlsCorbaClientAspect"))
                    : WlsCorbaClientAspect.wlsCorbaClientAspectClass));
    
    /**
     * method to be executed before the method invocation occurs
     */
    public void preinvoke(MetricsClassHandle handle, int methodId,
            Object[] arguments) throws Exception
    {
        String className = handle.getClassName();
        String methodName = "";
        // With no instance handle, methodName stays "" and toIgnoreClassMethod then ignores the
        // call.
        InstrumentedClassInstanceHandle iciHandle = handle.getInstrumentedClassInstanceHandle();
        if (iciHandle != null)
        {
            methodName = iciHandle.getMethodName(methodId);
        }
        if (toIgnoreClassMethod(className, methodName))
        {
            trace.log(TraceLevel.DEBUG,
                    (new StringBuffer()).append("Ignoring ").append(className).append(
                            ".").append(methodName).toString());
            // An empty entry keeps postinvoke's pop matched to this call.
            WlsCorbaClientAspect.CDstack.push(new String[0]);
            return;
        }
        String interfaceName = "";
        // Only a first argument that is an ObjectImpl gives an interface name; any other call
        // leaves it "" and is not logged.
        if (arguments[0] instanceof ObjectImpl)
        {
            ObjectImpl obj = (ObjectImpl) arguments[0];
            String ids[] = obj._ids();
            if (ids.length >= 1)
            {
                // Only the first repository id is used when the object reports several.
                interfaceName = obj._ids()[0];
            }
        }
        if (!interfaceName.equals(""))
        {
            // Colons become semicolons, e.g. "IDL:Foo:1.0" with method "op" gives
            // capturedArguments "IDL;Foo;1.0;;op" and methodName "op(IDL;Foo;1.0;;op)".
            interfaceName = interfaceName.replace(':', ';');
            String capturedArguments = new StringBuffer().append(interfaceName).append(
                    ";;").append(methodName).toString();

            methodName = new StringBuffer().append(methodName).append("(").append(
                    capturedArguments).append(")").toString();

            // Marks the call as an exit point before the start message is sent.
            LoggerDTO.getLoggerPassedData().setConnectivityIndication(
                    Logger.NODE_CONNECTIVITY_EXIT_POINT);

            Logger.sendLogMessage(
                    6,
                    "Tuxedo",
                    capturedArguments,
                    className,
                    methodName,
                    0, null);
            // Stores the decorated methodName so the end message sent from postinvoke names the
            // call exactly as the start message did.
            String[] cmData = { className, methodName };
            // Pushed when an interface id was found; the matching postinvoke pops it to send
            // the end message.
            WlsCorbaClientAspect.CDstack.push(cmData);
        }
        else
        {
            // An empty entry keeps postinvoke's pop matched to this call.
            WlsCorbaClientAspect.CDstack.push(new String[0]);
        }
    }
    
    /**
     * Returns true for a null or empty class or method name, or when either name starts with one
     * of the ignored prefixes.
     */
    private boolean toIgnoreClassMethod(String className, String methodName)
    {
        if (className == null || className.equals(""))
        {
            return true;
        }
        if (methodName == null || methodName.equals(""))
        {
            return true;
        }
        for (int count = 0; count < ignoredClassesPrefixes.length; count++)
        {
            if (className.startsWith(ignoredClassesPrefixes[count]))
            {
                return true;
            }
        }
        for (int count = 0; count < ignoredMethodPrefixes.length; count++)
        {
            if (methodName.startsWith(ignoredMethodPrefixes[count]))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * method to be executed after the method invocation occurs
     */
    public Object postinvoke(MetricsClassHandle handle, int methodId,
            Object[] arguments, Object objectResult) throws Exception
    {
        // Pops the entry pushed by preinvoke for this call; an empty entry marks a call that is
        // not logged.
        String[] cmData = CDstack.pop();
        // Null means this thread's stack was empty; an empty array means preinvoke chose not to
        // log the call; only a two-element entry sends the end message.
        if (cmData != null && cmData.length > 0)
        {
            Logger.sendLogMessage(
                    6,
                    "Tuxedo",
                    null,
                    cmData[0],
                    cmData[1],
                    1, null);
        }
        return objectResult;
    }
    
    /**
     * method to be executed if an exception occured during the method
     * invocation
     */
    public void postinvoke(MetricsClassHandle handle, int methodId,
            Object[] arguments, Throwable throwable) throws Exception
    {
        // Same pop-and-log as the normal-return overload, so the entry pushed by preinvoke is
        // removed whether the call returns or throws.
        String[] cmData = CDstack.pop();
        if (cmData != null && cmData.length > 0)
        {
            Logger.sendLogMessage(
                    6,
                    "Tuxedo",
                    null,
                    cmData[0],
                    cmData[1],
                    1, null);
        }
    }
    
    /**
     * Resolves a class by name and rethrows a missing class as NoClassDefFoundError with the
     * original exception as its cause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
    
    /**
     * Filled on first use by the trace field's initializer.
     */
    static Class wlsCorbaClientAspectClass;
}
