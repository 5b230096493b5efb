package com.sydalia.shared.pres;

/**
 * Constructor for a function that gives the FROM clause of a select that reads no table.
 * 
 */
public class FromDualCommand
{
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		// Each DBMS gets its own one-row source for a select without a table; mssql and asa get an
		// empty clause.
		if (DBMS.equalsIgnoreCase("oracle"))
			return "from dual";
		else if (DBMS.equalsIgnoreCase("udb"))
			return "from sysibm.sysdummy1";
		else if (DBMS.equalsIgnoreCase("hsql"))
			return "from (values(0))";
		else if (DBMS.equalsIgnoreCase("mssql") || DBMS.equalsIgnoreCase("asa"))
			return "";
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {DBMS}));
	}
}
