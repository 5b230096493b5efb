package com.sydalia.shared.pres;

/**
 * Constructor for a function that returns the length of a given expression.
 * 
 */
public class LengthCommand
{	
	private String firstExp;
	public LengthCommand(String inputFirstExp)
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
			return "LENGTH(" + firstExp + ")";
		}
		else 
			if (DBMS.equalsIgnoreCase("mssql"))
			{
				// MSSQL names this function LEN; every other supported DBMS uses LENGTH.
				return "LEN(" + firstExp + ")";
			}
			else 
				if (DBMS.equalsIgnoreCase("asa")||DBMS.equalsIgnoreCase("hsql"))
				{
					return "LENGTH(" + firstExp + ")";
				}
				else if (DBMS.equalsIgnoreCase("udb"))
				{
					return "LENGTH(" + firstExp + ")";
				}else
					throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}
	
}
