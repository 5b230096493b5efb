/*
 * Toggles callee CORRELATION conditionals for the selected method rows. A MethodPane$5 listener
 * keeps their checkbox column in step with the console's replies.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.runtime.CalleeConditionalType;

import java.util.HashMap;
import java.util.Map;

class MethodPane$4 extends DataObjectTable.CheckBoxAction
{
	private static final long serialVersionUID = 1L;
private final DataObject[] dataObjects;
  private final MethodPane.MethodTablePane tablePane;
  
  MethodPane$4(MethodPane.MethodTablePane mt, String text, boolean selected, DataObject[] dataObjects)
  { 
    super(text, selected);
    this.tablePane = mt;
    this.dataObjects = dataObjects;
  }
  
  protected void set(boolean bool)
  {
    // index the data objects by class name, method name and signature for the listener
    Map map = new HashMap();
    // Rows are indexed under value 1 + "." + value 2 + value 3, the same shape MethodPane$5 builds
    // from the class, method and signature it receives. A later row with a duplicate key replaces
    // the earlier one.
    for (int i = 0; i < dataObjects.length; i++)
      map.put((dataObjects[i]).getValue(1) + "." + (dataObjects[i]).getValue(2) + (dataObjects[i]).getValue(3), dataObjects[i]);
    tablePane.methodPane.console.setConditionalEnabled(dataObjects, CalleeConditionalType.CORRELATION, bool, new MethodPane$5(this, map));
    DataObjectTableModel.fireAllTableDataChanged();
  }
}
