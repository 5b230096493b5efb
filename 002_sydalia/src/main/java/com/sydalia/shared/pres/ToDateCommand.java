package com.sydalia.shared.pres;

/**
 * This class implements the to_date sub function of the
 * _PRES layer.
 */
public class ToDateCommand
{
	private String firstExp;
	private String secondExp;

	/**
	 * Constructor.
	 *
	 * @param inputFirstExp the first expression
	 * @param inputSecondExp format
	 */
	public ToDateCommand(String inputFirstExp, String inputSecondExp)
	{
		this.firstExp = inputFirstExp;
		this.secondExp = inputSecondExp;
	}

	/**
	 * Returns the DBMS specific function (CONVERT for sql server, TO_DATE for oracle)
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle") || 
			dbms.equalsIgnoreCase("udb")) {
			// Cuts the format at its first dot and closes the quote again, so 'YYYY-MM-DD
			// HH24:MI:SS.mmm' becomes 'YYYY-MM-DD HH24:MI:SS'; this changes the stored field.
			if (secondExp.indexOf(".") > 0)
				// strip millisec part
				secondExp = secondExp.substring(0,secondExp.indexOf("."))+"'";
			return "TO_DATE (" + firstExp + " , " + secondExp+ ")";
		}
		else if (dbms.equalsIgnoreCase("asa")		||
				 dbms.equalsIgnoreCase("mssql")			||
				 dbms.equalsIgnoreCase("hsql"))
		{
			// Only these two exact quoted format strings are accepted here; any other format is
			// rejected.
			if (secondExp.equals("'YYYY-MM-DD HH24:MI:SS'")) return "CONVERT (datetime, "+firstExp+", 120)";
			else if (secondExp.equals("'YYYY-MM-DD HH24:MI:SS.mmm'")) return "CONVERT (datetime, "+firstExp+", 121)";
			else throw new PresException("Unsupported date format");
		}
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}
}
