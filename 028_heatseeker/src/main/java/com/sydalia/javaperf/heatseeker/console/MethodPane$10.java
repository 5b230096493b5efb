/*
 * Toggles caller-side LOGGING conditionals for the selected rows of a callee table. A
 * MethodPane$11 listener keeps their checkbox column in step with what the console reports back.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.runtime.CallerConditionalType;

import java.util.HashMap;
import java.util.Map;

class MethodPane$10 extends DataObjectTable.CheckBoxAction
{
	private static final long serialVersionUID = 1L;
private final DataObject[] dataObjects;
  private final MethodPane.MethodCalleeTablePane calleeTablePane;
  
  MethodPane$10(MethodPane.MethodCalleeTablePane mct, String text, boolean selected, DataObject[] dataObjects)
  { 
    super(text, selected);
    this.calleeTablePane = mct;
    this.dataObjects = dataObjects;
  }
  
  protected void set(boolean bool)
  {
    // index the data objects by class name, method name and signature for the listener
    Map map = new HashMap();
    // Each row is indexed under value 1 + "." + value 2 + value 3. MethodPane$11 builds the same
    // shape of key from the callee names it receives, so a row whose values differ is never
    // updated.
    for (int i = 0; i < dataObjects.length; i++)
      map.put((dataObjects[i]).getValue(1) + "." + (dataObjects[i]).getValue(2) + (dataObjects[i]).getValue(3), dataObjects[i]);
    calleeTablePane.methodPane.console.setConditionalEnabled(dataObjects, CallerConditionalType.LOGGING, bool, new MethodPane$11(this, map));
    DataObjectTableModel.fireAllTableDataChanged();
  }
}
