package com.sydalia.shared.pres;

/**
 * Constructor for a function that performs the ROUND operation over a given value,
 * with the given number of decimals. In MSSQL, ASA and HSQL the value is cast to a
 * numeric with that scale.
 * 
 */
public class RoundCommand
{	
	private String firstExp;
	private String secondExp;
	public RoundCommand(String inputFirstExp, String inputSecondExp)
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
	
		if (DBMS.equalsIgnoreCase("oracle"))
		{
			return "ROUND(" +  firstExp + "," + secondExp + ")";
		}
		else if (DBMS.equalsIgnoreCase("mssql") ||
			     DBMS.equalsIgnoreCase("asa")||
                 DBMS.equalsIgnoreCase("hsql"))
		{
			// The value is cast to numeric with 20 digits of precision and the given scale, so
			// secondExp must be a constant usable as a type scale.
			return "cast(" + firstExp + " as numeric(20,"+secondExp+"))";
		}
		else if (DBMS.equalsIgnoreCase("udb"))
		{
			return "ROUND(" +  firstExp + "," + secondExp + ")";
		} 
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}
}
