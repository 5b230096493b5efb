package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * FLOAT column with a required length and no scale. Its SQL type depends on the DBMS.
 */
public class FloatColumn extends Column
{
	public FloatColumn(Element inputColumn, Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
	}

	public FloatColumn()
	{
		super();
	}

	/**
	 * Validate supplied parameters and construct internal data members
	 * describing data type of this column.
	 * @param	inputDataType	String 	Data type of column.
	 * @param	inputDataLength	String 	Data length of column.
	 * @param	inputDataScale	String 	Data scale of column; must be null.
	 */
	protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
	{
		// First of all, validate input params:
		if (inputDataType == null)
		{
			DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
			valid = false;
			return;
		}

		if (!(inputDataType.equalsIgnoreCase("FLOAT")))
		{
			DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType +
			        "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
			valid = false;
			return;
		}

		dataType = inputDataType;

		// FLOAT requires the data-length attribute.
		if (inputDataLength == null) 
		{
			DdmlLogger.println("Error: Data type " + dataType + " should include the "
					+ "data-length" + " attribute."); 
			valid = false;
			return;
		}
		
		try
		{
			dataLength = Integer.valueOf(Integer.parseInt(inputDataLength));
		}
		catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " +
			        inputDataLength + " for " + name + ".");
			valid = false;
			return;
		}

		// FLOAT must not have the data-scale attribute.
		if (inputDataScale != null) 
		{
			DdmlLogger.println("Error: Data type " + dataType + " should not have the " 
					+ "data-scale" + " attribute."); 
			valid = false;
			return;
		}
	}

	/**
	 * Checks a non-NULL default by parsing it as a float and stores the original string.
	 */
	public void setDefault(String inputDefault)
	{
		if(inputDefault == null)
		{
			defaultValue = null;
			return;
		}

		if (inputDefault.equalsIgnoreCase("NULL"))
		{
			if(m_nullable == true)
			{
				defaultValue = "NULL";
			}
			else
			{
				DdmlLogger.println("Error: Column " + name + " is not nullable while default is \"" +
				        inputDefault + "\".");
				valid = false;
			}
			return;
		}
		else
		{
			try
			{
				Float.valueOf(inputDefault);
			}
			catch (NumberFormatException e)
			{
				DdmlLogger.println("Error: default attribute value: \"" + inputDefault +
				        "\"" + " conflicts with " + "data-type" + " attribute value: \"" + dataType + "\".");
				valid = false;
				return;
			}
		}
		defaultValue = inputDefault;
	}

	public String getDataType()
	{
		return("FLOAT");
	}

	public boolean requiresDataLength()
	{
		return(true);
	}

	public String getDBMSSpecificDefault(String dbms, String version)
	{
		if(defaultValue == null)
			return("");

		return(" DEFAULT " + getDefault());
	}

	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		if(dbms.equalsIgnoreCase("oracle"))
			return("NUMBER");
		else if(dbms.equalsIgnoreCase("udb"))
			return("DOUBLE");
		else if(dbms.equalsIgnoreCase("mssql"))
			return("FLOAT");

		// For any DBMS other than oracle, udb and mssql this returns an empty type.
		return("");
	}

	public String getDBMSSpecificDataType(String dbms, String version)
	{
		if(dbms.equalsIgnoreCase("oracle"))
			return(getDBMSSpecificOnlyDataType(dbms, version));
		else if(dbms.equalsIgnoreCase("udb"))
		{
			// For UDB the type is REAL if the data length is at most 24,
			// else it's DOUBLE.
			if(getDataLength().intValue() <= 24)
				return("REAL");
			else
				return("DOUBLE");
		}
		else if(dbms.equalsIgnoreCase("mssql"))
			return(getDBMSSpecificOnlyDataType(dbms, version) + "(" +
			       getDataLength() +  ")");

		// Returns null for a DBMS it does not list, unlike getDBMSSpecificOnlyDataType, which
		// returns an empty string.
		return(null);
	}
}
