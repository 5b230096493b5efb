package com.sydalia.javaperf.metrics.plugin.management;

/**
 * Editable properties.
 */
public class MutableProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    public MutableProperties()
    {
        super();
    }


    public MutableProperties(
            Properties that)
    {
        super(that);
    }


    /**
     * Sets the value of the named property, adding it when it is new.
     */
    public void setString(
            String name, String value)
    {
        // Exposes the inherited put under a public setter name; the value is passed on unchanged,
        // null included.
        put(name, value);
    }
}
