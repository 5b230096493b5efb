/*
 * Bridges the plug-in instrumenter contract to the static
 * com.sydalia.javaperf.instrument.Instrumenter, whose instance is set up when this object is
 * built. shouldInstrument asks the static side whether a class needs rewriting. instrument0 pushes
 * a latent trace context, runs instrument1 inside a privileged action, and pops the context
 * afterwards. Both paths log the class name when tracing is enabled and reject null bytes. They
 * also pass the bytes through normalize, so the static side receives offset 0 and the full length
 * of the array it is given.
 */
package com.sydalia.javaperf.instrumenter.plugin;

import com.sydalia.javaperf.instrumenter.Instrumenter;
import com.sydalia.javaperf.trace.LatentTraceContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Adapts the plug-in Instrumenter interface to the static
 * com.sydalia.javaperf.instrument.Instrumenter, and never lets an exception from it escape to the
 * caller.
 */
class InstrumenterImpl
    extends Instrumenter
{
// -------------------------- OTHER METHODS --------------------------

    InstrumenterImpl()
    {
        // Runs each time an instance is built; InstrumenterPlugIn builds at most one, on first
        // request.
        com.sydalia.javaperf.instrument.Instrumenter.setUpInstance();
    }

    public boolean shouldInstrument(
        ClassLoader classLoader,
        String className,
        byte[] bytes,
        int offset,
        int length,
        ProtectionDomain protectionDomain)
    {
        // A null class name only skips the trace output; the bytes are still checked and handed
        // on.
        if(className != null)
        {
            if(TraceTrace.isTraceLevelEnabled(TraceLevel.DEBUG))
            {
                TraceTrace.log(TraceLevel.DEBUG, this, "preload", className);
            }
            else
            if(TraceTrace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
            {
                TraceTrace.log(TraceLevel.DEBUG, this, "preload", new Object[] {
                    "class_name", className
                });
            }
        }
        // Example: offset 4 and length 10 on a 20-byte array make normalize copy bytes 4 to 13
        // into a new 10-byte array, which is then passed with offset 0 and length 10.
        byte nbytes[] = bytes;
        if(bytes == null)
        {
            TraceTrace.log(TraceLevel.ERROR, this, "null_class_bytes", className);
            return false;
        }
        if(offset != 0)
        {
            nbytes = normalize(bytes, offset, length);
        }
        // This catches a range that starts at 0 but stops short of the array's end.
        if(bytes.length != length)
        {
            nbytes = normalize(bytes, offset, length);
        }
        try
        {
            // Any Throwable, Errors included, is logged with the class name and turned into false,
            // so a failed check leaves the class uninstrumented.
            return com.sydalia.javaperf.instrument.Instrumenter.shouldInstrument(classLoader, className, nbytes, 0, nbytes.length);
        }
        catch(Throwable unexpected)
        {
            TraceTrace.log(TraceLevel.ERROR, this, "unexpected", unexpected, className);
        }
        return false;
    }

    protected byte[] instrument0(final ClassLoader classLoader, final String className, final byte[] bytes, final int offset, final int length, 
            final ProtectionDomain protectionDomain)
    {
        // Stays null until getLatentTraceContext returns, so the finally block pops only a context
        // that was actually obtained.
        LatentTraceContext latentTraceContext = null;
        try
        {
            latentTraceContext = Trace.getLatentTraceContext();
            latentTraceContext.push();
            // doPrivileged runs instrument1 with this code's own permissions rather than those of
            // the code that triggered the class load.
            return (byte[])AccessController.doPrivileged(new PrivilegedAction() {

                public Object run()
                {
                    return instrument1(classLoader, className, bytes, offset, length, protectionDomain);
                }

            });
        }
        catch(Throwable ignored)
        {
            TraceTrace.log(TraceLevel.DEBUG, this, "ignored", ignored);
        }
        finally
        {
            if(latentTraceContext != null)
            {
                try
                {
                    // A failing pop is logged and swallowed, so it cannot replace the array
                    // already being returned.
                    latentTraceContext.pop();
                }
                catch(Throwable ignored)
                {
                    TraceTrace.log(TraceLevel.DEBUG, this, "ignored", ignored);
                }
            }
        }
        // Reached only after a caught failure, so the caller receives null in place of class
        // bytes.
        return null;
    }

    private byte[] instrument1(ClassLoader classLoader, String className, byte[] bytes, int offset, int length, ProtectionDomain protectionDomain)
    {
        if(className != null)
        {
            if(TraceTrace.isTraceLevelEnabled(TraceLevel.DEBUG))
            {
                TraceTrace.log(TraceLevel.DEBUG, this, "preload", className);
            }
            else
            if(TraceTrace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
            {
                TraceTrace.log(TraceLevel.DEBUG, this, "preload", new Object[] {
                    "class_name", className
                });
            }
        }
        byte nbytes[] = bytes;
        if(bytes == null)
        {
            TraceTrace.log(TraceLevel.ERROR, this, "null_class_bytes", className);
            return null;
        }
        if(offset != 0)
        {
            nbytes = normalize(bytes, offset, length);
        }
        if(bytes.length != length)
        {
            nbytes = normalize(bytes, offset, length);
        }
        // falls back to the original bytes if instrumenting fails
        byte bcInstrumented[] = bytes;
        try
        {
            // The result replaces the fallback only when the call returns; if it throws,
            // bcInstrumented still holds the original bytes.
            bcInstrumented = com.sydalia.javaperf.instrument.Instrumenter.instrument(classLoader, className, nbytes, 0, nbytes.length);
        }
        catch(Throwable unexpected)
        {
            TraceTrace.log(TraceLevel.ERROR, this, "unexpected", unexpected, className);
        }
        // Only a null return from the static instrumenter gets here.
        if(bcInstrumented == null)
        {
            TraceTrace.log(TraceLevel.ERROR, this, "null_instrumented_class_bytes", new Object[] {
                "class_name", className
            });
            bcInstrumented = bytes;
        }
        return bcInstrumented;
    }

    // copies the given range into an array of its own when it does not cover the whole array
    private static byte[] normalize(byte bytes[], int offset, int length)
    {
        // When the range already spans the array, for example offset 0 and length 20 on a 20-byte
        // array, the same array comes back with no copy.
        if(bytes != null && (offset != 0 || length != bytes.length))
        {
            byte nbytes[] = new byte[length];
            System.arraycopy(bytes, offset, nbytes, 0, length);
            return nbytes;
        } else
        {
            return bytes;
        }
    }
}
