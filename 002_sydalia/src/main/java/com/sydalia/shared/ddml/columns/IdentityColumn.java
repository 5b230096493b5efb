/*
 * Column type for IDENTITY definitions. It renders BIGINT IDENTITY on every DBMS except oracle,
 * where the type text is empty. It never emits a DEFAULT clause and needs no data length.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/*
 * IDENTITY column of DataManager implies BIGINT IDENTITY column in DB.
 */
public class IdentityColumn extends Column
{
	public IdentityColumn(Element inputColumn, Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
	}

	public IdentityColumn()
	{
		super();
	}

	public String getDataType()
	{
		return("IDENTITY");
	}

	/**
	 * With no length or scale, the full type and the bare type are the same string.
	 */
	public String getDBMSSpecificDataType(String dbms, String version)
	{
		return(getDBMSSpecificOnlyDataType (dbms, version));
	}
	
	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		// The comparison ignores case, so "Oracle" and "ORACLE" also yield the empty type.
		if(dbms.equalsIgnoreCase("oracle"))
			return("");
		
		return("BIGINT IDENTITY"); 
	}
	
	public String getDBMSSpecificDefault(String dbms, String version)
	{
		return("");
	}

	public boolean requiresDataLength()
	{
		return(false);
	}
}
