package com.sydalia.javaperf.heatseeker.console;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Provides a console for displaying data objects in a tabular form.
 */

class DataObjectTable
    extends JTable
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>DataObjectTable</code> for the given model.
     *
     * @param dataObjectTablePane The <code>DataObjectTablePane</code> that
     *                            is associated with this table
     *                            and that is called back when the user
     *                            selects table elements.
     */
    
    DataObjectTable(DataObjectTablePane dataObjectTablePane,
                    DataObjectTableModel model)
    {
        super(model);
        model.setDataObjectTable(this);
        this.dataObjectTablePane = dataObjectTablePane;
        addListeners();
    }

    /**
     * Adds listeners that are responsible for responding to user actions
     * performed upon the displayed table.
     */ 
    
    private void addListeners()
    {
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent event)
            {
                // Popup triggers come on press on some platforms and on release on others, so
                // press, release and click all check for one.
                if (event.isPopupTrigger())
                {
                    Point point  = event.getPoint();
                    int[] rows   = getSelectedRows();
                    // With no selection, the menu acts on the row under the pointer; rowAtPoint
                    // gives -1 off the rows, which getDataObject maps to null.
                    if (rows == null || rows.length == 0)
                    {
                        rows = new int[] {rowAtPoint(point)};
                    }
                    int column   = columnAtPoint(point);
                    popupTableActions(rows, column, point);
                }
                
            }

            public void mouseReleased(MouseEvent event)
            {
                if (event.isPopupTrigger())
                {
                    Point point  = event.getPoint();
                    int[] rows   = getSelectedRows();
                    if (rows == null || rows.length == 0)
                    {
                        rows = new int[] {rowAtPoint(point)};
                    }
                    int column   = columnAtPoint(point);
                    popupTableActions(rows, column, point);
                }
                
            }

            public void mouseClicked(MouseEvent event)
            {
                if (event.isPopupTrigger())
                {
                    Point point  = event.getPoint();
                    int[] rows   = getSelectedRows();
                    if (rows == null || rows.length == 0)
                    {
                        rows = new int[] {rowAtPoint(point)};
                    }
                    int column   = columnAtPoint(point);
                    popupTableActions(rows, column, point);
                }
                else if (event.getClickCount() == 2)
                {
                    // Double-click activates the row under the pointer, not the selection; a click
                    // below the last row passes null.
                    dataObjectTablePane
                        .activate(getDataObject(rowAtPoint(event
                                                           .getPoint())));
                }
            }
        });
        
        getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                if (event.getClickCount() == 1)
                {
                    // getColumnIndexAtX returns a view index, which getValueID then treats as a
                    // model index, so the two only agree while columns stay in place.
                    dataObjectTablePane
                        .sort(getValueID(getColumnModel()
                                         .getColumnIndexAtX(event.getX())));
                }
            }
        });
        
        getSelectionModel()
            .addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent event)
            {
                // Every selection change, including ones made in code by clearSelection and
                // addRowSelectionInterval, calls back into the pane.
                dataObjectTablePane.select(getDataObjects(getSelectedRows()));
            }
        });
    }

    /**
     * Pops up table actions, that is, the menu item that will be
     * displayed when the user right mouse clicks on the table.
     */
    
    private void popupTableActions(int[] rows, int column,
                                   Point point)
    {
        // A null entry in the returned list becomes a separator; an empty or null list shows no
        // menu at all.
        List actions = getActions(getDataObjects(rows), column);
        if (actions == null || actions.size() == 0) return;
        JPopupMenu popup = new JPopupMenu();
        Iterator i = actions.iterator();
        while (i.hasNext())
        {
            Action action = (Action)i.next();
            if (action instanceof CheckBoxAction)
            {
                // Check-box actions need the popup so that choosing them can close it.
                popup.add(((CheckBoxAction)action).getCheckBox(popup));
            }
            else if (action != null)
            {
                popup.add(action);
            }
            else
            {
                popup.addSeparator();
            }
        }
        popup.show(this, point.x, point.y);
    }

    /**
     * Retrieves set of actions defined for the selected object.
     *
     * @param column the column associated with the selected cell.
     */
    
    protected List getActions(DataObject[] dataObjects, int column)
    {
        return dataObjectTablePane.getActions(dataObjects);
    }

    /**
     * Gets the data object displayed in a given row.
     */
    
    protected DataObject getDataObject(int row)
    {
        List dataObjects = getDataObjects();
        // Out-of-range rows, including -1 from an empty selection, give null rather than an
        // exception.
        return dataObjects == null || row < 0 || row >= dataObjects.size()
            ? null
            : (DataObject)dataObjects.get(row);
    }

    /**
     * Maps a column index on to a property ID.
     *
     * @param column Index of the column where the table sort is taking place.
     *               Must be an index in the view, which may differ from
     *               the index in the model if columns are allowed to move or
     *               be hidden by the user.
     *               
     */
    
    private int getValueID(int column)
    {
        return ((DataObjectTableModel)getModel()).getValueIDFromColumn(column);
    }

    /**
     * Maps an array of row indices on to to the set of data objects
     * found in them.
     *
     * @param rows Array of row indices where the rows are in the view,
     *             and may differ from the rows in the model if rows are
     *             allowed to be hidden or rearranged.
     *             
     */
    
    private DataObject[] getDataObjects(int[] rows)
    {
        int rownum   = rows != null ? rows.length : 0;
        // An empty or null row array gives null, not an empty array, and callers pass that on as
        // "no selection".
        if (rownum <= 0) return null;
        DataObject[] result = new DataObject[rownum];
        for (int r = 0; r < rownum; r++)
        {
            result[r] = getDataObject(rows[r]);
        }
        return result;
    }

    /**
     * Gets the list of data objects associated with the model.
     *
     * @return The list or null if none has been set.
     */
    
    public List getDataObjects()
    {
        return ((DataObjectTableModel)getModel()).getDataObjects();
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
        ((DataObjectTableModel)getModel()).setDataObjects(dataObjects);
    }

    /**
     * Retrieves the selected data object.
     *
     * @return The currently selected data object or null if no
     *         object is selected.
     */
    
    public DataObject getSelectedDataObject()
    {
        return getDataObject(getSelectedRow());
    }

    /**
     * Sets a selected object.
     *
     * @param dataObject The data object to be marked as selected.
     */
    
    public void setSelectedDataObject(DataObject dataObject)
    {
        // Returns early when the object is already selected, which also skips clearing a multi-row
        // selection that has it as its first row.
        if (dataObject == getSelectedDataObject()) return;
        clearSelection();
        // Membership is found with indexOf, so equals decides which row is selected and the first
        // equal row wins.
        int row = getDataObjects().indexOf(dataObject);
        if (row < 0) return;
        addRowSelectionInterval(row, row);
        updateVisibleRectangle(row);
    }

    /**
     * Retrieves the selected data objects.
     *
     * @return The currently selected data objects or null if no
     *         object is selected.
     */
    
    public DataObject[] getSelectedDataObjects()
    {
        return getDataObjects(getSelectedRows());
    }
    
    /**
     * Sets selected data objects.
     *
     * @param dataObjects Array of data objects to be selected.
     */
    
    public void setSelectedDataObjects(DataObject[] dataObjects)
    {
        clearSelection();
        int row = -1;
        int num = dataObjects != null ? dataObjects.length : 0;
        List    l  = getDataObjects();
        for (int i = 0; i < num; i++)
        {
            int r = l.indexOf(dataObjects[i]);
            if (r >= 0)
            {
                // Tracks the smallest matched row so that the scroll lands on the topmost selected
                // object.
                if (row < 0 || r < row) row = r;
                addRowSelectionInterval(r, r);
            }
        }
        // row stays -1 when nothing matched; getCellRect then gives an empty rectangle at the top.
        updateVisibleRectangle(row);
    }

    /**
     * After a new data object is selected, make sure that
     * the associated row is visible to the user, or else
     * the user may think that the selection did not work.
     */
    
    private void updateVisibleRectangle(int row)
    {
        Rectangle cellBounds = getCellRect(row, 0, false);
        Component parent = getParent();
        if (!(parent instanceof JViewport)) return;
        JViewport viewport = (JViewport)parent;
        // Scrolls only when the cell is fully out of view, so a partly visible row leaves the view
        // where it is.
        if (viewport.getViewRect().intersects(cellBounds)) return;
        Point p = viewport.getViewPosition();
        // Puts the row about halfway down the viewport: a cell at y 900 in a 400-high view gives a
        // view top of 900 - 200 = 700, never below 0.
        p.y = Math.max(0, cellBounds.y -
                       (viewport.getVisibleRect().height >> 1));
        viewport.setViewPosition(p);
        viewport.repaint();
    }

    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // One shared renderer serves every cell, so it must reset every property it sets for each
        // call.
        return cellRenderer;
    }

    /**
     * Pops up a tool tip when a user hovers over a cell of the
     * table containing the data object.
     *
     * @param event The mouse event that triggers the popup.
     *
     * @return A string representing the value of the
     *         cell in a humanly-readable format.
     */
    
    public String getToolTipText(MouseEvent event)
    {
        int row    = rowAtPoint(event.getPoint());
        int column = columnAtPoint(event.getPoint());
        Object value = (row < 0 || column < 0) ? null : getValueAt(row, column);
        return Utilities.toString(value);
    }

    private TableCellRenderer cellRenderer =
        new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean  isSelected,
                                                           boolean  hasFocus,
                                                           int      row,
                                                           int      column)
            {
                DataObject dataObject =
                    DataObjectTable.this.getDataObject(row);
                Column viewColumn =
                    ((DataObjectTableModel)
                     DataObjectTable.this.getModel())
                        .getViewColumn(column);
                // Property 22 indents the value of columns whose ID is 1 or 2 with ten leading
                // spaces.
                if (getBoolean(dataObject, 22) &&
                    (viewColumn.getValueID() == 1 ||
                     viewColumn.getValueID() == 2))
                {
                    value = "          " + value;                   
                }
                Component component =
                    super.getTableCellRendererComponent(table,
                                                        value,
                                                        isSelected,
                                                        hasFocus,
                                                        row,
                                                        column);
                // Boolean values are shown in the shared check box, which copies border and
                // colours from the default label so selection highlighting still shows.
                if (value instanceof Boolean)
                {
                    checkBox.setBorder(((JComponent)component).getBorder());
                    checkBox.setSelected(((Boolean)value).booleanValue());
                    checkBox.setForeground(component.getForeground());
                    checkBox.setBackground(component.getBackground());
                    component = checkBox;
                }
                UIManager manager = UIManager.getInstance();
                // Property 22 gives italic and property 19 bold, both together bold italic; each
                // branch sets a font because the component is reused.
                if (getBoolean(dataObject, 22))
                {
                    if (getBoolean(dataObject, 19))
                    {
                        component.setFont(manager.getBoldItalicFont());
                    }
                    else
                    {
                        component.setFont(manager.getItalicFont());
                    }
                }
                else if (getBoolean(dataObject, 19))
                {
                    component.setFont(manager.getBoldFont());
                }
                else
                {
                    component.setFont(manager.getFont());
                }
                // Property 26 greys the text; otherwise black is set so that no earlier cell's
                // colour is left behind.
                if (getBoolean(dataObject, 26))
                {
                    component.setForeground(manager.getGreyColor());
                }
                else
                {
                    component.setForeground(manager.getBlackColor());
                }

                return component;
            }

            private JCheckBox checkBox = new JCheckBox();
        };

    /**
     * Describes a standard action associated with a check box.
     */
    
    public static class CheckBoxAction
        extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a <code>CheckBoxAction</code>.
         *
         * @param name     The name to be shown in the checkbox.
         * @param selected Whether or not the check box should be selected.
         */
        
        public CheckBoxAction(String name, boolean selected)
        {
            super(name);
            checkbox.setSelected(selected);
        }

        /**
         * Retrieves the associated <code>JCheckBox</code>.
         *
         * @param popup The popup window the check box is to belong to.
         *
         * @return The checkbox control.
         */
        
        public JCheckBox getCheckBox(JPopupMenu popup)
        {
            // Remembers the last popup the check box was put in, so only that popup is hidden when
            // the action fires.
            this.popup = popup;
            return checkbox;
        }

        public void actionPerformed(ActionEvent event)
        {
            set(checkbox.isSelected());
            // getCheckBox must have been called before the action fires, or popup is still null
            // here.
            popup.setVisible(false);
        }

        /**
         * Does nothing here; subclasses override it to apply the new check state.
         */
        protected void set(boolean selected)
        {
        }
            
        private JPopupMenu popup;
        /**
         * The check box takes this action as its action, so a click calls actionPerformed with the
         * toggled state.
         */
        private JCheckBox  checkbox = new JCheckBox(this);
    }

    /* Return the value of a named property.
     */
    
    protected Object getValue(DataObject dataObject, int valueID)
    {
        return dataObjectTablePane.getValue(dataObject, valueID);
    }

    /* Return the value of a boolean property.
     */

    private boolean getBoolean(DataObject dataObject, int valueID)
    {
        return DataObject.getBoolean(getValue(dataObject, valueID));
    }

    /**
     * Sets the columns to be used for the table.
     *
     * @param columns A non-null set of columns.
     */
    public void setColumns(Column[] columns) {
		((DataObjectTableModel) getModel()).setColumns(columns);
	}

    private DataObjectTablePane dataObjectTablePane;
}
