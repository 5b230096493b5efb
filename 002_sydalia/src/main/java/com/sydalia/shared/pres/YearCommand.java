package com.sydalia.shared.pres;

/**
 * This class implements the year sub function of the _PRES
 * layer.
 */
public class YearCommand
{
	private String firstExp;

	/**
	 * Constructor.
	 *
	 */
	public YearCommand(String inputFirstExp)
	{
		this.firstExp = inputFirstExp;
	}

	/**
	 * Returns the DBMS specific function (implemented here)
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle") || 
			dbms.equalsIgnoreCase("udb"))
			return "CAST(TO_CHAR (" + firstExp+ ", 'YYYY') AS NUMBER(4))";
		else if (dbms.equalsIgnoreCase("mssql"))
			return "YEAR(" + firstExp + ")";
		else if (dbms.equalsIgnoreCase("asa") ||
			dbms.equalsIgnoreCase("hsql"))
			return "DATEPART(yy," + firstExp + ")";
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}
}
