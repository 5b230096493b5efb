/*
 * Reads a message resource from the script's output and turns it into an action item on the setup
 * process. The item is tied to the script's component installation and appended to the process's
 * action item list.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class ScriptResultActionResource extends ScriptResult
{
    public ScriptResultActionResource()
    {
    }

    public boolean saveResult()
    {
	return true;
    }

    public void analyzeResult() throws PssInternalException
    {
	UiMessage uiMessage = getResourceFromScript();
	ComponentInstallation installation = getScript().getComponentInstallation();
	// The action item needs an installation to be built, so a script without one fails here
	// instead of adding an item.
	if (installation == null)
	    throw new InfraException(null, "installation is missing for script");
	ActionItem item = new ActionItem(installation, getSetupProcess(), uiMessage);
	getSetupProcess().getActionItems().add(item);
    }
}
