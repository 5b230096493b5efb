package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * DECIMAL column with a required length and scale, written as NUMBER on Oracle and DECIMAL
 * elsewhere.
 */
public class DecimalColumn extends Column
{
	public DecimalColumn(Element inputColumn, Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
	}

	public DecimalColumn()
	{
		super();
	}

	/**
	 * Validate supplied parameters and construct internal data members
	 * describing data type of this column.
	 * @param	inputDataType	String 	Data type of column.
	 * @param	inputDataLength	String 	Data length of column.
	 * @param	inputDataScale	String 	Data scale of column.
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

		if (!(inputDataType.equalsIgnoreCase("DECIMAL")))
		{
			DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType +
			        "\" received in Column derived class: \"" + this.getClass().getName() + "\".");
			valid = false;
			return;
		}

		dataType = inputDataType;

		try
		{
			// DECIMAL has no null check on the length before parsing. A missing length makes
			// parseInt throw NumberFormatException, which is reported as a non-numeric length.
			dataLength = Integer.valueOf(Integer.parseInt(inputDataLength));
		}
		catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " +
			        inputDataLength + " for " + name + ".");
			valid = false;
			return;
		}

		// data-scale attribute is required for column of type DECIMAL.
		if (inputDataScale == null)
		{
			DdmlLogger.println("Error: Data type " + dataType + " should have the " 
					+ "data-scale" + " attribute."); 
			valid = false;
			return;
		}

		try
		{
			dataScale = Integer.parseInt(inputDataScale);
		}
		catch (NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer data-scale value:" +
			        inputDataScale + ".");
			valid = false;
			return;
		}
		
		if(dataScale < 0)
		{
			DdmlLogger.println("Error: Encountered negative data-scale value:" +
                   inputDataScale + ".");
		    valid = false;
		    return;
		}

		// The scale must lie between 0 and the length, so DECIMAL(10,2) passes and DECIMAL(2,10)
		// is rejected.
		if (dataScale > dataLength.intValue())
		{
			DdmlLogger.println("Error: data-scale attribute value: " + inputDataScale + " should not exceed "
					+ "data-length" + " attribute value: " + inputDataLength + ".");
					valid = false;
					return;
		}
	}

	/**
	 * Set up the specified default value and validate it with respect to the
	 * data type and length attributes describing this column.
	 */
	public void setDefault (String inputDefault)
	{
		if(inputDefault == null)
		{
			defaultValue = null;
			return;
		}

		// A NULL default is accepted only on a nullable column; the literal is stored as "NULL"
		// whatever its case.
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
				// Parses as a double only to check the value and discards the result; the default
				// is stored as the original string.
				Double.valueOf(inputDefault);
			}
			catch (NumberFormatException e)
			{
				DdmlLogger.println("Error: default attribute value: \"" + inputDefault +
				        "\"" + " conflicts with " + "data-type" + " attribute value: \"" + dataType + "\".");
				valid = false;
				return;
			}
			defaultValue = inputDefault;
		}
	}

	public String getDataType()
	{
		return("DECIMAL");
	}

	public boolean requiresDataLength()
	{
		return(true);
	}

	/**
	 * Returns an empty string when there is no default, so the result can always be appended to
	 * the column clause.
	 */
	public String getDBMSSpecificDefault(String dbms, String version)
	{
		if(defaultValue == null)
			return("");

		return(" DEFAULT " + getDefault());
	}

	/**
	 * Does not include data length.
	 */
	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		if(dbms.equalsIgnoreCase("oracle"))
			return("NUMBER");

		return("DECIMAL");
	}

	/**
	 * Always adds length and scale, for example "NUMBER(10,2)" on Oracle or "DECIMAL(10,2)"
	 * elsewhere.
	 */
	public String getDBMSSpecificDataType(String dbms, String version)
	{
		return(getDBMSSpecificOnlyDataType(dbms, version) + "(" +
		       getDataLength() + "," + getDataScale() +  ")");
	}
}
