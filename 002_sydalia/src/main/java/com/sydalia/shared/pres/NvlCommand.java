package com.sydalia.shared.pres;

/**
 * Constructor for a function that returns the first value provided if it is not null,
 * otherwise the second value.
 * 
 */
public class NvlCommand
{	
	private String firstExp;
	private String secondExp;
	public NvlCommand(String inputFirstExp, String inputSecondExp)
	{
		this.firstExp = inputFirstExp;
		this.secondExp = inputSecondExp;
	}
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version)
	{
	
		if (DBMS.equalsIgnoreCase("oracle"))
		{
			return "NVL("+ firstExp + "," + secondExp +")";
		}
		else // all other DBMS
		{
			// Any DBMS other than Oracle gets COALESCE, and no exception is thrown for unknown
			// names.
			return "COALESCE("+ firstExp + "," + secondExp +")";
			
		}
	}
	
}
