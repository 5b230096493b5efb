/*
 * Validates and renders a BLOB column definition, reusing the CLOB handling it inherits, such as
 * the data-length-units and not-logged attributes. setDataTypeAndLength accepts only the BLOB
 * type, requires an integer data-length and rejects a data-scale. getDBMSSpecificOnlyDataType
 * turns the stored length and units into the type text for each DBMS.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/*
 * Blob column strive to be compatible with udb blob and oracle blob
 */
public class BlobColumn extends ClobColumn
{
    // Constructor
    public BlobColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn, inputMotherTable);
    }

    public BlobColumn()
    {
        super();
    }

    /**
     * Errors are logged and clear the valid flag rather than throwing; dataType is assigned only
     * after the type name matches BLOB, compared without regard to case.
     */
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
	else if (!inputDataType.equalsIgnoreCase("BLOB"))
	{
	    DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType +
			       "\" received in Column derived class: \"" + this.getClass().getName() + "\".");

	    this.valid = false;
	}
	else
	{
	    this.dataType = inputDataType;

	    if (inputDataLength == null)
	    {
		DdmlLogger.println("Error: Data type " + this.dataType + " should include the " +
				   "data-length" + " attribute.");

		this.valid = false;
	    }
	    else
	    {
		try
		{
		    // Values such as "10.5" or "1K" fail here and end the method early, so a data-scale
		    // error is not also reported for the same column.
		    this.dataLength = Integer.valueOf(inputDataLength);
		}
		catch (NumberFormatException E)
		{
		    DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " +
				       inputDataLength + " for " + this.name + ".");

		    this.valid = false;
		    return;
		}

		if (inputDataScale != null)
		{
		    DdmlLogger.println("Error: Data type " + this.dataType + " should not have the " +
				       "data-scale" + " attribute.");

		    this.valid = false;
		}
	    }
	}
    }

    public String getDataType()
    {
	return "BLOB";
    }

    /**
     * For udb, a length of 1024 with units "M" yields "BLOB(1024M)"; unrecognised DBMS names give
     * an empty string. The inherited getDBMSSpecificDataType calls this override, so it returns
     * these BLOB names as well.
     */
    public String getDBMSSpecificOnlyDataType(String dbms, String dbms_version)
    {
        String result = "";
        if( dbms.equalsIgnoreCase( "oracle" ) ) {
            return "BLOB";
        }
        else if( dbms.equalsIgnoreCase( "udb" ) ) {
            result = "BLOB(" + this.getDataLength() + this.getDataLengthUnits() + ")";
            return result;
        }
        else if( dbms.equalsIgnoreCase( "mssql" ) ) {
            return "TEXT";
        }
        else {
            return "";
        }
    }
}
