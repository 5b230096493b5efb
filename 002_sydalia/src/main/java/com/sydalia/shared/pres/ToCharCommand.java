package com.sydalia.shared.pres;

/**
 * This class implements the to_string sub function of the
 * _PRES layer.
 */
public class ToCharCommand
{
	private String expression;
	private String length;

	/**
	 * Constructor.
	 *
	 * @param inputExpression expression
	 */
	public ToCharCommand(String inputExpression)
	{
		this.expression = inputExpression;
	}

	/**
	 * Constructor (with length)
	 *
	 * @param inputExpression expression
	 * @param inputLength length
	 */
	public ToCharCommand(String inputExpression, String inputLength)
	{
		this.expression = inputExpression;
		this.length = inputLength;
	}

	/**
	 * Returns the DBMS specific function (to_char for oracle, cast as varchar for mssql)
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("mssql") ||
			dbms.equalsIgnoreCase("asa") ||
			dbms.equalsIgnoreCase("hsql"))
		{
			// Without a length this yields a bare VARCHAR; the length suffix is allowed only for
			// mssql, so asa or hsql with a length throws from getLength.
			return "CAST(" + expression + " AS VARCHAR" + getLength(dbms) + ")";
		}
		else if (dbms.equalsIgnoreCase("oracle"))
		{
			// Oracle uses TO_CHAR only when no length is given; with a length it switches to a
			// CAST so the size can be applied.
			if (length == null)
				return "TO_CHAR(" + expression + ")";
			else
				return "CAST(" + expression + " AS VARCHAR" + getLength(dbms) + ")";
		}
		else if (dbms.equalsIgnoreCase("udb"))
		{
			if (length == null)
				return "TO_CHAR(" + expression + ")";
			else
				return "CAST(" + expression + " AS VARCHAR" + getLength(dbms) + ")";
		}
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}


	/**
	 * Returns the size of the data
	 */
	private String getLength(String dbms) throws PresException
	{
		if (length != null) {
			if (dbms.equalsIgnoreCase("mssql") || dbms.equalsIgnoreCase("oracle"))
				return "(" + length + ")";
			else if (dbms.equalsIgnoreCase("udb"))
				return "(" + length + ")";
			else
				throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
		}
		else
			return "";
	}
}
