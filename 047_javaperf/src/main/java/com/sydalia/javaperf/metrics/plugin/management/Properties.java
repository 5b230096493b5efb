package com.sydalia.javaperf.metrics.plugin.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The named properties of a connector or a metric, in the order they were set.
 */
public class Properties implements Serializable
{
    private static final long serialVersionUID = 1L;

    public Properties()
    {
        super();
    }

    /**
     * Copy constructor: the copy holds its own properties with the same names and values.
     */
    public Properties(
            Properties that)
    {
        super();

        // Copies in the source's order into new Property objects.
        Iterator iterator = that.propertyByName.values().iterator();
        while (iterator.hasNext())
        {
            Property property = (Property) iterator.next();
            put(property.propertyName, property.value);
        }
    }

    protected void put(
            String name, String value)
    {
        // A repeated name replaces the value and keeps its first place.
        this.propertyByName.put(name, new Property(name, value));
    }

    /**
     * Returns the value of the named property, null when there is none.
     */
    public String getString(
            String name)
    {
        Property property = (Property) this.propertyByName.get(name);
        return property == null ? null : property.getString();
    }

    /**
     * Splits the value of the named property at the given delimiters, each part trimmed; empty
     * when there is no such property.
     */
    public List getDelimitedProperty(
            String name, String delimiters)
    {
        // A new list is made on each call, so the caller may change it.
        List parts = new ArrayList();
        String value = getString(name);
        if (value != null)
        {
            // Runs of delimiters give no empty parts: " a ; b;;c " split at ";" gives [a, b, c]. A
            // part of blanks only still yields "".
            StringTokenizer tokenizer = new StringTokenizer(value, delimiters);
            while (tokenizer.hasMoreTokens())
            {
                parts.add(tokenizer.nextToken().trim());
            }
        }
        return parts;
    }

    /**
     * Returns the {@link Property}s.
     */
    public Collection getProperties()
    {
        // The view is rebuilt when null, as after deserialization, which leaves the transient
        // field unset.
        if (this.unmodifiableProperties == null)
        {
            this.unmodifiableProperties =
                    Collections.unmodifiableCollection(this.propertyByName.values());
        }
        return this.unmodifiableProperties;
    }

    private final Map propertyByName = new LinkedHashMap();
    private transient Collection unmodifiableProperties =
            Collections.unmodifiableCollection(this.propertyByName.values());


    /**
     * One named value.
     */
    public static class Property
        implements Serializable
    {
        private static final long serialVersionUID = 1L;

        Property(
                String propertyName, String value)
        {
            super();

            this.propertyName = propertyName;
            this.value = value;
        }

        public String getPropertyName()
        {
            return this.propertyName;
        }

        public String getString()
        {
            return this.value;
        }

        private final String propertyName;
        private final String value;
    }
}
