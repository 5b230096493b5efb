/*
 * Reads a message resource from the script output and shows it as the current progress message.
 * saveResult returns false, as ScriptResultProgress does.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

public class ScriptResultProgressResource extends ScriptResult
{
    public ScriptResultProgressResource()
    {
    }

    public boolean saveResult()
    {
	return false;
    }

    public void analyzeResult() throws PssInternalException
    {
	UiMessage uiMessage = getResourceFromScript();
	Script script = getScript();
	GuiApiProgress api = script.getScriptGuiApi();
	GuiApiProgress.updateProgressMessage(api, uiMessage);
    }
}
