/*
 * Loads one collector's connector and metric classes. A requested class is looked up first among
 * classes this loader has already defined, then in each class loader extension the engine reports,
 * in list order. Only after that does it go through the normal URLClassLoader path, which asks the
 * parent and then the directories added from the collector's class path.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.plugin.NonInstrumentableClassLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.Iterator;
import java.util.List;

public class CollectorClassLoader extends URLClassLoader implements NonInstrumentableClassLoader

{

    /**
     * ClassLoader for loading the collector's private classes. For every
     * class path directory, its "classes" directory and the "classes"
     * directory two levels above it are added.
     * 
     * @throws IOException
     *             when a class path entry cannot be turned into a URL
     */
    public CollectorClassLoader(EngineImpl engine, MetricsCollectorDescriptor collectorDescriptor, ClassLoader parent) throws IOException {
        // Starts with no URLs, and the loop adds them. Example: class path entry /x/lib/c adds
        // /x/lib/c/classes and then /x/classes.
        super(new URL[0], parent);
        this.engine = engine;
        for (Iterator pathItr = collectorDescriptor.getClassPath().iterator(); pathItr.hasNext();) {
            File dir = (File) pathItr.next();
            // URLClassLoader searches its URLs in the order they were added, so the entry's own
            // classes directory is searched before the one two levels up.
            addURL(new File(dir, "classes").toURL());
            addURL(new File(dir.getParentFile().getParentFile(),"classes").toURL());
        }
    }

    public Class loadClass(String className) throws ClassNotFoundException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "load_class", className);
        // Resolution is not requested. The class name is logged at diagnostic level here and again
        // in the two-argument overload.
        return loadClass(className, false);
    }

    public List getClassLoaderExtensions() {
        return engine.getEngineClassLoaderExtensions();
    }

    /**
     * Looks in the already loaded classes and the engine's class loader
     * extensions first, then falls back to the standard URLClassLoader lookup.
     * Throws ClassNotFoundException when the class cannot be found.
     */
    protected synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
        trace.log(TraceLevel.DIAGNOSTIC, this, "load_class", className);
        // A hit from loadLocalClasses returns before the parent is consulted. An extension's copy
        // of a class therefore wins over the parent's copy and over the class path.
        Class cls = loadLocalClasses(className);
        if (cls != null) {
            if (resolve) {
                resolveClass(cls);
            }
            return cls;
        }
        if (cls == null)
            try {
                // The inherited lookup checks already loaded classes, then the parent, then this
                // loader's URLs. A ClassNotFoundException passes through unchanged, while any
                // other throwable, such as a LinkageError, is logged and wrapped in one.
                cls = super.loadClass(className, resolve);
                if (cls == null)
                    return cls;
                if (resolve) {
                    resolveClass(cls);
                }
                return cls;
            } catch (ClassNotFoundException notFound) {
                throw notFound;
            } catch (Throwable tr) {
                trace.log(TraceLevel.DEBUG, "loadClass -> failed to load class [" + className + "]", tr);
                throw new ClassNotFoundException(className, tr);
            }
        return cls;
    }

    /**
     * Returns null when the class is neither already loaded nor found by any extension. Callers
     * then fall back to the standard lookup.
     */
    protected synchronized Class loadLocalClasses(String className) throws ClassNotFoundException {
        Class cls = findLoadedClass(className);
        if (cls != null) {
            if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                trace.log(TraceLevel.DIAGNOSTIC, "loaded_class", new Object[] {
                    "loaded", className, cls, cls.getClassLoader(), getCodeSource(cls)
                });

            }
            return cls;
        }
        // The extension list is fetched from the engine on every lookup. The loop stops at the
        // first extension that yields a class.
        for (Iterator extensionIterator = engine.getEngineClassLoaderExtensions().iterator(); cls == null && extensionIterator.hasNext();) {
            EngineClassLoaderExtension engineClassLoaderExtension = (EngineClassLoaderExtension) extensionIterator.next();
            if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                trace.log(TraceLevel.DIAGNOSTIC, "loading_class", new Object[] {
                    "extension", className, engineClassLoaderExtension
                });
            }
            try {
                engineClassLoaderExtension.getClassLoader();
                cls = engineClassLoaderExtension.getClassLoader().loadClass(className);
                if (cls == null)
                    continue;
                if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                    trace.log(TraceLevel.DIAGNOSTIC, "loaded_class", new Object[] {
                        "extension", className, cls, cls.getClassLoader(), getCodeSource(cls)
                    });
                }
                return cls;
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable tr) {
                trace.log(TraceLevel.DEBUG, "loaded_class -> failed to load class [" + className + "]", tr);
            }
        }

        return cls;
    }

    /**
     * Used only for diagnostic logging. Returns null when the class has no code source or when
     * reading it throws, for example a SecurityException from getProtectionDomain.
     */
    private CodeSource getCodeSource(Class cls) {
        CodeSource codeSource = null;
        try {
            codeSource = cls.getProtectionDomain().getCodeSource();
        } catch (Throwable ignored) {
        }
        return codeSource;
    }

    private final EngineImpl engine;
    private final static Trace trace = Trace.getInstance(CollectorClassLoader.class);

}
