/*
 * Registers the default exit point aspect and then adds class resolver extensions for two
 * instrumenter classes, each keyed by its fully qualified class name. Every resolver ignores the
 * requested name and returns one cached Class object, loading it through classForName the first
 * time it is needed. The static fields at the bottom hold those lazily filled Class objects. A
 * class that cannot be loaded surfaces as NoClassDefFoundError instead of a checked exception.
 */
package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.instrument.ClassResolverExtension;
import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * 
 * An extension of AbstractPlugIn to provide custom AOP functionality.
 * 
 */
public class CustomExitPointPlugIn extends AbstractPlugIn {
    /**
     * The Class object for the trace logger is loaded on first use and cached in plugInClass.
     */
    private static final Trace trace = Trace.getInstance(CustomExitPointPlugIn.plugInClass == null
            ? (plugInClass = classForName("com.sydalia.javaperf.aop.exitpoints.CustomExitPointPlugIn"))
            : CustomExitPointPlugIn.plugInClass);

    protected void initialize() throws Exception {
        // the default exit point aspect is registered before the instrumenters
        CustomExitPointsInstrumenter.createDefaultExitPointAspect();

        CustomExitPointPlugIn.trace.log(TraceLevel.DEBUG,
                "CustomExitPointPlugIn - "
                        + "Registering CustomExitPointsInstrumenter");
        // The registration key is taken from the cached Class itself, so the instrumenter class is
        // loaded here at registration time if the field is still null.
        ClassResolverExtensionManager.registerClassResolverExtension((instrumenterClass == null
                ? (instrumenterClass = classForName("com.sydalia.javaperf.aop.exitpoints.CustomExitPointsInstrumenter"))
                : instrumenterClass)
                        .getName(), new ClassResolverExtension() {
            // Returns the same instrumenter class whatever className is asked for; the null check
            // repeats the lazy load so the resolver never returns null.
            public Class resolveClass(String className) throws ClassNotFoundException {
                return instrumenterClass == null
                        ? (instrumenterClass = classForName("com.sydalia.javaperf.aop.exitpoints.CustomExitPointsInstrumenter"))
                        : instrumenterClass;
            }
        });

        CustomExitPointPlugIn.trace.log(TraceLevel.DEBUG,
                "CustomExitPointPlugIn - "
                        + "Registering HttpUrlConnectionExitPointInstrumenter");
        ClassResolverExtensionManager.registerClassResolverExtension((httpUrlConnectionInstrumenterClass == null
                ? (httpUrlConnectionInstrumenterClass = classForName("com.sydalia.javaperf.aop.exitpoints.HttpUrlConnectionExitPointInstrumenter"))
                : httpUrlConnectionInstrumenterClass)
                        .getName(), new ClassResolverExtension() {
            // Works the same way as the first resolver, but for the HTTP URL connection
            // instrumenter class.
            public Class resolveClass(String className) throws ClassNotFoundException {
                return httpUrlConnectionInstrumenterClass == null
                        ? (httpUrlConnectionInstrumenterClass = classForName("com.sydalia.javaperf.aop.exitpoints.HttpUrlConnectionExitPointInstrumenter"))
                        : httpUrlConnectionInstrumenterClass;
            }
        });
    }
    static Class plugInClass;
    static Class instrumenterClass;
    static Class httpUrlConnectionInstrumenterClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, keeping the original as its cause, so
     * static initializers and resolvers can call this without declaring a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
