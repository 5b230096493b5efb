/*
 * Reads a detected name and value from the two script output lines that follow the keyword. The
 * first must start with NAME and the second with VALUE. The setters let callers set or replace the
 * pair without parsing.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class ScriptResultDetect extends ScriptResult
{
    public static final String NAME	= "NAME";
    public static final String VALUE	= "VALUE";

    private String	       m_name;
    private String	       m_value;

    public ScriptResultDetect()
    {
    }

    public boolean saveResult()
    {
	return true;
    }

    /**
     * Order matters: the NAME line must come before the VALUE line. An empty name fails, but an
     * empty value is accepted.
     */
    public void analyzeResult() throws PssInternalException
    {
	m_name = getDataFromLine(NAME);
	if (m_name.length() == 0)
	    throw new InfraException(null, "detected data name must be provided");
	m_value = getDataFromLine(VALUE);
    }

    /**
     * Reads one line, trims it, requires the given prefix, then strips the prefix and trims again.
     * For example, "  NAME  os " becomes "NAME  os", then "os".
     */
    private String getDataFromLine(String dataName) throws PssInternalException
    {
	String line = getScript().readLine();
	if (line == null)
	    throw new InfraException(null, "'" + dataName + "' must be provided");
	line = line.trim();
	// Only the prefix is checked, not a separator after it, so "NAMEos" also yields "os".
	if (!line.startsWith(dataName))
	    throw new InfraException(null, "detected data line must start with '" + dataName + "'");
	line = line.substring(dataName.length()).trim();
	return line;
    }

    public String getDetectedName()
    {
	return m_name;
    }

    public String getDetectedValue()
    {
	return m_value;
    }

    public void setDetectedName(String name)
    {
	m_name = name;
    }

    public void setDetectedValue(String value)
    {
	m_value = value;
    }
}
