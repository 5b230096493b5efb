/*
 * Runs a Java program under a launcher. main passes the raw command line to
 * BootstrapLauncher.main, while launch works from BootstrapLauncherParameters: it sets up optional
 * native library loading, then configuration and trace, then argument parsing and a class path
 * check for -jar, and finally a Launcher instance that adds the JAR to the system class loader,
 * applies -D properties and reflectively calls the program's main(String[]). Parsing consumes one
 * shared mutable argument list from its head, so whatever remains becomes the program's own
 * arguments. The static trace field is set only inside launch, after initialize, and every parsing
 * and launch helper logs through it, so those helpers must run after that point. Any failure is
 * logged through the bootstrap trace and ends the JVM with exit status 1, and the command server
 * starts only after the program's main method returns.
 */
package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.launcher.trace.BootstrapTrace;
import com.sydalia.javaperf.launcher.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.log.CommandServerLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.APLStartUpConfiguration;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.NativeLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Subclasses can change the instance steps (setClassPath, setSystemProperties, run), while the
 * static side keeps parsing and error handling. A subclass chosen by name needs a public
 * no-argument constructor, because createLauncher uses getConstructor().
 */
public abstract class Launcher extends BootstrapLauncher {


    /**
     * Read once when the class is initialized; when true, launch installs a
     * DebugNativeLibraryLoader so that a library link failure can be reported as a path problem.
     */
    private static boolean useNative = ConfigManager.shouldUseNative();

    // Initialize before any Class usage.

    private static final BootstrapTrace bootstrapTrace = BootstrapTrace.getBootstrapTrace(
            Launcher.launcherClass == null ? (Launcher.launcherClass = classForName("com.sydalia.javaperf.launcher.Launcher")) : Launcher.launcherClass);

    /**
     * Null when native loading is off; initialize tests it before asking for a recorded link
     * failure, so launch must assign it first.
     */
    private static Launcher.DebugNativeLibraryLoader nativeLibraryLoader;

    /**
     * Null until launch assigns it after initialize; the helper methods call it without a null
     * check.
     */
    private static Trace trace;

    /**
     * Lazily filled Class caches use the pattern "field == null ? (field = classForName(...)) :
     * field". This field has no initializer of its own, so the value assigned while bootstrapTrace
     * above is being initialized is kept rather than reset.
     */
    static Class launcherClass;

    /**
     * Cached java.net.URL class, filled on first use in setClassPath as the parameter type of
     * addURL.
     */
    static Class urlClass;

    /**
     * Cached URLClassLoader class, used by setClassPath to find its protected addURL method.
     */
    static Class urlClassLoaderClass;

    /**
     * Cached String[] class, resolved from the JVM type name "[Ljava.lang.String;" so that run can
     * look up main(String[]).
     */
    static Class stringArrayClass;

    /**
     * Only forwards the raw command line to BootstrapLauncher.main; the work done in this class is
     * in launch, which takes BootstrapLauncherParameters rather than strings.
     */
    public static void main(String[] arguments) {
        BootstrapLauncher.main(arguments);
    }

    /**
     * The order of steps matters. The debug native loader is registered before initialize, so a
     * link failure during configuration is recorded. Configuration is initialized before
     * Trace.getInstance, and the trace exists before any parsing helper logs through it. Every
     * failure path logs and calls System.exit(1).
     */
    static void launch(BootstrapLauncherParameters bootstrapLauncherParameters) {
        try {
            // Set up native library loading

            File indepthJ2EELibHome = bootstrapLauncherParameters.getIndepthJ2EELibHome();
            if (useNative) {
                nativeLibraryLoader = new Launcher.DebugNativeLibraryLoader(indepthJ2EELibHome);
                // Handed to NativeLibraryLoader.setInstance and also kept in the static field, so
                // initialize can later ask this same object whether a library failed to link.
                NativeLibraryLoader.setInstance(nativeLibraryLoader);
            } else {
                // Null tells initialize that there is no recorded link failure to check for.
                nativeLibraryLoader = null;
            }

            // Initialise the configuration, then the trace.

            initialize(bootstrapLauncherParameters);

            // Obtained only now because initialize must have set up the configuration first; from
            // here on the static helpers can log.
            trace =  Trace.getInstance(launcherClass == null ? (launcherClass = classForName("com.sydalia.javaperf.launcher.Launcher")) : launcherClass);
            trace.log(TraceLevel.INFO,"@@@@ use_native @@@@@ : " + useNative );
            trace.log(TraceLevel.DIAGNOSTIC,"enter",new Object[] {
                        "main(java.lang.String[])",
                        "bootstrapLauncherParameters",
                        bootstrapLauncherParameters
                    });
            trace.log(TraceLevel.DEBUG,"data",new Object[] {
                        "bootstrapLauncherParameters",
                        bootstrapLauncherParameters
                    });

            // Parse arguments into the LaucherParameters object
            // Check that we are not using the -jar option with -cp and give a warning.

            LauncherParameters launcherParameters = createLauncherParameters(bootstrapLauncherParameters);
            // Only logs a warning about class path entries outside the install home and the JAR;
            // it never stops the launch.
            checkClassPathWithJAROption(bootstrapLauncherParameters,launcherParameters);

            // Launch the main application and start the command server.

            createLauncher(launcherParameters,bootstrapLauncherParameters.getLauncherClassName()).launch(launcherParameters);
            // Reached only after run has returned, because the program's main method is invoked
            // synchronously; if main throws, the command server is not started.
            CommandServerLoader.startCommandServer();
        } catch (CommandUsageException exception) {

            // CommandUsageException is caught ahead of CommandException, so usage errors also
            // print the usage text; a null message falls back to the "error.unexpected" key.
            String message = exception.getMessage();
            Object[] parameters = exception.getMessageParameters();
            if ( message == null ) {
                message = "error.unexpected";
            }
            // The exception's message key, parameters and cause go to the bootstrap trace, which
            // is created at class initialization and so also works for failures that happen before
            // trace is set.
            bootstrapTrace.log(BootstrapTraceLevel.ERROR,message,exception.getCause(),parameters);
            usage(bootstrapLauncherParameters);
            System.exit(1);
        } catch (CommandException exception) {

            // Plain command errors are logged the same way but without the usage text.
            String message = exception.getMessage();
            Object[] parameters = exception.getMessageParameters();
            if ( message == null ) {
                message = "error.unexpected";
            }
            bootstrapTrace.log(BootstrapTraceLevel.ERROR,message,exception.getCause(),parameters);
            System.exit(1);
        } catch (InvocationTargetException exception) {

            // Raised by the reflective call to the program's main or to a preferred launcher's
            // constructor; the exception the target itself threw is logged in place of the
            // wrapper.
            bootstrapTrace.log(BootstrapTraceLevel.ERROR,"error.application",exception.getTargetException());
            usage(bootstrapLauncherParameters);
            System.exit(1);
        } catch (Throwable throwable) {

            // Anything else, such as a failed reflective lookup or a class cast, is reported under
            // the generic key with the usage text.
            bootstrapTrace.log(BootstrapTraceLevel.ERROR,"error.unexpected",throwable);
            usage(bootstrapLauncherParameters);
            System.exit(1);
        } finally {
            // System.exit does not return, so this leave entry is written only when no catch block
            // reached System.exit.
            bootstrapTrace.log(BootstrapTraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "main(BootstrapLauncherParameters)"
                    });
        }
    }

    /**
     * Prepares configuration for the run; any failure, including an UnsatisfiedLinkError rethrown
     * by the debug loader, comes out as a CommandException.
     */
    private static void initialize(BootstrapLauncherParameters bootstrapLauncherParameters)
            throws CommandException {

        // Set up the indepth.j2ee.verbose flag

        try {
            // Verbose is on only for the exact, case-sensitive value "true"; a missing property or
            // "TRUE" leaves it off.
            boolean verbose = "true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose"));

            // Initialise the configuration manager and its properties for the native library.

            ConfigManager.initializeConfiguration(bootstrapLauncherParameters.getIndepthJ2EEHome().getAbsolutePath(),
                    bootstrapLauncherParameters.getServerID(),
                    verbose,
                    new APLStartUpConfiguration());


            // throwCommandException returns quietly when no library failed to link while the
            // configuration was set up, and otherwise throws the shared-library path error.
            if ( nativeLibraryLoader != null ) {
                nativeLibraryLoader.throwCommandException(bootstrapLauncherParameters);
            }

            // Initialize config and command server stuff

            CommandServerLoader.initializeCommandServerNoStart();

            // Parent is the extension class loader

            ClassLoader indepthJ2EEBootstrapClassLoader =
                    ClassLoader.getSystemClassLoader().getParent();

            // getParent may return null, in which case instanceof is false and nothing is
            // initialized; only a PreciseLoader parent is touched.
            if ( indepthJ2EEBootstrapClassLoader instanceof PreciseLoader ) {
                ((PreciseLoader) indepthJ2EEBootstrapClassLoader).initialize();
            }

        } catch (Throwable throwable) {

            // If there is an error throw away the current throwable

            if ( nativeLibraryLoader != null ) {
                // If a recorded link failure is still pending, it is reported as the
                // shared-library path error in place of the generic wrapper below; the record is
                // cleared when it is thrown.
                nativeLibraryLoader.throwCommandException(bootstrapLauncherParameters);
            }
            // Otherwise the original throwable becomes the cause of a generic error.unexpected
            // command error.
            throw new CommandException(throwable,"error.unexpected");
        }
    }

    /**
     * Builds the parameters by consuming the argument list in place. processOptions removes the
     * leading -D options and processMainClass removes the main class, the -jar pair or the
     * property-file pair, so the list then holds only the program's arguments. For example,
     * ["-Dx=1", "com.acme.Main", "a", "b"] gives property x=1, main class com.acme.Main and
     * arguments ["a", "b"].
     */
    private static LauncherParameters createLauncherParameters(BootstrapLauncherParameters bootstrapLauncherParameters)
            throws CommandException {
        LauncherParameters launcherParameters = null;
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "createLauncherParameters(com.sydalia.javaperf.launcher.BoostrapLauncherParameters)",
                        "bootstrapLauncherParameters",
                        bootstrapLauncherParameters
                    });
            launcherParameters = new LauncherParameters(bootstrapLauncherParameters);
            List arguments = bootstrapLauncherParameters.getArguments();
            processOptions(arguments,launcherParameters);
            processMainClass(arguments,launcherParameters);
            // Catches the cases where no main class was found, such as a JAR manifest without a
            // Main-Class entry or a property file with nothing after it.
            if ( launcherParameters.getMainClassName() == null ) {
                throw new CommandUsageException("error.command.mainClassNotSpecified");
            }
            // Arguments are now only the arguments for the main program to be launched.

            trace.log(TraceLevel.DEBUG,"data",new Object[] {
                        "arguments", arguments
                    });

            // The remaining list is copied into a String array; an empty list gives a zero-length
            // array.
            launcherParameters.setArguments((String[]) arguments.toArray(new String[0]));
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "createLauncherParameters(java.util.List)",
                        "return",
                        launcherParameters
                    });
        }
        return launcherParameters;
    }

    /**
     * Consumes leading options one at a time from the head of the list, stopping at the end of the
     * list, at the first non-option or at -jar.
     */
    private static void processOptions(List arguments,
            LauncherParameters launcherParameters)
            throws CommandUsageException {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "processOptions(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)",
                        "arguments",
                        arguments
                    });
            // Only -D options are accepted before the main class or "-jar"; any other
            // option is rejected.

            while (true) {
                String argument = peekArgument(arguments);
                // Stops on an empty list or on the first argument not starting with '-', which
                // processMainClass then treats as the main class or property file.
                if ((argument == null) || !argument.startsWith("-")) {
                    break;
                }

                // We receive a Java command-line option

                if ("-jar".equals(argument)) {
                    // -jar is left in the list, not consumed, so that processMainClass can detect
                    // it.
                    break;
                } else {
                    argument = getArgument(arguments);
                    if (argument.startsWith("-D")) {
                        processSetSystemProperty(argument,launcherParameters);
                    } else {
                        // Any other dash argument ends parsing with a usage error. For ["-Da",
                        // "-verbose", "Main"], property a is set and then "-verbose" is rejected;
                        // a bare "-" is rejected too.
                        throw new CommandUsageException("error.command.unrecognizedOption",argument);
                    }
                }
            }
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "processOptions(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * Splits a -D option at its first '=' into a property name and value and records them on the
     * launcher parameters; setSystemProperties applies them later.
     */
    private static void processSetSystemProperty(String option,
            LauncherParameters launcherParameters) {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "processSetSystemProperty(java.lang.String,com.sydalia.javaperf.launcher.LauncherParameters)",
                        "option",
                        option
                    });

            // We received an option of the form "-D<name>" or, with argument,
            // "-D<name>=<value>".

            int indexOfEq = option.indexOf('=');
            String name;
            String value;
            // Without '=' the value is the empty string, so "-Dfoo" gives name "foo" and value "".
            if (indexOfEq < 0) {
                name = option.substring("-D".length());
                value = "";
            } else {
                // Only the first '=' separates, so "-Dfoo=a=b" gives name "foo" and value "a=b",
                // and "-D=x" gives an empty name with value "x".
                name  = option.substring("-D".length(),indexOfEq);
                value = option.substring(indexOfEq + "=".length());
            }
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "name",name,
                        "value",value
                    });

            // Add the system property to the launcher parameters.

            launcherParameters.setSystemProperty(name,value);
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "processSetSystemProperty(java.lang.String,com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * Decides how the main class is given by peeking at the head of the list: -jar, a path to an
     * existing regular file, or otherwise a class name taken as is.
     */
    private static void processMainClass(List arguments,
            LauncherParameters launcherParameters)
            throws CommandException {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "processMainClass(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)",
                        "arguments",
                        arguments
                    });
            String argument = peekArgument(arguments);
            if ( argument == null ) {
                // Reached when nothing is left after the options.
                throw new CommandUsageException("error.command.mainClassNotSpecified");
            }
            if ("-jar".equals(argument)) {
                processMainClassFromJAR(arguments,launcherParameters);
            } else if (isPropertyFile(argument)) {
                processMainClassFromJServ(arguments,launcherParameters);
            } else {
                // The class name is consumed here; slashes are converted to dots later, in run.
                String mainClassName = getArgument(arguments);
                trace.log(TraceLevel.DEBUG,"data",
                        new Object[] {
                            "mainClassName",mainClassName
                        });
                launcherParameters.setMainClassName(mainClassName);
            }
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "processMainClass(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * Checks only that the path names an existing regular file, so any file counts because its
     * contents are not read; a relative path is resolved against the working directory.
     */
    private static boolean isPropertyFile(String propertyFile) {
        boolean isPropertyFile = false;
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "isPropertyFile(java.lang.String)",
                        "propertyFile",propertyFile
                    });
            if (new File(propertyFile).isFile()) {
                isPropertyFile = true;
            }
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "isPropertyFile(java.lang.String)",
                        "return",Boolean.valueOf(isPropertyFile)
                    });
        }
        return isPropertyFile;
    }

    /**
     * Consumes "-jar" and the path after it, reads Main-Class from the JAR's manifest, and records
     * both the class name and the JAR file.
     */
    private static void processMainClassFromJAR(List arguments,
            LauncherParameters launcherParameters)
            throws CommandException {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "processMainClassFromJAR(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)",
                        "arguments",
                        arguments
                    });
            String jarOption = getArgument(arguments);
            // Guards against a direct call when the head is not -jar; when called from
            // processMainClass, the head has already been checked.
            if (!"-jar".equals(jarOption)) {
                throw new CommandException("error.command.jar.expected");
            }
            String jarFileName = getArgument(arguments);
            // Null when -jar is the last argument.
            if (jarFileName == null) {
                throw new CommandUsageException("error.command.jar.expectedPath");
            }

            // Resolve the canonical JAR file

            File jarFile = new File(jarFileName);
            try {
                // The canonical form is used only in error messages; the JAR is opened and
                // recorded under the name as given.
                jarFile = jarFile.getCanonicalFile();
            } catch (IOException exception) {
                throw new CommandUsageException("error.command.jar.fileNotFound",jarFile);
            }

            JarFile jar = null;
            try {
                jar = new JarFile(jarFileName);

                // Get the name of the main class from the manifest

                Manifest manifest = jar.getManifest();
                Attributes attributes = manifest.getMainAttributes();
                String mainClassName = attributes.getValue(Attributes.Name.MAIN_CLASS);
                trace.log(TraceLevel.DEBUG,"data",
                        new Object[] {
                            "mainClassName",mainClassName
                        });
                // Main-Class may be absent, which leaves a null name that createLauncherParameters
                // rejects.
                launcherParameters.setMainClassName(mainClassName);

                // Set the launcherParameters JAR file

                launcherParameters.setJARFile(new File(jarFileName));
            } catch (IOException ioexception) {
                throw new CommandUsageException("error.command.jar.fileNotFound",jarFile);
            } finally {
                // The JAR is closed whether or not reading succeeded; a failure to close is
                // reported as its own usage error.
                if ( jar != null ) {
                    try {
                        jar.close();
                    } catch (IOException ioexception) {
                        throw new CommandUsageException(ioexception,"error.file.couldNotClose",jarFile);
                    }
                }
            }
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "processMainClassFromJAR(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * Handles a property file followed by a main class. Both are consumed, the class becomes the
     * main class, and the file is put back as the program's first argument. For example,
     * ["app.properties", "com.acme.Main", "x"] gives main class com.acme.Main and arguments
     * ["app.properties", "x"].
     */
    private static void processMainClassFromJServ(List arguments,
            LauncherParameters launcherParameters)
            throws CommandUsageException {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "processMainClassFromJServ(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)",
                        "arguments",
                        arguments
                    });
            String propertyFile = getArgument(arguments);
            // Not reached from processMainClass, which calls here only after seeing a non-null
            // head.
            if ( propertyFile == null ) {
                throw new CommandUsageException("error.command.jserv.expectedFile");
            }
            // Null when nothing follows the file, which createLauncherParameters then reports as a
            // missing main class.
            String mainClassName = getArgument(arguments);
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "mainClassName",mainClassName,
                        "propertyFile",propertyFile
                    });

            // Register the main class

            launcherParameters.setMainClassName(mainClassName);

            // Put back the propertyFile argument onto the head of the list.

            arguments.add(0,propertyFile);

            // Logged on every launch that takes this path, after the arguments have been
            // rearranged.
            bootstrapTrace.log(BootstrapTraceLevel.WARNING,"warning.jserv.deprecated");
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "processMainClassFromJServ(java.util.List,com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * Returns the head of the list without removing it, or null when the list is empty; elements
     * are cast to String.
     */
    private static String peekArgument(List arguments) {
        String argument = null;
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "peekArgument(java.util.List)",
                        "arguments",
                        arguments
                    });
            if ( arguments.size() >= 1 ) {
                argument = (String) arguments.get(0);
            }
            return argument;
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "peekArgument(java.util.List)",
                        "return",argument
                    });
        }
    }

    /**
     * Removes and returns the head of the list, or null when it is empty, so each call shortens a
     * non-empty list by one.
     */
    private static String getArgument(List arguments) {
        String argument = null;
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "getArgument(java.util.List)",
                        "arguments",
                        arguments
                    });
            if ( arguments.size() >= 1 ) {
                argument = (String) arguments.remove(0);
            }
            return argument;
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "getArgument(java.util.List)",
                        "return",argument
                    });
        }
    }

    /**
     * Warns, without failing, when a -jar launch also has class path entries outside the install
     * home and the JAR. Paths are compared as URL text with the "file:" prefix stripped, using
     * simple prefix matching.
     */
    protected static void checkClassPathWithJAROption(BootstrapLauncherParameters bootstrapLauncherParameters,
            LauncherParameters launcherParameters)
            throws Exception {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "checkClassPathWithJAROption(com.sydalia.javaperf.launcher.BoostrapLauncherParameters,com.sydalia.javaperf.launcher.LauncherParameters)",
                        "bootstrapLauncherParameters",bootstrapLauncherParameters,
                        "launcherParameters",launcherParameters
                    });

            // Check if an application JAR file was given

            File jar = launcherParameters.getJARFile();
            // Launches by class name or property file leave the JAR null, so no check is made.
            if ( jar == null ) {

                // We are not using the -jar option or we are using a -jserv file.

                return;
            }

            // We have an application JAR

            // Check that the class path only holds entries below the IndepthJ2EE home or the application JAR

            String indepthJ2EEHome = bootstrapLauncherParameters.getIndepthJ2EEHome().toURL().toString();
            // File.toURL ends the URL of an existing directory with '/', so a home at /opt/ij
            // yields "/opt/ij/", and an entry under /opt/ij2 does not match it.
            indepthJ2EEHome = indepthJ2EEHome.substring("file:".length());
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "indepthJ2EEHome",indepthJ2EEHome
                    });
            String jarStr = jar.toURL().toString();
            jarStr = jarStr.substring("file:".length());
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "jar",jarStr
                    });

            List warnings = new LinkedList();
            Iterator iterator = bootstrapLauncherParameters.getClassPathURLs().iterator();
            while ( iterator.hasNext() ) {
                URL url = (URL) iterator.next();
                // Null entries are skipped rather than reported.
                if ( url == null ) {
                    continue;
                }
                String location = url.toString();
                // Entries that are not file: URLs, such as http: ones, are always reported.
                if ( ! location.startsWith("file:") ) {
                    warnings.add(url);
                    continue;
                }
                location = location.substring("file:".length());
                trace.log(TraceLevel.DEBUG,"data",
                        new Object[] {
                            "location",location
                        });
                // An entry passes when its path starts with the home prefix or the JAR path. With
                // home "/opt/ij/" and JAR "/apps/app.jar", "/opt/ij/lib/a.jar" and "/apps/app.jar"
                // pass, while "/home/u/b.jar" is reported.
                if ( location.startsWith(indepthJ2EEHome) ) {
                    trace.log(TraceLevel.DEBUG,"data",
                            new Object[] {
                                "location",location,
                                "indepthJ2EEHome",indepthJ2EEHome
                            });
                    continue;
                } else if ( location.startsWith(jarStr)) {
                    trace.log(TraceLevel.DEBUG,"data",
                            new Object[] {
                                "location",location,
                                "jar",jarStr
                            });
                    continue;
                } else {
                    warnings.add(url);
                }
            }
            // If we have conflicts, log a warning.

            if ( warnings.size() > 0 ) {
                StringBuffer classpath = new StringBuffer();
                iterator = warnings.iterator();
                while ( iterator.hasNext() ) {
                    URL url = (URL) iterator.next();
                    if ( url == null ) {
                        continue;
                    }
                    String location = url.toString();
                    // File entries are shown as absolute paths with the platform's separator;
                    // other URLs are shown in full.
                    if ( location.startsWith("file:") ) {
                        location = location.substring("file:".length());
                        location = new File(location.replace('/',File.separatorChar)).getAbsolutePath();
                    }
                    classpath.append("  ");
                    classpath.append(location);
                    classpath.append("\n");
                }
                // All conflicting entries go out in one warning, each on its own line and indented
                // by two spaces.
                bootstrapTrace.log(BootstrapTraceLevel.WARNING,"warning.jarClassPathConflict",classpath);
            }
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "checkClassPathWithJAROption(com.sydalia.javaperf.launcher.BoostrapLauncherParameters,com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * With a launcher class name from the command line, that class is loaded, created through its
     * public no-argument constructor, and must extend Launcher; otherwise DefaultLauncher is used.
     * A missing constructor or a wrong type surfaces in launch as an unexpected error, and an
     * exception thrown by the constructor surfaces as an InvocationTargetException.
     */
    private static Launcher createLauncher(LauncherParameters launcherParameters,
            String preferredLauncherClassName)
            throws Exception {

        // Given a preferred launcher name from the command line, try to load it.

        if ( preferredLauncherClassName != null ) {
            Class preferredLauncherClass = loadClass(launcherClass == null ? (launcherClass = classForName("com.sydalia.javaperf.launcher.Launcher")) : launcherClass,preferredLauncherClassName);
            return (Launcher) preferredLauncherClass.getConstructor().newInstance();
        } else {
            return new DefaultLauncher();
        }
    }

    /**
     * Protected so that only subclasses, such as DefaultLauncher, create instances.
     */
    protected Launcher() {
    }

    /**
     * The class path is extended before run so the main class can be loaded from the JAR, and
     * properties are applied before run so the program sees them.
     */
    protected void launch(LauncherParameters launcherParameters)
            throws Exception {

        // Set up the class path and system properties, then run the main class.

        setClassPath(launcherParameters);
        setSystemProperties(launcherParameters);
        run(launcherParameters);
    }

    /**
     * For a -jar launch, appends the JAR's URL to the system class loader; without a JAR it does
     * nothing.
     */
    protected void setClassPath(LauncherParameters launcherParameters)
            throws Exception {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "setClassPath(com.sydalia.javaperf.launcher.LauncherParameters)",
                        "launcherParameters",launcherParameters
                    });
            File jar = launcherParameters.getJARFile();
            if ( jar == null ) {

                // We have no application JAR

                return;
            }
            URL jarURL = jar.toURL();
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "jarURL",jarURL
                    });

            // Requires the system class loader to be a URLClassLoader; otherwise this cast throws
            // ClassCastException and the launch fails.
            URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            // addURL is protected in URLClassLoader, so it is looked up with getDeclaredMethod and
            // made accessible for the call.
            Method addURL =
                    (urlClassLoaderClass == null ? (urlClassLoaderClass = classForName("java.net.URLClassLoader")) : urlClassLoaderClass).getDeclaredMethod("addURL",new Class[] {
                                (urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass)
                            });

            boolean superAccessible = false;
            boolean isAccessibleSupported = false;
            try {
                superAccessible = addURL.isAccessible();
                // Set only after isAccessible returns, so the finally block restores the flag only
                // when its prior value is known.
                isAccessibleSupported = true;
                addURL.setAccessible(true);

                // Add the JAR to the class path.

                addURL.invoke(classLoader,new Object[] {
                            jarURL
                        });
            } finally {
                if ( isAccessibleSupported ) {
                    // Restores the accessibility the Method object had before, whether or not
                    // invoke succeeded.
                    addURL.setAccessible(superAccessible);
                }
            }
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "setClassPath(com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * Copies the parsed -D options into BootstrapProperties and the System properties, overwriting
     * any existing values, so that the launched program sees them too. A null property set means
     * there is nothing to apply.
     */
    protected void setSystemProperties(LauncherParameters launcherParameters) {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,"enter",
                    new Object[] {
                        "setSystemProperties(com.sydalia.javaperf.launcher.LauncherParameters)",
                        "launcherParameters",launcherParameters
                    });

            // First set the system properties given on the command line (-D configuration options).

            Properties systemProperties = launcherParameters.getSystemProperties();
            trace.log(TraceLevel.DIAGNOSTIC,"data",
                    new Object[] {
                        "systemProperties",systemProperties
                    });
            if ( systemProperties == null ) {
                return;
            }
            // Entries are applied in the Properties table's iteration order, which is unspecified.
            Iterator iterator = systemProperties.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String name = (String) entry.getKey();
                String value = (String) entry.getValue();

                // The previous value is looked up only when DEBUG is enabled, so normal runs skip
                // the extra lookup; it is read from BootstrapProperties, not from System.
                if ( trace.isTraceLevelEnabled(TraceLevel.DEBUG) ) {
                    String old = BootstrapProperties.getInstance().getProperty(name);
                    if ( old == null ) {
                        trace.log(TraceLevel.DEBUG,"data",
                                new Object[] {
                                    "name",name,
                                    "new",value
                                });
                    } else {
                        trace.log(TraceLevel.DEBUG,"data",
                                new Object[] {
                                    "name",name,
                                    "new",value,
                                    "old",old
                                });
                    }
                }

                BootstrapProperties.getInstance().setProperty(name,value);
                System.setProperty(name,value);
            }
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,"leave",
                    new Object[] {
                        "setSystemProperties(com.sydalia.javaperf.launcher.LauncherParameters)"
                    });
        }
    }

    /**
     * Always returns the system class loader, whatever the parameters hold; run loads the main
     * class from the system class loader directly rather than through this method.
     */
    protected ClassLoader getClassLoader(LauncherParameters launcherParameters)
            throws IOException {
        ClassLoader classLoader = null;
        try {
            trace.log(TraceLevel.DIAGNOSTIC,this,"enter",
                    new Object[] {
                        "getClassLoader(com.sydalia.javaperf.launcher.LauncherParameters)"
                    });

            return classLoader = ClassLoader.getSystemClassLoader();
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,this,"leave",
                    new Object[] {
                        "getClassLoader(com.sydalia.javaperf.launcher.LauncherParameters)",
                        "return",classLoader
                    });
        }
    }

    /**
     * Loads the main class from the system class loader and calls its main(String[]) with the
     * remaining arguments. The program runs on this thread, so this returns only when main
     * returns.
     */
    protected void run(LauncherParameters launcherParameters)
            throws Exception {
        try {
            trace.log(TraceLevel.DIAGNOSTIC,this,"enter",
                    new Object[] {
                        "run(com.sydalia.javaperf.launcher.LauncherParameters,java.lang.ClassLoader)",
                        "launcherParameters",launcherParameters
                    });

            String mainClassName = launcherParameters.getMainClassName();
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "mainClassName",mainClassName
                    });

            // Look for main class and its "main(...)" method.

            Class mainClass = null;
            try {
                // Accepts slash-separated names, so "com/acme/Main" loads com.acme.Main.
                String fixedClassName = mainClassName.replace('/','.');
                mainClass = ClassLoader.getSystemClassLoader().loadClass(fixedClassName);
            } catch (ClassNotFoundException e) {
                // A missing class is a usage error; any other loading failure, such as a linkage
                // error, is wrapped with that failure as the cause.
                throw new CommandUsageException("error.command.mainClassNotFound",mainClassName);
            } catch (Throwable throwable) {
                throw new CommandUsageException(throwable,"error.command.mainClassNotFound",mainClassName);
            }
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "mainClass",mainClass
                    });
            // getDeclaredMethod finds only a main declared by the class itself, not an inherited
            // one; if there is none, NoSuchMethodException reaches launch as an unexpected error.
            Method main = mainClass.getDeclaredMethod("main",
                    new Class[] {
                        stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass
                    });
            // The arguments array is wrapped in an Object[] so it is passed as main's single
            // parameter rather than spread across parameters. For a static main the mainClass
            // receiver is ignored, and an exception thrown by main comes back wrapped in
            // InvocationTargetException.
            trace.log(TraceLevel.DEBUG,"data",
                    new Object[] {
                        "main",main
                    });

            // Call the main(String[]) method of the main class with the parameters.

            main.invoke(mainClass,new Object[] {
                        launcherParameters.getArguments()
                    });
        } finally {
            trace.log(TraceLevel.DIAGNOSTIC,this,"leave",
                    new Object[] {
                        "run(com.sydalia.javaperf.launcher.LauncherParameters,java.lang.ClassLoader)"
                    });
        }

    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that carries it as the
     * cause, so class lookups can sit in field initializers and conditional expressions without
     * try blocks.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Loads native libraries by name and remembers the most recent link failure, so that
     * initialize can later turn it into a message about the shared library path environment
     * variable.
     */
    private static class DebugNativeLibraryLoader
            extends NativeLibraryLoader {

        private final File indepthJ2EELibHome;

        /**
         * The pending failure; null when none is recorded or after throwCommandException has
         * reported it.
         */
        private UnsatisfiedLinkError cause;

        /**
         * Library name of the last failure; a second failure overwrites both this field and the
         * cause.
         */
        private String name;

        DebugNativeLibraryLoader(File indepthJ2EELibHome) {
            this.indepthJ2EELibHome = indepthJ2EELibHome;
        }

        public void loadLibrary(String name)
                throws UnsatisfiedLinkError {
            try {
                // System.loadLibrary resolves the name against java.library.path.
                System.loadLibrary(name);
            } catch (UnsatisfiedLinkError cause) {
                processUnsatisfiedLinkError(name,cause);
            }
        }

        /**
         * Records the failure and rethrows the same error, so the caller still fails at the point
         * of loading.
         */
        public void processUnsatisfiedLinkError(String name,UnsatisfiedLinkError cause)
                throws UnsatisfiedLinkError {

            // Save off the name and cause for later processing.

            this.cause = cause;
            this.name = name;
            throw cause;
        }

        /**
         * Does nothing when no failure is pending; otherwise it clears the failure before
         * throwing, so a second call returns quietly.
         */
        public void throwCommandException(BootstrapLauncherParameters bootstrapLauncherParameters)
                throws CommandException {
            if ( cause == null ) {
                return;
            }

            // Make sure the cause is only thrown once.

            UnsatisfiedLinkError cause = this.cause;
            this.cause = null;
            // The message gets the failed library name, the name of the shared library path
            // variable, and the value that variable needs, both worked out by BootstrapLauncher
            // from the launch parameters.
            throw new CommandUsageException("error.env.path",
                    new Object[] {
                        this.name,
                        BootstrapLauncher.getSharedLibraryPathEnvironmentVariableName(bootstrapLauncherParameters),
                        BootstrapLauncher.getRequiredSharedLibraryPathEnvironment(bootstrapLauncherParameters)
                    });
        }

    }

}
