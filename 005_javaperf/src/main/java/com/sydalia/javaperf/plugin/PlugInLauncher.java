package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A utility class that runs a main class within the context
 * of a plug-in.
 * <p>
 * The <code>PlugInLauncher</code> loads the main class using the
 * {@linkplain PlugInClassLoader class loader} that is associated with
 * the plug-in.
 * </p>
 *
 *
 */
public class PlugInLauncher {


    //------------------------------------------------------------------------
    // Class members
    //------------------------------------------------------------------------

    /**
     * Runs a main class within the plug-in context.
     * <p>
     * The command returns after the main method completes.
     * </p>
     *
     * @param arguments The command-line arguments.
     * @throws Exception If running the main class fails.
     */
    public static void main(String[] arguments)
            throws Exception {
        PlugInLauncher plugInLauncher = new PlugInLauncher(arguments);
        plugInLauncher.run();
    }


    /**
     * Runs a main class within the plug-in context.
     * <p>
     * The command returns after the main method completes.
     * </p>
     *
     * @param plugIn The plug-in context.
     * @param mainClassName The main class.
     * @param arguments The command-line arguments for the main class,
     * @throws Exception If running the main class fails.
     */
    public static void main(String plugIn, String mainClassName, String[] arguments)
            throws Exception {
        PlugInLauncher plugInLauncher = new PlugInLauncher(plugIn, mainClassName, arguments);
        plugInLauncher.run();
    }


    //------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------

    private PlugInLauncher(String[] arguments) {
        // Copied into a LinkedList because Arrays.asList is fixed-size and the option and name
        // parsing removes items from the front.
        this.arguments = new LinkedList(Arrays.asList(arguments));
        trace = BootstrapTrace.getInstance(plugInLauncherClass == null ? (plugInLauncherClass = classForName("com.sydalia.javaperf.plugin.PlugInLauncher")) : plugInLauncherClass);
    }


    private PlugInLauncher(String plugIn, String mainClassName, String[] arguments) {
        this.arguments = new LinkedList(Arrays.asList(arguments));
        // Inserted at index 0 in reverse order, so the list becomes plugIn, mainClassName, then
        // the caller's arguments. This is the same layout main(String[]) expects.
        this.arguments.add(0, mainClassName);
        this.arguments.add(0, plugIn);
        trace = BootstrapTrace.getInstance(plugInLauncherClass == null ? (plugInLauncherClass = classForName("com.sydalia.javaperf.plugin.PlugInLauncher")) : plugInLauncherClass);
    }
    

    private void run()
            throws Exception {
        processOptions();
        processMainClass();

        // Work out the class loader to use
        ClassLoader classLoader;
        // This name means the launcher's own package, so the launcher's own class loader is used.
        // Any other name is loaded through the manager first.
        if (!plugIn.equals("com.sydalia.javaperf.plugin")) {
            PlugInManager.getInstance().getPlugIn(plugIn);
            classLoader = PlugInManager.getInstance().getPlugInClassLoader(plugIn);
        } else {
            classLoader = getClass().getClassLoader();
        }

        // Load the main class
        Class mainClass = null;
        try {
            // Slash-separated names such as "a/b/Main" are accepted and turned into "a.b.Main".
            String fixedClassName = mainClassName.replace('/', '.');
            mainClass = classLoader.loadClass(fixedClassName);
        } catch (ClassNotFoundException cause) {
            // Both failure paths map to the same usage error; only the second keeps the cause.
            throw new CommandUsageException("error.command.mainClassNotFound", mainClassName);
        } catch (Throwable cause) {
            throw new CommandUsageException(cause, "error.command.mainClassNotFound", mainClassName);
        }
        trace.log(BootstrapTraceLevel.DEBUG, "data", new Object[]{"mainClass", mainClass});

        // Find the main method
        Method main = mainClass.getDeclaredMethod(
                                  "main",
                                  stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass
                              );
        trace.log(BootstrapTraceLevel.DEBUG, "data", new Object[]{"main", main});

        // Invoke the main
        main.invoke(mainClass, new Object[]{(String[]) arguments.toArray(new String[arguments.size()])});
    }


    /**
     * Processes the options.
     * <p>
     * The implementation updates the command-line arguments to strip-off
     * the options.
     * </p>
     */
    private void processOptions()
            throws CommandException {
        for (; ;) {

            String argument = peekArgument(arguments);
            // Option parsing stops at the first non-dash argument or at "-jar", which is left in
            // the list for the next step.
            if (argument == null || !argument.startsWith("-")
                    || "-jar".equals(argument)) {
                break;
            }

            argument = getArgument(arguments);
            if (argument.startsWith("-D")) {
                processSetSystemProperty(argument);

            } else {
                // Any dash option other than -D is rejected.
                throw new CommandUsageException("error.command.unrecognizedOption", argument);
            }
        }
    }


    /**
     * Processes a <code>-D</code> option, setting a bootstrap property.
     */
    private void processSetSystemProperty(String option) {
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter", new Object[]{"processSetSystemProperty(java.lang.String)", "option", option});

            String name;
            String value;
            {
                // "-Dname" with no "=" sets an empty value. Only the first "=" splits, so
                // "-Da=b=c" sets a to "b=c".
                int indexOfEq = option.indexOf("=");
                if (indexOfEq < 0) {
                    name = option.substring(2);
                    value = "";
                } else {
                    name = option.substring(2, indexOfEq);
                    value = option.substring(indexOfEq + 1);
                }
            }
            trace.log(BootstrapTraceLevel.DEBUG, "data", new Object[]{"name", name, "value", value});
            // Written to the bootstrap properties, not to System properties.
            BootstrapProperties.getInstance().setProperty(name, value);

        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave", new Object[]{"processSetSystemProperty(java.lang.String)"});
        }
    }


    /**
     * Processes the plug-in name and the main class name.
     * <p>
     * The implementation updates the command-line arguments to strip-off
     * the plug-in name and the main class name.
     * </p>
     */
    private void processMainClass()
            throws CommandException {
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter", new Object[]{"processMainClass(java.util.List)", "arguments", arguments});

            String argument = peekArgument(arguments);
            // Only the first argument is checked; if the main class name is missing, mainClassName
            // becomes null.
            if (argument == null) {
                throw new CommandUsageException("error.command.mainClassNotSpecified");
            }
            plugIn = getArgument(arguments);
            mainClassName = getArgument(arguments);
            trace.log(BootstrapTraceLevel.DEBUG, "data", new Object[]{"plugIn", plugIn, "mainClassName", mainClassName});


        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave", new Object[]{"processMainClass(java.util.List)"});
        }
    }


    /**
     * Peeks at the first argument in the command-line argument list.
     */
    private String peekArgument(List arguments) {
        String argument = null;
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter", new Object[]{"peekArgument(java.util.List)", "arguments", arguments});
            if (arguments.size() >= 1) {
                argument = (String) arguments.get(0);
            }
            return argument;
        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave", new Object[]{"peekArgument(java.util.List)", "return", argument});
        }
    }


    /**
     * Gets the first command-line argument in the argument list.
     * <p>
     * Removes the first command-line argument from the list.
     * </p>
     */
    private String getArgument(List arguments) {
        String argument = null;
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter", new Object[]{"getArgument(java.util.List)", "arguments", arguments});
            if (arguments.size() >= 1) {
                argument = (String) arguments.remove(0);
            }
            return argument;
        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave", new Object[]{"getArgument(java.util.List)", "return", argument});
        }
    }


    //------------------------------------------------------------------------
    // Attributes
    //------------------------------------------------------------------------

    /**
     * The command-line arguments.
     */
    private final List arguments;


    /**
     * The name of the plug-in in whose context the main class runs.
     */
    private String plugIn;


    /**
     * The name of the main class. This might be a fully qualified class name.
     */
    private String mainClassName;


    /**
     * The tracing API.
     */
    private BootstrapTrace trace;

	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

	private static Class plugInLauncherClass;

	private static Class stringArrayClass;

}
