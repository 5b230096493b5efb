package com.sydalia.javaperf.metrics.plugin.management;

import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.metrics.plugin.management.util.PWConverter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named parameters of a collector reference or a measurement, in the order they were set; a
 * parameter may be marked encrypted, so that it is written to the files encrypted.
 */
public class Parameters implements Serializable
{
    private static final long serialVersionUID = 1L;

    public Parameters()
    {
        super();
    }

    /**
     * Copy constructor: the copy holds its own parameters with the same names, values and flags.
     */
    public Parameters(
            Parameters that)
    {
        super();

        // Walks the source in its order, so the copy keeps that order. Each Parameter is made
        // anew.
        Iterator iterator = that.parameterByName.values().iterator();
        while (iterator.hasNext())
        {
            Parameter parameter = (Parameter) iterator.next();
            put(parameter.parameterName, parameter.value, parameter.encrypted);
        }
    }

    protected void put(
            String name, String value, boolean encrypted)
    {
        // Setting a name again replaces its value and flag but keeps the place it first had.
        this.parameterByName.put(name, new Parameter(name, value, encrypted));
    }

    /**
     * Returns the value of the named parameter, null when there is none.
     */
    public String getString(
            String name)
    {
        Parameter parameter = (Parameter) this.parameterByName.get(name);
        return parameter == null ? null : parameter.getString();
    }

    /**
     * Returns the {@link Parameter}s.
     */
    public Collection getParameters()
    {
        // The field is transient and final, so it is null after deserialization, and a fresh view
        // is made on each call. Both views are read-only and follow later puts.
        return this.unmodifiableParameters != null ? this.unmodifiableParameters
                : Collections.unmodifiableCollection(this.parameterByName.values());
    }

    /**
     * Keyed by name; the insertion order is the order getParameters returns.
     */
    protected final Map parameterByName = new LinkedHashMap();
    private final transient Collection unmodifiableParameters =
            Collections.unmodifiableCollection(this.parameterByName.values());


    /**
     * One named value.
     */
    public static class Parameter
        implements Serializable
    {
        private static final long serialVersionUID = 1L;

        Parameter(
                String parameterName, String value, boolean encrypted)
        {
            super();

            this.parameterName = parameterName;
            this.value = value;
            this.encrypted = encrypted;
        }

        public String getParameterName()
        {
            return this.parameterName;
        }

        public String getString()
        {
            return this.value;
        }

        public boolean isEncrypted()
        {
            return this.encrypted;
        }

        /**
         * Renders the parameter element of the measurements file; an encrypted value is shown
         * encrypted.
         */
        public String toString()
        {
            String newline = System.getProperty("line.separator");
            // The value is held plain and encrypted only when rendered. A null value is passed on
            // as is.
            String shown = this.encrypted && this.value != null ? PWConverter.encrypt(this.value) : this.value;
            return new StringBuffer("<parameter encrypted=\"").append(this.encrypted).append("\">").append(newline)
                    .append("<name>").append(XMLEncoder.encode(this.parameterName)).append("</name>").append(newline)
                    .append("<value>").append(XMLEncoder.encode(shown)).append("</value>").append(newline)
                    .append("</parameter>").append(newline)
                    .toString();
        }

        private final String parameterName;
        private final String value;
        private final boolean encrypted;
    }
}
