package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;
import com.sydalia.javaperf.apl.plugin.java.StandardOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a builder for a bootclasspath option group.
 *
 */
public
class BootClassPathOptionBuilder extends OptionBuilder implements PathBuilder
{
    /**
     * Gets the -Xbootclasspath/p: component of the path.
     *
     * @return The -Xbootclasspath/p: component of the path.
     */
    public
    Path getPrefixPath()
    {
        return prefixPath;
    }

    /**
     * Gets the -Xbootclasspath: component of the path.
     *
     * @return The -Xbootclasspath: component of the path.
     */
    public
    Path getPath()
    {
        return path;
    }

    /**
     * Gets the -Xbootclasspath/a: component of the path.
     *
     * @return The -Xbootclasspath/a: component of the path.
     */
    public
    Path getSuffixPath()
    {
        return suffixPath;
    }

    /**
     * Indicates whether the given path contains the given direcory path.
     *
     * @param directory The directory path.
     * @return <code>true</code> to indicate <code>path</code>
     * contains <code>directory</code>.
     */
    @Override
    public
    boolean contains(final String directory)
    {
        // Checks the combined prefix, core and suffix path, so a directory in any of the three
        // components counts as contained.
        return createPath().contains(directory);
    }

    /**
     * Indicates whether the given path contains the given directory path.
     *
     * @param directory The directory path.
     * @return <code>true</code> to indicate <code>path</code>
     * contains <code>directory</code>.
     */
    @Override
    public
    boolean contains(final Path directory)
    {
        return createPath().contains(directory);
    }

    /**
     * Creates the full path from the components.
     *
     * @return The full path.
     */
    public
    Path createPath()
    {
        final Path result = new Path();

        // Components are joined in the order the JVM searches them: prepended entries, then the
        // replacement boot path, then appended entries.
        result.add(prefixPath); // -Xbootclasspath/p:
        result.add(path); // -Xbootclasspath:
        result.add(suffixPath); // -Xbootclasspath/a:

        return result;
    }

    /**
     * Creates a list of options representing the built
     * group of boot class path options.
     *
     * @return The group of boot class path options.
     */
    public
    List createOptions()
    {
       // Capacity 3 matches the most options this method can produce, one per non-empty component.
       final List result = new ArrayList(3);

       // Empty components produce no option, so a builder with nothing added yields an empty list
       // and adds nothing to the command line.
       if (prefixPath.size() > 0)
       {
           result.add(new StandardOption(new StringBuffer()
                   .append("-Xbootclasspath/p:")
                   .append(prefixPath)
                   .toString()));
       }
       if (path.size() > 0)
       {
           result.add(new StandardOption(new StringBuffer()
                   .append("-Xbootclasspath:")
                   .append(path)
                   .toString()));
       }
       if (suffixPath.size() > 0)
       {
           result.add(new StandardOption(new StringBuffer()
                   .append("-Xbootclasspath/a:")
                   .append(suffixPath)
                   .toString()));
       }

       return result;
    }

    /**
     * Gets a textual description of this object.
     *
     * @return The description.
     */
    @Override
    public
    String toString()
    {
        // Lists each component by name after the base description, for tracing.
        return new StringBuffer()
                .append(super.toString())
                .append(Arrays.asList(new Object[]
                    {
                        "prefixPath", prefixPath,
                        "path", path,
                        "suffixPath", suffixPath
                    }))
                .toString();
    }

    /**
     * The three components are created empty and never replaced; callers edit them in place
     * through the getters.
     */
    private final Path prefixPath = new Path();
    private final Path path = new Path();
    private final Path suffixPath = new Path();
}
