/*
 * Validates a fixed-length CHAR column definition and renders its type and default.
 * setDataTypeAndLength accepts only CHAR with an integer data-length and no data-scale. setDefault
 * checks a default against that length, so it relies on the length having been parsed. The DBMS
 * methods then produce "CHAR(n)" for every database, plus a quoted DEFAULT clause.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class CharColumn extends Column
{
    // Constructor
    public CharColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn, inputMotherTable);

    }

    public CharColumn()
    {
        super();
    }

    protected void setDataTypeAndLength(String inputDataType,
                                        String inputDataLength,
                                        String inputDataScale)
    {
	if (inputDataType == null)
	{
	    DdmlLogger.println("Error: Missing data-type attribute in <column-definition> " +
			       "tag.");

	    this.valid = false;
	}
	else if (!inputDataType.equalsIgnoreCase("CHAR"))
	{
	    DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType +
			       "\" received in Column derived class: \"" + this.getClass().getName() + "\".");

	    this.valid = false;
	}
	else
	{
	    this.dataType = inputDataType;

	    // A missing data-length is caught here too, because Integer.valueOf(null) throws
	    // NumberFormatException, and the logged message then shows "null".
	    try
	    {
		this.dataLength = Integer.valueOf(inputDataLength);
	    }
	    catch (NumberFormatException E)
	    {
		DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " + inputDataLength +
				   " for: " + this.name + ".");

		this.valid = false;
		// Returning here skips the data-scale check.
		return;
	    }

	    if (inputDataScale != null)
	    {
		DdmlLogger.println("Error: Data type " +  this.dataType + " should not have the " +
				   "data-scale" + " attribute.");

		this.valid = false;
	    }
	}      
    }
    
    /**
     * The length limit applies to the raw string: with data-length 3, "ABC" is accepted and "ABCD"
     * (four characters) flags the column invalid. NULL is allowed only on nullable columns.
     */
    public void setDefault(String inputDefault)
    {
        if (inputDefault == null)
            this.defaultValue = null;
        else if (inputDefault.equalsIgnoreCase("NULL"))
        {
            if (this.m_nullable)
                this.defaultValue = "NULL";
            else
            {
                DdmlLogger.println("Error: Column " + this.name +
                                   " is not nullable while default is \"" + inputDefault + "\".");

                this.valid=false;
            }
        }
        else
        {
            if (inputDefault.length() > this.dataLength.intValue())
            {
                DdmlLogger.println("Error: default attribute value: \"" +
                                   inputDefault + "\"" +
                                   " is longer than specified " + "data-length" +
                                   " attribute value: " + this.dataLength + ".");

                this.valid=false;
            }
            else
                this.defaultValue = inputDefault;
        }
    }

    public String getDataType()
    {
	return "CHAR";
    }

    public boolean requiresDataLength()
    {
        // Requires a data length
        return true;
    }

    /**
     * NULL is emitted unquoted; any other default is wrapped in single quotes as given, so "ABC"
     * gives " DEFAULT 'ABC'".
     */
    public String getDBMSSpecificDefault(String dbms, String dbms_version)
    {
        if (this.getDefault() == null)
            return "";
        else if (this.getDefault().equalsIgnoreCase( "NULL" ))
            return " DEFAULT " + this.getDefault();
        else
            return " DEFAULT '" + this.getDefault() + "'";
    }

    public String getDBMSSpecificOnlyDataType(String dbms, String dbms_version)
    {
        return "CHAR";
    }

    /**
     * With data-length 10 this yields "CHAR(10)", whatever the DBMS.
     */
    public String getDBMSSpecificDataType(String dbms, String dbms_version)
    {
        return this.getDBMSSpecificOnlyDataType(dbms, dbms_version) + "(" + this.getDataLength() + ")";
    }
}
