/*
 * Handles an ACTION-RESOURCE script result by reading the resource message and adding it as an
 * action item on the owning script. The cast requires that owning script to be an UpdateScript.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.setup.core.scripts.result.ScriptResultActionResource;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class UpdateScriptActionItem extends ScriptResultActionResource
{

   public void analyzeResult() throws PssInternalException
   {
      UiMessage uiMessage = getResourceFromScript();
      UpdateScript script = (UpdateScript)getScript();
      script.addActionItem(uiMessage);
   }

}
