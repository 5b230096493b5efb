package com.sydalia.javaperf.metrics.plugin.management;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Describes the table that a metric fills: its name and its columns, each with a default value.
 */
public class SchemaDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public SchemaDescriptor()
    {
        super();
    }

    /**
     * Copy constructor: columns are copied through the overridable createColumnDescriptor.
     */
    public SchemaDescriptor(
            SchemaDescriptor that)
    {
        super();

        this.schemaName = that.schemaName;

        Iterator iterator = that.columnDescriptors.iterator();
        while (iterator.hasNext())
        {
            ColumnDescriptor columnDescriptor = (ColumnDescriptor) iterator.next();
            // Called from the constructor, so a subclass override runs before that subclass's own
            // fields are initialised.
            this.columnDescriptors.add(createColumnDescriptor(columnDescriptor));
        }
    }

    /**
     * Override to copy subclass column types; the base version always yields a plain
     * ColumnDescriptor.
     */
    protected ColumnDescriptor createColumnDescriptor(
            ColumnDescriptor that)
    {
        return new ColumnDescriptor(that);
    }

    public String getSchemaName()
    {
        return this.schemaName;
    }

    /**
     * Returns the {@link ColumnDescriptor}s in column order.
     */
    public List getColumnDescriptors()
    {
        // A read-only view of columnDescriptors, so changes made by subclasses show through it.
        return this.unmodifiableColumnDescriptors;
    }

    protected String schemaName;

    /**
     * Order is column order; subclasses fill it directly.
     */
    protected final List columnDescriptors = new LinkedList();
    private final List unmodifiableColumnDescriptors =
            Collections.unmodifiableList(this.columnDescriptors);


    /**
     * A column by name, with the value a row shows where it holds none.
     */
    public static class ColumnDescriptor
        implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public ColumnDescriptor()
        {
            super();
        }

        public ColumnDescriptor(
                ColumnDescriptor that)
        {
            super();

            this.columnName = that.columnName;
            this.defaultValue = that.defaultValue;
        }

        public String getColumnName()
        {
            return this.columnName;
        }

        public String getDefaultValue()
        {
            return this.defaultValue;
        }

        protected String columnName;
        protected String defaultValue;
    }
}
