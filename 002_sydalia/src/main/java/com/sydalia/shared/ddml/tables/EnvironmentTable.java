/*
 * Environment-type statistics table that supplies only its type name and filegroup element name.
 */
package com.sydalia.shared.ddml.tables;

import org.jdom.Element;

public class EnvironmentTable extends StatisticsTable {
	
	public EnvironmentTable(Element inputTable) {
		super(inputTable);
	}
	
	public String getTableType() {
		return "ENVIRONMENT";
	}
	
	@Override
	protected String getTableTypeElementName() {
		return "environment-fg-name";
	}
}
