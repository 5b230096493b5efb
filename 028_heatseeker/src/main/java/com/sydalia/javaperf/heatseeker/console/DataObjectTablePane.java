package com.sydalia.javaperf.heatseeker.console;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

/**
 * Provides a console for displaying data objects in a tabular form.
 */

public class DataObjectTablePane
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    DataObjectTablePane()
    {
    }

    /**
     * Constructs a <code>DataObjectTablePane</code> with an empty model.
     *
     * @param columns Array of columns to be displayed.
     *
     * @pre columns != null && columns.length > 0
     */
    
    DataObjectTablePane(Column[] columns)
    {
        tableModel = createDataObjectTableModel(columns);
        table = new DataObjectTable(this, tableModel);
    }

    /**
     * Creates a table for viewing the data objects.
     *
     * @param columns The columns to be used in the table.
     */
    
    protected DataObjectTable createDataObjectTable(Column[] columns)
    {
        tableModel = createDataObjectTableModel(columns);
        table = new DataObjectTable(this, tableModel);
        return table;
    }
    
    protected DataObjectTableModel createDataObjectTableModel(Column[] columns)
    {
    	return new DataObjectTableModel(columns);
    }

    /**
     * Gets a list of data objects associated with this panel.
     *
     * @return The list of data objects associated with this panel.
     */
    
    public List getDataObjects()
    {
        return dataObjects;
    }

    /**
     * Sets a list of data objects to be displayed.
     *
     * @param dataObjects The list that will control which objects
     *                    will be shown and which ones will not.
     *                    If null an empty list will be set.
     */
    
    public void setDataObjects(List dataObjects)
    {
        this.dataObjects = dataObjects;
        filterAndSortDataObjects();
    }

    /**
     * Retrieves those data objects that remained after filtering
     * and sorting the list that was set in the last
     * call to <code>setDataObjects</code>.
     *
     * @return The list of data objects shown in the table.
     *
     * @see #setDataObjects
     */
    
    protected List getResidualDataObjects()
    {
        return tableModel.getDataObjects();
    }

    protected void setResidualDataObjects(List residualDataObjects)
    {
        tableModel.setDataObjects(residualDataObjects);
    }

    /**
     * Retrieves the selected data object.
     *
     * @return The currently selected data object or null if no
     *         object is selected.
     */
    
    public DataObject getSelectedDataObject()
    {
        return table.getSelectedDataObject();
    }

    /**
     * Sets a selected object.
     *
     * @param dataObject The data object to be marked as selected.
     */
    
    public void setSelectedDataObject(DataObject dataObject)
    {
        table.setSelectedDataObject(dataObject);
    }

    /**
     * Retrieves the selected data objects.
     *
     * @return The currently selected data objects or null if no
     *         object is selected.
     */
    
    public DataObject[] getSelectedDataObjects()
    {
        return table.getSelectedDataObjects();
    }
    
    /**
     * Sets selected data objects.
     *
     * @param dataObjects Array of data objects to be selected.
     */
    
    public void setSelectedDataObjects(DataObject[] dataObjects)
    {
        table.setSelectedDataObjects(dataObjects);
        select(dataObjects);
    }

    /**
     * Gets the table that this object is wrapping.
     *
     * @return The <code>JTable</code> instance that this class
     *         wraps.
     */
    
    public DataObjectTable getDataObjectTable()
    {
        return table;
    }

    public void sort(int columnID)
    {
        if (sortID != columnID)
        {
            sortID    = columnID;
            // A new column starts descending; clicking the same column again flips the order.
            sortOrder = -1;
        }
        else sortOrder = -sortOrder;
        filterAndSortDataObjects();
    }

    /**
     * Sorts and filters the list of currently defined data objects.
     */
    
    public void filterAndSortDataObjects()
    {
        // The selection is kept by object across filtering and sorting, and the finally block
        // restores it even if sorting throws.
        DataObject[] selectedDataObjects = getSelectedDataObjects();
        try
        {
            // filter may return the list that was set, and sort works on it in place, so the
            // caller's list is reordered.
            setResidualDataObjects(sort(filter(dataObjects)));
        }
        finally
        {
            // Besides selecting rows, this calls select directly as well as through the table's
            // selection listener.
            setSelectedDataObjects(selectedDataObjects);
        }
    }

    /**
     * Filters out data objects not of interest.
     * This default implementation does no filtering.
     *
     * @param dataObjects The list of data objects to filter.
     *                    Should not be null but no such test is made.
     *
     * @return The list of data objects that survives filtering.
     */
    
    protected List filter(List dataObjects)
    {
        return dataObjects;
    }

    /**
     * Sorts the data objects.
     * This default implementation performs a sort based on the
     * comparator returned by <code>getComparator</code>
     * (or skips it if that method returns null).
     *
     * @param dataObjects List to be sorted; null is returned unchanged.
     *
     * @return A list of sorted data objects.
     *
     * @see #getComparator
     */
    
    protected List sort(List dataObjects)
    {
        if (dataObjects == null) return dataObjects;
        Comparator comparator = getComparator(sortID, sortOrder);
        if (comparator != null)
        {
            Collections.sort(dataObjects, comparator);
        }
        return dataObjects;
    }

    /**
     * Retrieves a comparator that will be used to sort data objects
     * with respect to a particular property.
     *
     * @param sortID The ID of the property the sort is performed from.
     * @param sortOrder +1 for ascending order and -1 for descending order.
     */
    
    protected Comparator getComparator(int sortID, int sortOrder)
    {
        return new DefaultDataObjectComparator(this, sortID, sortOrder);
    }

    /**
     * May be overriden by subclasses to highlight objects selected
     * in this table. This method is called back when the user selects
     * an item from the object table.
     *
     * @param dataObjects The selected objects, or null if none.
     */
    
    public void select(DataObject[] dataObjects)
    {
    }

    protected Iterator selectIterator(DataObject[] dataObjects)
    {
        // With no selection, iterates over every object shown; a null list gives an empty
        // iterator.
        if (dataObjects != null && dataObjects.length != 0)
        {
            return Arrays.asList(dataObjects).iterator();
        }
        List list = getResidualDataObjects();
        if (list == null) return Collections.EMPTY_LIST.iterator();
        return list.iterator();
    }
        
    /**
     * May be overriden by subclasses to act upon the activation
     * of an item from the object table.  This method is called back
     * when the user activates an item from the object table, normally by
     * double-clicking upon the corresponding row in the table.
     * The default implementation does nothing.
     *
     * @param dataObject The data object that was activated.
     */
    
    public void activate(DataObject dataObject)
    {
    }

    /**
     * May be overriden by subclasses to create and associate
     * a set of actions with data objects shown in this table.
     *
     * @param dataObjects The data objects a user selected in the table
     *                    and for which actions are sought.
     *
     * @return The list of actions associated with the objects
     *         or null if no actions are defined.
     */
    
    public List getActions(DataObject[] dataObjects)
    {
        return null;
    }

    /**
     * Wraps the access to a property value.
     *
     * @param dataObject The data object from which the value is retrieved.
     * @param valueID The ID of the property whose value should be fetched.
     *
     * @return The value of the property.
     */
    
    public Object getValue(DataObject dataObject, int valueID)
    {
        return dataObject != null ? dataObject.getValue(valueID) : null;
    }

    protected int sortID = -1;
    protected int sortOrder = -1;

    protected DataObjectTableModel tableModel;
    protected DataObjectTable table;
    protected List dataObjects;
}
