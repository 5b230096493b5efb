package com.sydalia.javaperf.heatseeker.console;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Provides the <code>TableModel</code> that is associated with
 * the data displayed in a <code>DataObjectTable</code>.
 */

class DataObjectTableModel
    extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    protected Column[] columns;

    /**
     * Constructs a <code>DataObjectTableModel</code> for displaying
     * a set of columns.
     *
     * @param columns The set of columns to be displayed.
     *
     * @pre columns != null
     */
    
    DataObjectTableModel(Column[] columns)
    {
        this.columns = columns;
        // Every model is put in a static list through a soft reference, so models the collector
        // reclaims are skipped later.
        models.add(new SoftReference(this));
    }

    /**
     * Sets the <code>DataObjectTable</code> associated with the model.
     *
     * @pre table != null
     */
    
    void setDataObjectTable(DataObjectTable table)
    {
        this.table = table;
    }

    /**
     * Retrieves all the data objects found in this model.
     */
    
    public List getDataObjects()
    {
        return dataObjects;
    }

    /**
     * Sets the known data objects found in this model.
     *
     * @param dataObjects The new set of data objects.
     *                    An empty list will be used if set to null.
     */
    
    public void setDataObjects(List dataObjects)
    {
        // Null becomes the shared immutable empty list, so getDataObjects never returns null after
        // this call.
        if (dataObjects == null) dataObjects = Collections.EMPTY_LIST;
        this.dataObjects = dataObjects;
        fireTableDataChanged();
    }

    public int getColumnCount()
    {
        return columns != null ? columns.length : 0;
    }

    public String getColumnName(int column)
    {
        return columns[column].getColumnName();
    }

    public Class getColumnClass(int column)
    {
    	return columns[column].getColumnClass();
    }

    public int getRowCount()
    {
        return dataObjects != null ? dataObjects.size() : 0;
    }

    public boolean isCellEditable(int row, int column)
    {
        return false;
    }

    public Object getValueAt(int row, int column)
    {
        DataObject dataObject  = (DataObject)dataObjects.get(row);
        int        valueID     = getValueIDFromColumn(column);
        // With a table, values go through the pane so a subclass can change them; without one,
        // they are read from the object.
        return table != null
               ? table.getValue(dataObject, valueID)
               : dataObject != null
                 ? dataObject.getValue(valueID)
                 : null;
    }

    public void setValueAt(Object value, int row, int column)
    {
    }

    public void fireTableDataChanged()
    {
        super.fireTableDataChanged();
    }

    /**
     * Retrieves the ID associated with a column.
     *
     * @param column The index of the column.
     *
     * @return The ID associated with a column.
     */
    
    public int getValueIDFromColumn(int column)
    {
        return columns[column].getValueID();
    }

    /**
     * Causes all data in all live models to be displayed again,
     * keeping each table's selection.
     */
    
    public static void fireAllTableDataChanged()
    {
        Iterator i = models.iterator();
        while (i.hasNext())
        {
            DataObjectTableModel model = (DataObjectTableModel)
                                         ((SoftReference)i.next()).get();
            if (model == null) continue;
            DataObject[] selection = null;
            if (model.table != null)
            {
                // Selection is saved by object, not by row, so that rows which moved after the
                // refresh are selected again.
                selection = model.table.getSelectedDataObjects();
            }
            model.fireTableDataChanged();
            if (model.table != null)
            {
                model.table.setSelectedDataObjects(selection);
            }
        }
    }

    public void setColumns(Column[] columns) {
    	this.columns = columns;
    	fireTableStructureChanged();
	}
	
	public Column[] getColumns() {
		return columns;
	}
	
	public Column getViewColumn(int columnIndex) {
		// Changes the view index to the model index first, so it needs the table to have been set.
		return columns[table.convertColumnIndexToModel(columnIndex)];
	}

    /**
     * Entries are never removed, even after their referents are cleared, so the list grows with
     * each model made.
     */
    private static List                 models = new ArrayList();
    protected List                dataObjects;
    private   DataObjectTable           table;
}
