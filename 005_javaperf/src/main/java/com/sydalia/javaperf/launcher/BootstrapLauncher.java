/*
 * Locates the product home directory, derives its lib directory and boot JAR from it, builds a new
 * class loader through a pluggable factory, and then runs this same class again inside that
 * loader. main fills one BootstrapLauncherParameters object step by step, and each setUp method
 * reads what earlier steps stored, so their order is fixed. launch serializes the parameters to
 * bytes, loads BootstrapLauncher from the new loader and reflectively calls its private
 * launch(byte[]), which rebuilds them there and hands them to Launcher. Each failure caught in
 * main is logged and ends the JVM with status 1.
 */
package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.launcher.trace.BootstrapTrace;
import com.sydalia.javaperf.launcher.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Arrays;

/**
 * This is a bootstrap class which launches the agent.
 * It constructs a class loader through a class loader factory,
 * loads this class again from that class loader and calls into it
 * through reflection.
 */
public class BootstrapLauncher {

    /**
     * The trace.
     */

    private static final BootstrapTrace trace = BootstrapTrace.getBootstrapTrace(BootstrapLauncher.class);

    /**
     * Creates a bootstrapper.
     */

    public BootstrapLauncher() {
        // Every method is static; an instance carries no state.
        super();
    }

    /**
     * Bootstraps the bootstrapper.
     */

    public static void main(String [] arguments) {

        // Argument parsing is left to the parameters constructor; all real work happens in the
        // overload below.
        BootstrapLauncherParameters bootstrapLauncherParameters = new BootstrapLauncherParameters(arguments);
        // Kept separate so callers that already hold parameters can enter the same sequence
        // without going through a String array.
        main(bootstrapLauncherParameters);

    }

    /**
     * Bootstraps the bootstrapper.
     */

    protected static void main(BootstrapLauncherParameters bootstrapLauncherParameters) {

        // Each step below may throw CommandException or CommandUsageException; all of them end in
        // one of the catch blocks, which log and call System.exit(1).
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "main(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            /**
             * Set up the server home and library home.
             */

            setUpIndepthJ2EEHome(bootstrapLauncherParameters);

            // Must follow the home lookup: it throws a usage error when no home was found and
            // otherwise derives lib as <home>/lib unless a lib home was already supplied.
            setUpIndepthJ2EELibHome(bootstrapLauncherParameters);

            /**
             * Set up the boot JAR file.
             */

            setUpIndepthJ2EEBootJARFile(bootstrapLauncherParameters);

            // Needs the boot JAR file set by the previous call, so these two calls cannot be
            // swapped.
            setUpIndepthJ2EEBootJARURL(bootstrapLauncherParameters);

            // Recorded here so the class loader factory can see the original class path when the
            // new loader is created.
            setUpClassPathURLs(bootstrapLauncherParameters);

            // Only the launcher class name and the factory name are filled from bootstrap
            // properties when absent; neither is checked for null at this point.
            setUpLauncherClassName(bootstrapLauncherParameters);

            // Must run before setUpIndepthJ2EEClassLoader, which reads this name to decide which
            // factory to instantiate.
            setUpClassLoaderFactoryClassName(bootstrapLauncherParameters);

            // The returned loader is the one whose copy of this class performs the actual launch.
            ClassLoader indepthJ2EEClassLoader = setUpIndepthJ2EEClassLoader(bootstrapLauncherParameters);

            /**
             * Launch from the new class loader.
             */

            launch(indepthJ2EEClassLoader, bootstrapLauncherParameters);

        } catch (CommandUsageException exception) {

            // A usage error carries a message key and parameters for the trace; a missing key
            // falls back to the generic unexpected-error key.
            String message = exception.getMessage();
            Object [] messageParameters = exception.getMessageParameters();
            if (null == message) {
                message = "error.unexpected";
            }

            // The cause, not the wrapper exception, is logged, so the trace shows the original
            // failure.
            trace.log(BootstrapTraceLevel.ERROR,
                message,
                exception.getCause(),
                messageParameters
                );

            // Only usage errors and unexpected throwables print the usage text; a plain
            // CommandException just logs.
            usage(bootstrapLauncherParameters);
            // System.exit does not return, so the following return and the finally block are not
            // reached on this path.
            System.exit(1);

            return;

        } catch (CommandException exception) {

            // Same key fallback as above, applied to command errors that are not usage problems.
            String message = exception.getMessage();
            Object [] messageParameters = exception.getMessageParameters();
            if (null == message) {
                message = "error.unexpected";
            }

            trace.log(BootstrapTraceLevel.ERROR,
                message,
                exception.getCause(),
                messageParameters
                );

            System.exit(1);

            return;

        } catch (Throwable throwable) {

            // Anything outside the command exception types, including Errors, lands here with its
            // full stack in the trace.
            trace.log(BootstrapTraceLevel.ERROR, "error.unexpected", throwable);

            usage(bootstrapLauncherParameters);
            System.exit(1);

            return;

        } finally {
            // Because each catch block exits the JVM, this leave entry is written only when launch
            // returns normally.
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "main(BootstrapLauncherParameters)" }
                );
        }

    }

    /**
     * Derives the server ID from the installation handler once a home has been found by searching
     * directories.
     */
    private static void setUpIndepthJ2EEName(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpIndepthJ2EEName(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            // The JVM name is set on the shared handler instance before the full instance name is
            // read from it, and that name becomes the server ID.
            ServerInstallationHandler.getInstance().setJVMName();
            bootstrapLauncherParameters.setServerID(ServerInstallationHandler.getInstance().getFullInstanceName());
            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "indepthJ2EEName", ServerInstallationHandler.getInstance().getFullInstanceName() }
                );

        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpIndepthJ2EEName(BootstrapLauncherParameters)" }
                );
        }

    }

    /**
     * Resolves the home in priority order: a value already in the parameters, then the
     * indepth.j2ee.server property, then the location of this class's own JAR.
     */
    private static void setUpIndepthJ2EEHome(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpIndepthJ2EEHome(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            // A home given on the command line skips both searches and is only canonicalized.
            File indepthJ2EEHome = bootstrapLauncherParameters.getIndepthJ2EEHome();

            /**
             * Check system properties for the home of the server.
             */

            if (indepthJ2EEHome == null) {
                // One-element holder that the directory walk fills with its candidate; it stays
                // null if the walk fails, which is what the check below tests.
                File[] out = new File[1];
                // The property must name a directory whose parent is called config and whose
                // grandparent is called j2ee; the j2ee directory becomes the home.
                indepthJ2EEHome = findIndepthJ2EEHome("indepth.j2ee.server",
                    out,
                    new String[][] { { "..", "config", }, { "..", "j2ee", } });
                if (indepthJ2EEHome != null) {
                    if(out != null && out[0] != null) {
                        setUpIndepthJ2EEName(bootstrapLauncherParameters);
                    }
                }
            }

            // Reached when no home was supplied and the property search failed or the property is
            // unset.
            if (indepthJ2EEHome == null) {
                File[] out = new File[1];
                indepthJ2EEHome = findIndepthJ2EEHomeFromCodeSource(out);
                if (indepthJ2EEHome != null) {
                    if (out != null && out[0] != null) {
                        setUpIndepthJ2EEName(bootstrapLauncherParameters);
                    }
                }
            }

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "indepthJ2EEHome", indepthJ2EEHome }
                );

            // When both searches fail the parameters are left untouched, and
            // setUpIndepthJ2EELibHome then raises the usage error.
            if (indepthJ2EEHome != null) {
                try {
                    // Canonical form removes ".." segments and links so later paths such as
                    // <home>/lib are stable.
                    indepthJ2EEHome = indepthJ2EEHome.getCanonicalFile();
                } catch (IOException exception) {
                    // A failed canonicalization is only a warning; the uncanonicalized path is
                    // still stored.
                    trace.log(BootstrapTraceLevel.WARNING, "error.file.canonicalConversionFailed", exception, indepthJ2EEHome);
                }
                bootstrapLauncherParameters.setIndepthJ2EEHome(indepthJ2EEHome);
            }

        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpIndepthJ2EEHome(BootstrapLauncherParameters)" }
                );
        }

    }

    /**
     * Reads a path from a bootstrap property and walks it with the given directives; returns null
     * when the property is unset or the walk fails.
     */
    private static File findIndepthJ2EEHome(String name, File[] out, String[][] directives) throws CommandException {

        File indepthJ2EEHome = null;

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "findIndepthJ2EEHome(String,File[],String[][])", "name", name, "directives", toString(directives), }
                );

            // BootstrapProperties is consulted rather than System.getProperty directly, so its own
            // source of values applies.
            String property = BootstrapProperties.getInstance().getProperty(name);

            if (property != null) {
                File file = new File(property);
                // An IOException here is caught below, logged at debug level and treated as not
                // found, so the code source search still gets a chance.
                file = file.getCanonicalFile();
                indepthJ2EEHome = findIndepthJ2EEHome(file, out, directives);
            }

        } catch (IOException exception) {
            trace.log(BootstrapTraceLevel.DEBUG, "error.ignored", exception);
        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "findIndepthJ2EEHome(String,File[],String[][])", "return", indepthJ2EEHome }
                );
        }

        return indepthJ2EEHome;

    }

    /**
     * Finds the INDEPTH for J2EE home from the code source of this class.
     */

    private static File findIndepthJ2EEHomeFromCodeSource(File[] out) throws CommandException {

        // Stays null on every early return, which tells the caller the code source gave no usable
        // home.
        File indepthJ2EEHome = null;

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "findIndepthJ2EEHomeFromCodeSource()" }
                );

            // The class's own protection domain tells which JAR or directory it was loaded from.
            Class c = BootstrapLauncher.class;

            // Protection domain, code source and location may each be missing; any gap means no
            // home can be derived this way.
            ProtectionDomain protectionDomain = c.getProtectionDomain();
            if (protectionDomain == null) {
                return indepthJ2EEHome;
            }

            CodeSource codesource = protectionDomain.getCodeSource();
            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "codesource", codesource }
                );
            if (codesource == null) {
                return indepthJ2EEHome;
            }

            URL location = codesource.getLocation();
            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "location", location }
                );
            if (location == null) {
                return indepthJ2EEHome;
            }

            // Only local file URLs can be turned into a directory path; jar:, http: or other
            // schemes give no home.
            String string = String.valueOf(location);
            String scheme = "file:";
            if (!string.startsWith(scheme)) {
                return indepthJ2EEHome;
            }

            // For example file:/opt/prod/lib/indepthj2eeboot.jar leaves
            // /opt/prod/lib/indepthj2eeboot.jar, which is then URL-decoded so %20 becomes a space.
            String path = string.substring(scheme.length());
            File indepthJ2EEBootJARFile = new File(decode(path));

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "indepthJ2EEBootJARFile", indepthJ2EEBootJARFile }
                );

            // new File never yields null, so this check does not change the outcome.
            if (null == indepthJ2EEBootJARFile) {
                return indepthJ2EEHome;
            }

            /**
             * Try <home>/lib/indepthj2eeboot.jar.
             */

            if (null == indepthJ2EEHome) {
                // First layout: the JAR sits in lib, lib's parent is the home, whose parent is
                // servers inside j2ee. For /x/j2ee/servers/h/lib/indepthj2eeboot.jar the walk
                // returns /x/j2ee and out[0] gets /x/j2ee/servers/h.
                indepthJ2EEHome = findIndepthJ2EEHome(indepthJ2EEBootJARFile,
                    out,
                    new String[][] { { "..", "lib", }, { "..", null, }, { "..", "servers", }, { "..", "j2ee", } });
            }

            // Second layout, tried only if the first fails: the same as above but with config in
            // place of servers.
            if (null == indepthJ2EEHome) {
                indepthJ2EEHome = findIndepthJ2EEHome(indepthJ2EEBootJARFile,
                    out,
                    new String[][] { { "..", "lib", }, { "..", null, }, { "..", "config", }, { "..", "j2ee", } });
            }

            // Third layout, for a JAR that is not inside lib: the JAR's directory is the
            // candidate, its parent must be config and its grandparent j2ee.
            if (null == indepthJ2EEHome) {
                indepthJ2EEHome = findIndepthJ2EEHome(indepthJ2EEBootJARFile,
                    out,
                    new String[][] { { "..", null, }, { "..", "config", }, { "..", "j2ee", } });
            }

        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "findIndepthJ2EEHomeFromCodeSource()", "return", indepthJ2EEHome }
                );
        }

        return indepthJ2EEHome;

    }

    /**
     * Uses the single-argument URLDecoder.decode, which decodes with the platform default encoding
     * and also turns '+' into a space.
     */
    private static String decode(String string) {
        return URLDecoder.decode(string);
    }

    /**
     * Finds the home of the server by traversing a file according to directives.
     */

    private static File findIndepthJ2EEHome(File file, File[] out, String[][] directives) throws CommandException {

        // The first directory reached by a step without a name check; it becomes out[0] and
        // defaults to the start file if no such step exists.
        File candidate = null;

        try {

            File original = file;

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "findIndepthJ2EEHome(File,File[],String[][])", "file", file, "directives", toString(directives), }
                );

            // Each directive is {step, expectedName}; a null directives array or an empty
            // directive is skipped, so a null array returns the start file unchanged.
            int count = directives != null ? directives.length : 0;

            for (int c = 0; c < count; c++) {

                String[] directive = directives[c];
                int length = directive != null ? directive.length : 0;

                if (length >= 1) {

                    File before = file;

                    String traversal = directive[0];
                    // ".." moves to the parent, null or "." stays put, and any other value
                    // descends into that child name.
                    if ("..".equals(traversal)) {
                        // At the filesystem root getParentFile returns null, and the following
                        // getName call would then fail with a NullPointerException that is not
                        // caught here.
                        file = file.getParentFile();
                    } else if (null != traversal && !".".equals(traversal)) {
                        file = new File(file, traversal);
                    }

                    trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                        "data",
                        new Object[] { "traversal", traversal, "before", before, "after", file, }
                        );

                    // The expected name is compared exactly and case-sensitively with the last
                    // path element; one mismatch abandons the whole walk and leaves out untouched.
                    String assertion = length >= 2 ? directive[1] : null;
                    if (null != assertion) {
                        if (!assertion.equals(file.getName())) {
                            return null;
                        }
                    } else {
                        // Only the first unchecked step is recorded, so later unchecked steps do
                        // not move the candidate.
                        if (candidate == null) {
                            candidate = file;
                        }
                    }

                }

            }

            if (null == candidate) {
                candidate = original;
            }

            // out is written only after every directive passed, so callers can test out[0] for
            // success.
            if (null != out && out.length >= 1) {
                out[0] = candidate;
            }

        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "findIndepthJ2EEHome(File,File[],String[][])", "return", file, "out[0]", candidate }
                );
        }

        // Returns the directory reached by the last step, which may lie above the candidate
        // written to out[0].
        return file;

    }

    /**
     * Formats directives for the trace, e.g. {{"..","config"},{"..","j2ee"}} becomes "[[..,
     * config], [.., j2ee]]"; a null directive prints as [] and null elements print as null.
     */
    private static String toString(String[][] directives) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("[");

        String separator = "";
        int count = directives != null ? directives.length : 0;

        for (int c = 0; c < count; c++) {

            buffer.append(separator);
            // The separator is switched after the first append so no leading comma appears.
            separator = ", ";

            String[] directive = directives[c];

            if (directive != null) {
                buffer.append(Arrays.asList(directive));
            } else {
                buffer.append("[]");
            }

        }

        buffer.append("]");

        return String.valueOf(buffer);

    }

    /**
     * Fails with a usage error when no home was found; a lib home already present in the
     * parameters is kept as is.
     */
    private static void setUpIndepthJ2EELibHome(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpIndepthJ2EELibHome(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            File indepthJ2EEHome = bootstrapLauncherParameters.getIndepthJ2EEHome();
            if (indepthJ2EEHome == null) {
                throw new CommandUsageException("error.env.indepthJ2EEHome");
            }

            File indepthJ2EELibHome = bootstrapLauncherParameters.getIndepthJ2EELibHome();
            if (indepthJ2EELibHome != null) {
                return;
            }

            indepthJ2EELibHome = new File(indepthJ2EEHome, "lib");

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "indepthJ2EELibHome", indepthJ2EELibHome, }
                );

            bootstrapLauncherParameters.setIndepthJ2EELibHome(indepthJ2EELibHome);

        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpIndepthJ2EELibHome(BootstrapLauncherParameters)" }
                );
        }

    }

    /**
     * Unlike the neighbouring steps it always overwrites the boot JAR file with
     * <libHome>/indepthj2eeboot.jar; the lib home is non-null here because the previous step threw
     * otherwise.
     */
    private static void setUpIndepthJ2EEBootJARFile(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpIndepthJ2EEBootJARFile(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            File indepthJ2EELibHome = bootstrapLauncherParameters.getIndepthJ2EELibHome();

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "indepthJ2EELibHome", indepthJ2EELibHome }
                );

            File indepthJ2EEBootJARFile = new File(indepthJ2EELibHome, "indepthj2eeboot.jar");

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "indepthJ2EEBootJARFile", indepthJ2EEBootJARFile }
                );

            bootstrapLauncherParameters.setIndepthJ2EEBootJARFile(indepthJ2EEBootJARFile);

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpIndepthJ2EEBootJARFile(BootstrapLauncherParameters)" }
                );

        }

    }

    /**
     * Validates the lib home and boot JAR file, then derives the JAR URL only when none was
     * preset.
     */
    private static void setUpIndepthJ2EEBootJARURL(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpIndepthJ2EEBootJARURL(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            File indepthJ2EELibHome = bootstrapLauncherParameters.getIndepthJ2EELibHome();
            if (indepthJ2EELibHome == null) {
                throw new CommandUsageException("error.env.indepthJ2EELibHome");
            }

            File indepthJ2EEBootJARFile = bootstrapLauncherParameters.getIndepthJ2EEBootJARFile();
            if (indepthJ2EEBootJARFile == null) {
                throw new CommandUsageException("error.env.indepthJ2EEBootJARFile", indepthJ2EELibHome);
            }

            URL indepthJ2EEBootJARURL = bootstrapLauncherParameters.getIndepthJ2EEBootJARURL();
            if (indepthJ2EEBootJARURL != null) {
                return;
            }

            try {
                // File.toURL does not escape characters such as spaces; any failure is wrapped as
                // an unexpected command error.
                indepthJ2EEBootJARURL = bootstrapLauncherParameters.getIndepthJ2EEBootJARFile().toURL();
            } catch (Throwable throwable) {
                throw new CommandException(throwable, "error.unexpected");
            }

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "indepthJ2EEBootJARURL", indepthJ2EEBootJARURL, }
                );

            bootstrapLauncherParameters.setIndepthJ2EEBootJARURL(indepthJ2EEBootJARURL);

        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpIndepthJ2EEBootJARURL(BootstrapLauncherParameters)" }
                );
        }

    }

    /**
     * Captures the current class path so the class loader factory can see it.
     */
    private static void setUpClassPathURLs(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpClassPathURLs(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            /**
             * If the system class loader is a URLClassLoader, its URLs
             * become the class path URLs; otherwise there are none.
             */

            URLClassLoader systemClassLoader = null;
            // On runtimes whose system class loader is not a URLClassLoader, which includes Java 9
            // and later, the cast fails and the class path URLs are stored as null.
            try {
                systemClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            } catch (ClassCastException exception) {
                trace.log(BootstrapTraceLevel.DEBUG, "error.ignored", exception);
            }

            URL[] urls = null;
            if (systemClassLoader != null) {
                urls = (systemClassLoader).getURLs();
            }

            trace.log(BootstrapTraceLevel.DEBUG,
                "data", new Object[] {
                    "urls",
                    urls != null ? Arrays.asList(urls) : null
            });

            bootstrapLauncherParameters.setClassPathURLs(urls);

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpClassPathURLs(BootstrapLauncherParameters)" }
                );

        }

    }

    /**
     * Creates a new class loader using the class loader factory.
     */

    private static ClassLoader setUpIndepthJ2EEClassLoader(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        // Returned as produced by the factory; this method adds no null check of its own.
        ClassLoader indepthJ2EEClassLoader = null;

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpIndepthJ2EEClassLoader(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            // A null result means no factory class was configured, so the built-in
            // APLClassLoaderFactory is used.
            ClassLoaderFactory classLoaderFactory = getClassLoaderFactory(bootstrapLauncherParameters);
            if (classLoaderFactory == null) {
                classLoaderFactory = new APLClassLoaderFactory();
            }

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "classLoaderFactory", classLoaderFactory }
                );

            indepthJ2EEClassLoader = classLoaderFactory.createClassLoader(bootstrapLauncherParameters);

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpIndepthJ2EEClassLoader(BootstrapLauncherParameters)", "return", indepthJ2EEClassLoader }
                );

        }

        return indepthJ2EEClassLoader;

    }

    /**
     * Instantiates the configured factory class through this class's own loader using its public
     * no-argument constructor.
     */
    private static ClassLoaderFactory getClassLoaderFactory(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        ClassLoaderFactory classLoaderFactory = null;

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "getClassLoaderFactory(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            String classLoaderFactoryClassName = bootstrapLauncherParameters.getClassLoaderFactoryClassName();

            if (classLoaderFactoryClassName != null) {
                try {

                    Class cls = BootstrapLauncher.class;

                    // Loading, a missing constructor, a failing constructor or a cast to
                    // ClassLoaderFactory all end in the same wrapped unexpected error.
                    classLoaderFactory = (ClassLoaderFactory) loadClass(cls, classLoaderFactoryClassName).getConstructor().newInstance();
                } catch (Throwable throwable) {
                    throw new CommandException(throwable, "error.unexpected");
                }
            }

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "getClassLoaderFactory(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters, "return", classLoaderFactory }
                );

        }

        return classLoaderFactory;

    }

    /**
     * Loads a class using the class loader of the given sample class.
     */

    protected static Class loadClass(Class sample, String className) throws ClassNotFoundException {

        // Null when the boot-loader lookup finds nothing or fails; callers then receive null
        // rather than an exception.
        Class sampleClass = null;

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "loadClass(Class,String)", "sample", sample, "className", className }
                );

            // A null loader means the sample came from the boot class loader, which cannot be
            // asked directly, so the reflective boot lookup is used instead.
            ClassLoader classLoader = sample.getClassLoader();
            if (null == classLoader) {
                sampleClass = findBootstrapClass(className);
            } else {
                sampleClass = classLoader.loadClass(className);
            }

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "loadClass(Class,String)", "return", sampleClass }
                );

        }

        return sampleClass;

    }

    /**
     * Sets up the name of the class which will finally launch INDEPTH for J2EE.
     */

    private static void setUpLauncherClassName(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        // A launcher class name given in the parameters wins; otherwise the
        // indepth.j2ee.launcher.class property is used, which may itself be null.
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpLauncherClass(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            String launcherClassName = bootstrapLauncherParameters.getLauncherClassName();

            if (null == launcherClassName) {
                launcherClassName = BootstrapProperties.getInstance().getProperty("indepth.j2ee.launcher.class");
            }

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "launcherClassName", launcherClassName }
                );

            bootstrapLauncherParameters.setLauncherClassName(launcherClassName);

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpClassPathURLs(BootstrapLauncherParameters)" }
                );

        }

    }


    /**
     * Sets up the name of the class loader factory class.
     */

    private static void setUpClassLoaderFactoryClassName(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        // The same precedence as the launcher name: the parameters first, then the
        // indepth.j2ee.launcher.classLoaderFactory.class property.
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "setUpClassLoaderFactoryClassName(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            String classLoaderFactoryClassName = bootstrapLauncherParameters.getClassLoaderFactoryClassName();

            if (null == classLoaderFactoryClassName) {
                classLoaderFactoryClassName = BootstrapProperties.getInstance().getProperty("indepth.j2ee.launcher.classLoaderFactory.class");
            }

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "classLoaderFactoryClassName", classLoaderFactoryClassName }
                );

            bootstrapLauncherParameters.setClassLoaderFactoryClassName(classLoaderFactoryClassName);

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "setUpClassLoaderFactoryClassName(BootstrapLauncherParameters)" }
                );

        }

    }

    /**
     * Launches INDEPTH for J2EE by loading this class from the given
     * class loader and invoking its launch(byte[]) method.
     */

    private static void launch(ClassLoader indepthJ2EEClassLoader, BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        // Loads a second copy of this class from the new loader, so its static state and the
        // classes it references resolve there and not here.
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "launch(java.lang.ClassLoader,BootstrapLauncherParameters)", "indepthJ2EEClassLoader", indepthJ2EEClassLoader, "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            bootstrapLauncherParameters.getIndepthJ2EEBootJARFile();

            Class cls = null;
            Method method = null;
            try {

                // Loaded by name rather than by class literal, since the literal would refer to
                // the copy in the current loader.
                cls = indepthJ2EEClassLoader.loadClass("com.sydalia.javaperf.launcher.BootstrapLauncher");

                // The target is private, so it must be looked up as a declared method and made
                // accessible before it can be invoked.
                method = cls.getDeclaredMethod("launch", new Class[] { byte[].class });
                method.setAccessible(true);

            } catch (Throwable throwable) {
                throw new CommandException(throwable, "error.unexpected");
            }

            try {

                // Parameters cross the loader boundary as serialized bytes because their class in
                // the new loader is a different Class from this one, so the object could not be
                // cast there.
                method.invoke(cls, new Object[] { toByteArray(bootstrapLauncherParameters) });

            } catch (InvocationTargetException throwable) {
                // Unwraps the reflective wrapper so the launched code's own failure is what
                // reaches the trace.
                throw new CommandException(throwable.getTargetException(), "error.unexpected");
            } catch (Throwable throwable) {
                throw new CommandException(throwable, "error.unexpected");
            }

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "launch(java.lang.ClassLoader,BootstrapLauncherParameters)" }
                );

        }

    }

    /**
     * Returns the bytes for the bootstrapLauncherParameters.
     */

    private static byte[] toByteArray(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException {

        // The stream is closed before the buffer is read so that all buffered object data is
        // flushed into it.
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "toByteArray(BootstrapLauncherParameters)", "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(bootstrapLauncherParameters);
                objectOutputStream.close();
            } catch (Throwable throwable) {
                throw new CommandException(throwable, "error.unexpected");
            }

            return byteArrayOutputStream.toByteArray();

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "toByteArray(BootstrapLauncherParameters)" }
                );

        }

    }

    /**
     * Restores the parameters from the bytes and hands them to the Launcher.
     */

    private static void launch(byte [] bytes) throws CommandException {

        // Runs only in the copy of this class inside the new loader, invoked reflectively from
        // launch(ClassLoader,...); its failures travel back through InvocationTargetException.
        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "launch(byte[])" }
                );

            // Deserializing here produces a parameters object whose class belongs to the new
            // loader, which Launcher can use.
            BootstrapLauncherParameters bootstrapLauncherParameters = (BootstrapLauncherParameters) toObject(bytes);

            trace.log(BootstrapTraceLevel.DEBUG,
                "data",
                new Object[] { "bootstrapLauncherParameters", bootstrapLauncherParameters }
                );

            Launcher.launch(bootstrapLauncherParameters);

        } finally {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "launch(byte[])" }
                );

        }

    }

    /**
     * Returns the bootstrapLauncherParameters for the bytes.
     */

    private static Object toObject(byte[] bytes) throws CommandException {

        // Rebuilds the object from bytes, resolving every class in the stream through the loader
        // that loaded this copy of BootstrapLauncher.
        Object object = null;

        try {

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "enter",
                new Object[] { "toObject(byte[])" }
                );

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

            // Overriding resolveClass keeps deserialization from picking classes through the
            // default lookup, so the stream's types come from the new loader.
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                protected Class resolveClass(ObjectStreamClass handle) throws ClassNotFoundException, StreamCorruptedException {

                    Class cls = BootstrapLauncher.class;

                    // When loadClass yields null for a boot-loader sample, readObject fails and
                    // the failure is wrapped below.
                    return BootstrapLauncher.loadClass(cls, handle.getName());

                }
            };

            object = objectInputStream.readObject();

        } catch (Throwable throwable) {
            throw new CommandException(throwable, "error.unexpected");
        } finally {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,
                "leave",
                new Object[] { "toObject(byte[])", "return", object }
                );
        }

        return object;

    }

    /**
     * Looked up once during class initialization; it relies on the trace field above being
     * initialized first, because it is declared earlier.
     */
    private static final Method findBootstrapClass = findBootstrapClass();

    /**
     * Whether the boot class lookup method is invoked without a class loader instance.
     */
    private static boolean findBootstrapIsStatic = false;

    /**
     * Looks up the ClassLoader method used to find classes from the boot class loader.
     */

    private static Method findBootstrapClass() {

        // Prefers the private ClassLoader.findBootstrapClass(String) and falls back to
        // findSystemClass only when the first method does not exist at all.
        Method findBootstrapClassMethod = null;
        boolean findBootstrapClassMethodExists = true;

        try {
            findBootstrapClassMethod = ClassLoader.class.getDeclaredMethod("findBootstrapClass",
                new Class[] {
                    String.class
                });
            // getDeclaredMethod never returns null, so this branch runs whenever the lookup
            // succeeds.
            if(null != findBootstrapClassMethod) {
                trace.log(BootstrapTraceLevel.DEBUG, "Using method findBootstrapClass in java.lang.Classloader.");
                return findBootstrapClassMethod;
            }
        } catch (NoSuchMethodException nsme) {
            findBootstrapClassMethodExists = false;
            trace.log(BootstrapTraceLevel.DEBUG, "Did not find java.lang.ClassLoader.findBootstrapClass", nsme);
        }
        catch (Throwable exception) {
            trace.log(BootstrapTraceLevel.DEBUG, "ignored(1)", exception);
        }

        if(null == findBootstrapClassMethod) {
            if(!findBootstrapClassMethodExists) {
                try {
                    findBootstrapClassMethod = ClassLoader.class.getDeclaredMethod("findSystemClass",
                        new Class[] {
                            String.class
                        });
                    trace.log(BootstrapTraceLevel.DEBUG, "Using method findSystemClass in java.lang.Classloader.");
                } catch (NoSuchMethodException nsme) {
                    trace.log(BootstrapTraceLevel.DEBUG, "No such method in java.lang.ClassLoader: findSystemClass");
                }
                catch (Throwable exception) {
                    trace.log(BootstrapTraceLevel.DEBUG, "ignored(2)", exception);
                }
            }
        }

        return findBootstrapClassMethod;

    }

    /**
     * Finds a class from the boot class loader.
     */

    private static Class findBootstrapClass(String name) {

        // With no usable method the lookup yields null, and loadClass passes that null on to its
        // caller.
        if (findBootstrapClass != null) {
            boolean accessible = false;
            boolean changedAccessible = false;
            try {
                accessible = findBootstrapClass.isAccessible();
                // On newer runtimes setAccessible can be refused for java.lang members; that
                // failure is caught below and the result is null.
                findBootstrapClass.setAccessible(true);
                changedAccessible = true;
                // The flag is never changed from false, so the method is always called on the
                // system class loader instance.
                return (Class) (findBootstrapIsStatic ?
                    findBootstrapClass.invoke(null, new String[] { name }) :
                    findBootstrapClass.invoke(ClassLoader.getSystemClassLoader(), new String[] { name }));
            } catch (Throwable e) {
                trace.log(BootstrapTraceLevel.DEBUG, "ignored", e);
            }
            finally {
                // The previous accessibility is restored only if it was changed, so a failed
                // setAccessible leaves the flag as it was.
                if(changedAccessible) {
                    findBootstrapClass.setAccessible(accessible);
                }
            }
        }

        return null;

    }

    /**
     * Displays usage.
     */

    protected static void usage(BootstrapLauncherParameters bootstrapLauncherParameters) {

        // The usage message receives the name of the library path variable and the directory that
        // should be placed in it.
        trace.log(null,
            "usage", new Object[] {
                getSharedLibraryPathEnvironmentVariableName(bootstrapLauncherParameters),
                getRequiredSharedLibraryPathEnvironment(bootstrapLauncherParameters),
        });

    }

    /**
     * Determines the name of the operating system's shared library path environment variable.
     */

    protected static String getSharedLibraryPathEnvironmentVariableName(BootstrapLauncherParameters bootstrapLauncherParameters) {
        // Checks are case-insensitive substring tests on os.name and the first match wins: "Linux"
        // gives LD_LIBRARY_PATH, "Windows 10" gives PATH, and "Mac OS X" matches none and gives
        // the generic text.
        String typeName = "PATH";
        String os = BootstrapProperties.getInstance().getProperty("os.name");
        if(os != null && StringUtilities.lower(os).indexOf("aix") >= 0) {
            typeName = "LIBPATH";
        } else if(os != null && StringUtilities.lower(os).indexOf("hp-ux") >= 0) {
            typeName = "SHLIB_PATH";
        } else if(os != null && StringUtilities.lower(os).indexOf("sunos") >= 0) {
            typeName = "LD_LIBRARY_PATH";
        } else if(os != null && StringUtilities.lower(os).indexOf("linux") >= 0) {
            typeName = "LD_LIBRARY_PATH";
        } else if(os != null && StringUtilities.lower(os).indexOf("win") >= 0) {
            typeName = "PATH";
        } else {
            typeName = "shared library path";
        }
        return typeName;
    }

    /**
     * Determines the value of the operating system's shared library path environment variable.
     */

    protected static String getRequiredSharedLibraryPathEnvironment(BootstrapLauncherParameters bootstrapLauncherParameters) {
        // Prefers the resolved lib home; with no parameters or no lib home the fixed descriptive
        // text is returned instead.
        Object requiredValue = null;
        if (null != bootstrapLauncherParameters) {
            requiredValue = bootstrapLauncherParameters.getIndepthJ2EELibHome();
        }
        if (null == requiredValue) {
            requiredValue = "the Precise for J2EE 'lib' path";
        }
        return String.valueOf(requiredValue);
    }

}
