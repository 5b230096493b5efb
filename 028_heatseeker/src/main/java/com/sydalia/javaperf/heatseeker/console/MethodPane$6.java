/*
 * Toggles callee LOGGING conditionals for the selected method rows and hands the console a
 * MethodPane$7 listener that updates their value 35 as results arrive.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.runtime.CalleeConditionalType;

import java.util.HashMap;
import java.util.Map;

class MethodPane$6 extends DataObjectTable.CheckBoxAction
{
	private static final long serialVersionUID = 1L;
	private final DataObject[] dataObjects;
	private final MethodPane.MethodTablePane tablePane;
	
	MethodPane$6(MethodPane.MethodTablePane mt, String text, boolean selected, DataObject[] dataObjects)
	{
		super(text, selected);
		this.tablePane = mt;
		this.dataObjects = dataObjects;
	}

	protected void set(boolean bool)
	{
		// index the data objects by class name, method name and signature for the listener
		Map map = new HashMap();
		// The key is value 1 + "." + value 2 + value 3 for each row, matching the key MethodPane$7
		// forms from the reported class, method and signature.
		for (int i = 0; i < dataObjects.length; i++)
			map.put((dataObjects[i]).getValue(1) + "." + (dataObjects[i]).getValue(2) + (dataObjects[i]).getValue(3), dataObjects[i]);
		tablePane.methodPane.console.setConditionalEnabled(dataObjects, CalleeConditionalType.LOGGING, bool, new MethodPane$7(this, map));
		DataObjectTableModel.fireAllTableDataChanged();
	}
}
