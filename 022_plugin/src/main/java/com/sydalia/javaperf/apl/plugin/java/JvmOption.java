package com.sydalia.javaperf.apl.plugin.java;

/**
 * An option that has a name and may have a value, which can be changed after parsing.
 */
public interface JvmOption
    extends Option {


    /**
     * Answers the JVM option name.
     *
     * @return
     *          the JVM option name; not null.
     */
    public String getName();


    /**
     * Answers the JVM option value.
     *
     * @return
     *          the JVM option value or null if there is none.
     */
    public String getValue();


    /**
     * Sets the JVM option value.
     *
     * @param value
     *          the JVM option value or null to clear it.
     */
    public void setValue(String value);
}
