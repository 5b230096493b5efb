package com.sydalia.shared.pres;

/**
 * Constructor for a function that returns one of the two values provided,
 * according to which of them is greater.
 * The order of the parameters that are passed to the function is important:
 * the 2'nd parameter should be the default value. If both parameters are
 * equal, it should be returned.
 * 
 */
public class GreatestCommand
{	
	private String firstExp;
	private String secondExp;
	public GreatestCommand(String inputFirstExp, String inputSecondExp)
	{
		this.firstExp = inputFirstExp;
		this.secondExp = inputSecondExp;
	}
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
	
		// In the CASE branches a tie yields the second expression, so the caller's default wins on
		// equal values.
		if (DBMS.equalsIgnoreCase("oracle"))
		{
			return "greatest("+ firstExp + ", " + secondExp +")";
		}
		else if (DBMS.equalsIgnoreCase("mssql")
					||DBMS.equalsIgnoreCase("asa")
					||DBMS.equalsIgnoreCase("hsql"))
		{
			// The CASE form returns the second expression when the comparison is not true,
			// including when either side is NULL.
			return "case when " + firstExp + " > " + secondExp +
			       " then " + firstExp + " else " + secondExp + " end";
		}
		else if (DBMS.equalsIgnoreCase("udb"))
		{
			return "case when " + firstExp + " > " + secondExp +
			       " then " + firstExp + " else " + secondExp + " end";
		} else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}
	
}
