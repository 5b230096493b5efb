package com.sydalia.shared.pres;

/**
 * Constructor for a function that converts a signed 32-bit hash value to its unsigned value.
 * Negative values are shifted by 2^32, non-negative values are kept.
 * This command requires that the input must be converted by the caller to 32 bits or 4 bytes.
 * 
 */
public class HashSign2UnsignCommand
{	
	private String firstExp;
	public HashSign2UnsignCommand(String inputFirstExp)
	{
		this.firstExp = inputFirstExp;
	}
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws  PresException
	{
	
		if (DBMS.equalsIgnoreCase("oracle")||
			DBMS.equalsIgnoreCase("udb"))
		{
			return "HASH_VALUE_PKG.SIGNED_TO_UNSIGNED(" + firstExp + ")";
		} 
		else if (DBMS.equalsIgnoreCase("mssql")
				||DBMS.equalsIgnoreCase("asa")
				||DBMS.equalsIgnoreCase("hsql"))
		{
			// Adding 2^32 (4294967296) maps a negative 32-bit value to its unsigned form, so -1
			// becomes 4294967295; the input must already be limited to 32 bits.
			return "case when " + firstExp + " >= 0 then " + firstExp + " else 4294967296 + " + firstExp + " end";
		} 
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}

}
