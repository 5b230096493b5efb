package com.sydalia.shared.pres;

/**
 * Constructor for a function that returns a string for a hash value from a RAW column.
 * In Oracle the first 16 hex digits are converted in groups of 4 to decimal numbers,
 * left padded to 5 digits and separated by dots; for other DBMS the expression is returned unchanged.
 * 
 */
public class RawHashToStrCommand
{	
	private String firstExp;
	public RawHashToStrCommand(String inputFirstExp)
	{
		this.firstExp = inputFirstExp;
	}
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL string for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version)
	{
	
		if (DBMS.equalsIgnoreCase("oracle"))
		{
			// Converts characters 1-16 in four groups of 4 hex digits. Each group is 0 to 65535,
			// left-padded to 5 digits; for example "ffff" becomes "65535" and "0001" becomes
			// "00001".
			return "lpad(to_number(substr(" + firstExp + ",1 ,4),'xxxx'),5,'0') || '.' || " +
				   "lpad(to_number(substr(" + firstExp + ",5 ,4),'xxxx'),5,'0') || '.' || " +
				   "lpad(to_number(substr(" + firstExp + ",9 ,4),'xxxx'),5,'0') || '.' || " +
				   "lpad(to_number(substr(" + firstExp + ",13,4),'xxxx'),5,'0')";
		}
		else // all other DBMS
		{
			return firstExp;
			
		}
	}
	
}
