package com.sydalia.shared.pres;

/**
 * This class implements the substring sub function of the _PRES layer.
 */
public class SubstringCommand
{
	private String firstExp;
	private String secondExp;
	private String thirdExp;

	/**
	 * Constructor.
	 *
	 * @param inputFirstExp the string expression
	 * @param inputSecondExp the start index
	 * @param inputThirdExp the substring length
	 */
	public SubstringCommand(String inputFirstExp, String inputSecondExp, String inputThirdExp)
	{
		this.firstExp = inputFirstExp;
		this.secondExp = inputSecondExp;
		this.thirdExp = inputThirdExp;
	}

	/**
	 * Returns the DBMS specific function (Substring for mssql, asa and hsql, and substr for Oracle and udb)
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		// Only the function name differs between dialects; the three arguments pass through
		// unchanged and in the same order.
		if (dbms.equalsIgnoreCase("oracle"))
			return "SUBSTR(" + firstExp + " ," + secondExp + " ," + thirdExp + ")";
		else if (dbms.equalsIgnoreCase("mssql") ||
			dbms.equalsIgnoreCase("asa") ||
			dbms.equalsIgnoreCase("hsql"))
			return "SUBSTRING(" + firstExp + " ," + secondExp + " ," + thirdExp + ")";
		else if (dbms.equalsIgnoreCase("udb"))
			return "SUBSTR(" + firstExp + " ," + secondExp + " ," + thirdExp + ")";
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}
}
