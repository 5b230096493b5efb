package com.sydalia.shared.pres;

/**
 * Constructor for a instr function : 
 * Returns the location of a string within another string. 
 * 
 */
public class InstrCommand
{
	private String sourceExpression = null;
	private String lookupExpression = null;

	public InstrCommand(String firstExpression,String secondExpression)
	{
		this.sourceExpression = firstExpression;
		this.lookupExpression = secondExpression;
	}

	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		if (DBMS.equalsIgnoreCase("oracle"))
		{
			// Oracle INSTR takes the source string first.
			return "INSTR(" + this.sourceExpression + " ," +this.lookupExpression + ")";
		}
		else
			if (DBMS.equalsIgnoreCase("mssql")
					||DBMS.equalsIgnoreCase("asa")
					||DBMS.equalsIgnoreCase("hsql"))
			{
				// CHARINDEX, and locate below, take the lookup string first, so the arguments are
				// swapped compared with Oracle.
				return "CHARINDEX(" + this.lookupExpression + "," +this.sourceExpression + ")";
			}
			else if (DBMS.equalsIgnoreCase("udb"))
			{
				return "locate(" + this.lookupExpression + "," +this.sourceExpression + ")";
			}
			else
				throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}

}
