package com.sydalia.shared.pres;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;

import java.util.Vector;

/**
 * Constructor for a function that keeps its text for one DBMS, from a version on, and gives
 * nothing for the others: dbms_specific(dbms, version, text).
 * 
 */
public class DbmsSpecificCommand
{
	private Vector<?> arguments;

	public DbmsSpecificCommand(Vector<?> inputArguments)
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
		// Element 0 is the DBMS, element 1 the least version, and the rest the text.
		if (!DBMS.equalsIgnoreCase((String) arguments.elementAt(0)))
			return "";
		try
		{
			// A version equal to the least one keeps the text, and only a lower one drops it.
			if (new MultiLevelVersion(version).compareTo(new MultiLevelVersion((String) arguments.elementAt(1))) < 0)
				return "";
		}
		catch (InvalidVersionException e)
		{
			throw new PresException(e.getMessage());
		}
		StringBuffer text = new StringBuffer();
		// The text arguments are joined again with ", ", so text that holds commas comes back
		// whole.
		for (int i = 2; i < arguments.size(); i++)
			text.append(i > 2 ? ", " : "").append(arguments.elementAt(i));
		return text.toString();
	}
}
