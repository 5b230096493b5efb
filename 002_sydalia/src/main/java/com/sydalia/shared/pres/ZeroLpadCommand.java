package com.sydalia.shared.pres;

/**
 * This class implements the ZERO_LPAD function of the
 * _PRES layer.
 */
public class ZeroLpadCommand
{
	private String value;
	private String length;

	/**
	 * Constructor.
	 *
	 * @param inputFirstExp the value to pad
	 * @param inputSecondExp the result length
	 */
	public ZeroLpadCommand(String inputFirstExp, String inputSecondExp)
	{
		this.value = inputFirstExp;
		this.length = inputSecondExp;
	}

	/**
	 * Returns the DBMS specific function (implemented here)
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if (dbms.equalsIgnoreCase("oracle") || 
			dbms.equalsIgnoreCase("udb"))
			return "LPAD(TO_CHAR(" + value + "), " + length + ", '0')";
		else if((dbms.equalsIgnoreCase("mssql")) ||
			(dbms.equalsIgnoreCase("asa")) ||
			(dbms.equalsIgnoreCase("hsql")))
		{
			// add a large power of ten to the value and take its rightmost digits
			return "RIGHT(CONVERT(VARCHAR,("+value+"+1000000000000)), " + length + ")";
		}
        else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {dbms}));
	}
}
