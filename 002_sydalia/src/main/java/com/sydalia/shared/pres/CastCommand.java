package com.sydalia.shared.pres;

/**
 * Constructor for a function that converts an expression to a data type: cast(type, expression).
 * 
 */
public class CastCommand
{
	private String dataType;
	private String expression;

	public CastCommand(String inputDataType, String inputExpression)
	{
		this.dataType = inputDataType;
		this.expression = inputExpression;
	}

	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		// Oracle and DB2 convert to varchar through TO_CHAR, with no length. Every other supported
		// pair uses CAST with the type name as given. An unknown DBMS raises message 2050142.
		if ((DBMS.equalsIgnoreCase("oracle") || DBMS.equalsIgnoreCase("udb")) && dataType.equalsIgnoreCase("varchar"))
			return "TO_CHAR(" + expression + ")";
		else if (DBMS.equalsIgnoreCase("oracle") || DBMS.equalsIgnoreCase("udb") || DBMS.equalsIgnoreCase("mssql")
				|| DBMS.equalsIgnoreCase("asa") || DBMS.equalsIgnoreCase("hsql"))
			return "CAST(" + expression + " AS " + dataType + ")";
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {DBMS}));
	}
}
