package com.sydalia.shared.pres;

/**
* Constructor for a function that returns NULL if the two expressions are equal,
* otherwise the first expression.
* @param inputFirstExp
* @param inputSecondExp
*/
public class NullifCommand
{	
	private String firstExp;
	private String secondExp;
	
	public NullifCommand(String inputFirstExp, String inputSecondExp)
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
	
	public String getDbmsSpecificFunction(String DBMS, String version) {
		
		// Oracle and HSQL get equivalent forms; every other DBMS name, supported or not, falls
		// through to NULLIF.
		if (DBMS.equalsIgnoreCase("oracle"))
			return "DECODE(" +  firstExp + "," +  secondExp + "," + "NULL" + "," + firstExp + ")";
		else if(DBMS.equalsIgnoreCase("hsql"))
			return "CASEWHEN(" +  firstExp + "=" +  secondExp + ",NULL," + firstExp + ")";
		return "NULLIF(" +  firstExp + "," +  secondExp + ")";
	}
	
}
