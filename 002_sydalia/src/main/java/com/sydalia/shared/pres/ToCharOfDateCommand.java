package com.sydalia.shared.pres;

/**
 * This class implements the to_char_of_date sub function of the
 * _PRES layer.
 * 
 * usage: TO_CHAR_OF_DATE(<date>).
 * example (mssql): TO_CHAR_OF_DATE(GETDATE) -> CONVERT(VARCHAR,GETDATE, 21)
 */
public class ToCharOfDateCommand
{
	private String expression;

	/**
	 * Constructor.
	 *
	 * @param inputExpression expression
	 */
	public ToCharOfDateCommand(String inputExpression)
	{
		this.expression = inputExpression;
	}

	/**
	 * Returns the DBMS specific function (to_char for oracle, CONVERT(VARCHAR,<DATE>,21) for mssql)
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("mssql"))
		{
			// Style 21 gives a yyyy-mm-dd hh:mi:ss.mmm string; asa and hsql use style 121 for the
			// same layout.
			return "CONVERT(VARCHAR," + expression + ", 21)";
		}
		// ASA is similar to mssql
		else if (dbms.equalsIgnoreCase("asa") ||
				 dbms.equalsIgnoreCase("hsql"))
		{
			return "CONVERT(VARCHAR," + expression + ", 121)";
		}
		else if (dbms.equalsIgnoreCase("oracle"))
			return "TO_CHAR(" + expression + ", 'YYYY-MM-DD HH24:MI:SS')";
		else if (dbms.equalsIgnoreCase("udb"))
			return "TO_CHAR(" + expression + ", 'YYYY-MM-DD HH24:MI:SS')";
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}

}
