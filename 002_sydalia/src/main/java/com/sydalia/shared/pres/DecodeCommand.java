package com.sydalia.shared.pres;

import java.util.Vector;

/**
 * Constructor for a function that compares an expression with search values in turn and returns
 * the result that follows the first equal one, or the last argument, when their number is even,
 * as the default: decode(expression, search1, result1, ..., default).
 * 
 */
public class DecodeCommand
{
	private Vector<?> arguments;

	public DecodeCommand(Vector<?> inputArguments)
	{
		this.arguments = inputArguments;
	}

	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		StringBuffer result = new StringBuffer();
		if (DBMS.equalsIgnoreCase("oracle"))
		{
			result.append("DECODE(");
			// DECODE takes the same argument order, so the arguments are joined as given.
			for (int i = 0; i < arguments.size(); i++)
				result.append(i > 0 ? ", " : "").append(arguments.elementAt(i));
			return result.append(")").toString();
		}
		else if (DBMS.equalsIgnoreCase("mssql") || DBMS.equalsIgnoreCase("asa")
				|| DBMS.equalsIgnoreCase("hsql") || DBMS.equalsIgnoreCase("udb"))
		{
			// The first argument is the expression, then search/result pairs: (a, 1, 'x', 'y')
			// gives "CASE a WHEN 1 THEN 'x' ELSE 'y' END". At least one argument is needed.
			result.append("CASE ").append(arguments.elementAt(0));
			int i = 1;
			for (; i + 1 < arguments.size(); i += 2)
				result.append(" WHEN ").append(arguments.elementAt(i)).append(" THEN ").append(arguments.elementAt(i + 1));
			// An even count leaves one argument after the pairs, and that argument becomes the
			// ELSE default. With an odd count no ELSE is written, so an unmatched value gives
			// NULL.
			if (i < arguments.size())
				result.append(" ELSE ").append(arguments.elementAt(i));
			return result.append(" END").toString();
		}
		else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[] {DBMS}));
	}
}
