package com.sydalia.shared.pres;

import java.util.Vector;

/**
 * Constructor for a function that joins its arguments, two or more, into one string.
 * 
 */
public class ConcatCommand
{
	private Vector<?> expressions;

	public ConcatCommand(Vector<?> inputExpressions)
	{
		this.expressions = inputExpressions;
	}

	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		String operator;
		// Oracle and DB2 join with ||, and the others join with +.
		if (DBMS.equalsIgnoreCase("oracle") || DBMS.equalsIgnoreCase("udb"))
			operator = " || ";
		else if (DBMS.equalsIgnoreCase("mssql") || DBMS.equalsIgnoreCase("asa") || DBMS.equalsIgnoreCase("hsql"))
			operator = " + ";
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {DBMS}));
		// The parentheses keep the joined string one operand. An empty vector gives "()" and one
		// element gives "(x)". Elements go in by their toString.
		StringBuffer result = new StringBuffer("(");
		for (int i = 0; i < expressions.size(); i++)
		{
			if (i > 0)
				result.append(operator);
			result.append(expressions.elementAt(i));
		}
		return result.append(")").toString();
	}
}
