package com.sydalia.shared.pres;

/**
 * This class implements the TRUNC function where mssql doesnot have such a function,
 * then we use the ROUND function with specifying that the result should not have any 
 * decimal digits after the truncation point.
 * ROUND(<intger>, <truncation_point>, 1)
 */
public class TruncCommand
{
	private String firstExp;
	private String secondExp;

	/**
	 * Constructor.
	 *
	 */
	public TruncCommand(String inputFirstExp, String inputSecondExp)
	{
		this.firstExp = inputFirstExp;
		this.secondExp = inputSecondExp;
	}

	/**
	 * Returns the DBMS specific function 
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle") || 
			dbms.equalsIgnoreCase("udb"))
		{
			return "trunc(" + firstExp + ", " + secondExp + ")";
		}
		else if (dbms.equalsIgnoreCase("mssql"))
		{
			// In SQL Server, a third ROUND argument that is not zero truncates instead of
			// rounding, matching trunc.
			return "round(" + firstExp + ", " + secondExp + ", 1)";
		}
		else if (dbms.equalsIgnoreCase("asa") ||
			dbms.equalsIgnoreCase("hsql"))
		{
			// asa uses truncnum and hsql uses truncate, both of which truncate like trunc.
			return (dbms.equalsIgnoreCase("asa") ? "truncnum(" : "truncate(") + firstExp + ", " + secondExp + ")";
		}
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}
}
