/*
 * Holds an update script's input in two separate forms, one given to the script and one written to
 * the log, so the logged text can differ from what the script receives.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.setup.core.scripts.ScriptInput;

public class UpdateScriptStdin extends ScriptInput
{
   private String m_inputForLog;
   private String m_inputForScript;

   public UpdateScriptStdin(String inputForLog, String inputForScript)
   {
      super();
      m_inputForLog = inputForLog;
      m_inputForScript = inputForScript;
   }

   public String getInputForLog()
   {
      return m_inputForLog;
   }

   public String getInputForScript()
   {
      return m_inputForScript;
   }
}
