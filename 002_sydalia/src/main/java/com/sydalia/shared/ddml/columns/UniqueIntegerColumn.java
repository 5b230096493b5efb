package com.sydalia.shared.ddml.columns;

/**
 * This class provides the parsing and DBMS SQL script generation logic for
 * ODBC UNIQUE INTEGER columns.
 * <br><br>
 * <br><br>
 * CREATE TABLE SAMPLE VALUES<br>
 * <br>
 * &lt;column&gt;&lt;br&gt;<br>
 * &nbsp;&nbsp;&lt;column-name&gt;USER_ID&lt;/column-name&gt;&lt;br&gt;<br>
 * &nbsp;&nbsp;&lt;column-definition data-type="unique integer" data-length="99" null="false"&gt;&lt;/column-definition&gt;&lt;br&gt;<br>
 * &lt;/column&gt;&lt;br&gt;<br>
 *
 */

public class UniqueIntegerColumn extends Column
{
	private String sequenceName;
	
	public UniqueIntegerColumn(org.jdom.Element inputColumn, com.sydalia.shared.ddml.tables.Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
		
		// A negative hash is flipped to make it positive. Integer.MIN_VALUE stays negative and
		// would put a '-' into the object names.
		int hash = (motherTable.getName() + getName()).hashCode();
		if (hash < 0) hash *= -1;
		sequenceName = motherTable.getShortcut() + new Integer(hash).toString().trim() + "_SEQ";
		// Oracle identifiers are limited to 30 characters, so the name is truncated. Truncation
		// can make two columns' names collide.
		if (sequenceName.length()>30) sequenceName = sequenceName.substring(0,30);

		String triggerName = motherTable.getShortcut() + new Integer(hash).toString().trim() + "_TRG";
		if (triggerName.length()>30) triggerName = triggerName.substring(0,30);

		// Oracle has no identity column, so a sequence plus a BEFORE INSERT trigger fills the
		// column when the insert leaves it NULL.
		motherTable.addDBMSStatement("CREATE SEQUENCE "+sequenceName
									+ com.sydalia.shared.ddml.DatabaseEntity.getEndOfStatementIndicator("oracle"),
			"oracle", null, null, null);

		motherTable.addDBMSStatement("CREATE OR REPLACE TRIGGER "+triggerName+" BEFORE INSERT ON "+motherTable.getName()
									+ " FOR EACH ROW"
									+ " WHEN (NEW."+getName()+" IS NULL)"
									+ " BEGIN"
									+ " SELECT "+sequenceName+".NEXTVAL"
									+ " INTO :NEW."+getName()
									+ " FROM DUAL; END;"
									+ com.sydalia.shared.ddml.DatabaseEntity.getEndOfStatementIndicator("oracle"),
			"oracle", null, null, null);
		
	}
	/**
	 * This constructor leaves sequenceName null. getDropDDL would then emit "DROP SEQUENCE null"
	 * for Oracle.
	 */
	public UniqueIntegerColumn()
	{}

	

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
		
		if (!inputDataType.equalsIgnoreCase("UNIQUE INTEGER"))
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Internal Error: Wrong data type \"" + inputDataType + 
				"\" received in Column derived class: \"" + 
				getClass().getName() + "\".");
			valid = false;
			return;
		}

		dataType = inputDataType;

		if (inputDataLength != null)
		{
		
			try
			{
				dataLength = Integer.valueOf(Integer.parseInt(inputDataLength));
			}
			catch (NumberFormatException e)
			{
				com.sydalia.shared.ddml.DdmlLogger.println("Error: Encountered non numeric or non integer data-length value: " +
					inputDataLength + " for " + name + ".");
				valid = false;
				return;
			}
		}
		else dataLength = Integer.valueOf(99);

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

		// Any non-null default is rejected, because the value always comes from an identity column
		// or a sequence.
		com.sydalia.shared.ddml.DdmlLogger.println("Error: Data type " + dataType + " should not have a default value.");
		valid = false;
		return;
	}

	

	/**
	 * I return my data type. If you want to do table data validation writing the appropriate with the attribute
	 * requirements, this is the method you should override.
	 * @return Data type
	 */
	
	public String getDataType()
	{
		return "UNIQUE INTEGER";
	}


	/**
	 * I return the boolean data length requirement. True means that the column needs the data length attribute.
	 * @return True if lenght is required, false otherwise.
	 */

	public boolean requiresDataLength()
	{
		return false;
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
		
		return " DEFAULT " + getDefault();
	}

	
	/**
	 * I return the column data type without the length specifier in DBMS SQL.
	 * @return DBMS data type.
	 */

	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		if (dataLength.intValue()==99)
		{
			if (dbms.equalsIgnoreCase("oracle"))
			{
				return "NUMBER";
			}
			if (dbms.equalsIgnoreCase("udb"))
			{
				return "INTEGER";
			}
			if (dbms.equalsIgnoreCase("mssql"))
			{
				// With the sentinel length, UDB returns "INTEGER". getDBMSSpecificDataType then
				// adds the identity clause for it.
				return "BIGINT IDENTITY";
			}
		}
		else
		{
			if (dbms.equalsIgnoreCase("oracle"))
			{
				return "NUMBER(" + getDataLength() + ")";
			}
			if (dbms.equalsIgnoreCase("mssql"))
			{
				// SQL Server integer types are chosen by digit count. For example, a length of 5
				// gives INTEGER and a length of 10 gives BIGINT.
				if (getDataLength()<=2) return "TINYINT IDENTITY";
				else if (getDataLength()<=4) return "SMALLINT IDENTITY";
				else if (getDataLength()<=9) return "INTEGER IDENTITY";
				else return "BIGINT IDENTITY";
			}

		}
		// This is reached for UDB with an explicit length, as well as for an unknown DBMS.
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
			// An explicit data length is already part of the Oracle data type
			if (dataLength.intValue()!=99)
				return getDBMSSpecificOnlyDataType(dbms, version);
			// The sentinel length gives NUMBER(20,0) on Oracle.
			return getDBMSSpecificOnlyDataType(dbms, version) + "(20,0)";
		}
		if (dbms.equalsIgnoreCase("udb"))
		{
			return getDBMSSpecificOnlyDataType(dbms, version) +" GENERATED ALWAYS AS IDENTITY";
		}
		if (dbms.equalsIgnoreCase("mssql"))
		{
			return getDBMSSpecificOnlyDataType(dbms, version);
		}

		return "NOT SUPPORTED";
	}
	
	/**
	 * The trigger is not dropped here. The sequence is, because it is an independent Oracle
	 * object.
	 */
	public String getDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType)
	{
		// Only Oracle requires a DDL statement.
		if (!dbms.equalsIgnoreCase("oracle"))
			return "";

		StringBuffer sqlText = new StringBuffer();
		sqlText.append("DROP SEQUENCE "+sequenceName);
		com.sydalia.shared.ddml.DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);

		return sqlText.toString();

	}

	/**
	 * A unique integer column must be declared with null="false". Any true value marks the column
	 * invalid.
	 */
	protected void setNullable(String inputNullable)
	{		
		if (inputNullable == null)
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Error: Missing null attribute in <column-definition> tag.");
			valid = false;
			return;
		}
		
		try
		{
			m_nullable = com.sydalia.shared.dbms.utils.BooleanUtil.convertBooleanStringToBoolean(inputNullable);
			if (m_nullable)
			{
				com.sydalia.shared.ddml.DdmlLogger.println("Error: Encounter invalid null value. unique integer column "
					+ getName() + " can not be null.");
				valid = false;
			}
		}
		catch (IllegalArgumentException e)
		{
			com.sydalia.shared.ddml.DdmlLogger.println("Error: Encounter invalid null value: " + 
				inputNullable + ". Expected: TRUE or FALSE.");
			valid = false;
		}
	}

}
