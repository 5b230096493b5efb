package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;

import java.util.Arrays;

/**
 * Represents a builder of an environment variable.
 *
 */
public
class EnvironmentBuilder implements PathBuilder
{
    /**
     * Constructs an environment builder with the given NAME=value pair.
     *
     * @param nameEqValue The name=value pair.
     */
    public
    EnvironmentBuilder(final String nameEqValue)
    {
        int eq;
        String name;
        String value;

        name = nameEqValue;
        value = "";

        // Only the first '=' splits, so "A=b=c" gives name "A" and value "b=c"; text with no '='
        // becomes a name with an empty value.
        if ((eq = nameEqValue.indexOf("=")) >= 0)
        {
            name = nameEqValue.substring(0, eq);
            value = nameEqValue.substring(eq + 1);
        }

        this.name = name;
        // Going through setValue also clears the removal mark; the parsed value is never null, so
        // this builder starts unmarked.
        setValue(value);
    }

    /**
     * Constructs an environment builder with the given name and value.
     *
     * @param name The name.
     * @param value The value.
     */
    public
    EnvironmentBuilder(
        final String name,
        final String value)
    {
        this.name = name;

        // A null value leaves the core path empty but does not mark the builder for removal,
        // unlike setValue(null).
        if (value != null)
        {
            path.add(value);
        }
    }

    /**
     * Constructs an environment builder with the given name and value.
     *
     * @param name The name.
     * @param value The value.
     */
    public
    EnvironmentBuilder(
        final String name,
        final Path value)
    {
        this.name = name;

        if (value != null)
        {
            path.add(value);
        }
    }

    /**
     * Indicates whether this environment builder is marked for removal.
     *
     * @return <code>true</code> to indicate this builder is marked for removal;
     * <code>false</code> to indicate this builder is not marked for removal.
     */
    public
    boolean isMarkedForRemoval()
    {
        return markedForRemoval;
    }

    /**
     * Marks this environment builder for removal.
     *
     * @param markedForRemoval <code>true</code> to mark this builder for removal;
     * <code>false</code> to unmark this builder for removal.
     */
    public
    void setMarkedForRemoval(final boolean markedForRemoval)
    {
        this.markedForRemoval = markedForRemoval;
    }

    /**
     * Gets the name associated with this environment builder.
     *
     * @return The name.
     */
    public
    String getName()
    {
        return name;
    }

    /**
     * Gets the value associated with this builder.
     *
     * @return The value.
     */
    public
    String getValue()
    {
        // The value is rebuilt on each call from prefix, core and suffix, so edits made through
        // the path getters show up here.
        return String.valueOf(createPath());
    }

    /**
     * Sets the value associated with this builder.
     *
     * @param value The value; <code>null</code> to remove this builder.
     */
    public
    void setValue(final String value)
    {
        // Null marks the builder for removal and keeps the old core path, so getValue still
        // reports it; a later non-null value unmarks it.
        if (value == null)
        {
            setMarkedForRemoval(true);
        }
        else
        {
            setMarkedForRemoval(false);
            // Replaces rather than extends the core; prefix and suffix components are left as they
            // are.
            path.clear();
            path.add(value);
        }
    }

    /**
     * Gets the component of the path added to a prefix.
     *
     * @return The prefix path.
     */
    public
    Path getPrefixPath()
    {
        return prefixPath;
    }

    /**
     * Gets the component (core) of the path.
     *
     * @return The core.
     */
    public
    Path getPath()
    {
        return path;
    }

    /**
     * Gets the component of the path added to a suffix.
     *
     * @return The suffix path.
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
     * Gets the full path implied by this builder.
     *
     * @return The path.
     */
    public
    Path createPath()
    {
        final Path result = new Path();

        // Prefix entries come before the core and suffix entries after it, which is what makes the
        // prefix and suffix components meaningful.
        result.add(prefixPath);
        result.add(path);
        result.add(suffixPath);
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
        return new StringBuffer()
                .append(super.toString())
                .append(Arrays.asList(new Object[]
                    {
                        "name", name,
                        "prefixPath", prefixPath,
                        "path", path,
                        "suffixPath", suffixPath
                    }))
                .toString();
    }

    private boolean markedForRemoval;
    /**
     * The name is fixed at construction; only the value parts and the removal mark can change.
     */
    private final String name;
    private final Path prefixPath = new Path();
    private final Path path = new Path();
    private final Path suffixPath = new Path();
}
