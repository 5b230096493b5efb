/*
 * Validates a BOOLEAN column definition and renders it as a one-character CHAR column, writing
 * defaults as 'T' or 'F'. setDataTypeAndLength accepts only the BOOLEAN type and rejects both
 * data-length and data-scale. setDefault accepts NULL only for nullable columns, and otherwise
 * only strings BooleanUtil can parse. getDBMSSpecificDefault and getDBMSSpecificDataType then
 * build the DEFAULT clause and the CHAR(1) type.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class BooleanColumn extends Column
{
    // The following constants define the allowed boolean values in the DDML files
    public static final String TRUE = "TRUE";
    public static final String FALSE = "FALSE";

    // The following constants define the stored representation in the database
    public static final String DBTRUE = "T";
    public static final String DBFALSE = "F";

    // Constructor
    public BooleanColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn,inputMotherTable);
    }

    public BooleanColumn()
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
	else if (!inputDataType.equalsIgnoreCase("BOOLEAN"))
	{
	    DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType +
			       "\" received in Column derived class: \"" + this.getClass().getName() + "\".");

	    this.valid = false;
	}
	else
	{
	    this.dataType = inputDataType;

	    // A data-length error skips the scale check, so at most one of the two errors is logged.
	    if (inputDataLength != null)
	    {
		DdmlLogger.println("Error: Data type " +  this.dataType + " should not have the " +
				   "data-length" + " attribute.");

		this.valid = false;
	    }
	    else
	    {
		if (inputDataScale != null)
		{
		    DdmlLogger.println("Error: Data type " +  this.dataType + " should not have the " +
				       "data-scale" + " attribute.");

		    this.valid = false;
		}
	    }
	}
    }

    /**
     * A default of "null" in any case is stored as "NULL"; if the column is not nullable it is
     * flagged invalid and defaultValue is left as it was.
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
            try
            {
                // The returned value is discarded: the call only tests that the string parses, and
                // an IllegalArgumentException marks the default as conflicting with the type. The
                // spelling as given is kept in defaultValue.
                BooleanUtil.convertBooleanStringToBoolean(inputDefault);

                this.defaultValue = inputDefault;
            }
            catch (IllegalArgumentException E)
            {
                DdmlLogger.println("Error: default attribute value: \"" +
                                   inputDefault + "\"" +
                                   " conflicts with " + "data-type" + " attribute value: \"" +
                                   this.dataType + "\".");

                this.valid=false;
            }
        }
    }

    public String getDataType()
    {
	return "BOOLEAN";
    }

    public boolean requiresDataLength()
    {
        // can not specify data length in a BOOLEAN column
        return false;
    }

    /**
     * Any non-NULL default other than TRUE, in any case, becomes 'F'; for example a default "true"
     * gives " DEFAULT 'T'" and "false" gives " DEFAULT 'F'".
     */
    public String getDBMSSpecificDefault(String dbms, String dbms_version)
    {
        if (this.getDefault() == null)
            return "";
        else if (this.getDefault().equalsIgnoreCase( "NULL" ))
            return " DEFAULT " + this.getDefault();
        else
        {
            if (this.defaultValue.equalsIgnoreCase( BooleanColumn.TRUE ))
                return " DEFAULT 'T'";
            else
               return " DEFAULT 'F'";
        }
    }

    public String getDBMSSpecificOnlyDataType(String dbms, String dbms_version)
    {
        // This loses the information about the boolean type.
        return "CHAR";
    }

    public String getDBMSSpecificDataType(String dbms, String dbms_version)
    {
        // Always yields "CHAR(1)", since the length is fixed and never taken from the DDML.
        return this.getDBMSSpecificOnlyDataType(dbms, dbms_version) + "(1)";
    }
}
