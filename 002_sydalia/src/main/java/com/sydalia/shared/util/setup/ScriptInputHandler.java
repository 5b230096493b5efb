package com.sydalia.shared.util.setup;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads the input of a script: one "name value" pair a line, up to the end of the stream (standard
 * input by default). A line with a name alone gives an empty value.
 */
public class ScriptInputHandler
{
	/**
	 * A name given twice keeps its last value.
	 */
	private HashMap<String, String> m_values = new HashMap<String, String>();

	public ScriptInputHandler() throws PssInternalException
	{
		this(System.in);
	}

	public ScriptInputHandler(InputStream input) throws PssInternalException
	{
		try
		{
			// Input is decoded as UTF-8 whatever the platform encoding.
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Splits at the first space only, so the value keeps its spaces: "path /a b" gives
				// name "path", value "/a b".
				int space = line.indexOf(' ');
				if (space < 0)
				{
					// Only a lone name is trimmed. An empty line stores the empty name.
					m_values.put(line.trim(), "");
				}
				else
				{
					// A name followed by a space keeps any other spacing as it is, and "name "
					// gives an empty value.
					m_values.put(line.substring(0, space), line.substring(space + 1));
				}
			}
		}
		catch (IOException e)
		{
			throw new InfraException(e, "error reading script input");
		}
	}

	/**
	 * The value given for the name; null when it is missing and not mandatory.
	 */
	public String getParameterValue(String name, boolean mandatory) throws PssInternalException
	{
		String value = m_values.get(name);
		if ((value == null) && mandatory)
		{
			throw new InfraException(null, "parameter " + name + " is missing in the script input");
		}
		return value;
	}

	public int getParameterValueAsInteger(String name, boolean mandatory) throws PssInternalException
	{
		String value = getParameterValue(name, mandatory);
		try
		{
			// A missing optional parameter also ends here, because parseInt throws
			// NumberFormatException on null.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw new InfraException(e, "parameter " + name + " is not a number (" + value + ")");
		}
	}
}
