/*
 * Editable schema. The setters assign the inherited fields directly, and every column added here
 * is stored as a MutableColumnDescriptor copy made by createColumnDescriptor.
 */
package com.sydalia.javaperf.metrics.plugin.management;

/**
 * Editable schema whose columns are always MutableColumnDescriptors.
 */
public class MutableSchemaDescriptor extends SchemaDescriptor
{
    private static final long serialVersionUID = 1L;

    public MutableSchemaDescriptor()
    {
        super();
    }


    public MutableSchemaDescriptor(
            SchemaDescriptor that)
    {
        super(that);
    }


    /**
     * Hook that addColumnDescriptor uses to copy each added column.
     */
    protected ColumnDescriptor createColumnDescriptor(
            ColumnDescriptor that)
    {
        return new MutableColumnDescriptor(that);
    }


    public void setSchemaName(
            String schemaName)
    {
        // Assigned directly, with no check, so null is stored as given.
        this.schemaName = schemaName;
    }

    /**
     * Stores a copy, so later changes to the argument do not reach this schema.
     */
    public void addColumnDescriptor(
            ColumnDescriptor columnDescriptor)
    {
        this.columnDescriptors.add(createColumnDescriptor(columnDescriptor));
    }


    /**
     * Editable column.
     */
    public static class MutableColumnDescriptor
        extends ColumnDescriptor
    {
        private static final long serialVersionUID = 1L;

        public MutableColumnDescriptor()
        {
            super();
        }

        public MutableColumnDescriptor(
                ColumnDescriptor that)
        {
            super(that);
        }

        /**
         * The nested editable column's setters also assign the inherited fields directly, with no
         * validation.
         */
        public void setColumnName(
                String columnName)
        {
            this.columnName = columnName;
        }

        public void setDefaultValue(
                String defaultValue)
        {
            this.defaultValue = defaultValue;
        }
    }
}
