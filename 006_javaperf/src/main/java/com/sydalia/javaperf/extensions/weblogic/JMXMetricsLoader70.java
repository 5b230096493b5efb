/*
 * Registers this module with the Engine singleton through main or loadEngine. Each adds two class
 * loader extensions: one returns the calling thread's context class loader and one returns the
 * loader that defined this class. Each then registers a new instance as a startup class, keyed by
 * its fully qualified name. Failures propagate from main but are only logged at DEBUG by
 * loadEngine.
 */
package com.sydalia.javaperf.extensions.weblogic;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Entry point of the java module.
 *
 */
public class JMXMetricsLoader70 {

    /**
     * Cache of this class's Class object, filled on first need by whichever callback or handler
     * reads it first.
     */
    static Class loaderClass;

    /**
     * Class.forName with one argument resolves through the loader that defined this class. A
     * missing class surfaces as an unchecked NoClassDefFoundError that wraps the original
     * exception.
     */
    static Class classForName(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }

    public static void main(String args[]) throws Exception {

        //Let the engine load classes through the thread context classloader
        //and through the classloader that loaded this class

        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        // The loader is read when main runs and held by the anonymous class, not looked up again
        // on each call.
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {

            @Override
            public ClassLoader getClassLoader() {
                return contextClassLoader;
            }

        }
        );

        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {

            @Override
            public ClassLoader getClassLoader() {
                Class clazz = loaderClass != null ? loaderClass : (loaderClass = classForName("com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader70"));
                return clazz.getClassLoader();
            }

        }
        );

        JMXMetricsLoader70 loader = new JMXMetricsLoader70();

        // The key is the fully qualified name of this class, the same string the callbacks pass to
        // classForName.
        Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
    }

    public static void loadEngine() {
        try {

            final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

            Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {

                @Override
                public ClassLoader getClassLoader() {
                    return contextClassLoader;
                }

            }
            );

            Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {

                @Override
                public ClassLoader getClassLoader() {
                    Class clazz = loaderClass != null ? loaderClass : (loaderClass = classForName("com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader70"));
                    return clazz.getClassLoader();
                }

            }
            );

            JMXMetricsLoader70 loader = new JMXMetricsLoader70();

            Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
        } catch(Exception e) {
            // Errors are not caught here, so a failed class lookup inside this handler still
            // escapes loadEngine.
            Trace.getInstance(loaderClass != null ? loaderClass : (loaderClass = classForName("com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader70"))).log(TraceLevel.DEBUG, "Exception caught: " + e);
        }

    }

}
