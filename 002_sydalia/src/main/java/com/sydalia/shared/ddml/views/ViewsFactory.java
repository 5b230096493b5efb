/*
 * Chooses the View subclass from the element's type attribute, ignoring case, and a missing type
 * or INTERNAL gives a plain View. An unknown type is logged and returns null, so callers must
 * check the result before use.
 */
package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DdmlLogger;

import org.jdom.Element;

public class ViewsFactory {

	public static View createView(Element inputView)
	{
		String type = inputView.getAttributeValue(View.typeS);
		if(type == null || type.equalsIgnoreCase("INTERNAL")) {
			return new View(inputView);
		} else if(type.equalsIgnoreCase("STATISTICS")) {
			return new StatisticsView(inputView);
		} else if(type.equalsIgnoreCase("FREE")) {
			return new FreeView(inputView);
		} else if(type.equalsIgnoreCase("MATERIALIZED")) {
			return new MaterializedView(inputView);
		} else if(type.equalsIgnoreCase("INDEXED_VIEW")) {
			return new IndexedView(inputView);
		} else {
			DdmlLogger.println("Error: Encountered invalid view type: " + type +
					". Expected: STATISTICS, INTERNAL, MATERIALIZED, INDEXED_VIEW or FREE.");
			return null;
		}
		
	}

}
