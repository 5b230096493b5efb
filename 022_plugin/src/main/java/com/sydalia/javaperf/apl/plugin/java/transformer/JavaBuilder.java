package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.ArgumentList;
import com.sydalia.javaperf.apl.plugin.command.Environment;
import com.sydalia.javaperf.apl.plugin.command.Path;
import com.sydalia.javaperf.apl.plugin.java.ClassPathSystemPropertyOption;
import com.sydalia.javaperf.apl.plugin.java.JAROption;
import com.sydalia.javaperf.apl.plugin.java.Java;
import com.sydalia.javaperf.apl.plugin.java.Option;
import com.sydalia.javaperf.apl.plugin.java.OptionList;
import com.sydalia.javaperf.apl.plugin.java.StandardClassPathOption;
import com.sydalia.javaperf.apl.plugin.java.StandardSystemPropertyOption;
import com.sydalia.javaperf.apl.plugin.java.SystemPropertyOption;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a builder to construct a java command.
 *
 */
public
class JavaBuilder
{
    /**
     * Constructs a java builder from an existing java command.
     *
     * @param java The command.
     */
    public
    JavaBuilder(final Java java)
    {
        dir = java.getDir();
        prefix = java.getPrefix();
        executable = java.getExecutable();
        jarOption = java.getJAROption();
        mainClassName = java.getMainClassName();
        argumentList = new ArgumentList(java.getArgumentList());

        /* Build environment list. */

        for (Iterator iterator = Arrays.asList(java.getEnvironment().toArray()).iterator(); iterator.hasNext();)
        {
            final String nameEqValue = (String)iterator.next();
            final EnvironmentBuilder environmentBuilder = new EnvironmentBuilder(nameEqValue);
            environmentBuilders.add(environmentBuilder);
            // Keys are normalized names, so lookups elsewhere must normalize too; a repeated name
            // leaves the last builder in the map while both stay in the list.
            environmentBuilderByName.put(
                Environment.normalize(environmentBuilder.getName()),
                environmentBuilder);
            // Remembers the platform's shared library path variable, so
            // getNativeLibraryPathEnvironmentBuilder returns it instead of adding a second one.
            if (Environment.normalize(environmentBuilder.getName()).equals(
                Environment.normalize(Environment.getSharedLibraryPathEnvironmentVariableName())))
            {
                nativeLibraryPathEnvironmentBuilder = environmentBuilder;
            }
        }

        /* Build option list. */

        final OptionList optionList = java.getOptionList();
        // Every option becomes exactly one builder in this list, kept in the original order, so
        // createJava reproduces the options in their original order.
        optionBuilders = new ArrayList(optionList.getOptionCount());

        for (Iterator iterator = optionList.iterator(); iterator.hasNext();)
        {
            final Option option = (Option)iterator.next();

            // Each class path option is tracked both in the full ordered list and in the class
            // path list, so edits through either reach the same builder.
            if (option instanceof ClassPathSystemPropertyOption)
            {
                final PathOptionBuilder optionBuilder =
                    new PathOptionBuilder((ClassPathSystemPropertyOption)option);
                classPathOptionBuilders.add(optionBuilder);
                optionBuilders.add(optionBuilder);
            }
            else
            if (option instanceof StandardClassPathOption)
            {
                final PathOptionBuilder optionBuilder =
                    new PathOptionBuilder((StandardClassPathOption)option);
                classPathOptionBuilders.add(optionBuilder);
                optionBuilders.add(optionBuilder);
            }
            else
                if (option instanceof SystemPropertyOption)
            {
                final SystemPropertyOption systemPropertyOption = (SystemPropertyOption)option;

                // java.library.path properties are also kept as native library path builders, in
                // addition to the by-name map that every system property joins.
                if ("java.library.path".equals(systemPropertyOption.getName()))
                {
                    final SystemPropertyOptionBuilder optionBuilder =
                        new SystemPropertyOptionBuilder((SystemPropertyOption)option);
                    final SystemPropertyOptionBuilder namedOptionBuilder = optionBuilder;
                    // A property given more than once keeps only the last builder in the map, but
                    // every occurrence remains in optionBuilders.
                    systemPropertyOptionBuilderByName.put(
                        namedOptionBuilder.getName(),
                        namedOptionBuilder);
                    nativeLibraryPathOptionBuilders.add(optionBuilder);
                    optionBuilders.add(optionBuilder);
                }
                else
                {
                    final SystemPropertyOptionBuilder optionBuilder =
                        new SystemPropertyOptionBuilder((SystemPropertyOption)option);
                    final SystemPropertyOptionBuilder namedOptionBuilder = optionBuilder;
                    systemPropertyOptionBuilderByName.put(
                        namedOptionBuilder.getName(),
                        namedOptionBuilder);
                    optionBuilders.add(optionBuilder);
                }
            }
            else
            {
                final OptionBuilder optionBuilder =
                    new OptionBuilder(option);
                optionBuilders.add(optionBuilder);
            }
        }
    }

    /**
     * Gets all class path options.
     *
     * @return All class path options.
     */
    public
    List getClassPathOptionBuilders()
    {
        return getClassPathOptionBuilders(false);
    }

    /**
     * Gets all class path options.
     *
     * @param add <code>true</code> to add one if none exists;
     * <code>false</code> otherwise.
     * @return A list of class path option builders.
     */
    public
    List getClassPathOptionBuilders(final boolean add)
    {
        return getClassPathOptionBuilders(add, (String)null);
    }

    /**
     * Gets all class path options.
     *
     * @return All class path options.
     */
    public
    List getClassPathOptionBuilders(
        final boolean add,
        final String defaultPath)
    {
        // A class path option is created only when none exists; with a null default path its
        // content depends on StandardClassPathOption.
        if (classPathOptionBuilders.size() == 0 && add)
        {
            final PathOptionBuilder pathOptionBuilder =
                new PathOptionBuilder(new StandardClassPathOption(defaultPath));
            classPathOptionBuilders.add(pathOptionBuilder);
            optionBuilders.add(pathOptionBuilder);
        }

        return classPathOptionBuilders;
    }

    /**
     * Gets the CLASSPATH environment variable builder.
     *
     * @return The builder; <code>null</code> if none.
     */
    public
    PathBuilder getClassPathEnvironmentBuilder()
    {
        return getClassPathEnvironmentBuilder(false);
    }

    /**
     * Gets the CLASSPATH environment variable builder.
     *
     * @param add <code>true</code> to add it if it doesn't exist;
     * <code>false</code> otherwise.
     * @return A class path environment builder.
     */
    public
    PathBuilder getClassPathEnvironmentBuilder(final boolean add)
    {
        return getClassPathEnvironmentBuilder(add, (String)null);
    }


    /**
     * Gets the CLASSPATH environment variable builder.
     *
     * @param add <code>true</code> to add it if it doesn't exist;
     * <code>false</code> otherwise.
     * @param defaultPath The default path.
     * @return The builder; <code>null</code> if none.
     */
    public
    PathBuilder getClassPathEnvironmentBuilder(
        final boolean add,
        final String defaultPath)
    {
        // The result is cached once found or created, so later calls skip the lookup; without add
        // this returns null until a call with add is made.
        if (classPathEnvironmentBuilder == null && add)
        {
            /* Add class path builder. */

            classPathEnvironmentBuilder = (EnvironmentBuilder)environmentBuilderByName.get("CLASSPATH");

            if (classPathEnvironmentBuilder == null)
            {
                /* Create CLASSPATH environment builder. */

                classPathEnvironmentBuilder = new EnvironmentBuilder("CLASSPATH", new Path(defaultPath));
                environmentBuilders.add(classPathEnvironmentBuilder);
                environmentBuilderByName.put(
                    Environment.normalize("CLASSPATH"),
                    classPathEnvironmentBuilder);
            }
        }

        return classPathEnvironmentBuilder;
    }

    /**
     * Gets a boot class path option builder.
     *
     * @return A boot class path option builder.
     */
    public
    BootClassPathOptionBuilder getBootClassPathOptionBuilder()
    {
        return getBootClassPathOptionBuilder(false);
    }

    /**
     * Gets a boot class path option builder.
     *
     * @param add <code>true</code> to add it if it doesn't exist;
     * <code>false</code> otherwise.
     * @return A boot class path option builder.
     */
    public
    BootClassPathOptionBuilder getBootClassPathOptionBuilder(final boolean add)
    {
        // The boot class path builder is created only on request and never from the parsed
        // command, so any -Xbootclasspath options already present stay as plain option builders.
        if (bootClassPathOptionBuilder == null && add)
        {
            bootClassPathOptionBuilder = new BootClassPathOptionBuilder();
            // Appended at the end, so its options follow every existing option in the created
            // command.
            optionBuilders.add(bootClassPathOptionBuilder);
        }

        return bootClassPathOptionBuilder;
    }

    /**
     * Gets all native library path options.
     *
     * @return A list of native library path options.
     */
    public
    List getNativeLibraryPathOptionBuilders()
    {
        return getNativeLibraryPathOptionBuilders(false);
    }

    /**
     * Gets all native library path options.
     *
     * @param add <code>true</code> to add it if it doesn't exist;
     * <code>false</code> otherwise.
     * @return A list of native library path options.
     */
    public
    List getNativeLibraryPathOptionBuilders(final boolean add)
    {
        return getNativeLibraryPathOptionBuilders(
                add,
                (String)null);
    }

    /**
     * Gets all native library path options.
     *
     * @param add <code>true</code> to add it if it doesn't exist;
     * <code>false</code> otherwise.
     * @param defaultPath The default path.
     * @return A list of native library path options.
     */
    public
    List getNativeLibraryPathOptionBuilders(
        final boolean add,
        final String defaultPath)
    {
        // The added property starts with the default path as its value; callers may change it
        // through the returned builder.
        if (nativeLibraryPathOptionBuilders.size() == 0 && add)
        {
            final SystemPropertyOptionBuilder nativeLibraryPathOptionBuilder =
                new SystemPropertyOptionBuilder(new StandardSystemPropertyOption(
                    "java.library.path",
                    defaultPath));
            nativeLibraryPathOptionBuilders.add(nativeLibraryPathOptionBuilder);
            optionBuilders.add(nativeLibraryPathOptionBuilder);
        }

        return nativeLibraryPathOptionBuilders;
    }

    /**
     * Gets the LD_LIBRARY_PATH, etc. environment variable builder.
     *
     * @return The builder; <code>null</code> if none.
     */
    public
    PathBuilder getNativeLibraryPathEnvironmentBuilder()
    {
        return getNativeLibraryPathEnvironmentBuilder(false);
    }

    /**
     * Gets the LD_LIBRARY_PATH, etc. environment variable builder.
     *
     * @param add <code>true</code> to add it if it doesn't exist;
     * <code>false</code> otherwise.
     * @return A native library path environment builder.
     */
    public
    PathBuilder getNativeLibraryPathEnvironmentBuilder(final boolean add)
    {
        return getNativeLibraryPathEnvironmentBuilder(
                add,
                (String)null);
    }

    /**
     * Gets the LD_LIBRARY_PATH, etc. environment variable builder.
     *
     * @param add <code>true</code> to add it if it doesn't exist;
     * <code>false</code> otherwise.
     * @param path The path.
     * @return The builder; <code>null</code> if none.
     */
    public
    PathBuilder getNativeLibraryPathEnvironmentBuilder(
        final boolean add,
        final String path)
    {
        // Created under the platform-specific variable name and registered under the normalized
        // name, matching the constructor's bookkeeping.
        if (nativeLibraryPathEnvironmentBuilder == null && add)
        {
            /* Add native library path builder. */

            nativeLibraryPathEnvironmentBuilder = new EnvironmentBuilder(
                Environment.getSharedLibraryPathEnvironmentVariableName(),
                new Path(path));
            environmentBuilders.add(nativeLibraryPathEnvironmentBuilder);
            environmentBuilderByName.put(
                Environment.normalize(nativeLibraryPathEnvironmentBuilder.getName()),
                nativeLibraryPathEnvironmentBuilder);
        }

        return nativeLibraryPathEnvironmentBuilder;
    }

    /**
     * Gets the system property option builder for the given named system property.
     *
     * @param name The system property name.
     * @return The builder; <code>null</code> if none.
     */
    public
    SystemPropertyOptionBuilder getSystemPropertyOptionBuilder(final String name)
    {
        return getSystemPropertyOptionBuilder(name, false);
    }

    /**
     * Gets the JVM option builder for the given named option.
     *
     * @param name The option name.
     * @return A JVM option builder.
     */
    public
    JvmOptionBuilder getJvmOptionBuilder(final String name)
    {
        return getJvmOptionBuilder(name, false);
    }

    /**
     * Gets the system property option builder for the given named system property.
     *
     * @param name The system property name.
     * @param add <code>true</code> to add it if it doesn't exist already;
     * <code>false</code> otherwise.
     * @return The builder; <code>null</code> if none.
     */
    public
    SystemPropertyOptionBuilder getSystemPropertyOptionBuilder(
        final String name,
        final boolean add)
    {
        // Returns only builders registered by name; a missing name gives null unless add is true.
        SystemPropertyOptionBuilder systemPropertyOptionBuilder =
            (SystemPropertyOptionBuilder)systemPropertyOptionBuilderByName.get(name);

        if (systemPropertyOptionBuilder == null && add)
        {
            /* Add system property option builder. */

            systemPropertyOptionBuilder = new SystemPropertyOptionBuilder(name, (String)null);
            systemPropertyOptionBuilderByName.put(name, systemPropertyOptionBuilder);
            optionBuilders.add(systemPropertyOptionBuilder);
        }

        return systemPropertyOptionBuilder;
    }

    /**
     * Gets the JVM option builder for the given named option.
     *
     * @param name The option name.
     * @param add <code>true</code> to add it if it doesn't exist already;
     * <code>false</code> otherwise.
     * @return A JVM option builder.
     */
    public
    JvmOptionBuilder getJvmOptionBuilder(
        final String name,
        final boolean add)
    {
        JvmOptionBuilder jvmOptionBuilder =
            (JvmOptionBuilder)jvmOptionBuilderByName.get(name);

        // This map starts empty at construction, so only builders added here are ever found.
        if (jvmOptionBuilder == null && add)
        {
            /* Add JVM option builder. */

            jvmOptionBuilder = new JvmOptionBuilder(name, (String)null);
            jvmOptionBuilderByName.put(name, jvmOptionBuilder);
            optionBuilders.add(jvmOptionBuilder);
        }

        return jvmOptionBuilder;
    }

    /**
     * Creates a java command from this builder.
     *
     * @return The java command.
     */
    public
    Java createJava()
    {
        /* Create new option list. */

        final OptionList optionList = new OptionList();
        for (Iterator iterator = optionBuilders.iterator(); iterator.hasNext();)
        {
            final OptionBuilder optionBuilder = (OptionBuilder)iterator.next();
            // Builders marked for removal are skipped, and a null option list from a builder adds
            // nothing.
            if (optionBuilder.isMarkedForRemoval() == false)
            {
                final List options = optionBuilder.createOptions();
                if (options != null)
                {
                    for (Iterator optionIterator = options.iterator(); optionIterator.hasNext();)
                    {
                        Option option = (Option)optionIterator.next();
                        optionList.add(option);
                    }
                }
            }
        }

        /* Construct environment block. */

        final Environment environment = new Environment();
        // Environment variables are set in list order, so for duplicate names the later builder's
        // value is applied last.
        for (Iterator iterator = environmentBuilders.iterator(); iterator.hasNext();)
        {
            final EnvironmentBuilder environmentBuilder = (EnvironmentBuilder)iterator.next();
            if (environmentBuilder != null && environmentBuilder.isMarkedForRemoval() == false)
            {
                environment.set(
                    environmentBuilder.getName(),
                    environmentBuilder.getValue());
            }
        }

        /* Construct java. */

        final Java javaCommand;

        // A JAR option takes precedence; the main class name is used only when no JAR option is
        // set.
        if (jarOption != null)
        {
            javaCommand = new Java(
                dir,
                prefix,
                executable,
                optionList,
                jarOption,
                argumentList,
                environment);
        }
        else
        {
            javaCommand = new Java(
                dir,
                prefix,
                executable,
                optionList,
                mainClassName,
                argumentList,
                environment);
        }

        return javaCommand;
    }

    /**
     * Logs the state of this builder.
     *
     * @param trace The trace to log to.
     * @param level The trace level.
     * @param title The message title.
     */
    public
    void log(
        final Trace trace,
        final TraceLevel level,
        final String title)
    {
        trace.log(level, this, title, new Object[]
            {
                "dir", dir
            });
        trace.log(level, this, title, new Object[]
            {
                "executable", executable
            });

        for (Iterator iterator = optionBuilders.iterator(); iterator.hasNext();)
        {
            final OptionBuilder optionBuilder = (OptionBuilder)iterator.next();

            // Each option is logged with its removal mark, including options that createJava would
            // leave out.
            trace.log(level, this, title, new Object[]
                {
                    "option", optionBuilder.isMarkedForRemoval() ? Boolean.TRUE : Boolean.FALSE,
                    Arrays.asList(optionBuilder.toArguments())
                });
        }

        if (jarOption != null)
        {
            trace.log(level, this, title, new Object[]
                {
                    "option.jar", Arrays.asList(jarOption.toArguments())
                });
        }

        trace.log(level, this, title, new Object[]
            {
                "main.class", mainClassName
            });

        int argumentIndex = 0;
        for (Iterator iterator = argumentList.iterator(); iterator.hasNext();)
        {
            final String argument = (String)iterator.next();

            trace.log(level, this, title, new Object[]
                {
                    "argument", new Integer(argumentIndex), argument
                });
            argumentIndex++;
        }

        int environmentIndex = 0;
        for (Iterator iterator = environmentBuilders.iterator(); iterator.hasNext();)
        {
            final EnvironmentBuilder environmentBuilder = (EnvironmentBuilder)iterator.next();

            trace.log(level, this, title, new Object[]
                {
                    "env", new Integer(environmentIndex),
                    environmentBuilder.isMarkedForRemoval() ? Boolean.TRUE : Boolean.FALSE,
                    environmentBuilder.getName(),
                    environmentBuilder.getValue()
                });
            environmentIndex++;
        }
    }

    private String dir;
    private String[] prefix;
    private String executable;
    private final List optionBuilders;
    private JAROption jarOption;
    private String mainClassName;
    private final ArgumentList argumentList;
    private final List environmentBuilders = new LinkedList();
    private final Map environmentBuilderByName = new HashMap();
    private final Map systemPropertyOptionBuilderByName = new HashMap();
    private final Map jvmOptionBuilderByName = new HashMap();
    private final List classPathOptionBuilders = new LinkedList();
    private PathBuilder classPathEnvironmentBuilder;
    private BootClassPathOptionBuilder bootClassPathOptionBuilder;
    private final List nativeLibraryPathOptionBuilders = new LinkedList();
    private EnvironmentBuilder nativeLibraryPathEnvironmentBuilder;
}
