package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.launcher.trace.BootstrapTrace;
import com.sydalia.javaperf.launcher.trace.BootstrapTraceLevel;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Switched class loader factory to use the pre application server's class loader
 */
public class APLClassLoaderFactory implements ClassLoaderFactory {

    /*
     ******************************************************
     * Public methods.
     ******************************************************
     */

    /**
     * Creates a new instance of a ClassLoader
     * @param bootstrapLauncherParameters the launcher parameters
     * @return a ClassLoader
     * @throws CommandException in case the creation of a ClassLoader failed.
     */
    public ClassLoader createClassLoader(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        /*
         * Trace enter to this method
         */
        trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter", new Object[] {
                "createClassLoader(BootstrapLauncherParameters)",
                "bootstrapLauncherParameters", bootstrapLauncherParameters });

        /*
         * Define the return variable.
         */
        ClassLoader classLoader = null;

        // The outer finally logs the leave trace on success and on failure alike, returning null
        // on failure.
        try {

            /*
             * Get the lib home directory
             */
            File indepthJ2EELibHome = bootstrapLauncherParameters.getIndepthJ2EELibHome();
            // The lib home, boot jar file and boot jar URL must all be set. Each missing one is
            // reported as a usage error, and the later two name the lib home.
            if (indepthJ2EELibHome == null) {
                throw new CommandUsageException("error.env.indepthJ2EELibHome");
            }

            /*
             * Get the Boot JAR file
             */
            File indepthJ2EEBootJARFile = bootstrapLauncherParameters.getIndepthJ2EEBootJARFile();
            if (indepthJ2EEBootJARFile == null) {
                throw new CommandUsageException("error.env.indepthJ2EEBootJARFile", indepthJ2EELibHome);
            }

            /*
             * Get the Boot JAR URL
             */
            URL indepthJ2EEBootJARURL = bootstrapLauncherParameters.getIndepthJ2EEBootJARURL();
            if (indepthJ2EEBootJARURL == null) {
                throw new CommandUsageException("error.env.indepthJ2EEBootJARURL", indepthJ2EELibHome);
            }

            try {

                /*
                 * Get the extension class loader
                 */
                URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader()
                        .getParent();

                /*
                 * Get the add URL method
                 */
                boolean accessible = false;
                // The accessibility flag is put back only once setAccessible has actually been
                // called.
                boolean setAccessible = false;
                // The Class values are looked up once and cached in static fields. A missing class
                // becomes a NoClassDefFoundError.
                Method addMethod = (classURLClassLoader == null ? classURLClassLoader = classForName("java.net.URLClassLoader") : classURLClassLoader).getDeclaredMethod("addURL",(classURL == null ? classURL = classForName("java.net.URL") : classURL));
                try {

                    /*
                     * Set accessible and cache the old modifier
                     */
                    accessible = addMethod.isAccessible();
                    setAccessible = true;
                    addMethod.setAccessible(true);

                    /*
                     * Build the class folder
                     */
                    File indepthJ2EEClasses = new File(bootstrapLauncherParameters.getIndepthJ2EEHome(), "classes");

                    /*
                     * Configure the class loader
                     */
                    addMethod.invoke(urlClassLoader, new Object[] { indepthJ2EEBootJARURL });
                    addMethod.invoke(urlClassLoader, new Object[] { indepthJ2EEClasses.toURL() });

                } finally {

                    /*
                     * Reset the access level modifier
                     */
                    if (setAccessible) {
                        addMethod.setAccessible(accessible);
                    }

                }

                /*
                 * Load the class loader class
                 */
                Class preciseClassLoaderClass = urlClassLoader.loadClass("com.sydalia.javaperf.launcher.PreciseLoader");
                Constructor constructor = preciseClassLoaderClass
                        .getConstructor(classClassLoader == null ? classClassLoader = classForName("java.lang.ClassLoader") : classClassLoader);
                // The new loader gets the system loader as its constructor argument.
                classLoader = (ClassLoader) constructor.newInstance(new Object[] {ClassLoader.getSystemClassLoader() });

            } catch (Throwable error) {
                // Every failure in the setup is reported under one key, with the cause kept.
                throw new CommandException(error, "error.unexpected");
            }

            /*
             * Try to get the launcher class name argument
             */
            String launcherClassName = bootstrapLauncherParameters.getLauncherClassName();

            /*
             * Check if a launcher class name was not passes as argument
             */
            if (launcherClassName == null) {
                // An explicit launcher class argument wins over the bootstrap property; the result
                // may still be null.
                launcherClassName = BootstrapProperties.getInstance().getProperty("indepth.j2ee.launcher.class");
            }

            /*
             * Debug define the launcher class name
             */
            trace.log(BootstrapTraceLevel.DEBUG, "data", new Object[] { "launcherClassName",launcherClassName });

            /*
             * Set the launcher class name
             */
            bootstrapLauncherParameters.setLauncherClassName(launcherClassName);

        } finally {

                /*
                 * Trace leave from this method
                 */
                trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave", new Object[] {
                        "createClassLoader(BootstrapLauncherParameters)", "return",
                        classLoader });

            }

        /*
         * Return the function return value
         */
        return classLoader;

    }
    /**
     * Turns a checked lookup failure into an error that does not need to be declared.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Runs during static initialization; it resolves this class by name and caches it.
     */
    private static final BootstrapTrace trace = BootstrapTrace.getBootstrapTrace((APLClassLoaderFactory.classAPLClassLoaderFactory == null ? APLClassLoaderFactory.classAPLClassLoaderFactory = classForName("com.sydalia.javaperf.launcher.APLClassLoaderFactory") : APLClassLoaderFactory.classAPLClassLoaderFactory));
    static Class classURL;
    static Class classURLClassLoader;
    static Class classClassLoader;
    static Class classAPLClassLoaderFactory;
}
