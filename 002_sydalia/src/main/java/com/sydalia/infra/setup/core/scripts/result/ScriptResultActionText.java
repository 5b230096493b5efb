/*
 * Collects free text from the script output, line by line, until an ACTION-TEXT-END line, keeping
 * it for getActionItemsText.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class ScriptResultActionText extends ScriptResult
{
    private static final String END = "ACTION-TEXT-END";

    private String	  m_text   = "";

    public ScriptResultActionText()
    {
    }

    public boolean saveResult()
    {
	return true;
    }

    public void analyzeResult() throws PssInternalException
    {
	analyzeResult(true);
    }

    /**
     * With endTextRequired false, reaching the end of output ends the text quietly; the
     * no-argument form requires the end marker.
     */
    public void analyzeResult(boolean endTextRequired) throws PssInternalException
    {
	for (;;)
	{
	    String line = getScript().readLine();
	    if (line == null)
	    {
		if (endTextRequired)
		    throw new InfraException(null, END + " must be provided");
		break;
	    }
	    // The match is exact and untrimmed, so " ACTION-TEXT-END" is kept as text.
	    if (line.equals(END))
		break;
	    // Each line gets a trailing newline, so "a", "b", then the end marker give "a\nb\n".
	    m_text = m_text + line + "\n";
	}
    }

    public String getActionItemsText()
    {
	return m_text;
    }
}
