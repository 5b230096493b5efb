package com.sydalia.shared.pres;

/**
 * Constructor for a function that returns an IP address string, given the relevant number representation of IP address.
 * IP Addresses can be represented using a number like Q1Q2Q3Q4 where
 * Q1 is the first octet of the address, Q2 is the second octet and so forth;
 * (since the total address is 4 bytes, the format is called integer or long)
 * 
 */
public class LongIPToStrCommand
{	
	private String firstExp;
	public LongIPToStrCommand(String inputFirstExp)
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
	
		if (DBMS.equalsIgnoreCase("oracle")||
			DBMS.equalsIgnoreCase("udb"))
		{
			// Each octet is taken by division and modulo on powers of 256. For example, 3232235777
			// gives 192.168.1.1.
			return "TO_CHAR(TRUNC(" + firstExp + " / 16777216)) || '.' || " +
			       "TO_CHAR(TRUNC(MOD(" + firstExp + ", 16777216) / 65536)) || '.' || " +
			       "TO_CHAR(TRUNC(MOD(" + firstExp + ", 65536) / 256)) || '.' || " +
			       "TO_CHAR(TRUNC(MOD(" + firstExp + ", 256)))";
		}
		else if (DBMS.equalsIgnoreCase("mssql")
					||DBMS.equalsIgnoreCase("asa")
					||DBMS.equalsIgnoreCase("hsql"))
		{
			// The value is cast to BIGINT before the % operator so integer arithmetic is used; the
			// first octet truncates through the cast instead.
			return "CAST(CAST(" + firstExp + " / 16777216 AS BIGINT) AS VARCHAR)" + "+ '.' + " +
					   "CAST((CAST(" + firstExp + " AS BIGINT) % (16777216)) / 65536 AS VARCHAR)" + " + '.' + " +
					   "CAST((CAST(" + firstExp + " AS BIGINT) % (65536)) / 256  AS VARCHAR)" + "+ '.' +" +
					   "CAST((CAST(" + firstExp + " AS BIGINT) % 256) AS VARCHAR)";
		} else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}
	
}
