/*
 * Stores a table's rows in a HashMap keyed by the first element of each row's primary key, with
 * columns defined by a SchemaDescriptor. Each row keeps its whole key array in cell 0 and its
 * values in cells 1 onward. Reading an unset cell returns the schema's default for that column.
 * Iteration follows HashMap order, not insertion order.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.plugin.management.SchemaDescriptor;
import com.sydalia.javaperf.metrics.plugin.table.Row;
import com.sydalia.javaperf.metrics.plugin.table.Table;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of a table. This table is indexed by the table's primary key column.
 * Only the primary key is indexed. Other columns are not indexed.
 */
public class TableImpl
	implements Table {

	public class RowImpl
		implements Row {

		/**
		 * The cell array is sized from the schema's column count at creation, and cell 0 holds the
		 * key array, so getObject(0) returns the key.
		 */
		private RowImpl(Object[] key) {
			objects = new Object[getColumnCount()];
			objects[0] = key;
		}

		public Object getObject(int column) {
            Object obj = objects[column];
			if (obj == null) {
                obj = getDefaultColumnValue(column);
            }
            return obj;
		}

		/**
		 * The name is found by a linear scan; an unknown name gives -1, and the array access then
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public Object getObject(String column) {
            Object obj = objects[indexOfColumn(column)];
			if (obj == null) {
                obj = getDefaultColumnValue(indexOfColumn(column));
            }
            return obj;
		}

		public void setObject(int column, Object value) {
			objects[column] = value;
		}

		public void setObject(String column, Object value) {
			objects[indexOfColumn(column)] = value;
		}

		public Object[] getKey() {
			return (Object[]) objects[0];
		}

		public String toString() {
            StringBuffer buffer = new StringBuffer();
            String separator = "";
            for (int i = 0; i < objects.length; ++i) {
                buffer.append(separator);
                separator = ", ";   // $NON-NLS$
                buffer.append(getColumnName(i) + ": " + objects[i]);
            }
            return buffer.toString();
		}

		private final Object[] objects;
	}


	TableImpl(SchemaDescriptor schemaDescriptor) {
		this.schemaDescriptor = schemaDescriptor;
	}

	public int getColumnCount() {
		return schemaDescriptor.getColumnDescriptors().size();
	}

	public int getRowCount() {
		return rowByKey.size();
	}

	public String getColumnName(int column) {
		return ((SchemaDescriptor.ColumnDescriptor) schemaDescriptor.getColumnDescriptors().get(column)).getColumnName();
	}

	public String getDefaultColumnValue(int column) {
		return ((SchemaDescriptor.ColumnDescriptor) schemaDescriptor.getColumnDescriptors().get(column)).getDefaultValue();
	}

	/**
	 * The first column with a matching name wins; -1 means no match.
	 */
	private int indexOfColumn(String column) {
		int indexOf = -1;
		int columnCount = getColumnCount();
		for (int icolumn = 0; indexOf == -1 && icolumn < columnCount;
			 ++icolumn) {
			if (getColumnName(icolumn).equals(column)) {
				indexOf = icolumn;
			}
		}
		return indexOf;
	}

	/**
	 * Wraps the key in a one-element array so getKey always returns an array; a key equal to an
	 * existing one replaces that row.
	 */
	public Row add(Object key) {
		Row row = new RowImpl(new Object[] {key});
		rowByKey.put(key, row);
		return row;
	}

	/**
	 * Only key[0] indexes the row: adding {"srv1","A"} and then {"srv1","B"} leaves a single row,
	 * the second.
	 */
	public Row add(Object[] key) {
		Row row = new RowImpl(key);
		rowByKey.put(key[0], row);
		return row;
	}

	public void clear() {
		rowByKey.clear();
	}

	public Iterator iterator() {
		return rowByKey.values().iterator();
	}

	/**
	 * Replaces this table's rows with the other table's row objects, which are shared rather than
	 * copied. The cast requires those rows to be RowImpl instances.
	 */
	public void load(Table table) {
		rowByKey.clear();
		for (Iterator irow = table.iterator(); irow.hasNext();) {
			RowImpl row = (RowImpl) irow.next();
			Object[] key = row.getKey();
			rowByKey.put(key[0], row);
		}
	}

	/**
	 * Only key[0] is used for the lookup; the other key elements are ignored.
	 */
	public Row findByPrimaryKey(Object[] key) {
		return (Row) rowByKey.get(key[0]);
	}

	public String toString() {
		return rowByKey.toString();
	}

	private final SchemaDescriptor schemaDescriptor;
	private final Map rowByKey = new HashMap();
}
