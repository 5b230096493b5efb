/*
 * Creates a command launcher named by the descriptor's "class" parameter by evaluating a BeanShell
 * expression, then delegates launch to it. Classes are looked up through a class loader over
 * etc/apl/classes one level above the global config directory, with this class's loader as parent.
 * That loader is the thread's context class loader only while the launcher is created and run.
 */
package com.sydalia.javaperf.apl.plugin.command;

import bsh.Interpreter;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

public class BSHCommandLauncher extends CommandLauncher {
    public BSHCommandLauncher() {
        super();
    }

    public void launch(
                CommandLauncherContext commandLauncherContext)
            throws Exception {

        // Setup classloader...

        ClassLoader classloader = new URLClassLoader(
                new URL[] {
                        new FileHandle(
                                ConfigManager.getGlobalConfigDirectoryName(),
                                "../etc/apl/classes")       // NON-NLS
                                .getCanonicalFileHandle()
                                .toURL()
                },
                getClass().getClassLoader());

        // Setup interpreter...

        Interpreter interpreter = new Interpreter();
        // The loader is set on both the class manager and the interpreter so names in evaluated
        // scripts resolve through it.
        interpreter.getClassManager().setClassLoader(classloader);
        interpreter.setClassLoader(classloader);
        // Scripts can use the variable trace and the unqualified name TraceLevel.
        interpreter.set("trace", trace);                    // NON-NLS
        interpreter.getNameSpace().importClass(TraceLevel.class.getName());

        // Instantiate command launcher...

        String className = commandLauncherContext
                .getCommandLauncherDescriptor().getParameters().get("class"); // NON-NLS
        // The caller's context loader is saved so the finally block can restore it even when
        // creation or launch fails.
        Thread t = Thread.currentThread();
        ClassLoader contextClassLoader = t.getContextClassLoader();
        InputStream inputStream = null;
        try {
            t.setContextClassLoader(classloader);
            // For a class parameter pkg.MyLauncher the script is "return new pkg.MyLauncher();"; a
            // result that is not a CommandLauncher fails the cast and is handled like any other
            // failure.
            CommandLauncher commandLauncher = (CommandLauncher) interpreter.eval(
                        new StringBuffer()
                            .append("return new ").append(className)     // NON-NLS
                            .append("();") // NON-NLS
                            .toString());
            commandLauncher.launch(commandLauncherContext);

        } catch (Throwable thrown){
            // Any failure, including a bad class name, is logged and rethrown, so callers see
            // launch errors from here.
            trace.log(TraceLevel.ERROR, this, "unexpected", thrown);
            // Errors and exceptions are rethrown as they are; any other throwable is wrapped in an
            // Exception to fit the throws clause.
            if (thrown instanceof Error) throw (Error) thrown;
            throw thrown instanceof Exception ? (Exception) thrown : new Exception(thrown);
        } finally {

            // Restore context classloader...

            t.setContextClassLoader(contextClassLoader);

            // Close input stream...

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) { ; }
            }
        }
    }

    /**
     * Shared by all instances and bound into each interpreter under the name trace.
     */
    private static final Trace trace = Trace.getInstance(BSHCommandLauncher.class);
}
