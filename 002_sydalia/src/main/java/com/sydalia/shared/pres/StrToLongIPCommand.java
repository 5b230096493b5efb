package com.sydalia.shared.pres;

/**
 * This class implements the str_to_long_ip sub function of the _PRES
 * layer.
 */
public class StrToLongIPCommand
{
	private String firstExp;

	/**
	 * Constructor.
	 *
	 * @param inputFirstExp the IP address expression
	 */
	public StrToLongIPCommand(String inputFirstExp)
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
			return "to_number(substr(" + firstExp + ",1,instr(" + firstExp + ",'.',1,1)-1)) * 16777216 +" +
			"to_number(substr(" + firstExp + ",instr(" + firstExp + ",'.',1,1)+1,instr(" + firstExp + ",'.',1,2)-instr(" + firstExp + ",'.',1,1)-1)) * 65536 +" +
			"to_number(substr(" + firstExp + ",instr(" + firstExp + ",'.',1,2)+1,instr(" + firstExp + ",'.',1,3)-instr(" + firstExp + ",'.',1,2)-1)) * 256 +" +
			"to_number(substr(" + firstExp + ",instr(" + firstExp + ",'.',1,3)+1))";
			
		else if(dbms.equalsIgnoreCase("mssql") || 
			dbms.equalsIgnoreCase("asa"))
			return "cast(left(" + firstExp + ", charindex('.'," + firstExp + ")-1) AS BIGINT) * 16777216 +" + 
					 "cast(right(left(" + firstExp + ", charindex('.'," + firstExp + ",charindex('.'," + firstExp + ")+1)-1),len(left(" + firstExp + ", charindex('.'," + firstExp + ",charindex('.'," + firstExp + ")+1)-1))-charindex('.'," + firstExp + "))  AS BIGINT) * 65536 +" + 
					  "cast(right(left(" + firstExp + ",charindex('.'," + firstExp + ",charindex('.'," + firstExp + ",charindex('.'," + firstExp + ")+1)+1)-1),len(left(" + firstExp + ",charindex('.'," + firstExp + ",charindex('.'," + firstExp + ",charindex('.'," + firstExp + ")+1)+1)-1))-charindex('.'," + firstExp + ",charindex('.'," + firstExp + ")+1))  AS BIGINT) * 256 +" + 
					  "cast(right(" + firstExp + ", len(" + firstExp + ")-charindex('.'," + firstExp + ",charindex('.'," + firstExp + ",charindex('.'," + firstExp + ")+1)+1)) AS BIGINT)";
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}

	/**
	 * Entry point (for testing purpose)
	 */
	public static void main(String[] args)
	{
		try
		{
			// The inner long_ip_to_str command is substituted first, and str_to_long_ip then wraps
			// its generated SQL.
			String SQLCommand = "select {pss str_to_long_ip({pss long_ip_to_str(167837762)})} as a {pss from_dual()}";
			SyntaxParser parser = new SyntaxParser();
			// The uppercase dbms names still match because getDbmsSpecificFunction compares with
			// equalsIgnoreCase.
			System.out.println("SQL Server:\n" + parser.substitutePresCommands(SQLCommand, "MSSQL", "8"));
			System.out.println("\nOracle:\n" + parser.substitutePresCommands(SQLCommand, "ORACLE", "8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
