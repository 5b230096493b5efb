/*
 * Handles a failure report from a script: reads its message resource, shows it as the progress
 * message, and then always throws with it.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

public class ScriptResultFail extends ScriptResult
{
    private UiMessage m_error;

    public ScriptResultFail()
    {
    }

    public boolean saveResult()
    {
	return true;
    }

    public void analyzeResult() throws PssInternalException
    {
	// m_error is stored before the throw, so getError still returns the message after
	// analyzeResult has failed.
	m_error = this.getResourceFromScript();
	GuiApiProgress api = getScript().getScriptGuiApi();
	GuiApiProgress.updateProgressMessage(api, m_error);
	throw new InfraException(m_error);
    }

    public UiMessage getError()
    {
	return m_error;
    }
}
