/*
 * A TIMESTAMP statistics column whose CHECK constraint is always empty, whatever the DBMS or
 * partition setting.
 */
package com.sydalia.shared.ddml.columns;

public class TimestampStsColumn extends TimestampStatisticsColumn {

	public TimestampStsColumn(org.jdom.Element inputColumn, com.sydalia.shared.ddml.tables.Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
	}
	
	protected String getDBMSSpecificCheckConstraint(String dbms, String version)
	{
		return "";
	}

}
