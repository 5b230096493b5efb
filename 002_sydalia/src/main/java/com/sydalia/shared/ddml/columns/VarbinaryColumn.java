package com.sydalia.shared.ddml.columns;

/**
 * This class provides the parsing and DBMS SQL script generation logic for VARBINARY columns.
 * Please note: DBMS specific implementations differ greatly with respect to the precision of the data type.
 * Including, but not limited to:
 * <ul>
 * <li>The size limit of  DBMS objects.
 * <li>The size limit of default strings in CREATE TABLE.
 * </ul>
 * <br><br>
 * CREATE TABLE SAMPLE VALUES<br>
 * <br>
 * &lt;column&gt;&lt;br&gt;<br>
 * &nbsp;&nbsp;&lt;column-name&gt;PASSWORD&lt;/column-name&gt;&lt;br&gt;<br>
 * &nbsp;&nbsp;&lt;column-definition data-type="VARBINARY" data-length="10" null="true" 
 * default="NULL"&gt;&lt;/column-definition&gt;&lt;br&gt;<br>
 * &lt;/column&gt;&lt;br&gt;<br>
 * 
 *
 */


public class VarbinaryColumn extends Column
{

	public static final int MIN_LENGTH = 1;
	public static final int MAX_LENGTH = 2000;

	public VarbinaryColumn(org.jdom.Element inputColumn, com.sydalia.shared.ddml.tables.Table inputMotherTable)
	{			
		super(inputColumn, inputMotherTable);
	}
	public VarbinaryColumn()
	{ }
	

	/**
	 * I start the validation process by validating the data-type. This method needs to
	 * be implemented by all the derived column type classes.
	 * @param inputDataType Data type attribute read from the XML description file.
	 * @param inputDataLength Data length attribute read from the XML description file.
	 */


	protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale)
	{
		if (inputDataType == null)
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Error: Missing data-type attribute in <column-definition> tag.");
			valid = false;
			return;
		}
		
		if (!inputDataType.equalsIgnoreCase("VARBINARY"))
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + 
				"\" received in Column derived class: \"" + 
				getClass().getName() + "\".");
			valid = false;
			return;
		}

		dataType = inputDataType;

		try
		{
			// data-length is mandatory here. If it is null, parseInt throws NumberFormatException
			// and the column is reported as non-numeric.
			dataLength = new Integer(Integer.parseInt(inputDataLength));
		}
		catch (NumberFormatException e)
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " +
				inputDataLength + " for " + name + ".");
			valid = false;
			return;
		}

		if (dataLength.intValue() < MIN_LENGTH || dataLength.intValue() > MAX_LENGTH)
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Error: Length of data type " + dataType + " must be between " +
				MIN_LENGTH + " and " + MAX_LENGTH + ".");
			valid = false;
			return;
		}
		if (inputDataScale != null) {
			com.sydalia.shared.ddml.DdmlLogger.println("Error: Data type " + dataType + " should not have the " + 
			"data-scale" + " attribute.");
			valid = false;
			return;
		} 
	}

	
	/**
	 * I validate the default. This method needs to
	 * be implemented by all the derived column type classes.
	 * @param inputDefault Default attribute read from the XML description file.
	 */


	public void setDefault(String inputDefault)
	{
		if (inputDefault == null)
		{
			defaultValue = null;
			return;
		}

		if (inputDefault.equalsIgnoreCase("NULL"))
		{
			if (m_nullable)
			{
				defaultValue = "NULL";
				return;
			}
			else
			{
				com.sydalia.shared.ddml.DdmlLogger.println("Error: Column " + name + " is not nullable" +
					" while default is \"" + inputDefault + "\".");
				valid = false;
				return;
			}
		}

		// The default is a hex string with two characters per byte. For example, "0A0B0C" is 3
		// bytes. An odd length rounds down, so a 7-character string still passes a data length of
		// 3.
		if ((inputDefault.length()/2) > dataLength.intValue())
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\""
							+ " is longer than specified " + "data-length" + 
							" attribute value: " + dataLength + ".");
			valid=false;
		}
		else
		{
			defaultValue = inputDefault;
		}
	}



	/**
	 * I return my data type. If you want to do table data validation writing the appropriate with the attribute
	 * requirements, this is the method you should override.
	 * @return Data type
	 */
	
	public String getDataType()
	{
		return "VARBINARY";
	}


	/**
	 * I return the boolean data length requirement. True means that the column needs the data length attribute.
	 * @return True if lenght is required, false otherwise.
	 */

	public boolean requiresDataLength()
	{
		return true;
	}

	
	/**
	 * I get the information about the default value set in the DDML file (if not <code>null</code>) and build a 
	 * string that constraints DBMS understands.
	 * @return DBMS CREATE TABLE default clause.
	 */

	
	public String getDBMSSpecificDefault(String dbms, String version)
	{
		// Deal with null default
		if (defaultValue == null)
			return "";
		
		// Deal with the NULL keyword
		if (defaultValue.equals("NULL"))
			return " DEFAULT " + getDefault();
		
		// Each DBMS has its own syntax for a hexadecimal byte string
		if (dbms.equalsIgnoreCase("oracle"))
			return " DEFAULT HEXTORAW('" + getDefault() + "')";

		if (dbms.equalsIgnoreCase("udb"))
			return " DEFAULT x'" + getDefault() + "'";

		if (dbms.equalsIgnoreCase("mssql"))
			return " DEFAULT 0x" + getDefault() + "";

		return "NOT SUPPORTED";
	}


	/**
	 * I return the column data type without the length specifier in DBMS SQL.
	 * @return DBMS data type.
	 */

	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase("oracle"))
		{
			return "RAW";
		}
		if (dbms.equalsIgnoreCase("udb"))
		{
			// UDB has no VARBINARY type. VARCHAR is used together with FOR BIT DATA, which is
			// added in getDBMSSpecificDataType.
			return "VARCHAR";
		}
		if (dbms.equalsIgnoreCase("mssql"))
		{
			return "VARBINARY";
		}
		return "NOT SUPPORTED";
	}


	/**
	 * I return the column data type in DBMS SQL including the length specifier.
	 * @return DBMS data type.
	 */


	public String getDBMSSpecificDataType(String dbms, String version)
	{
		if (dbms.equalsIgnoreCase("oracle"))
		{
			return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() + ")";
		}
		if (dbms.equalsIgnoreCase("udb"))
		{
			return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() + ")" + " FOR BIT DATA";
		}
		if (dbms.equalsIgnoreCase("mssql"))
		{
			return getDBMSSpecificOnlyDataType(dbms, version) + "(" + getDataLength() + ")";
		}
		return "NOT SUPPORTED";
	}
}
