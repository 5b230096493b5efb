/*
 * Parses a "current out-of" progress line from the script and passes it to the progress GUI API.
 * It marks the script finished when both numbers are equal. saveResult returns false for this
 * result.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

public class ScriptResultProgress extends ScriptResult
{
    public ScriptResultProgress()
    {
    }

    public boolean saveResult()
    {
	return false;
    }

    public void analyzeResult() throws PssInternalException
    {
	String line = getScript().readLine();
	if (line == null)
	    throw new InfraException(null, "missing progress details");

	// parse the progress line (current out-of)
	int pos = line.indexOf(" ");
	// The line is not trimmed, so only the first space splits it.
	if (pos == -1)
	    throw new InfraException(null, "progress details should be in format of 'current out-of'");

	// "3 10" splits at index 1 into "3" and "10". "3  10" leaves " 10", and Integer.parseInt then
	// throws NumberFormatException rather than InfraException.
	String currentString = line.substring(0, pos);
	String outOfString = line.substring(pos + 1);
	int current = Integer.parseInt(currentString);
	int outOf = Integer.parseInt(outOfString);

	// script finished the work
	if (current == outOf)
	    getScript().setFinished();

	GuiApiProgress guiApi = getScript().getScriptGuiApi();
	GuiApiProgress.updateProgress(guiApi, current, outOf, "script update from stdout");
    }
}
