package com.sydalia.shared.ddml.columns;

/**
 * This class provides the parsing and DBMS SQL script generation logic for TIMESTAMP columns.
 * <br><br>
 * CREATE TABLE SAMPLE VALUES<br>
 * <br>
 * &lt;column&gt;&lt;br&gt;<br>
 * &nbsp;&nbsp;&lt;column-name&gt;DATE_COLUMN&lt;/column-name&gt;&lt;br&gt;<br>
 * &nbsp;&nbsp;&lt;column-definition data-type="TIMESTAMP" null="false" default="CURRENT TIMESTAMP"&gt;&lt;/column-definition&gt;&lt;br&gt;<br>
 * &lt;/column&gt;&lt;br&gt;<br>
 * 
 *
 */


public class TimestampColumn extends Column
{
	/**
	 * The regular expression checks only the shape of a value, not whether it is in range. A month
	 * of 19 or a minute of 69 still matches, so the java.sql.Timestamp parse below is the real
	 * range check.
	 */
	protected static final String timestampRegExpS = "^([0-9]{4})-([0-1]{0,1}[0-9])-([0-3]{0,1}[0-9]) ([0-2]{0,1}[0-9]):([0-6]{0,1}[0-9]):([0-6]{0,1}[0-9]).([0-9]{1,9})$";
	
	/**
	 * This literal is compared ignoring case, so "current timestamp" is also accepted and stored
	 * as written.
	 */
	public static final String currentTimestampS = "CURRENT TIMESTAMP";
	
	
	public TimestampColumn(org.jdom.Element inputColumn, com.sydalia.shared.ddml.tables.Table inputMotherTable)
	{			
		super(inputColumn, inputMotherTable);
	}
	
	public TimestampColumn()
	{			
		super();
	}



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
		
		// Reaching this branch means the column factory dispatched the wrong type here. That is
		// why it is logged as an internal error rather than as a user error.
		if (!inputDataType.equalsIgnoreCase("TIMESTAMP"))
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
			com.sydalia.shared.ddml.DdmlLogger.println("Error: Data type " + dataType + " should not have the " + 
				"data-length" + " attribute.");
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

		// A NULL default is allowed only on a nullable column, so m_nullable must already be set
		// before this method runs.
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
		
		if (inputDefault.equalsIgnoreCase(currentTimestampS))
		{
			defaultValue = inputDefault;
			return;
		}
		
		// The regular expression check is optional. When it is off, only Timestamp.valueOf
		// validates the value, and that parse accepts fractions of one to nine digits.
		if (com.sydalia.shared.ddml.ParametersLoader.getInstance().shouldUseRE())
		{
			org.apache.regexp.RE timestampRegExp = null;
			try
			{
				timestampRegExp = new org.apache.regexp.RE(timestampRegExpS);
				if (!timestampRegExp.match(inputDefault))
				{
					com.sydalia.shared.ddml.DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\""
					   + " of the data type " + "TIMESTAMP" + " conflicts with the format:" 
					   + "\"yyyy-mm-dd hh:mm:ss.fffffffff\".");
					valid = false;
					timestampRegExp = null;
					return;
				}
				
			}
			catch (org.apache.regexp.RESyntaxException e)
			{
				// A syntax error in the fixed pattern is only printed. Validation then carries on
				// with the Timestamp parse.
				e.printStackTrace();
			}
		}
		// Verify the format by converting to java.sql.Timestamp
		try{
			java.sql.Timestamp.valueOf(inputDefault);
		}catch (IllegalArgumentException e) {
			com.sydalia.shared.ddml.DdmlLogger.println("Error: default attribute value: \"" + inputDefault + "\""
					+ " of the data type " + "TIMESTAMP" + " is not a valid.");
			valid=false;
			return;
		}
		
		defaultValue = inputDefault;
	}



	/**
	 * I return my data type. If you want to do table data validation writing the appropriate with the attribute
	 * requirements, this is the method you should override.
	 * @return Data type
	 */
	
	public String getDataType()
	{
		return "TIMESTAMP";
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
		if (getDefault() == null)
			return "";
		
		// Deal with the NULL keyword
		if (getDefault().equalsIgnoreCase("NULL"))
			return " DEFAULT " + getDefault();

		// This branch assumes the default passed setDefault. A non-NULL value is either the
		// CURRENT TIMESTAMP keyword or a parseable timestamp.
		if (defaultValue.equalsIgnoreCase("CURRENT TIMESTAMP"))
		{
			if (dbms.equalsIgnoreCase("oracle"))
			{
				return " DEFAULT SYSDATE";
			}

			if (dbms.equalsIgnoreCase("udb"))
			{
				return " DEFAULT CURRENT TIMESTAMP";
			}

			if (dbms.equalsIgnoreCase("mssql"))
			{
				return " DEFAULT GETDATE()";
			}
		}
		
		else
		{
			java.sql.Timestamp ts = null;
			boolean validTimestamp = true;
			try{
				ts = java.sql.Timestamp.valueOf(defaultValue);
			}
			catch (IllegalArgumentException e) {
				validTimestamp = false;
			}
			String tsStr = "";
			// The value is re-rendered through Timestamp.toString so the tokens are normalised.
			// For example, "2004-1-5 3:4:5.7" becomes 2004, 01, 05, 03, 04, 05 and 7.
			if (ts != null) tsStr = ts.toString();
			java.util.StringTokenizer st = new java.util.StringTokenizer(tsStr,"- :.");
			
			String year   = null;
			String month  = null;
			String day    = null;
			String hour   = null;
			String minute = null;
			String second = null;
			String nano   = null;

			if(st.hasMoreTokens())
			{
				year = st.nextToken();
			}
			else validTimestamp = false;

			if(st.hasMoreTokens())
			{
				month =  st.nextToken();
			}
			else validTimestamp = false;

			if(st.hasMoreTokens())
			{
				day = st.nextToken();
			}
			else validTimestamp = false;

			if(st.hasMoreTokens())
			{
				hour = st.nextToken();
			}
			else validTimestamp = false;

			if(st.hasMoreTokens())
			{
				minute = st.nextToken();
			}
			else validTimestamp = false;

			if(st.hasMoreTokens())
			{
				second = st.nextToken();
			}
			else validTimestamp = false;

			if(st.hasMoreTokens())
			{
				// The fraction is right-padded to nine digits. So ".7" becomes 700000000
				// nanoseconds, and the UDB and SQL Server branches then cut it to 6 or 3 digits.
				nano = st.nextToken()+"000000000";
				nano = nano.substring(0,9);
			}
			else validTimestamp = false;
			
			// Every token must be present. This can fail only if setDefault let through a value
			// that Timestamp.valueOf rejects.
			if (!validTimestamp)
			{
				com.sydalia.shared.ddml.DdmlLogger.println("Internal Error: setDefault did not recognize an invalid timestamp.");
				valid=false;
				return null;
			}
			
			if (nano == null) nano = "000000";

			if (dbms.equalsIgnoreCase("oracle"))
			{

				// Oracle DATE has no fractional seconds, so the nano part is dropped here.
				return " DEFAULT TO_DATE('"
						+ year + "-"
						+ month + "-"
						+ day + " "
						+ hour + ":"
						+ minute +":"
						+ second + "','yyyy-mm-dd hh24:mi:ss')";

			}

			if (dbms.equalsIgnoreCase("udb"))
			{

				// UDB uses its own yyyy-mm-dd-hh.mm.ss.ffffff form, with a precision of six
				// digits.
				return " DEFAULT '"
						+ year + "-"
						+ month + "-"
						+ day + "-"
						+ hour + "."
						+ minute +"."
						+ second + "."
						+ nano.substring(0,6)+"'";
			}
			
			if (dbms.equalsIgnoreCase("mssql"))
			{

				// SQL Server DATETIME keeps milliseconds, so only three fraction digits are
				// emitted.
				return " DEFAULT '"
						+ year + "-"
						+ month + "-"
						+ day + " "
						+ hour + ":"
						+ minute +":"
						+ second
						+ "." + nano.substring(0,3)+"'";
			}
		}

		// This is reached for a DBMS that is not recognised, both for CURRENT TIMESTAMP and for a
		// literal default.
		return null;
	}


	/**
	 * I return the column data type in DBMS SQL.
	 * @return DBMS data type.
	 */

	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		// Oracle DATE carries the time of day, which is why a TIMESTAMP column maps to it.
		if (dbms.equalsIgnoreCase("oracle"))
		{
			return "DATE";
		}
		if (dbms.equalsIgnoreCase("udb"))
		{
			return "TIMESTAMP";
		}
		if (dbms.equalsIgnoreCase("mssql"))
		{
			return "DATETIME";
		}
		return null;
	}


	/**
	 * I return the column data type in DBMS SQL including the length specifier.
	 * @return DBMS data type.
	 */


	public String getDBMSSpecificDataType(String dbms, String version)
	{
		return getDBMSSpecificOnlyDataType(dbms, version);
	}
	
}
