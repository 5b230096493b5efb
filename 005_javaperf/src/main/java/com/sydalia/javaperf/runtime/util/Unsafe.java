/*
 * Resolves two reflective hooks once at class initialization: a private ClassLoader method giving
 * the caller's class loader, and the command server's thread dump method, looked up after its
 * native library loads. The public methods call these hooks and swallow every failure, so an
 * unresolved hook yields null or no dump.
 */
package com.sydalia.javaperf.runtime.util;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

/**
 * Unsafe utility class
 * 
 */
public class Unsafe
{
    private static Method getCallerClassLoader;

    public static ClassLoader getCallerClassLoader()
    {
        try
        {
            // A null hook throws here too; the catch prints the stack trace and returns null.
            return (ClassLoader)getCallerClassLoader.invoke(null);
        }
        catch (Throwable ignored)
        {
            ignored.printStackTrace();
            return null;
        }
    }

    private static Method generateThreadDump;
    
    public static void generateThreadDump()
    {
        try
        {
            // The null argument array means no arguments; failures are logged only at DEBUG.
            generateThreadDump.invoke(null, null);
        }
        catch (Throwable ignored)
        {
            trace.log(TraceLevel.DEBUG, "ignored", ignored);
        }
    }
    
    /**
     * Declared before both static blocks so it is set when they log; static initializers run in
     * textual order.
     */
    private static final Trace trace = Trace.getInstance(Unsafe.class);
    
    static
    {
        // Load the command server's native library before looking up its methods
        try
        {
            final Class c = Class.forName("com.sydalia.javaperf.log.CommandServer");
            final Method m = c.getMethod("loadNativeLibrary");
            m.invoke(null);
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "unexpected", t);
        }

        Method m2 = null;
        try
        {
            final Class c = Class.forName("com.sydalia.javaperf.log.CommandServer");
            m2 = c.getMethod("generateThreadDump");
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "unexpected", t);
        }
        generateThreadDump = m2;
    }
    
    static
    {
        Method m = null;
        try
        {
            m = ClassLoader.class.getDeclaredMethod("getCallerClassLoader");
            m.setAccessible(true);
        }
        catch (NoSuchMethodException ignored)
        {
            trace.log(TraceLevel.WARNING, "ignored", ignored);
        }
        getCallerClassLoader = m;
    }
}
