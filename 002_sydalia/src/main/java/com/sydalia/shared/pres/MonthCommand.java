package com.sydalia.shared.pres;

/**
 * Constructor for a function that returns the month of a given date.
 * 
 */
public class MonthCommand
{	
	private String firstExp;
	public MonthCommand(String inputFirstExp)
	{
		this.firstExp = inputFirstExp;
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
			return "CAST(TO_CHAR (" + firstExp + ", 'MM') AS NUMBER(2))";
		}
		else if (DBMS.equalsIgnoreCase("mssql") ||
				 DBMS.equalsIgnoreCase("asa")||
				 DBMS.equalsIgnoreCase("hsql"))
		{
			return "MONTH(" + firstExp + ")";
		}
		else if (DBMS.equalsIgnoreCase("udb"))
		{
			return "MONTH(" + firstExp + ")";
		} 
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}
	
}
